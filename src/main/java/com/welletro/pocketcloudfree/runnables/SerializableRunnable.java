/*
 * Base for deferred actions that can be serialized and later run against a BrowserInterface.
 */
package com.welletro.pocketcloudfree.runnables;

import com.welletro.pocketcloudfree.browser.BrowserInterface;

import java.io.Serializable;

public abstract class SerializableRunnable implements Serializable, Runnable {

    private static final long serialVersionUID = -3551068336713259273L;
    /**
     * Transient, so it is null after deserialization or with the no-argument constructor;
     * setInterface must be called before run in subclasses that use getInterface.
     */
    private transient BrowserInterface browserInterface;

    public SerializableRunnable(BrowserInterface browserInterface) {
        this.browserInterface = browserInterface;
    }

    public SerializableRunnable() {

    }

    public BrowserInterface getInterface() {
        return browserInterface;
    }

    public void setInterface(final BrowserInterface browserInterface) {
        this.browserInterface = browserInterface;
    }

    /**
     * Allow the runnable to directly modify the path
     *
     * @param path New path to use
     */
    public void updatePath(String path) {

    }

    @Override
    public abstract void run();

}
