package com.zalvotec.Common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Decodes image files: BitmapFactory for the formats it knows, and by extension the TGA images that
 * the file search also finds (uncompressed or RLE, 24 or 32 bits).
 */
public class BitmapLoader {
	/** How to decode: the decoder's extension and the sample size. */
	public static class LoadOptions {
		/** Lower-case file extension without the dot; "tga" selects the TGA decoder. */
		public String extension;
		/** Keeps every n-th pixel of every n-th row, as BitmapFactory.Options.inSampleSize. */
		public int inSampleSize = 1;

		/** @return the lower-case extension of the file name, "" if it has none */
		public static String getExtension(String path) {
			String name = new File(path).getName();
			int dot = name.lastIndexOf('.');
			return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
		}
	}

	public static Bitmap getBitmapFromFile(String path, LoadOptions opts) throws IOException {
		Bitmap bitmap;
		if ("tga".equals(opts.extension))
			bitmap = _decodeTga(path, opts.inSampleSize);
		else {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = opts.inSampleSize;
			bitmap = BitmapFactory.decodeFile(path, options);
		}
		if (bitmap == null)
			throw new IOException("Image file could not be decoded: " + path);
		return bitmap;
	}

	/** @return null for a TGA kind that is not decoded (colour-mapped, grey or 16 bits) */
	private static Bitmap _decodeTga(String path, int inSampleSize) throws IOException {
		byte[] d = new byte[(int) new File(path).length()];
		DataInputStream in = new DataInputStream(new FileInputStream(path));
		try {
			in.readFully(d);
		} finally {
			in.close();
		}
		int type = d[2], bpp = (d[16] & 0xff) / 8;
		if (d[1] != 0 || (type != 2 && type != 10) || (bpp != 3 && bpp != 4))
			return null;
		int w = (d[12] & 0xff) | (d[13] & 0xff) << 8, h = (d[14] & 0xff) | (d[15] & 0xff) << 8;
		boolean hasAlpha = bpp == 4 && (d[17] & 0x0f) != 0, topDown = (d[17] & 0x20) != 0;
		int[] pixels = new int[w * h];
		int p = 18 + (d[0] & 0xff);
		for (int i = 0; i < pixels.length; ) {
			// RLE packets: a header byte, then one pixel repeated (top bit set) or count raw pixels.
			int count = 1;
			boolean run = false;
			if (type == 10) {
				count = (d[p] & 0x7f) + 1;
				run = (d[p++] & 0x80) != 0;
			}
			for (int k = 0; k < count; k++) {
				pixels[i++] = (hasAlpha ? (d[p + 3] & 0xff) << 24 : 0xff000000) | (d[p + 2] & 0xff) << 16 | (d[p + 1] & 0xff) << 8 | (d[p] & 0xff);
				if (!run)
					p += bpp;
			}
			if (run)
				p += bpp;
		}
		int s = Math.max(inSampleSize, 1), sw = Math.max(w / s, 1), sh = Math.max(h / s, 1);
		int[] sampled = new int[sw * sh];
		for (int y = 0; y < sh; y++) {
			// Rows are stored bottom-up unless the descriptor says top-down.
			int row = topDown ? y * s : h - 1 - y * s;
			for (int x = 0; x < sw; x++)
				sampled[y * sw + x] = pixels[row * w + x * s];
		}
		return Bitmap.createBitmap(sampled, sw, sh, Bitmap.Config.ARGB_8888);
	}
}
