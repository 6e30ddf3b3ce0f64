package com.im360.event;

/** Receives the events that an EventListener is sent. */
public interface IEventResponder {
	void onEvent(Event event);
}
