package com.zalvotec.utils.files;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;

/** Runs through a file tree and returns files for which both "yieldFilter" and "fileFilter" return true.
 * Also runs into folders where "branchFilter" returns true.  */
public class FileFinderInterator implements Iterator<File>
{
	/**
	 * Used as a stack from the front; it starts with the children of baseDir, and baseDir itself
	 * is never yielded.
	 */
	protected LinkedList<File> fileStack = new LinkedList<>();
	protected Queue<File> resultQueue = new LinkedList<>();
	protected final Predicate<File> yieldFilter, branchFilter, fileFilter;

	public FileFinderInterator(File baseDir, Predicate<File> yieldFilter, Predicate<File> branchFilter, Predicate<File> fileFilter) {
		this.yieldFilter = yieldFilter;
		this.branchFilter = branchFilter;
		this.fileFilter = fileFilter;
		File[] baseFiles = baseDir.listFiles();
		// A missing or unreadable base directory yields an empty iteration.
		if (baseFiles != null) // may be null if missing or has no access
			fileStack.addAll(Arrays.asList(baseFiles));
	}

	@Override
	public boolean hasNext() {
		if (resultQueue.isEmpty())
			populateResults();
		return !resultQueue.isEmpty();
	}

	@Override
	public File next() {
		if (resultQueue.isEmpty())
			populateResults();

		// Returns null, not NoSuchElementException, once the walk is exhausted.
		return resultQueue.poll();
	}

	private void populateResults() {
		while (!fileStack.isEmpty() && resultQueue.isEmpty()) {
			File currentFile = fileStack.removeFirst();

			if (applies(yieldFilter, currentFile) && applies(fileFilter, currentFile))
				resultQueue.offer(currentFile);

			// A folder is entered whether or not it was yielded; entering depends only on
			// branchFilter.
			if (currentFile.isDirectory() && applies(branchFilter, currentFile)) {
				File[] files = currentFile.listFiles();
				if (files != null) // may be null if has no access
					fileStack.addAll(0, Arrays.asList(files));
			}
		}
	}

	@Override
	public void remove() {

	}

	/** Tests whether this file is a symbolic link file. */
	@SuppressWarnings("null")
	public static boolean isSymlink(File file) throws IOException
	{
		if (file == null) {
			throw new NullPointerException("File must not be null");
		}
		File canon;
		// Only the parent is canonicalized, so a link in the last name component shows up as a
		// difference between the canonical and absolute paths.
		if (file.getParent() == null) {
			canon = file;
		} else {
			File canonDir = file.getParentFile().getCanonicalFile();
			canon = new File(canonDir, file.getName());
		}
		return !canon.getCanonicalFile().equals(canon.getAbsoluteFile());
	}

	protected boolean applies(Predicate<File> predicate, File file) {
		// A null predicate accepts every file.
		return predicate == null || predicate.apply(file);
	}
}
