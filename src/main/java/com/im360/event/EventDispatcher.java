package com.im360.event;

import com.im360.IObject;

/**
 * Broadcast an event to signal that some async operation has completed.
 * "Listeners", such as the main activity, later respond to the event. When there
 * are multiple listeners for an event, a listener can use the
 * stopPropagation() method of the event to keep it from continuing.
 */
public class EventDispatcher implements IObject {

	protected long _handle;
	protected boolean _myHandle;

	/**
	 * Creates a native dispatcher that this object owns and releases when finalized.
	 */
	public EventDispatcher() {
		_handle = jniCreate();
		_myHandle = true;
		jniInit(_handle);
	}

	/**
	 * @param handle
	 *            a handle, either new or given to us
	 * @param takeOwnership
	 *            if true, destruction of this object will also release handle
	 */
	public EventDispatcher(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;

		if (_handle != 0) {
			jniInit(_handle);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		if (_handle != 0 && _myHandle) {
			jniDestroy(_handle);
		}
		super.finalize();
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	/** allow a java listener to add its native counterpart to dispatch events */
	public void addEventListener(EventListener listener) {
		// Null listeners are ignored. Only the native handle is registered, so keep the Java
		// listener referenced while registered: an owning listener's finalize destroys that
		// handle.
		if (listener != null) {
			jniAddEventListener(_handle, listener.getNativeHandle());
		}
	}

	/** allow a java listener to remove its native counterpart from dispatch events */
	public void removeEventListener(EventListener listener) {
		// Pass the same listener instance that was added so the native handles match.
		if (listener != null) {
			jniRemoveEventListener(_handle, listener.getNativeHandle());
		}
	}

	private native long jniCreate();

	private native void jniDestroy(long handle);

	private native void jniInit(long handle);

	private native void jniAddEventListener(long handle, long eventHandle);

	private native void jniRemoveEventListener(long handle, long eventHandle);
}
