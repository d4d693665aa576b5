/*
 * Static helpers that show modal Swing dialogs, each starting in the working directory, to pick
 * files or a directory, choose a string, or enter a number. A few small frames show messages. A
 * cancelled file dialog gives null, except the multi-file picker, which gives an empty array. Each
 * chooser installs a filter that also accepts directories so the user can still browse folders.
 */
package velbeRel;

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

    /**
     * Picks one existing file. The suffix may be given with or without a leading dot.
     */
    public static File getOpenFile(String suffix, String title) {
        // Strips a single leading dot, so both ".csv" and "csv" filter on "csv".
        final String cleaned = suffix.replaceAll("^\\.","");
        
        JFileChooser fc = new JFileChooser(".");
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(false);
        fc.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                // Matches on the end of the name only, so with "csv" a file named "datacsv" also
                // passes.
                if (file.getName().endsWith(cleaned) || file.isDirectory()) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return cleaned;
            }
        });

        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }

        return null;
    }

    /**
     * Picks one directory through a save dialog. The filter and the selection mode both limit the
     * choice to directories.
     */
    public static File getSaveDir(String title) {
        JFileChooser fc = new JFileChooser(".");
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(false);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.isDirectory()) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return "Directory";
            }
        });

        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        }

        return null;
    }

    /**
     * Picks a save target and makes sure its name ends in the suffix. Unlike getOpenFile, this
     * method does not strip a leading dot.
     */
    public static File getSaveFile(final String suffix, String title) {
        JFileChooser fc = new JFileChooser(".");
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(false);
        fc.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.getName().endsWith(suffix) || file.isDirectory()) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return suffix;
            }
        });

        if (fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION) {
            if (fc.getSelectedFile().getName().endsWith(suffix)) {
                return fc.getSelectedFile();
            }

            // Appends the suffix after a dot, so "run" with suffix "csv" becomes "run.csv" in the
            // same folder.
            return new File(fc.getSelectedFile().getAbsolutePath() + "." + suffix);
        }

        return null;
    }

    /**
     * Picks several files at once.
     */
    public static File[] getOpenFiles(final String suffix, String title) {
        JFileChooser fc = new JFileChooser(".");
        fc.setDialogTitle(title);
        fc.setMultiSelectionEnabled(true);
        fc.setFileFilter(new FileFilter() {

            @Override
            public boolean accept(File file) {
                if (file.getName().endsWith(suffix) || file.isDirectory()) {
                    return true;
                }
                return false;
            }

            @Override
            public String getDescription() {
                return suffix;
            }
        });

        if (fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFiles();
        }

        // Cancel gives an empty array, so callers can loop over the result without a null check.
        return new File[0];
    }

    /**
     * Drains the iterator into a list and offers its entries as choices. The result is null if the
     * dialog is cancelled.
     */
    public static String getSelection(Iterator<String> selections, String prompt) {
        ArrayList<String> list = new ArrayList<String>();
        while (selections.hasNext()) {
            list.add(selections.next());
        }

        // The options are the Strings from the iterator, so the cast holds for any pick.
        return (String) JOptionPane.showInputDialog(null, prompt, "Choose one:", JOptionPane.PLAIN_MESSAGE, null, list.toArray(), "ham");
    }

    /**
     * Asks for a number in [min, max] with a spinner. The dialog has only OK, so closing it still
     * returns the spinner's current value.
     */
    public static double getDouble(String prompt, double min, double max, double step, double suggested) {
        SpinnerModel model = new SpinnerNumberModel(suggested, min, max, step);

        JSpinner spinner = new JSpinner(model);

        JComponent cmps[] = new JComponent[2];
        cmps[0] = new JLabel(prompt);
        cmps[1] = spinner;

        JOptionPane.showMessageDialog(null, cmps, "Double:", JOptionPane.PLAIN_MESSAGE);

        // The model was built from double arguments, so its values are Doubles and this cast
        // holds.
        return ((Double) spinner.getValue()).doubleValue();
    }

    /**
     * The integer form of getDouble. The int arguments make the spinner values Integers.
     */
    public static int getInt(String prompt, int min, int max, int step, int suggested) {
        SpinnerModel model = new SpinnerNumberModel(suggested, min, max, step);

        JSpinner spinner = new JSpinner(model);

        JComponent cmps[] = new JComponent[2];
        cmps[0] = new JLabel(prompt);
        cmps[1] = spinner;

        JOptionPane.showMessageDialog(null, cmps, "Integer:", JOptionPane.PLAIN_MESSAGE);

        return ((Integer) spinner.getValue()).intValue();
    }

    /**
     * Opens a separate frame and returns at once without blocking. Closing the frame disposes it.
     */
    public static void showBackgroundMessage(String string) {
        JFrame frame = new JFrame("Message:");
        frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        frame.getContentPane().add(new JLabel(string));

        frame.setSize(string.length()*10, 50);

        frame.setResizable(false);
        // pack sets the final size from the label's preferred size.
        frame.pack();
        frame.setVisible(true);

    }
}
