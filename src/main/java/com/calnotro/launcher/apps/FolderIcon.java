package com.calnotro.launcher.apps;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * The workspace icon of a launcher folder, holding its {@link Folder}.
 */
public class FolderIcon extends FrameLayout
{
	protected final Folder folder;

	public FolderIcon(Context context)
	{
		super(context);
		folder = new Folder(context);
	}

	public Folder getFolder()
	{
		return folder;
	}
}
