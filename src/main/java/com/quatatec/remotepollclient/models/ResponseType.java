/*
 * Whether a response may hold letters and digits, or digits only.
 */
package com.quatatec.remotepollclient.models;

public enum ResponseType {
    ALPHA_NUMERIC,
    NUMERIC
}
