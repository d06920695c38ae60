/*
 * Measures and deletes files on disk: getSize walks a directory tree recursively adding file
 * lengths, which getFileOrFilesSize converts to the unit asked for; cleanFilePath walks the same
 * way, deleting files.
 */
package cn.talvora.easyanywhere.common.utils;

import java.io.File;

public class FileUtils {
	private static final int SIZETYPE_B = 1;
	private static final int SIZETYPE_KB = 2;
	private static final int SIZETYPE_MB = 3;
	private static final int SIZETYPE_GB = 4;

	/**
	 * Size of a file, or of everything under a directory, in the unit given by sizeType
	 * (1 B, 2 KB, 3 MB, 4 GB).
	 */
	public static double getFileOrFilesSize(String filePath, int sizeType) {
		long size = getSize(new File(filePath));
		switch (sizeType) {
		case SIZETYPE_KB:
			// e.g. 1536 bytes with sizeType 2 gives 1.5; any unknown sizeType returns bytes.
			return size / 1024d;
		case SIZETYPE_MB:
			return size / (1024d * 1024d);
		case SIZETYPE_GB:
			return size / (1024d * 1024d * 1024d);
		default:
			return size;
		}
	}

	/** Deletes every file under the directory; the directories themselves stay. */
	public static void cleanFilePath(String dirPath) {
		File[] files = new File(dirPath).listFiles();
		// listFiles is null for a missing path or a plain file, so nothing happens.
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				cleanFilePath(f.getPath());
			} else {
				f.delete();
			}
		}
	}

	public static boolean deleteFile(String filePath) {
		File file = new File(filePath);
		// false for directories and missing paths.
		return file.isFile() && file.delete();
	}

	private static long getSize(File file) {
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] files = file.listFiles();
		// A missing path measures 0.
		if (files != null) {
			for (File f : files) {
				size += getSize(f);
			}
		}
		return size;
	}
}
