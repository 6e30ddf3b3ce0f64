/*
 * Classifies media by the file extension of its path or URL.
 */
package com.im360.util;

import java.util.Locale;

public class MediaUtil {
	public enum MediaType {
		VIDEO, IMAGE, PACKAGE, UNKNOWN
	}

	/** The kind of media a path or URL names, by its extension. */
	public static MediaType getMediaType(String url) {
		// The query or fragment is cut off first, so "x/a.MP4?t=1" becomes "x/a.mp4" and yields
		// "mp4", which is VIDEO.
		String path = url.replaceAll("[?#].*$", "").toLowerCase(Locale.US);
		// With no dot, lastIndexOf returns -1 and the whole path becomes the extension, which
		// usually falls to UNKNOWN.
		String ext = path.substring(path.lastIndexOf('.') + 1);
		switch (ext) {
			case "mp4": case "m4v": case "webm": case "mov": case "3gp": case "m3u8": case "mkv":
				return MediaType.VIDEO;
			case "jpg": case "jpeg": case "png":
				return MediaType.IMAGE;
			case "im360": case "zip":
				return MediaType.PACKAGE;
			default:
				return MediaType.UNKNOWN;
		}
	}
}
