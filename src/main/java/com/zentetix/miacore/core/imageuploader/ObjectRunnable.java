package com.zentetix.miacore.core.imageuploader;

/**
 * A Runnable that carries one object for its run.
 */
public abstract class ObjectRunnable implements Runnable {
    /**
     * setObject can swap the object between runs, so one runnable can be reused.
     */
    private Object object;

    public ObjectRunnable(Object object) {
        this.object = object;
    }

    public Object getObject() {
        return object;
    }

    public void setObject(Object object) {
        this.object = object;
    }
}
