package com.quatatec.remotepollclient.mac;

import com.sun.jna.Pointer;

/**
 * Static helpers over the Objective-C runtime loaded by MacRuntime.
 */
public class MacRuntimeUtils {

    /**
     * Looks up an Objective-C class by name.
     *
     * @param className Name of the Objective C class
     * @return The class pointer, or null if there is no such class
     */
    public static Pointer cls (String className) {
        return MacRuntime.instance.objc_lookUpClass(className);
    }

    /**
     * Registers or looks up a selector by name.
     *
     * @param selector Name of the method
     * @return The selector pointer
     */
    public static Pointer sel (String selector) {
        return MacRuntime.instance.sel_getUid(selector);
    }

    /**
     * Sends a message through objc_msgSend.
     *
     * @param coerceArgs Pass each MacProxy argument as its peer pointer
     * @param coerceReturn Wrap the returned id in a MacProxy instead of returning the raw long
     * @param receiver The object or class receiving the message
     * @param selector The selector of the method
     * @param args Arguments used for the method call
     *
     * @return A MacProxy, or a Long when coerceReturn is false
     */
    public static Object msg (boolean coerceArgs, boolean coerceReturn, Pointer receiver, Pointer selector,
            Object... args) {
        Object[] nativeArgs = args;
        if (coerceArgs) {
            nativeArgs = new Object[args.length];
            for (int i = 0; i < args.length; i++) {
                nativeArgs[i] = args[i] instanceof MacProxy ? ((MacProxy) args[i]).peer : args[i];
            }
        }

        long result = MacRuntime.instance.objc_msgSend(receiver, selector, nativeArgs);

        if (coerceReturn) {
            return new MacProxy(result == 0 ? Pointer.NULL : new Pointer(result));
        }
        return result;
    }
}
