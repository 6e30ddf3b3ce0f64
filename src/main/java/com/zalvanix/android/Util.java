package com.zalvanix.android;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** File helpers of the older screens. */
public class Util {
	public static boolean doesFileExist(String path) {
		return path != null && new File(path).isFile();
	}

	/** The text of a file, read as UTF-8. */
	public static String getFileContents(Context ctx, String path) throws IOException {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	public static boolean deleteFile(String path) {
		return path != null && new File(path).delete();
	}

	public static void copyFile(String from, String to) throws IOException {
		new File(to).getParentFile().mkdirs();
		try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
			byte[] buffer = new byte[16384];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
		}
	}

	/** The last path segment of a URL, without its query: "http://h/a/b.mp4?x=1" gives "b.mp4". */
	public static String getFilenameFromURL(String url) {
		String path = url.replaceAll("[?#].*$", "");
		return path.substring(path.lastIndexOf('/') + 1);
	}
}
