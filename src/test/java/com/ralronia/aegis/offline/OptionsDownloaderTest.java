/*
 * Checks OptionsDownloader against a stub server started once for the class. fetch() runs
 * downloadOptionsWithOtp and waits until one of the callbacks fills a one-slot array. It returns
 * either the DownloadOptions or the ErrorDescription, and each test casts the result to what it
 * expects. One test reads the options of a known clear video; the other reads the error for a
 * video the server does not know.
 */
package com.ralronia.aegis.offline;

import static com.ralronia.aegis.testing.Events.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralronia.aegis.core.download2.DownloadOptions2;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.testing.ShadowWidevineCdm;
import com.ralronia.aegis.testing.StubServer;

import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowWidevineCdm.class)
public class OptionsDownloaderTest {
    private static StubServer stub;

    @BeforeClass
    public static void startStub() throws Exception {
        stub = StubServer.start();
    }

    @AfterClass
    public static void stopStub() {
        stub.close();
    }

    private static Object fetch(String otp, String playbackInfo) {
        // A one-element array lets the anonymous callback hand back its result, since a captured
        // local must be effectively final.
        Object[] result = new Object[1];
        new OptionsDownloader(RuntimeEnvironment.getApplication()).downloadOptionsWithOtp(otp,
                playbackInfo, null, new OptionsDownloader.Callback() {
                    @Override
                    public void onOptionsReceived(DownloadOptions options) {
                        result[0] = options;
                    }

                    @Override
                    public void onOptionsNotReceived(ErrorDescription errorDescription) {
                        result[0] = errorDescription;
                    }
                });
        // waitUntil polls until either callback has run; both write the same slot.
        waitUntil(() -> result[0] != null);
        return result[0];
    }

    @Test
    public void optionsOfCatalogueVideo() throws Exception {
        String playbackInfo = stub.credentials("stub-clear-1").getString("playbackInfo");
        String otp = stub.credentials("stub-clear-1").getString("otp");

        // The DownloadHelper threads are counted before the fetch, so the release check below
        // compares with this baseline rather than with zero.
        long helpers = VdoDownloadManagerTest.threads("ExoPlayer:DownloadHelper");
        DownloadOptions2 options = (DownloadOptions2) fetch(otp, playbackInfo);

        assertEquals("stub-clear-1", options.mediaId);
        assertEquals(3, options.mediaInfo.duration);
        // The types are sorted so the check does not depend on the order in which tracks are
        // listed; the message prints the types found.
        int[] types = Arrays.stream(options.availableTracks).mapToInt(t -> t.type).sorted().toArray();
        assertTrue(Arrays.toString(types), Arrays.equals(new int[] {Track.TYPE_AUDIO, Track.TYPE_VIDEO}, types));
        // the captions are offered as files beside the manifest's tracks
        assertEquals(2, options.captions.size());
        assertTrue(options.posterUrl.endsWith("/media/stub-clear-1/poster.png"));
        // the DownloadHelper that listed the tracks is released
        waitUntil(() -> VdoDownloadManagerTest.threads("ExoPlayer:DownloadHelper") == helpers);
    }

    @Test
    public void unknownVideoEndsInTheMappedCode() throws Exception {
        // playbackInfo of a video the platform does not know: 404 with the platform's code 5135
        ErrorDescription error = (ErrorDescription) fetch("0123456789abcdef",
                "eyN8uFKgl5kdZerujb6la6GwkE05wNCgzlV5");

        assertEquals(5135, error.errorCode);
        assertEquals(404, error.httpStatusCode);
    }
}
