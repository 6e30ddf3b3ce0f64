/*
 * Wraps a native catalog install-status event by its handle, turning the native integer status and
 * install type into Java enums. EventListener calls isHandleValid to choose this wrapper for an
 * incoming event handle.
 */
package com.im360.event;

public class CatalogEvent extends Event {
	public enum EventId {
		INSTALL_STATUS
	}

	public enum StatusCode {
		SUCCESS, REJECTED, STARTED
	}

	public enum InstallType {
		PACKAGE, VIDEO
	}

	public CatalogEvent(long handle, boolean takeOwnership) {
		super(handle, takeOwnership);
	}

	/** Used by the EventListener to validate an event handle */
	@SuppressWarnings("unused")
	public static boolean isHandleValid(long handle) {
		return CatalogEvent.jniIsHandleValid(handle);
	}

	public StatusCode getStatusCode() {
		int code = jniGetStatusCode(_handle);
		// Codes 0 and 1 map to SUCCESS and REJECTED; any other value, for example 2 or -1, reads
		// as STARTED.
		StatusCode sc = StatusCode.STARTED;
		if (code == 0)
			sc = StatusCode.SUCCESS;
		else if (code == 1)
			sc = StatusCode.REJECTED;
		return sc;
	}

	public String getSourceFile() {
		return jniGetSourceFile(_handle);
	}

	public long getEntityId() {
		return jniGetEntityId(_handle);
	}

	public InstallType getInstallType() {
		int type = jniGetInstallType(_handle);
		// Only type 0 is PACKAGE; any other value, such as 1, is reported as VIDEO.
		InstallType it = InstallType.VIDEO;
		if (type == 0)
			it = InstallType.PACKAGE;
		return it;
	}

	private static native boolean jniIsHandleValid(long handle);

	private native long jniCreate(int eventId);

	private native void jniDestroy(long handle);

	private native void jniInit(long handle);

	private native int jniGetStatusCode(long handle);

	private native String jniGetSourceFile(long handle);

	private native int jniGetInstallType(long handle);

	private native long jniGetEntityId(long handle);
}
