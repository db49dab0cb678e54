/*
 * Pairs a numeric error code with a dictionary key; only the key is readable from outside.
 */
package com.ralronia.aegis.core.config;

public class ErrorKey {
    private final int code;
    private final String key;

    public ErrorKey(int code, String key) {
        this.code= code;
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
