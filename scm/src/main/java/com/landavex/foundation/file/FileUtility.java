package com.landavex.foundation.file;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;

/** File helpers; works on plain paths as TrueZIP's TFile has no toPath(). */
public final class FileUtility {
	private FileUtility() {
	}

	public static String getCanonicalFilePath(File file) throws IOException {
		assert file != null : "Parameter 'file' of method 'getCanonicalFilePath' must not be null";
		return file.getCanonicalPath();
	}

	/** @return the path of file relative to base with '/' separators, '..' where file is outside base */
	public static String calculateRelativePath(File file, File base) {
		assert file != null : "Parameter 'file' of method 'calculateRelativePath' must not be null";
		assert base != null : "Parameter 'base' of method 'calculateRelativePath' must not be null";
		// Both paths are made absolute and normalized, so "." and ".." segments are gone before
		// relativizing. For example, base /r and file /r/a/../b/C.java give "b/C.java".
		final Path basePath = Paths.get(base.getAbsolutePath()).normalize();
		return basePath.relativize(Paths.get(file.getAbsolutePath()).normalize()).toString().replace(File.separatorChar, '/');
	}
}
