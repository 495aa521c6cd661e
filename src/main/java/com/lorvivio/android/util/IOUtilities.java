package com.lorvivio.android.util;

import java.io.File;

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
}
