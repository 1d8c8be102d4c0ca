package com.calnotro.launcher.apps.stubs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Part of the stand-ins in stubs/ (ImageSearchServer, MediaStoreProvider): one image file of the folder they serve,
 * with its size read from the file's header.
 */
public class ImageFile
{
	public final File file;
	/** The file name without its extension. */
	public final String title;
	/** The lower-case extension, e.g. "png". */
	public final String extension;
	/** CRC-32 of the file name: the stable number the stand-ins build their ids from. */
	public final long crc;
	public final int width, height;


	ImageFile(File file, int width, int height)
	{
		this.file = file;
		String name = file.getName();
		title = name.substring(0, name.lastIndexOf('.'));
		extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		CRC32 crc32 = new CRC32();
		crc32.update(name.getBytes());
		crc = crc32.getValue();
		this.width = width;
		this.height = height;
	}


	/** The CRC as 8 hex digits. */
	public String key()
	{
		return String.format("%08x", crc);
	}


	public String mimeType()
	{
		return "image/" + (extension.equals("jpg") ? "jpeg" : extension);
	}


	/** The image files of the folder, by name; files that ImageIO can't read are left out. */
	public static List<ImageFile> list(File folder) throws IOException
	{
		List<ImageFile> images = new ArrayList<>();
		File[] files = folder.listFiles();
		Arrays.sort(files);
		for (File file : files)
		{
			if (!file.isFile() || file.getName().lastIndexOf('.') < 1)
				continue;
			try (ImageInputStream in = ImageIO.createImageInputStream(file))
			{
				Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
				if (!readers.hasNext())
					continue;
				ImageReader reader = readers.next();
				reader.setInput(in);
				images.add(new ImageFile(file, reader.getWidth(0), reader.getHeight(0)));
				reader.dispose();
			}
		}
		return images;
	}
}
