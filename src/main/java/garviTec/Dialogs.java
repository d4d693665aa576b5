package garviTec;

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

/**
 * common dialog boxes used in Tracker3
 * static methods for clarity
 *
 */
public class Dialogs {

	/**Filtered file dialog for opening one file
	 * @param suffix  "string only, don't escape the dot
	 * @param title
	 * @return the selected file or null (cancel)
	 */
	public static File getOpenFile(String suffix, String title) {
		final String cleaned = suffix.replaceAll("^\\.","");
		JFileChooser fc=new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				// The match is a plain endsWith, so "csv" also accepts "mycsv". Directories always
				// pass so the user can browse into them.
				if (file.getName().endsWith(cleaned)||file.isDirectory()) {
					return true;
				}
				return false;
			}
			public String getDescription() {
				return cleaned;
			}
		});
		// Returns null when the dialog is cancelled or closed.
		if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			return null;
		}
	}
	
	public static File getSaveDir(String title) {
		JFileChooser fc=new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		// Only directories can be chosen here, and the filter hides plain files as well.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				}
				return false;
			}
			public String getDescription() {
				return "Directory";
			}
		});
		if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			return null;
		}
	}
	
	/** filtered file dialog for saving a file
	 * @param suffix the suffix to filter the filedialog with
	 * @param title the title of the box you see
	 * @return the file the user chose to save, unfortunately this will not check if you are overwriting a file but your OS should.
	 * If the suffix is not appended, it will be
	 */
	public static File getSaveFile(String suffix, String title) {
		JFileChooser fc=new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix)||file.isDirectory()) {
					return true;
				}
				return false;
			}
			public String getDescription() {
				return suffix;
			}
		});
		// The suffix is expected without a dot. A chosen "data" with suffix "csv" becomes
		// "data.csv", while "data.csv" is returned unchanged.
		if (fc.showSaveDialog(null)==JFileChooser.APPROVE_OPTION) {
			if (fc.getSelectedFile().getName().endsWith(suffix))
				return fc.getSelectedFile();
			else
				return new File(fc.getSelectedFile().getAbsolutePath()+"."+suffix);
		} else {
			return null;
		}
	}
	
	public static File[] getOpenFiles(String suffix, String title) {
		JFileChooser fc=new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix)||file.isDirectory()) {
					return true;
				}
				return false;
			}
			public String getDescription() {
				return suffix;
			}
		});
		// On cancel this returns an empty array rather than null, so callers can loop over the
		// result without a check.
		if (fc.showOpenDialog(null)==JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFiles();
		} else {
			return new File[0];
		}
	}
	
	/**
	 * get the selection from the set of strings that the user selects
	 * @param selections
	 * @return the chosen option of the list given
	 */
	public static String getSelection(Iterator<String> selections,String prompt) {
		//ask the user to select one of the options
		ArrayList<String> list=new ArrayList<String>();
		while (selections.hasNext()) {list.add(selections.next());}
		// Returns null when the user cancels or closes the dialog.
		String s=(String)JOptionPane.showInputDialog(
                null,
                prompt,
                "Choose one:",
                JOptionPane.PLAIN_MESSAGE,
                null,
                list.toArray(),
                "ham");
		return s;
	}
	
	/**
	 * get an input value from teh user
	 * @param prompt the prompt to display to the user
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param step the step amount for increment/decrement
	 * @param suggested the suggested starting value
	 * @return the user input value
	 */
	public static double getDouble(String prompt, double min, double max, double step, double suggested) {
		// With double arguments the model holds Double values, which is what the cast below needs.
		// The suggested value must lie within min..max or the model throws
		// IllegalArgumentException.
		SpinnerNumberModel snm=new SpinnerNumberModel(suggested,min,max,step);
		JSpinner spinner= new JSpinner(snm);
		JComponent[] inputs=new JComponent[] {new JLabel(prompt),spinner};
		// The dialog's button result is ignored, so closing it still returns the spinner's current
		// value.
		JOptionPane.showMessageDialog(null, inputs,"Double:",JOptionPane.PLAIN_MESSAGE);
		return (Double) spinner.getValue();
	}
	
	/**
	 * get an input value from teh user
	 * @param prompt the prompt to display to the user
	 * @param min the minimum value
	 * @param max the maximum value
	 * @param step the step amount for increment/decrement
	 * @param suggested the suggested starting value
	 * @return the user input value
	 */
	public static int getInt(String prompt, int min, int max, int step, int suggested) {
		// With int arguments the model holds Integer values. The suggested value must lie within
		// min..max or the model throws IllegalArgumentException.
		SpinnerNumberModel snm=new SpinnerNumberModel(suggested,min,max,step);
		JSpinner spinner= new JSpinner(snm);
		JComponent[] inputs=new JComponent[] {new JLabel(prompt),spinner};
		JOptionPane.showMessageDialog(null, inputs,"Integer:",JOptionPane.PLAIN_MESSAGE);
		return (Integer) spinner.getValue();
	}

	/**
	 * create a label as a window popup
	 * @param string
	 */
	public static void showBackgroundMessage(String string) {
		JFrame frame=new JFrame("Message:");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JLabel lbl=new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length()*10,50);
		frame.setResizable(false);
		frame.pack();
		// The frame does not block and stays open until the user closes it, which disposes it.
		frame.setVisible(true);
	}
	
}
