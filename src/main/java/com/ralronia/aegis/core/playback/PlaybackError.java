/*
 * An immutable code, message and ErrorDetail, marked Serializable, which works only if its
 * ErrorDetail can be serialized too.
 */
package com.ralronia.aegis.core.playback;

import java.io.Serializable;

public final class PlaybackError implements Serializable  {
    public final int code;
    public final String message;
    public final ErrorDetail details;

    public PlaybackError(int code, String message, ErrorDetail details) {
        this.code = code;
        this.message = message;
        this.details = details;
    }
}
