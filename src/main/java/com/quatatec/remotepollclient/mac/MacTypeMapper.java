/*
 * Lazily created shared converter that turns values between C and Java forms by handing each call
 * to a new MacObjectMapping.
 */
package com.quatatec.remotepollclient.mac;

public class MacTypeMapper {

    static MacTypeMapper instance;

    public static MacTypeMapper getInstance () {
        if (instance == null) {
            instance = new MacTypeMapper();
        }
        return (instance);
    }

    /**
     * A fresh mapping object is built per call, so no instance state carries over from one
     * conversion to the next.
     */
    public Object cToJ (Object object, String expectedType, MacTypeMapper typeMapper) {
        MacObjectMapping toResult = new MacObjectMapping();
        return toResult.cToJ(object, expectedType);
    }

    public Object jToC (Object object, String expectedType, MacTypeMapper typeMapper) {
        MacObjectMapping fromResult = new MacObjectMapping();
        return fromResult.jToC(object, expectedType);
    }

}
