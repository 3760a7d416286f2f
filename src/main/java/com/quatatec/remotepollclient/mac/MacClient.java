package com.quatatec.remotepollclient.mac;

import com.sun.jna.Pointer;

/**
 * Simple (artificial) Objective-C Client interface.  This is over-simplified and
 * a foundation upon which more sophisticated protocols may be built.
 */
public class MacClient {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static MacClient instance;

    /**
     * Constructs a new (default) MacClient instance
     * if none available else it returns the existing instance
     *
     * @return The MacClient instance
     */
    public static MacClient getInstance () {
        if (instance == null) {
            instance = new MacClient();
        }
        return (instance);
    }
    /**
     * Sends a message to an objective-C class Proxy.
     * This enables message chaining.
     * This is the same as send() but typed to return a Proxy
     *
     * @param className Name of the Objective C class
     * @param selector Name of the method to be called
     * @param args Arguments used for the method call
     *
     * @return MacProxy The object returned after the method call
     */
    public MacProxy sendProxy (String className, String selector, Object... args) {
        // Both names are turned into runtime pointers before sending; here the receiver is the
        // class object itself.
        Pointer classReference = MacRuntimeUtils.cls(className);
        Pointer selectorReference = MacRuntimeUtils.sel(selector);

        return sendProxy(classReference, selectorReference, args);
    }

    /**
     * Sends a message to an objective-C class Proxy.
     * This enables message chaining.
     * This is the same as send() but typed to return a Proxy
     *
     * @param classReference Reference to the Objective C class
     * @param selectorReference Reference to the selector of the method
     * @param args Arguments used for the method call
     *
     * @return MacProxy The object returned after the method call
     */
    public MacProxy sendProxy (Pointer classReference, Pointer selectorReference, Object... args) {
        // The cast expects the result to be mapped to a MacProxy; any other result type throws
        // ClassCastException.
        return (MacProxy)send(classReference, selectorReference, args);
    }
 /**
  * Sends a message to an objective-C object.
  *
  * @param classReference Reference to the Objective C object
  * @param selector Name of the method to be called
  * @param args Arguments used for the method call
  *
  * @return The object returned after the method call
  */
    public Object send (Pointer classReference, String selector, Object... args) {
        // Only the selector is looked up by name because the receiver is already a pointer, so
        // MacProxy uses this overload for instance messages.
        Pointer selectorReference = MacRuntimeUtils.sel(selector);

        return send(classReference, selectorReference, args);
    }

 /**
  * Sends a message to an objective-C object.
  *
  * @param classReference Reference to the Objective C object
  * @param selectorReference Reference to the selector of the method
  * @param args Arguments used for the method call
  *
  * @return The object returned after the method call
  */
    public Object send (Pointer classReference, Pointer selectorReference, Object... args) {
        // Every send and sendProxy overload ends here, so all messages pass through
        // MacRuntimeUtils.msg.
        return MacRuntimeUtils.msg(true, true, classReference, selectorReference, args);
    }
}
