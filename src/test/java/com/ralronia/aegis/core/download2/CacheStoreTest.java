/*
 * Exercises one shared CacheStore instance through five stores in sequence: resume positions,
 * cached metadata entries, download analytics session ids, crash records and deletion entries.
 * Each section writes, reads back and clears its own keys, so the sections share nothing but the
 * singleton. Crash records are cleared first because the later count check expects exactly one.
 */
package com.ralronia.aegis.core.download2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.ralronia.aegis.BuildConfig;
import com.ralronia.aegis.core.metastore.MetaCacheEntry;
import com.ralronia.aegis.core.model.CrashRecord;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheStoreTest {

    @Test
    public void keepsAndGivesBackWhatPlaybackAndDownloadsStore() {
        CacheStore store = CacheStore.getInstance(RuntimeEnvironment.getApplication());
        store.clearCrashRecords();

        // resume position: created on first playback, then updated while playing
        store.initPosition("vid-1", "0");
        store.savePosition("vid-1", "4500");
        // A second initPosition for an id that already has a saved position leaves "4500" in
        // place, so init only seeds a missing entry.
        store.initPosition("vid-1", "0");
        Pair<String, Date> position = store.loadPosition("vid-1");
        assertEquals("4500", position.first);
        // The returned Date is the time of the last save, checked to be within a minute of now
        // rather than an exact value.
        assertTrue(Math.abs(System.currentTimeMillis() - position.second.getTime()) < 60_000);
        assertNull(store.loadPosition("vid-2"));

        // cached metadata entry
        store.saveLicense("vid-1", "cs-1", "{\"title\":\"t\"}", "ann-1");
        // putAnnotation is keyed by the session id "cs-1", not the video id, yet it replaces the
        // annotation of the entry saved for "vid-1".
        store.putAnnotation("cs-1", "ann-2");
        MetaCacheEntry entry = store.getCachedEntry("vid-1");
        assertEquals("cs-1", entry.getSessionId());
        assertEquals("{\"title\":\"t\"}", store.loadSpec("vid-1"));
        assertEquals("ann-2", entry.getAnnotationCode());
        store.clearAll();
        assertNull(store.getCachedEntry("vid-1"));

        // analytics session ids of downloads
        assertTrue(store.insertSession("vid-1", "s-1"));
        // A second insert for the same download returns false and keeps the first id, "s-1".
        assertFalse(store.insertSession("vid-1", "s-2"));
        assertEquals("s-1", store.getSessionId("vid-1"));
        store.deleteSession("vid-1");
        assertNull(store.getSessionId("vid-1"));

        // crash records
        store.report(new IllegalStateException("boom"), "{\"where\":\"test\"}", true);
        List<CrashRecord> crashes = store.getCrashRecords();
        assertEquals(1, crashes.size());
        assertTrue(crashes.get(0).getStackTrace().contains("IllegalStateException: boom"));
        assertEquals("{\"where\":\"test\"}", crashes.get(0).getCrashData());
        assertEquals(BuildConfig.VDO_VERSION_NAME, crashes.get(0).getSdkVersion());
        assertTrue(crashes.get(0).isHandled());
        store.clearCrashRecords();
        assertTrue(store.getCrashRecords().isEmpty());

        // deletion entries: a download in use may not be deleted, a released one may
        store.updateUsage("dl-1", false);
        // updateUsage with false creates no deletion entry; with true it creates one, which delete
        // then removes.
        assertFalse(store.exists("dl-1"));
        store.updateUsage("dl-1", true);
        assertTrue(store.exists("dl-1"));
        store.delete("dl-1");
        assertFalse(store.exists("dl-1"));
    }
}
