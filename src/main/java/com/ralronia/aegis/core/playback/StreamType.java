/*
 * Stream formats, each paired with a short string code; PlayerDelegate gives DASH, HLSE and H6
 * their own players and sends the others to ExternalPlayer.
 */
package com.ralronia.aegis.core.playback;

enum StreamType {
    DASH("dash"),
    HLSE("hlse"),
    H6("h6"),
    LIVE01("live-01"),
    OPEN_URL("url");

    private final String value;

    StreamType(String value) {
        this.value = value;
    }

    String getValue() {
        return this.value;
    }
}
