package com.lorvivio.android.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class IOUtilities {

	/**
	 * Deletes the folder with everything in it; true when nothing of it is left.
	 */
	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				deleteDirectory(f);
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Copies what the address serves into the file, replacing it only once all of it arrived.
	 */
	public static void download(String url, File file) throws IOException {
		file.getParentFile().mkdirs();
		File part = new File(file.getPath() + ".part");
		InputStream in = new URL(url).openStream();
		OutputStream out = new FileOutputStream(part);
		try {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
		if (!part.renameTo(file))
			throw new IOException("cannot write " + file);
	}
}
