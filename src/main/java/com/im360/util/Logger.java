package com.im360.util;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/** The engine's log: to Android's log, and to the file opened with open(). */
public class Logger {
	private static Logger _instance;
	private FileWriter _writer;

	public synchronized static Logger instance() {
		if (_instance == null) {
			_instance = new Logger();
		}
		return _instance;
	}

	/** Appends to the file from now on; a file that can't be opened leaves logging to Android. */
	public synchronized void open(File file) {
		try {
			file.getParentFile().mkdirs();
			_writer = new FileWriter(file, true);
		} catch (IOException e) {
			_writer = null;
		}
	}

	public void info(String tag, String message) {
		Log.i(tag, message);
		write("I", tag, message);
	}

	public void debug(String tag, String message) {
		Log.d(tag, message);
		write("D", tag, message);
	}

	private synchronized void write(String level, String tag, String message) {
		if (_writer == null) return;
		try {
			_writer.write(level + "/" + tag + ": " + message + "\n");
			_writer.flush();
		} catch (IOException e) {
			_writer = null;
		}
	}
}
