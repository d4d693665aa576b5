/*
 * Wraps Swing dialogs as static helpers that block until the user picks files, a directory, one
 * entry from a list, or a number, and then return that answer. The file choosers start in the
 * working directory and show directories plus, except in the directory chooser, names ending in
 * the given suffix. Cancelling a chooser or the list selection gives null, except for multi-file
 * open, which gives an empty array. showBackgroundMessage instead opens its own frame and returns
 * without waiting.
 */
package ralreVo;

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
	
	//Returns the file returned by user interaction in an open file dialog
	public static File getOpenFile(final String suffix,String title)
	{
		// Removes one leading dot, so ".csv" and "csv" filter and describe alike.
		final String cleaned = suffix.replaceAll("^\\.","");
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File file) {
	        	// Directories must pass the filter or the user could not navigate into them.
	        	if( (file.getName().endsWith(cleaned) || file.isDirectory()) )
	        		return true;
	        	return false;
	        }
			public String getDescription() {
				return cleaned;
			}
	    });
	    // Any result other than approval, such as cancelling or closing the dialog, yields null.
	    if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
	    	return fc.getSelectedFile();
	    else
	    	return null;
	}
	
	//Returns the directory returned by user interaction in a save directory dialog
		public static File getSaveDir(String title)
		{
			JFileChooser fc = new JFileChooser(".");
			fc.setDialogTitle(title);
			fc.setMultiSelectionEnabled(false);
			// In this mode getSelectedFile returns the chosen directory itself rather than a file
			// inside it.
			fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		    fc.setFileFilter(new FileFilter() {
		        public boolean accept(File file) {
		        	if(file.isDirectory())
		        		return true;
		        	return false;
		        }
				public String getDescription() {
					return "Directory";
				}
		    });
		    if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
		    	return fc.getSelectedFile();
		    else
		    	return null;
		}
	
	//Returns the file returned by user interaction in a save file dialog,
	//appending the suffix if it is missing
	public static File getSaveFile(final String suffix,String title)
	{
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(false);
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File file) {
	        	if( (file.getName().endsWith(suffix) || file.isDirectory()) )
	        		return true;
	        	return false;
	        }
			public String getDescription() {
				return suffix;
			}
	    });
	    if(fc.showSaveDialog(null) == JFileChooser.APPROVE_OPTION)
	    {
	    	// A name without the suffix gets "." plus the suffix appended, so with suffix "csv" a
	    	// typed "out" becomes "out.csv" in the same folder.
	    	if(fc.getSelectedFile().getName().endsWith(suffix))
	    		return fc.getSelectedFile();
	    	else 
	    		return new File(fc.getSelectedFile().getAbsolutePath()+"."+suffix);
	    }
	    else
	    {
	    	return null;
	    }
	}
	
	public static File[] getOpenFiles(final String suffix,String title)
	{
		JFileChooser fc = new JFileChooser(".");
		fc.setDialogTitle(title);
		fc.setMultiSelectionEnabled(true);
	    fc.setFileFilter(new FileFilter() {
	        public boolean accept(File file) {
	        	if( (file.getName().endsWith(suffix) || file.isDirectory()) )
	        		return true;
	        	return false;
	        }
			public String getDescription() {
				return suffix;
			}
	    });
	    // Cancelling yields an empty array, so callers can loop over the result without a null
	    // check.
	    if(fc.showOpenDialog(null) == JFileChooser.APPROVE_OPTION)
	    	return fc.getSelectedFiles();
	    else
	    	return new File[0];
	}

	public static String getSelection(Iterator<String> selections, String prompt)
	{
		ArrayList<String> list = new ArrayList<String>();
		// The iterator is consumed fully, so the caller cannot reuse it afterwards.
		while(selections.hasNext())
		{
			list.add(selections.next());
		}
		Object[] options = list.toArray();
		// showInputDialog returns null when the user cancels, and that null is passed straight
		// back.
		String s = (String)JOptionPane.showInputDialog(
		                    null,
		                    prompt,
		                    "Choose one:",
		                    JOptionPane.PLAIN_MESSAGE,
		                    null,
		                    options,
		                    "ham");
		return s;
	}
	
	public static double getDouble(String prompt, double min, double max, double step, double suggested)
	{
		// SpinnerNumberModel throws IllegalArgumentException unless min <= suggested <= max. The
		// dialog offers only OK, so the spinner's value is returned however it is closed.
		SpinnerNumberModel model = new SpinnerNumberModel(suggested,min,max,step);
		JSpinner spinner = new JSpinner(model);
		JComponent message[] = {new JLabel(prompt),spinner};
		JOptionPane.showMessageDialog(null,message,"Double:",JOptionPane.PLAIN_MESSAGE);
		return (Double)spinner.getValue();
	}
	
	public static int getInt(String prompt, int min, int max, int step, int suggested)
	{
		// Same constraints as getDouble; the integer arguments make the spinner hold Integer
		// values, which the cast relies on.
		SpinnerNumberModel model = new SpinnerNumberModel(suggested,min,max,step);
		JSpinner spinner = new JSpinner(model);
		JComponent message[] = {new JLabel(prompt),spinner};
		JOptionPane.showMessageDialog(null,message,"Integer:",JOptionPane.PLAIN_MESSAGE);
		return (Integer)spinner.getValue();	
	}
	
	public static void showBackgroundMessage(String string) {
		JFrame frame = new JFrame("Message:");
		// Disposing on close releases the frame without exiting the application.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		JLabel lbl = new JLabel(string);
		frame.getContentPane().add(lbl);
		frame.setSize(string.length()*10, 50);
		frame.setResizable(false);
		frame.pack();
		// The frame is not modal, so this returns at once and the message stays open alongside
		// other windows.
		frame.setVisible(true);
	}
	
}
