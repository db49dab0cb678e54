package com.ralronia.aegis.core.metastore;

/**
 * One cached media_item_detail row: the analytics session id, the metadata JSON and the
 * annotation code stored for a media reference.
 */
public final class MetaCacheEntry {

    private final String sessionId;
    private final String metaJson;
    private final String annotationCode;

    /**
     * Values as read from the row; any of them may be null, and nothing is validated.
     */
    public MetaCacheEntry(String sessionId, String metaJson, String annotationCode) {
        this.sessionId = sessionId;
        this.metaJson = metaJson;
        this.annotationCode = annotationCode;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getMetaJson() {
        return metaJson;
    }

    public String getAnnotationCode() {
        return annotationCode;
    }
}
