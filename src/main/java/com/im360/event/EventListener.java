package com.im360.event;

import android.util.Log;

import com.im360.IObject;

/** java representation of interface to EventListener.h */
public class EventListener implements IObject {

	private IEventResponder _eventResponder;
	private long _handle;
	private boolean _myHandle;

	/**
	 * Creates a native listener that this object owns and releases in finalize.
	 */
	public EventListener() {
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
	public EventListener(long handle, boolean takeOwnership) {
		_handle = handle;
		_myHandle = takeOwnership;

		if (_handle != 0) {
			jniInit(_handle);
		}
	}

	public void setEventResponder(IEventResponder responder) {
		_eventResponder = responder;
	}

	public IEventResponder getEventResponder() {
		return _eventResponder;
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

	/** Handle native events of this type. */
	protected void onEvent(Event event) {
		// Without a responder, received events are dropped.
		if (_eventResponder != null) {
			_eventResponder.onEvent(event);
		}
	}

	/**
	 * Called from native world if this event matches this listener
	 * 
	 * @param eventHandle
	 *            the event recently fired from native layer
	 */
	@SuppressWarnings("unused")
	private void javaOnEvent(long eventHandle) {
		// Native code calls this method by name, so keep its name and signature.
		Log.i("im360", "javaOnEvent HANDLE: " + eventHandle + " me: " + _handle);
		// CatalogEvent is checked first so responders can downcast it. Either wrapper takes
		// ownership, so its finalization destroys the native event.
		if (CatalogEvent.isHandleValid(eventHandle)) {
			onEvent(new CatalogEvent(eventHandle, true));
		} else if (MediaEvent.isHandleValid(eventHandle)) {
			onEvent(new MediaEvent(eventHandle, true));
		} else {
			onEvent(new Event(eventHandle, true));
		}
	}

	private native long jniCreate();

	private native void jniDestroy(long handle);

	private native void jniInit(long handle);
}
