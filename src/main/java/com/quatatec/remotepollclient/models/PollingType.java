/*
 * Unrecognised values become UNKNOWN when Jackson's default-value feature is enabled.
 */
package com.quatatec.remotepollclient.models;

import com.fasterxml.jackson.annotation.JsonEnumDefaultValue;

public enum PollingType {
    @JsonEnumDefaultValue UNKNOWN,
    MULTIPLE_CHOICE,
    TEXT
}
