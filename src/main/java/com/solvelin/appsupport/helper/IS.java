package com.solvelin.appsupport.helper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input-stream helper.
 */
public class IS {

	/** Reads the stream to its end as UTF-8 text and closes it. */
	public static String getStringFromStream(InputStream is) throws IOException {
		return new String(getByteArrayFromInputStream(is), "UTF-8");
	}

	/** Reads the stream to its end and closes it. */
	public static byte[] getByteArrayFromInputStream(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1)
				out.write(buffer, 0, n);
			return out.toByteArray();
		} finally {
			is.close();
		}
	}
}
