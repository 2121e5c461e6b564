package org.renralor.android.mixradio.tools;

import java.io.File;

public class FileTools {

	/**
	 * Deletes the file or folder with all it holds. A missing one is no error.
	 */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				deleteDirectory(file);
			}
		}
		dir.delete();
	}
}
