package teldeTia;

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
 * Collection of the program's file and input dialogs.
 */
public class Dialogs {

	/**
	 * Dialog to open a single file with the given suffix
	 * 
	 * @return File user selected
	 */
	public static File getOpenFile(final String suffix, String title) {
		final String cleaned = suffix.replaceAll("^\\.", "");
		// Starts browsing in the working directory.
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories are accepted so the user can move through them. The match on the
				// suffix is case-sensitive.
				if (file.getName().endsWith(cleaned)
						|| file.isDirectory())
					return true;
				return false;
			}

			public String getDescription() {
				return cleaned;
			}
		});

		// Returns null on cancel or when the dialog is closed.
		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else
			return null;
	}
	/**
	 * Same thing but for directories to save things
	 * @return File
	 */

	public static File getSaveDir(String title) {

		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		// Only directories can be chosen.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory())
					return true;
				return false;
			}

			public String getDescription() {
				return "Directory";
			}
		});

		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else
			return null;
	}
	/**
	 * Same thing but for a single save file
	 * @return File
	 */

	public static File getSaveFile(final String suffix, String title) {

		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix)
						|| file.isDirectory())
					return true;
				return false;
			}

			public String getDescription() {
				return suffix;
			}

		});
		if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Names without the suffix get "." plus the suffix, so "results" with suffix "csv"
			// becomes "results.csv". Pass the suffix without a leading dot.
			if (fc.getSelectedFile().getName().endsWith(suffix))
				return fc.getSelectedFile();
			else
				return new File(fc.getSelectedFile().getAbsolutePath() + "."
						+ suffix);
		} else {
			return null;
		}
	}
	/**
	 * Dialog to get more than one file, convenient for bulk processing
	 * 
	 * @return File[] user selected, empty if cancelled
	 */

	public static File[] getOpenFiles(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix)
						|| file.isDirectory())
					return true;
				return false;
			}

			public String getDescription() {
				return suffix;
			}

		});

		if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			// On cancel this returns an empty array rather than null, so callers can loop over the
			// result directly.
			return fc.getSelectedFiles();
		} else
			return new File[0];
	}

	
	/**
	 * Get a pick from a variety of selections
	 * @param selections, Iterator<String>
	 * @param prompt, String
	 * @return String user selected
	 */
	public static String getSelection(Iterator<String> selections, String prompt) {
		// This drains the iterator. Choices are shown in iteration order.
		ArrayList<String> list = new ArrayList<String>();
		while (selections.hasNext())
			list.add(selections.next());
		// Returns null if the user cancels.
		String s = (String) JOptionPane.showInputDialog(null, prompt,
				"Choose one:", JOptionPane.PLAIN_MESSAGE, null, list.toArray(),
				"ham");
		return s;
	}
	
	/**
	 * For getting a parameter value
	 * @param prompt, String
	 * @param min, double
	 * @param max, double
	 * @param step, double
	 * @param suggested, double
	 * @return double user selected
	 */

	public static double getDouble(String prompt, double min, double max,
			double step, double suggested) {
		// SpinnerNumberModel throws IllegalArgumentException unless min <= suggested <= max.
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max,
				step));
		JComponent[] inputs = new JComponent[] { new JLabel(prompt), spinner };
		// The message dialog has no cancel button, so the spinner value is returned however the
		// dialog closes. If untouched, that is the suggested value.
		JOptionPane.showMessageDialog(null, inputs, "Double:",
				JOptionPane.PLAIN_MESSAGE);
		// This cast holds because the model was built from double arguments.
		return (Double) spinner.getValue();
	}
	/**
	 * For getting a parameter value
	 * @param prompt, String
	 * @param min, int
	 * @param max, int
	 * @param step, int
	 * @param suggested, int
	 * @return int user selected
	 */

	public static int getInt(String prompt, int min, int max, int step, int suggested) {
		JSpinner spinner = new JSpinner(new SpinnerNumberModel(suggested, min, max,
				step));
		JComponent[] inputs = new JComponent[] { new JLabel(prompt), spinner };
		JOptionPane.showMessageDialog(null, inputs, "Integer:",
				JOptionPane.PLAIN_MESSAGE);
		// This cast holds because the model was built from int arguments.
		return (Integer) spinner.getValue();
	}
	/**
	 * Shows a message in a separate frame.
	 * @param string
	 */
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		JLabel lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		// pack() below replaces this size with the label's preferred size.
		frame.setSize(string.length() * 10, 50);
		frame.setResizable(false);
		frame.pack();
		// Each call opens a new frame. Closing it disposes the frame.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
	}
}
