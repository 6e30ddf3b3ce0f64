package com.im360.util;

/**
 * A Runnable that carries one piece of data to the code it runs.
 */
public abstract class RunnableData implements Runnable {
    protected Object _data;

    public RunnableData() {
    }

    public RunnableData(Object data) {
        _data = data;
    }
}
