package com.im360.event;

/** The engine's queue of events: dispatchEvents sends the events waiting to their listeners. */
public class EventManager {
	private static EventManager _instance;

	public synchronized static EventManager instance() {
		if (_instance == null) {
			_instance = new EventManager();
		}
		return _instance;
	}

	public void dispatchEvents() {
		jniDispatchEvents();
	}

	private native void jniDispatchEvents();
}
