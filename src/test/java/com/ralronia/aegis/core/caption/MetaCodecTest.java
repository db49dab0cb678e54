/*
 * Checks MetaCodec: the playback info becomes an escaped video id in the metadata URL, the fetched
 * metadata decodes into a streaming MediaInfo, and the licence query is base64 JSON of the OTP or
 * JWT credentials. Metadata is fetched through MetaFetcher, whose callbacks arrive from its own
 * thread, so results come back through an AtomicReference that awaitSet polls.
 */
package com.ralronia.aegis.core.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.ralronia.aegis.core.config.MetaFetcher;
import com.ralronia.aegis.media.MediaInfo;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.testing.StubServer;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The encodings CastVdoPlayer uses for the metadata request, the licence URL and MediaInfo. */
@RunWith(RobolectricTestRunner.class)
public class MetaCodecTest {

  /**
   * Base64 of a JSON object whose videoId holds a space and a slash, both of which the URL
   * encoding must escape.
   */
  private static final String PLAYBACK_INFO = Base64.encodeToString(
          "{\"videoId\":\"stub clear/1\"}".getBytes(), Base64.DEFAULT);

  @Test
  public void metadataOfTheCastRequestMapsToTheStreamingMediaInfo() throws Exception {
    try (StubServer stub = StubServer.start()) {
      JSONObject credentials = stub.credentials("stub-clear-1");
      // Credentials as the stub server issues them for this clip, so the params match what a host
      // app would pass.
      VdoInitParams params = VdoInitParams.createParamsWithOtp(credentials.getString("otp"),
              credentials.getString("playbackInfo"));
      // the URL CastVdoPlayer.requestMetaData builds, fetched the way it fetches it
      String url = "https://meta.ralronia.com/api/meta/"
              + MetaCodec.encodePlaybackInfo(params.playbackInfo) + "?otp=" + params.token;
      // Written by whichever callback fires; null means the fetch is still running.
      AtomicReference<String> meta = new AtomicReference<>();
      MetaFetcher.MetaCallback callback = new MetaFetcher.MetaCallback() {
        @Override
        public void onMetaReceived(Object userData, int code, String metaData, long elapsed,
                                   String host, String randomUuid) {
          meta.set(metaData);
        }

        @Override
        public void onMetaNotReceived(Object userData, int errorCode, String message,
                                      Throwable throwable, String host, String randomUuid) {
          // A failure is stored as text in the same reference so one assertion can check code and
          // message together.
          meta.set("failed " + errorCode + " " + message);
        }

        // Leaves the reference unset, so only the other two callbacks end the wait.
        @Override
        public void onMetaUrlFailed(Object userData, int errorCode, String host,
                                    boolean retryWithStream, String message) {
        }
      };
      new MetaFetcher(null).start(url, null, null, callback);
      awaitSet(meta);

      MediaInfo info = MetaCodec.decodeMediaInfo(meta.get(), params);

      JSONObject json = new JSONObject(meta.get());
      assertEquals(MediaInfo.TYPE_STREAMING, info.type);
      assertEquals("stub-clear-1", info.mediaId);
      assertEquals(json.getString("title"), info.title);
      assertEquals(json.getString("description"), info.description);
      // Metadata duration is in seconds and MediaInfo's in milliseconds, so 3 becomes 3000.
      assertEquals(json.getLong("duration") * 1000, info.duration);

      // a URL that cannot be requested is reported too
      meta.set(null);
      new MetaFetcher(null).start("no url", null, null, callback);
      awaitSet(meta);
      // A string that is not a URL is reported through onMetaNotReceived with code -1 and a null
      // message.
      assertEquals("failed -1 null", meta.get());
    }
  }

  private static void awaitSet(AtomicReference<String> meta) throws InterruptedException {
    // At most 1000 rounds of 10 ms sleep plus 10 ms of looper time, about 10 s of real time; on
    // timeout it returns quietly, leaving null for the caller's asserts.
    for (int i = 0; i < 1000 && meta.get() == null; i++) {
      Thread.sleep(10); // the request runs on the fetcher's own thread
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }
  }

  @Test
  public void playbackInfoBecomesTheEscapedVideoIdAndBadOnesAreRefused() throws Exception {
    // Form-style escaping: the space becomes "+" and the slash "%2F".
    assertEquals("stub+clear%2F1", MetaCodec.encodePlaybackInfo(PLAYBACK_INFO));
    assertThrows(IllegalArgumentException.class, () -> MetaCodec.encodePlaybackInfo(null));
    String noVideoId = Base64.encodeToString("{\"id\":\"x\"}".getBytes(), Base64.DEFAULT);
    // Valid base64 JSON without a videoId field is refused with JSONException.
    assertThrows(JSONException.class, () -> MetaCodec.encodePlaybackInfo(noVideoId));
  }

  @Test
  public void licenceQueryCarriesOtpOrJwtCredentials() throws Exception {
    // The query is "token=" followed by URL-escaped base64 JSON; decodeToken undoes those steps.
    String otpQuery = MetaCodec.encodeParams(VdoInitParams.createParamsWithOtp("otp-1", PLAYBACK_INFO));
    JSONObject otp = decodeToken(otpQuery);
    assertEquals("otp-1", otp.getString("otp"));
    assertEquals(PLAYBACK_INFO, otp.getString("playbackInfo"));

    // With a JWT the token carries jwt and videoId instead of otp and playbackInfo.
    String jwtQuery = MetaCodec.encodeParams(VdoInitParams.createParamsWithToken("head.body", "vid-9"));
    JSONObject jwt = decodeToken(jwtQuery);
    assertEquals("head.body", jwt.getString("jwt"));
    assertEquals("vid-9", jwt.getString("videoId"));

    // The query is joined with "?" when the URL has none yet and with "&" when it already has one.
    assertEquals("https://l.example/wv?token=a", MetaCodec.appendQuery("https://l.example/wv", "token=a"));
    assertEquals("https://l.example/wv?k=1&token=a", MetaCodec.appendQuery("https://l.example/wv?k=1", "token=a"));
  }

  private static JSONObject decodeToken(String query) throws Exception {
    // Assumes the query starts with "token="; strips it, undoes URL escaping, then base64-decodes
    // to the JSON text.
    String token = java.net.URLDecoder.decode(query.substring("token=".length()), "UTF-8");
    return new JSONObject(new String(Base64.decode(token, Base64.DEFAULT), "UTF-8"));
  }
}
