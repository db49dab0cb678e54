package com.ralronia.aegis.core.annotations;

/** One annotation of a video from its metadata: its type and its JSON entry. */
public final class VideoAnnotation {
    /**
     * type says how json is read; json is the entry's unparsed text.
     */
    public final String type;
    public final String json;

    public VideoAnnotation(String type, String json) {
        this.type = type;
        this.json = json;
    }
}
