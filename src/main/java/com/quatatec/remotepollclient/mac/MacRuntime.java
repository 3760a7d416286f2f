/*
 * JNA binding to the Objective-C runtime library, loaded into the shared instance when this
 * interface is first initialized.
 */
package com.quatatec.remotepollclient.mac;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

public interface MacRuntime extends Library {
    public static final MacRuntime instance = Native.loadLibrary("objc.A", MacRuntime.class);

    Pointer objc_lookUpClass(String className);
    /**
     * Returns the raw result as a long; the floating-point results go through objc_msgSend_fpret
     * instead.
     */
    long objc_msgSend(Pointer pointer, Pointer selector, Object... arguments);
    double objc_msgSend_fpret(Pointer pointer, Pointer selector, Object... arguments);
    String object_getClassName(Pointer pointer);
    Pointer sel_getUid(String name);
}
