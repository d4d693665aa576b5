/*
 * Static helpers for simple Swing input built on JFileChooser, JOptionPane and a small JFrame,
 * each opened with no parent window. The file choosers start in the working directory and filter
 * by suffix while still listing directories so the user can move through folders. On cancel, the
 * single-file and directory choosers return null and the multi-file chooser returns an empty
 * array. The number prompts show a spinner inside a message dialog and read its value once the
 * dialog closes.
 */
package beldaRio;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

public class Dialogs {
		
	public static File getOpenFile(final String suffix, String title){
		// Strips one leading dot, so ".png" and "png" filter alike. getSaveFile and getOpenFiles
		// use the suffix unchanged.
		final String cleaned = suffix.replaceAll("^\\.", "");
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(cleaned) || file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return cleaned;
			}
		});
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFile();
		}
		return null;
	}
	
	public static File getSaveDir(String title){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return "Directory";
			}
		});
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFile();
		}
		return null;
	}
	
	public static File getSaveFile(final String suffix, String title){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(suffix) || file.isDirectory())
					return true;
				else
					return false;
			}

			@Override
			public String getDescription() {
				return suffix;
			}
		});
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
			// A name lacking the suffix gets a dot and the suffix appended: "out" with suffix
			// "csv" becomes "out.csv", while passing ".csv" would give "out..csv".
			if(fc.getSelectedFile().getName().endsWith(suffix)){
				return fc.getSelectedFile();
			}
			else{
				return new File(fc.getSelectedFile().getAbsolutePath()+ "." + suffix);
			}
		}
		return null;
	}
	
	public static File[] getOpenFiles(final String suffix, String title){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(suffix) || file.isDirectory())
					return true;
				else
					return false;
			}
			public String getDescription(){
				return suffix;
			}
		});
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFiles();
		}
		// Returns an empty array rather than null, so callers can loop over the result without a
		// check.
		return new File[0];
	}
	
	public static String getSelection(Iterator<String> selections, String prompt){
		ArrayList<String> list = new ArrayList<String>();
		while(selections.hasNext())
			list.add(selections.next());
		// JOptionPane returns null when the user cancels. The options are the iterator's strings
		// in order.
		String s = (String)JOptionPane.showInputDialog(
                null,
                prompt,
                "Choose one:",
                JOptionPane.PLAIN_MESSAGE,
                null,
                list.toArray(),"ham");
		
		return s;
	}
	
	/**
	 * The spinner is read however the dialog is closed, so an untouched spinner yields the
	 * suggested value. The suggested value must lie within min and max, or SpinnerNumberModel
	 * throws.
	 */
	public static double getDouble(String prompt, double min, double max, double step, double suggested){
		SpinnerNumberModel model = new SpinnerNumberModel(suggested, min, max, step);
		final JSpinner spinner = new JSpinner(model);
		JComponent[] inputs = new JComponent[]{new JLabel(prompt), (JComponent)spinner};
		JOptionPane.showMessageDialog(null,inputs,"Double:",JOptionPane.PLAIN_MESSAGE);
		// The cast holds because a model built from double arguments stores Double values.
		return (Double)spinner.getValue();
	}
	
	public static int getInt(String prompt, int min, int max, int step, int suggested){
		SpinnerNumberModel model = new SpinnerNumberModel(suggested, min, max, step);
		final JSpinner spinner = new JSpinner(model);
		JComponent[] inputs = new JComponent[]{new JLabel(prompt), (JComponent)spinner};
		JOptionPane.showMessageDialog(null,inputs,"Integer:",JOptionPane.PLAIN_MESSAGE);
		// Likewise, a model built from int arguments stores Integer values.
		return (Integer)spinner.getValue();
	}
	
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		// Disposing on close removes only this window and leaves the application running.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JLabel lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length()*10,50);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
		
	}
}
