/*
 * Exercises SDK start-up end to end: androidx.startup runs the SDK's initializers, which install
 * an uncaught exception handler and an error message provider, and the sync workers then upload
 * stored crash and usage records to a local stub server. A second test points uploads at a port
 * nobody listens on and checks that the workers still report success while the records stay in the
 * store. CacheStore is reset by reflection before each test, and the global exception handler and
 * server property are cleared afterwards, since both are process-wide.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import androidx.startup.InitializationProvider;
import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.db.OfflineDbHelper;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.workers.ApiUsageDataSyncer;
import com.ralronia.aegis.workers.CrashLogSyncer;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VdoSdkInitTest {

  /** A usage count as the usage_log table holds it (nothing in the SDK writes one yet). */
  private static void addUsageRecord(Context context) {
    // Column names of the usage_log table; the class and method names are later expected joined
    // with a dot in the uploaded body.
    ContentValues values = new ContentValues();
    values.put("hash", 1);
    values.put("class_name", "VdoDownloadManager");
    values.put("method_name", "enqueueV2");
    values.put("count", 3);
    new OfflineDbHelper(context).getWritableDatabase().insert("usage_log", null, values);
  }

  @Before
  public void freshCacheStore() throws Exception {
    // the singleton keeps the database of the first test that used it in this JVM
    Field instance = CacheStore.class.getDeclaredField("instance");
    instance.setAccessible(true);
    // A null static field makes the next getInstance build a new store over this test's database.
    instance.set(null, null);
  }

  @After
  public void restore() {
    // Removes the SDK handler installed during the test so it cannot catch errors raised in later
    // tests.
    Thread.setDefaultUncaughtExceptionHandler(null);
    // Later tests must not inherit the unreachable address set in the second test.
    System.clearProperty("aegis.server");
  }

  @Test
  public void startUpRunsOnceAndUploadsUsageAndCrashRecords() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    CacheStore store = CacheStore.getInstance(context);
    try (StubServer server = StubServer.start()) {
      addUsageRecord(context);
      // A do-nothing host handler is set first so the test can see the SDK install its own in its
      // place.
      Thread.UncaughtExceptionHandler host = (thread, error) -> { };
      Thread.setDefaultUncaughtExceptionHandler(host);

      // the app starts: androidx.startup runs the initializers of the SDK's manifest
      Robolectric.setupContentProvider(InitializationProvider.class);
      Thread.UncaughtExceptionHandler sdk = Thread.getDefaultUncaughtExceptionHandler();
      assertNotSame(host, sdk);
      assertNotNull(ErrorMessageProvider.peekInstance());
      // Calling init after start-up leaves the installed handler untouched, so initialization is
      // not repeated.
      VdoSdkInit.init(context);
      assertSame(sdk, Thread.getDefaultUncaughtExceptionHandler());

      // Calling the handler directly records one crash without killing the test thread.
      sdk.uncaughtException(Thread.currentThread(), new IllegalStateException("boom in playback"));
      assertEquals(1, store.getCrashRecords().size());
      // Up to 500 rounds of 20 ms, about 10 s: each round idles the main looper so queued work
      // runs, then gives the upload threads time, ending early once both tables are empty.
      for (int i = 0; i < 500 && !(store.getCrashRecords().isEmpty() && store.getUsageRecords().isEmpty()); i++) {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
      }
      assertTrue(store.getCrashRecords().isEmpty());
      assertTrue(store.getUsageRecords().isEmpty());
      // Each received line holds the request path and body, so matching both substrings ties an
      // upload to the record it carried.
      List<String> received = server.received();
      assertTrue(received.toString(), received.stream().anyMatch(line ->
          line.contains("/api/crash/log") && line.contains("boom in playback")));
      assertTrue(received.toString(), received.stream().anyMatch(line ->
          line.contains("/api/usage/log/") && line.contains("VdoDownloadManager.enqueueV2")));
    }
  }

  @Test
  public void recordsAreKeptWhenTheUploadFails() throws Exception {
    Context context = RuntimeEnvironment.getApplication();
    CacheStore store = CacheStore.getInstance(context);
    // A crash record is stored directly, without going through the uncaught exception handler.
    store.report(new IllegalStateException("boom"), null, false);
    addUsageRecord(context);
    // Port 0 lets the system choose a free port, and closing the socket at the end of the try
    // releases it again.
    try (ServerSocket closed = new ServerSocket(0)) {
      // nothing answers on a port that was just released
      System.setProperty("aegis.server", "http://127.0.0.1:" + closed.getLocalPort());
    }
    // Built by hand with an inline executor (Runnable::run), so doWork runs synchronously on the
    // test thread.
    WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY,
        Collections.emptyList(), new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null,
        null, null, null);

    // A failed upload still returns success from each worker; the asserts below show the records
    // are kept for a later attempt.
    assertEquals(ListenableWorker.Result.success(), new CrashLogSyncer(context, parameters).doWork());
    assertEquals(ListenableWorker.Result.success(), new ApiUsageDataSyncer(context, parameters).doWork());
    assertEquals(1, store.getCrashRecords().size());
    assertEquals(1, store.getUsageRecords().size());
  }
}
