/*
 * Four authorization source kinds, each carrying a string value identical to its constant name.
 */
package com.ralronia.aegis.core.playback;

enum AuthSource {
    SDK("SDK"),
    SERVER("SERVER"),
    CLIENT("CLIENT"),
    NONE("NONE");

    private final String value;

    AuthSource(String value) {
        this.value = value;
    }

    String getValue() {
        return this.value;
    }
}
