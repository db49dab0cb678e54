package com.ralronia.aegis.player.internal.util;

/** Told the position (ms) that a load resumes from when auto-resume applies. */
public interface AutoResumeCallback {
    void autoResumeVideo(long positionMs);
}
