package com.im360.util;

public class StringUtil {
	/** The path with its extension replaced: ("a/b.mp4", "properties") gives "a/b.properties". */
	public static String replaceExtension(String path, String extension) {
		int dot = path.lastIndexOf('.');
		int slash = path.lastIndexOf('/');
		return (dot > slash ? path.substring(0, dot) : path) + "." + extension;
	}

	/** The extension of a path's file name without the dot, or "" when it has none. */
	public static String getExtension(String path) {
		String name = path.substring(path.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1);
	}
}
