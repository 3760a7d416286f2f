// Stand-in for the response-card SDK: the licence handed to ReceiverManager.getInstance.
package com.quatatec.responsecardsdk;

public class License {
    private final String salt;
    private final String license;
    private final String checksum;
    private final int type;

    public License(String salt, String license, String checksum, int type) {
        this.salt = salt;
        this.license = license;
        this.checksum = checksum;
        this.type = type;
    }
}
