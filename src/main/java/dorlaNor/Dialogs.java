/*
 * Wraps Swing dialogs as static calls that ask the user for files, a directory, one choice from a
 * list, or a number. Each method except showBackgroundMessage shows a modal dialog, blocks until
 * it is closed, then returns the answer. The file choosers start in the working directory and keep
 * directories visible so the user can navigate.
 */
package dorlaNor;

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
	public static File getOpenFile(final String suffix, String title) {
		// Strips one leading dot, so ".txt" and "txt" both filter on names ending in "txt".
		final String cleaned = suffix.replaceAll("^\\.", "");
		JFileChooser fc = new JFileChooser(".");
	    fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				// Directories pass the filter so the chooser can still browse into them.
				if (file.getName().endsWith(cleaned) || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return cleaned;
			}
		});
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			// Null means the dialog was cancelled or closed.
			return null;
		}
	}
	public static File getSaveDir(String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		// Only directories can be picked, and the filter below shows nothing else.
		fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return "Directory";
			}
		});
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		} else {
			return null;
		}
	}
	public static File getSaveFile(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix)
						|| file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return suffix;
			}
		});
		if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
			// Adds the suffix when the typed name lacks it: "out" with suffix "csv" becomes
			// "out.csv" in the same folder.
			if(fc.getSelectedFile().getName().endsWith(suffix)) {
				return fc.getSelectedFile();
			} else {
				return new File(fc.getSelectedFile().getAbsolutePath() + "." + suffix);
			}
		} else {
			return null;
		}
	}
	public static File[] getOpenFiles(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			@Override
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix) || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}
			@Override
			public String getDescription() {
				return suffix;
			}
		});
		if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFiles();
		} else {
			// Cancelling yields an empty array rather than null, so callers can loop without a
			// check.
			return new File[0];
		}
	}
	public static String getSelection(Iterator<String> selections, String prompt) {
		ArrayList<String> list = new ArrayList<String>();
		// Drains the iterator into a list because the dialog takes its options as an array.
		while(selections.hasNext()) {
			list.add(selections.next());
		}
		// Returns null when the user cancels.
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
	public static double getDouble(String prompt, double min, double max, double step, double suggested) {
		// The model throws IllegalArgumentException unless min <= suggested <= max, and the
		// spinner keeps entries within that range.
		SpinnerNumberModel snm = new SpinnerNumberModel(suggested, min, max, step);
		JSpinner spinner = new JSpinner( snm );
		JComponent[] inputs = new JComponent[] {
				new JLabel(prompt),
				spinner
		};
		// Blocks until the message box closes; the spinner's value is read however it was closed.
		JOptionPane.showMessageDialog(null, inputs, "Double:", JOptionPane.PLAIN_MESSAGE);
		// Double arguments make the model hold Double values, so this cast matches.
		return (Double) spinner.getValue();
	}
	public static int getInt(String prompt, int min, int max, int step, int suggested) {
		SpinnerNumberModel snm = new SpinnerNumberModel(suggested, min, max, step);
		JSpinner spinner = new JSpinner( snm );
		JComponent[] inputs = new JComponent[] {
				new JLabel(prompt),
				spinner
		};
		JOptionPane.showMessageDialog(null, inputs, "Integer:", JOptionPane.PLAIN_MESSAGE);
		// Integer arguments make the model hold Integer values, so this cast matches.
		return (Integer) spinner.getValue();
	}
	/**
	 * Opens a separate non-modal window and returns at once. The window stays until the user
	 * closes it, which disposes it.
	 */
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JLabel lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		// Width is ten pixels per character of the message.
		frame.setSize((int)string.length() * 10, 50);
		frame.setResizable(false);
		frame.pack();
		frame.setVisible(true);
	}
}
