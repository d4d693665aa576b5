/*
 * Static Swing helpers that show modal dialogs and return what the user picked or entered. File
 * choosers open in the working directory, and directories always pass their filters so the user
 * can move through folders. A cancelled chooser gives null, except for the multi-file one. The
 * spinner helpers and the background message window build their components fresh on each call and
 * keep no shared state.
 */
package galdaNex;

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
	
	/**
	 * Any leading dot is stripped from the suffix first, so ".csv" and "csv" filter the same way.
	 */
	public static File getOpenFile(final String suffix, String m){
		final String cleaned = suffix.replaceAll("^\\.", "");
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(m);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(cleaned) || file.isDirectory()){
					return true;
				}
				else return false;
			}
			public String getDescription(){
				return cleaned;
			}
		});
		
		// Returns null when the user cancels or closes the dialog.
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFile();
		}
		else return null;
		
	}
	
	public static File getSaveDir(String m){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(m);
		fc.setMultiSelectionEnabled(false);
		// DIRECTORIES_ONLY lets only folders be chosen, and the filter hides plain files as well.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.isDirectory()){
					return true;
				}
				else return false;
			}
			public String getDescription(){
				return "Directory";
			}
		});
		
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFile();
		}
		else return null;
	}
	
	/**
	 * The suffix is used as given, both in the filter and when it is appended.
	 */
	public static File getSaveFile(final String suffix, String m){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(m);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(suffix) || file.isDirectory()){
					return true;
				}
				else return false;
			}
			public String getDescription(){
				return suffix;
			}
		});
		
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION){
			// A chosen name that lacks the suffix gets "." plus the suffix, so suffix "csv" turns
			// "run1" into "run1.csv".
			if(fc.getSelectedFile().getName().endsWith(suffix))
				return fc.getSelectedFile();
			else return new File(fc.getSelectedFile().getAbsolutePath()+"."+suffix);
		}
		else return null;
		
	}
	
	public static File[] getOpenFiles(final String suffix, String m){
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(m);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter(){
			public boolean accept(File file){
				if(file.getName().endsWith(suffix) || file.isDirectory()){
					return true;
				}
				else return false;
			}
			public String getDescription(){
				return suffix;
			}
		});
		
		// Cancelling returns an empty array rather than null, so callers can loop over the result
		// without checking.
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION){
			return fc.getSelectedFiles();
		}
		else return new File[]{};
		
	}
	
	/**
	 * Reads the iterator to its end to fill the option list, so it cannot be used again
	 * afterwards. Returns null if the dialog is cancelled.
	 */
	public static String getSelection(Iterator<String> selections, String prompt){
		ArrayList<String> list = new ArrayList<String>();
		while(selections.hasNext()){list.add(selections.next());}
		String s = (String)JOptionPane.showInputDialog(
				null,
				prompt,
				"Choose one:",
				JOptionPane.PLAIN_MESSAGE,
				null,
				list.toArray(),
				"ham");
		return s;
	}
	
	public static double getDouble(String prompt, double min, double max, double step, double suggested){
		
		
		// The double arguments make the model hold Double values, which the cast on return relies
		// on.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max, step));
		JComponent[] inputs = {new JLabel(prompt), spinner};

		// Blocks until the dialog closes, and the spinner's value is returned however it was
		// closed.
		JOptionPane.showMessageDialog(null, inputs, "Double:", JOptionPane.PLAIN_MESSAGE);

		return (Double)spinner.getValue();
		
	}
	
	public static int getInt(String prompt, int min, int max, int step, int suggested){
		
		
		// The int arguments make the model hold Integer values, so the cast to Integer holds.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max, step));
		JComponent[] inputs = {new JLabel(prompt), spinner};

		JOptionPane.showMessageDialog(null, inputs, "Integer:", JOptionPane.PLAIN_MESSAGE);

		return (Integer)spinner.getValue();
		
	}
	
	/**
	 * Opens a non-modal frame and returns at once, so the caller keeps running while the message
	 * stays up.
	 */
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		JLabel lbl;
		lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length()*10, 50);
		frame.setResizable(false);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// pack resizes the frame to its label, replacing the size set above.
		frame.pack();
		frame.setVisible(true);
	}

}
