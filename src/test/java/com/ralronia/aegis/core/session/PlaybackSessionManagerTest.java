/*
 * Runs analytics sessions from PlaybackSessionManager against the shared local server, which logs
 * each request as JSON with method, path and body. A session is first sent whole with PUT and then
 * takes a server-assigned id starting "stub-session-". After that, beats, events and coverage go
 * out as JSON Patch "add" operations in PATCH requests to /api/v2/update/ plus that id. Waits poll
 * the log every 20 ms for up to 250 rounds, and the main looper is advanced by hand so timed
 * flushes run.
 */
package com.ralronia.aegis.core.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralronia.aegis.testing.StubServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaybackSessionManagerTest {

  /** The requests of the given method and path prefix that the stand-in got, waiting for count. */
  private static List<JSONObject> await(StubServer server, String method, String path, int count)
      throws Exception {
    List<JSONObject> found = new ArrayList<>();
    for (int i = 0; i < 250 && found.size() < count; i++) {
      Thread.sleep(20);
      // The whole log is scanned on every round, so the list is cleared first to avoid counting
      // the same request twice.
      found.clear();
      for (String line : server.received()) {
        JSONObject request = new JSONObject(line);
        if (request.getString("method").equals(method) && request.getString("path").startsWith(path)) {
          found.add(request);
        }
      }
    }
    // After about five seconds without enough matches, the test fails with method, path and count
    // in the message.
    assertTrue(method + " " + path + " x" + count, found.size() >= count);
    return found;
  }

  private static String paths(JSONObject patch) throws Exception {
    // The body is a JSON Patch array. Every operation must be "add", and each is rendered as its
    // path and value on one line for substring checks.
    JSONArray ops = new JSONArray(patch.getString("body"));
    StringBuilder paths = new StringBuilder();
    for (int i = 0; i < ops.length(); i++) {
      assertEquals("add", ops.getJSONObject(i).getString("op"));
      paths.append(ops.getJSONObject(i).getString("path")).append(' ')
          .append(ops.getJSONObject(i).get("value")).append('\n');
    }
    return paths.toString();
  }

  @Test
  public void streamingSessionIsPutThenPatchedAndEnded() throws Exception {
    try (StubServer server = StubServer.start()) {
      JSONObject credentials = server.credentials("stub-clear-1");
      PlaybackSessionManager manager = PlaybackSessionManager.getInstance();
      // hosted playback: no media id, the video id comes from playbackInfo
      AnalyticsSession session = manager.createSession(RuntimeEnvironment.getApplication(), null,
          credentials.getString("otp"), credentials.getString("playbackInfo"), null, false, false, null);
      // The session is found by the video id decoded from playbackInfo, since no media id was
      // given.
      assertSame(session, manager.getSession("stub-clear-1", false));

      JSONObject put = await(server, "PUT", "/api/v2/", 1).get(0);
      JSONObject sessionJson = new JSONObject(put.getString("body"));
      assertEquals(credentials.getString("playbackInfo"),
          sessionJson.getJSONObject("embedInfo").getString("playbackInfo"));
      assertTrue(sessionJson.has("device") && sessionJson.has("beats") && sessionJson.has("events"));
      // The id changes only after the PUT reply arrives, so this wait is needed before patches can
      // be matched by path.
      for (int i = 0; i < 250 && !session.sessionId.startsWith("stub-session-"); i++) {
        Thread.sleep(20);
      }
      assertTrue(session.sessionId, session.sessionId.startsWith("stub-session-"));

      session.recordBeat(AnalyticsSession.buildEventJson(1000, 1, 2, 1, 1, 1, 1.0, false, false,
          0, 0, true, true, true, "auto", 0, "en").toString());
      session.recordStateChange("play", null);
      // Advancing the main looper five seconds runs the scheduled flush that sends the beat and
      // the play event.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
      String beats = paths(await(server, "PATCH", "/api/v2/update/" + session.sessionId, 1).get(0));
      // In JSON Patch, the path "/beats/-" appends to the beats array.
      assertTrue(beats, beats.contains("/beats/- {\"t\":1000"));
      assertTrue(beats, beats.contains("/events/- {\"name\":\"play\""));

      session.recordStateChange("stop", null);
      // Removing the session sends the pending stop event in a second PATCH and unregisters the
      // session, so the lookup then returns null.
      manager.removeSessions(session);
      List<JSONObject> patches = await(server, "PATCH", "/api/v2/update/" + session.sessionId, 2);
      assertTrue(paths(patches.get(patches.size() - 1)).contains("{\"name\":\"stop\""));
      assertNull(manager.getSession("stub-clear-1", false));
    }
  }

  @Test
  public void coverageBaseIsSentAgainAfterAFailedUpdate() throws Exception {
    try (StubServer server = StubServer.start()) {
      JSONObject credentials = server.credentials("stub-clear-2");
      // The cast gives access to pollRunnable and networkClient, which drive updates by hand.
      DefaultSessionTracker session = (DefaultSessionTracker) PlaybackSessionManager.getInstance()
          .createSession(RuntimeEnvironment.getApplication(), null, credentials.getString("otp"),
              credentials.getString("playbackInfo"), null, false, false, null);
      for (int i = 0; i < 250 && !session.sessionId.startsWith("stub-session-"); i++) {
        Thread.sleep(20);
      }
      // The duration 20 sets the length of the covered array checked at the end.
      session.recordMedia("stub-clear-2", "clip", 20, null);
      session.recordPlayedSecond(1);
      System.setProperty("aegis.server", "http://127.0.0.1:1"); // nothing listens: the update fails
      // Runs an update while nothing listens, so this update fails with second 1 in it.
      session.pollRunnable.run();
      CountDownLatch failed = new CountDownLatch(1); // queued behind the failed update
      session.networkClient.sendRequestWithCallback(ServerUrls.getBaseUrl(), "{}", id -> failed.countDown());
      assertTrue(failed.await(10, TimeUnit.SECONDS));
      System.setProperty("aegis.server", server.base);
      // Second 15 is recorded only after the server base is restored.
      session.recordPlayedSecond(15);
      session.pollRunnable.run();
      // Keeps the last /coverage value found across all PATCH bodies; non-PATCH requests are read
      // as an empty array.
      String base = "";
      for (int i = 0; i < 250 && base.isEmpty(); i++) {
        Thread.sleep(20);
        for (String line : server.received()) {
          JSONObject request = new JSONObject(line);
          JSONArray ops = new JSONArray(request.getString("method").equals("PATCH") ? request.getString("body") : "[]");
          for (int j = 0; j < ops.length(); j++) {
            if (ops.getJSONObject(j).getString("path").equals("/coverage")) {
              base = ops.getJSONObject(j).getJSONObject("value").getJSONArray("coveredArray").toString();
            }
          }
        }
      }
      // Both second 1, from the failed update, and second 15 are set, so the coverage base lost
      // with the failure was sent again.
      assertEquals("[0,1,0,0,0,0,0,0,0,0,0,0,0,0,0,1,0,0,0,0]", base);
      PlaybackSessionManager.getInstance().removeSessions(session);
    }
  }
}
