package com.im360.render;

/** Wraps the engine's native pool of shader programs. */
public class ShaderProgramPool {
	private static ShaderProgramPool _instance;

	public synchronized static ShaderProgramPool instance() {
		if (_instance == null) {
			_instance = new ShaderProgramPool();
		}
		return _instance;
	}

	/** The folder, ending in "/", that shader files are read from. */
	public void setRootPath(String path) {
		jniSetRootPath(path);
	}

	public void clearAll() {
		jniClearAll();
	}

	private native void jniSetRootPath(String path);

	private native void jniClearAll();
}
