/*
 * Walks a file tree depth first, like its parent, but takes an AsyncTask on each call and stops
 * filling the result queue once that task is cancelled.
 */
package com.zalvotec.utils.files;

import android.os.AsyncTask;

import java.io.File;
import java.util.Arrays;

public class CancellableFileFinderInterator extends FileFinderInterator
{
	public CancellableFileFinderInterator(File baseDir, Predicate<File> yieldFilter, Predicate<File> branchFilter, Predicate<File> fileFilter)
	{
		super(baseDir, yieldFilter, branchFilter, fileFilter);
	}

	/** Checks whether another file is found; the search stops early once the task is cancelled. */
	public boolean hasNext(AsyncTask<?, ?, ?> task)
	{
		if(resultQueue.isEmpty())
			populateResults(task);
		return !resultQueue.isEmpty();
	}

	public File next(AsyncTask<?, ?, ?> task)
	{
		if(resultQueue.isEmpty())
			populateResults(task);

		return resultQueue.poll();
	}

	private void populateResults(AsyncTask<?, ?, ?> task)
	{
		// Ends as soon as one result is queued, the stack is empty or the task is cancelled. After
		// a cancel, hasNext gives false and next gives null once the queue is empty.
		while(!fileStack.isEmpty() && resultQueue.isEmpty() && !task.isCancelled())
		{
			File currentFile = fileStack.removeFirst();

			if(applies(yieldFilter, currentFile) && applies(fileFilter, currentFile))
				resultQueue.offer(currentFile);

			if(currentFile.isDirectory() && applies(branchFilter, currentFile))
			{
				File[] files = currentFile.listFiles();
				if(files != null) // may be null if has no access
					fileStack.addAll(0, Arrays.asList(files));
			}
		}
	}
}
