// Stand-in for the response-card SDK: told when a receiver is plugged in or out.
package com.quatatec.responsecardsdk.receiver;

public interface ReceiverListener {
    void receiverAdded(Receiver receiver);

    void receiverRemoved(Receiver receiver);
}
