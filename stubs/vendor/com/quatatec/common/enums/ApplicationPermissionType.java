// Stand-in for the vendor library's application permission types: only what the program calls.
package com.quatatec.common.enums;

/**
 * The applications that may call the vendor's web services, each with its application id.
 */
public enum ApplicationPermissionType {
    REMOTEPOLL("remotepoll");

    private final String id;

    ApplicationPermissionType(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
