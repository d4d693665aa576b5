/*
 * Wraps Swing file choosers, option panes and spinners in blocking static helpers that return the
 * user's choice. The file helpers open in the working directory and filter by filename suffix.
 * They still list directories so the user can navigate, and they report a cancel as null or an
 * empty array. The number helpers put a spinner inside a message dialog and read its value after
 * the dialog closes. showBackgroundMessage instead opens a separate frame and returns at once.
 */
package zenroZo.copy;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.filechooser.FileFilter;

public class Dialogs {
	
	public static File getOpenFile(final String suffix, String title) {
		// Strips one leading dot, so both ".txt" and "txt" match names ending in "txt".
		final String cleaned = suffix.replaceAll("^\\.", "");
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				// Directories must pass the filter, or the user could not browse into them.
				if (file.getName().endsWith(cleaned) || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}

			public String getDescription() {
				return cleaned;
			}
		});


		// Blocks until the user approves or dismisses the chooser, which has no parent component.
		int ret = fc.showOpenDialog(null);

		if (ret == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFile();
		}
		return null;
	}
	public static File getSaveDir(String title){
     	JFileChooser fc = new JFileChooser(".");
     	fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(false);
        // Only directories can be picked, so the filter below mainly supplies the description
        // shown.
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);    
        fc.setFileFilter(new FileFilter() {
          public boolean accept(File file) {
            if (file.isDirectory()) {
              return true;
            } else {
              return false;
            }
          }

          public String getDescription() {
            return "Directory";
          }
        });

    

		int ret = fc.showSaveDialog(null);
        if (ret == JFileChooser.APPROVE_OPTION) {
        	return fc.getSelectedFile();
        }
        return null;
}
	public static File getSaveFile(final String suffix, String title) {
		
     	JFileChooser fc = new JFileChooser(".");
     	fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(false);
        fc.setFileFilter(new FileFilter() {
          public boolean accept(File file) {
            if (file.getName().endsWith(suffix) || file.isDirectory()) {
              return true;
            } else {
              return false;
            }
          }

          public String getDescription() {
            return suffix;
          }
        });

	
		int ret = fc.showSaveDialog(null);
        if (ret == JFileChooser.APPROVE_OPTION) {
             // Appends the suffix when the typed name lacks it: "out" with suffix "csv" becomes
             // "out.csv" beside it. The suffix is used as given here, with no leading dot stripped
             // as getOpenFile does.
             if (fc.getSelectedFile().getName().endsWith(suffix))
                 return fc.getSelectedFile();
             else
                 return new File(fc.getSelectedFile().getAbsolutePath()+"."+suffix);
        }
        return null;
}

	public static File[] getOpenFiles(final String suffix, String title) {
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
		fc.setFileFilter(new FileFilter() {
			public boolean accept(File file) {
				if (file.getName().endsWith(suffix) || file.isDirectory()) {
					return true;
				} else {
					return false;
				}
			}

			public String getDescription() {
				return suffix;
			}
		});


		int ret = fc.showOpenDialog(null);

		if (ret == JFileChooser.APPROVE_OPTION) {
			return fc.getSelectedFiles();
		}
		// Returns an empty array rather than null on cancel, so callers can loop over the result
		// directly.
		return new File[0];
	}
 
    
	/**
	 * Drains the iterator into a list of choices. JOptionPane returns null if the user cancels.
	 */
	public static String getSelection(Iterator<String> selections, String prompt){
		ArrayList<String> list = new ArrayList<String>();
		while(selections.hasNext()){
			list.add(selections.next());
		}
		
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
	
	public static double getDouble(String prompt,double min, double max, double step, double suggested){
		// The spinner keeps the value between min and max, moving in steps of step and starting at
		// suggested.
		SpinnerModel model = new SpinnerNumberModel(suggested, min, max, step);
		JSpinner spinner = new JSpinner(model);
		JComponent[] inputs = new JComponent[] {
				new JLabel(prompt),
			    spinner
			};
		// However the dialog is closed, the spinner's current value is returned, so there is no
		// separate cancel result.
		JOptionPane.showMessageDialog(null, inputs, "Double:", JOptionPane.PLAIN_MESSAGE);
		// The model was built from double arguments, so its values are Double.
		return (Double)spinner.getValue();
	}
	
	public static int getInt(String prompt,int min, int max, int step, int suggested){
		SpinnerModel model = new SpinnerNumberModel(suggested, min, max, step);
		JSpinner spinner = new JSpinner(model);
		JComponent[] inputs = new JComponent[] {
				new JLabel(prompt),
			    spinner
			};
		JOptionPane.showMessageDialog(null, inputs, "Integer:", JOptionPane.PLAIN_MESSAGE);
		// The model was built from int arguments, so its values are Integer.
		return (Integer)spinner.getValue();
	}
	
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JLabel lbl = new JLabel(string);		
		frame.getContentPane().add(lbl);
		frame.setSize(string.length()*10, 50);
		frame.setResizable(false);
		frame.pack();
		// Returns without waiting for the user. The frame is disposed when it is closed.
		frame.setVisible(true);
		return;
	}

	
	
}
