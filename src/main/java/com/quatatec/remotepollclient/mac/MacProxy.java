package com.quatatec.remotepollclient.mac;

import com.sun.jna.Pointer;

/**
 * Sample interface for a Java Objective C proxy
 *
 */
public class MacProxy {

    MacClient client;
    /**
     * The native object that messages go to; it is Pointer.NULL when no peer is given.
     */
    Pointer peer;

    /**
     * Constructs a new MacProxy using the default MacClient
     */
    public MacProxy() {
        this (MacClient.getInstance());
    }

    /**
     * Constructs a new MacProxy
     *
     * @param macClient The MacClient Instance
     */
    public MacProxy(MacClient macClient) {
        // Without a peer the receiver is Pointer.NULL, and in Objective-C a message to nil does
        // nothing and returns zero.
        this(macClient, Pointer.NULL);
    }

    /**
     * Constructs a new MacProxy
     *
     * @param macPeer The Pointer Reference to the object
     */
    public MacProxy(Pointer macPeer) {
       this (MacClient.getInstance(), macPeer);
    }

    /**
     * Constructs a new MacProxy
     *
     * @param macClient The MacClient Instance
     * @param macPeer The Pointer Reference to the object
     */
    public MacProxy(MacClient macClient, Pointer macPeer) {
        this.client = macClient;
        this.peer = macPeer;
    }

    /**
     * Sends a message to an objective-C class Proxy.
     * This enables message chaining.
     * This is the same as send() but typed to return a Proxy
     *
     * @param selector Name of the method to be called
     * @param args Arguments used for the method call
     *
     * @return MacProxy containing a reference to a new object
     */
    public MacProxy sendProxy (String selector, Object... args) {
        // Throws ClassCastException if the call result is not a MacProxy.
        return (MacProxy)send(selector, args);
    }

    /**
     * Sends a message to the referenced objective-C object.
     *
     * @param selector Name of the method to be called
     * @param args Arguments used for the method call
     *
     * @return The object returned after the method call
     */
    public Object send (String selector, Object... args) {
        // Hands the call to the client, with this proxy's peer as the receiver.
        return client.send(peer, selector, args);
    }
}
