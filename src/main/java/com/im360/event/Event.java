package com.im360.event;

import android.util.Log;

import com.im360.IObject;

/** Java representation of interface to Event.h class */
public class Event implements IObject {

	protected long _handle;
	protected boolean _myHandle;

	/**
	 * @param handle
	 *            an Event handle, either new or given to us
	 * @param takeOwnership
	 *            if true, destruction of this object will also release handle
	 */
	public Event(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;

		// A zero handle skips native initialization; the other methods still pass 0 to native
		// code.
		if (_handle != 0) {
			Log.i("im360", "Event() HANDLE: " + _handle);
			jniInit(_handle);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		// Only non-zero, owned handles are destroyed. Taking ownership of a handle that another
		// owner also releases would destroy it twice.
		if (_handle != 0 && _myHandle) {
			jniDestroy(_handle);
		}
		super.finalize();
	}

	@Override
	public long getNativeHandle() {
		return _handle;
	}

	/**
	 * Report to the dispatcher that this event should not propagate to any
	 * subscribed listeners. The duration of this state is for this event only,
	 * and does not prevent future events from being propagated as normal.
	 */
	public void stopPropagation() {
		jniStopPropagation(_handle);
	}

	public int getEventId() {
		return jniGetEventId(_handle);
	}

	/**
	 * @return the message of the native event
	 */
	public String getMessage() {
		return jniGetMessage(_handle);
	}

	private native void jniInit(long handle);

	private native void jniDestroy(long handle);

	private native long jniCreate(int eventId);

	private native void jniStopPropagation(long handle);

	private native int jniGetEventId(long handle);

	private native long jniGetSender(long handle);

	private native String jniGetMessage(long handle);
}
