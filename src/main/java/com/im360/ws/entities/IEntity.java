package com.im360.ws.entities;

import com.im360.IObject;

/** An entity of the im360 web service, kept on the native side. */
public interface IEntity extends IObject {
	void clear();

	long getKey();

	String getJson();

	void parseJson(String json);
}
