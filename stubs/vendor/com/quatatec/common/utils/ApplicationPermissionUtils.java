// Stand-in for the vendor library's application permission lookup. It keeps no secret.
package com.quatatec.common.utils;

public class ApplicationPermissionUtils {

    /**
     * Gives the secret sent beside an application id; this stand-in holds none and gives "".
     */
    public static String getSecret(String appId) {
        return "";
    }
}
