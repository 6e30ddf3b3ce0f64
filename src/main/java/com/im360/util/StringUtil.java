package com.im360.util;

import java.io.File;

public class StringUtil {
	/** The path with its extension replaced: ("a/b.mp4", "properties") gives "a/b.properties". */
	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		return (dot > slash ? path.substring(0, dot) : path) + "." + extension;
	}

	/** The extension of the file's name without the dot, or "" when it has none. */
	public static String getExtension(File file) {
		String name = file.getName();
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
