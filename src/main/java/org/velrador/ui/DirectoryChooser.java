/*
 * Modal dialog for walking the file system one directory at a time and returning the chosen path.
 * The text field always holds the current directory. Clicking a list entry resolves it against
 * that field, and updateList then refills the list with ".." plus the visible subdirectories.
 * chooseDir shows the dialog, blocks until finish disposes it, and returns the field text, which
 * CANCEL first resets to the starting path.
 */
package org.velrador.ui;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;

public class DirectoryChooser extends Dialog {
	TextField	dirField = new TextField (50);
	List		dirList = new List (20);
	/**
	 * Absolute path given at construction, written back into the field when the dialog is
	 * cancelled.
	 */
	String oldDir;
	
	public DirectoryChooser(String name, File dir) {
		super (new Frame(), name);
		oldDir=dir.getAbsolutePath();
		dirField.setText(oldDir);
		add (dirField, BorderLayout.NORTH);
		updateList();
		add (dirList, BorderLayout.CENTER);

		dirList.addItemListener(new ItemListener() {
			public void itemStateChanged(ItemEvent ev) {
				if (ev.getStateChange()==ItemEvent.SELECTED) {
					// For an AWT List the event item is the Integer index of the clicked row, so
					// it is looked up to get the name.
					String sel = dirList.getItem( (Integer) ev.getItem());
					try {
						// getCanonicalPath collapses "..", so going up from /a/b yields /a rather
						// than /a/b/..
						dirField.setText(new File(dirField.getText(), sel).getCanonicalPath());
					} catch (IOException e) {
						// If canonicalisation fails the field keeps the old directory, and the
						// list below is rebuilt from it.
						e.printStackTrace();
					}
					updateList();
				}
			}
		});
		Panel bp = new Panel();
		bp.add (new SimpleButton ("CANCEL") {
			public void action() {
				finish(false);
			}
		});
		bp.add (new SimpleButton ("OK") {
			public void action() {
				finish(true);
			}
		});
		add (bp, BorderLayout.SOUTH);
		pack();
		UIUtils.blackify(this);
		setModal (true);
	}
	
	void finish(boolean ok) {
		if (!ok) dirField.setText(oldDir);
		dispose();
		// the hidden owner frame made for this dialog goes with it
		getOwner().dispose();
	}
	
	public String chooseDir() {
		setVisible (true);
		return dirField.getText();
	}
	
	public class CaseInsensitiveComparator implements Comparator<String> {

		@Override
		public int compare(String o1, String o2) {
			// Comparing upper-cased copies puts "apps", "Bin" and "conf" in alphabetical order
			// regardless of case.
			return o1.toUpperCase().compareTo( o2.toUpperCase() );
		}
		
	}
	
	void updateList() {
		LinkedList<String> filenames = new LinkedList<String>();
		// ".." is added before listing, so the user can still go up when listFiles returns null
		// for a missing or unreadable directory.
		filenames.add("..");

		File currentDir=new File(dirField.getText());
		File[] files = currentDir.listFiles();
		if (files != null) {
			for (final File file : files) {
				if (file.isDirectory() && !file.isHidden())
				{
					filenames.add(file.getName());
				}
			}
		}

		// ".." is sorted with the rest; '.' is below letters and digits, so it normally ends up
		// first.
		Collections.sort(filenames, new CaseInsensitiveComparator());

		dirList.removeAll();
		for (String string: filenames) {
			dirList.add(string);			
		}

	}
	
}
