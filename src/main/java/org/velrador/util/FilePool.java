package org.velrador.util;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.velrador.vis.Prefs;

/**
 * Index of files keyed by the set of dot-separated tokens in their lowercased name; files with
 * equal tag sets share one entry.
 */
public class FilePool{
	public static FilePool defaultpool = new FilePool();
	
	HashMap<Set<String>, Set<File>> map = new HashMap();

	static {
		// Runs after defaultpool is assigned, since it comes later in the source; an empty pooldir
		// skips scanning.
		if(!"".equals(Prefs.current.pooldir)) defaultpool.addDir(Prefs.current.pooldir);
	}

	int filec, linkc;

	public FilePool() {
	}

	public Set<String> getTags(File file) {
		// "Cat.Black.JPG" gives {cat, black, jpg}; the extension is a tag as well.
		return setForTagString(file.getName().toLowerCase());
	}

	public Set<String> setForTagString(String tags) {
		Set<String> r = new HashSet();
		StringTokenizer tok = new StringTokenizer(tags.toLowerCase(), ".");
		while (tok.hasMoreElements())
			r.add(tok.nextToken());
		return r;
	}

	public void addFile(File file) {
		Set<String> tags = getTags(file);
		Set<File> files;
		if ((files = map.get(tags)) == null)
			map.put(tags, (files = new HashSet<File>()));
		files.add(file);
		// Counted on every call, even when the same file is added again.
		linkc += tags.size();
		filec++;
	}

	public void addDir(String dir) {
		addDir(new File(dir));
		// The counts cover every file added so far, not just this directory.
		System.out.println("FilePool: " + filec + " files with " + linkc + " tag links added.");
	}

	public void addDir(File dir) {
		// listFiles returns null when the path is missing or not a directory.
		File[] list = dir.listFiles();
		if (list != null)
			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory())
					addDir(list[i]);
				else
					addFile(list[i]);
			}
		else
			System.out.println("FilePool: dir " + dir.getPath() + " not found.");
	}

	public Set<File> getFiles(String tags) {
		return getFiles(setForTagString(tags.toLowerCase()));
	}

	/**
	 * Checks every tag set; a file matches when its tags include all requested ones. An empty
	 * request matches every file.
	 */
	public Set<File> getFiles(Set<String> tags) {
		Set<File> r = new HashSet();
		for (Map.Entry<Set<String>, Set<File>> entry : map.entrySet()) {
			if (entry.getKey().containsAll(tags))
				r.addAll(entry.getValue());
		}
		return r;
	}

/**
 * Searches for files by a tag made from a simplified text passage.
 * All chars but letters and digits are removed from text, the result
 * is then looked up in FilePool with FilePool.getFiles()
 * @param text - The text the search is build on
 * @return - The files found to the matching tag (may be empty)
 */
	public Set<File> getBySomething(String text)
	{
		Set<File> r = new HashSet<>();
		// tagify also strips dots and spaces, so the whole text becomes one tag: "black cat" looks
		// for "blackcat".
		r.addAll(getFiles(tagify(text)));

		for(File file : r) {
			System.out.println(file);
		}

		return r;
	}

/**
 * Calls a file with the default application for such files
 * @param text - A text passage that is stripped of non-word chars and looked for with invokeByTags()
 */
	public void invokeBySomething(String text)
	{
		// \W keeps only ASCII letters, digits and underscore, unlike tagify, which keeps any
		// Unicode letter.
		String tags = text.replaceAll("[\\W]", "");
		invokeByTags(tags);
	}

/**
 * Calls a file with the default application for such files
 * @param tags - A tag string that will be looked for in FilePool with getFiles()
 * @return - true if a file could be found, false if not
 */
	public boolean invokeByTags(String tags)
	{
		// Matches come from a HashSet, so which file is opened when several match is unspecified.
		// A tag string without tags would match every file, so it finds none.
		Iterator<File> it = getFiles(tags).iterator();
		if (setForTagString(tags).isEmpty() || !it.hasNext())
			return false;
		File file = it.next();
		if (file == null)
			return false;
		invoke(file);
		return true;
	}

/**
 * Calls a file with the default application for such files
 * @param file - A File that will be invoked
 */
	public void invoke (File file) {
		System.out.println("FilePool:invoke " + file.getAbsolutePath());
		try {
			Desktop.getDesktop().open(file);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

/**
 * Removes all illegal chars from a string ,that should make it to be a tag string
 * @param text - The string to simplify for tagging
 */
	String tagify(String text)
	{
		return text.replaceAll("[^\\p{L}\\p{Nd}]","");
	}
}
