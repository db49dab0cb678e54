/*
 * Checked exception for metadata failures, carrying a message and its cause.
 */
package com.ralronia.aegis.core.config;

public class MetadataException extends Exception {
    public MetadataException (String str, Throwable throwable) {
        super(str, throwable);
    }
}
