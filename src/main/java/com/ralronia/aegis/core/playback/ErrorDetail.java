package com.ralronia.aegis.core.playback;

import java.io.Serializable;

/**
 * Where a playback error came from: a tag naming the failure, an HTTP status or -1, the URL or
 * cause, and a trace or message. reported marks an error already logged as a playback event.
 */
public final class ErrorDetail implements Serializable {
    /**
     * All fields are strings, an int and a boolean, so Serializable needs nothing further.
     */
    public final String tag;
    public final int code;
    public final String cause;
    public final String trace;
    public final boolean reported;
    public final String responseHeaders;
    public final String responseBody;

    /**
     * Not yet reported, and carries no response headers or body.
     */
    public ErrorDetail(String tag, int code, String cause, String trace) {
        this(tag, code, cause, trace, false, null, null);
    }

    public ErrorDetail(String tag, int code, String cause, String trace, boolean reported) {
        this(tag, code, cause, trace, reported, null, null);
    }

    /**
     * An HTTP failure with its response, which is never marked reported.
     */
    public ErrorDetail(String tag, int code, String cause, String trace, String responseHeaders,
                       String responseBody) {
        this(tag, code, cause, trace, false, responseHeaders, responseBody);
    }

    /**
     * Only this constructor sets every field. The public ones never combine reported with response
     * headers or body.
     */
    private ErrorDetail(String tag, int code, String cause, String trace, boolean reported,
                        String responseHeaders, String responseBody) {
        this.tag = tag;
        this.code = code;
        this.cause = cause;
        this.trace = trace;
        this.reported = reported;
        this.responseHeaders = responseHeaders;
        this.responseBody = responseBody;
    }

    @Override
    public String toString() {
        // Short form for logs with tag, code and cause only, e.g. [source, -1, null].
        return "[" + tag + ", " + code + ", " + cause + "]";
    }
}
