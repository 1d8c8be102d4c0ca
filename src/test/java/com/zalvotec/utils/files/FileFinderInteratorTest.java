/*
 * Builds a small tree in a temporary folder and checks which paths FileFinderInterator yields
 * under each combination of its three filters. It also checks that next returns null once
 * exhausted, that the cancellable variant stops answering through a cancelled task, and symlink
 * detection.
 */
package com.zalvotec.utils.files;

import android.os.AsyncTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FileFinderInteratorTest
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Matches files, not directories, whose name ends in .png in any case, so sub/c.PNG counts.
	 */
	private static final Predicate<File> PNG = f -> !f.isDirectory() && FilenameUtils.wildcardMatch(f.getName(), "*.png", IOCase.INSENSITIVE);

	private static Set<String> names(Iterator<File> it, File base)
	{
		Set<String> names = new TreeSet<>();
		while (it.hasNext())
			names.add(base.toPath().relativize(it.next().toPath()).toString());
		// Past the end, next returns null instead of throwing.
		assertNull(it.next());
		return names;
	}

	@Test
	public void filtersAndCancel() throws IOException
	{
		File base = tmp.getRoot();
		for (String path : new String[] {"a.png", "b.txt", "sub/c.PNG", "sub/deep/d.png", "skip/e.png"})
		{
			File f = new File(base, path);
			f.getParentFile().mkdirs();
			f.createNewFile();
		}
		Predicate<File> notSkip = f -> !f.getName().equals("skip");

		assertEquals(new TreeSet<>(Arrays.asList("a.png", "b.txt", "skip", "skip/e.png", "sub", "sub/c.PNG", "sub/deep", "sub/deep/d.png")),
				names(new FileFinderInterator(base, null, null, null), base));
		assertEquals(new TreeSet<>(Arrays.asList("a.png", "sub/c.PNG", "sub/deep/d.png")),
				names(new FileFinderInterator(base, null, notSkip, PNG), base));
		assertEquals(new TreeSet<>(Arrays.asList("a.png", "sub/deep/d.png")),
				names(new FileFinderInterator(base, f -> !f.getName().startsWith("c"), notSkip, PNG), base));
		assertFalse(new FileFinderInterator(new File(base, "missing"), null, null, null).hasNext());

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>()
		{
			protected Void doInBackground(Void... voids)
			{
				return null;
			}
		};
		CancellableFileFinderInterator finder = new CancellableFileFinderInterator(base, null, null, PNG);
		assertNotNull(finder.next(task));
		task.cancel(false);
		assertFalse(finder.hasNext(task));
		assertNull(finder.next(task));
		// Cancelling only affects the task-taking calls; the plain hasNext still sees remaining
		// files.
		assertTrue(finder.hasNext());

		Files.createSymbolicLink(new File(base, "link").toPath(), new File(base, "sub").toPath());
		assertTrue(FileFinderInterator.isSymlink(new File(base, "link")));
		assertFalse(FileFinderInterator.isSymlink(new File(base, "sub")));
	}
}
