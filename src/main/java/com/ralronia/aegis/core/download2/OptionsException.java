package com.ralronia.aegis.core.download2;

/**
 * Exception carrying an error code, a sub code and a message.
 */
public class OptionsException extends Exception {

    public final int errorCode;
    public final int subCode;
    public final String message;

    public OptionsException(int errorCode, int subCode, String message, Throwable cause) {
        // The text of the exception joins the code, sub code and message, e.g. "[1050, -1, msg]".
        super("[" +errorCode+", " +subCode+ ", " + message + "]", cause);
        this.errorCode = errorCode;
        this.subCode = subCode;
        this.message = message;
    }
}
