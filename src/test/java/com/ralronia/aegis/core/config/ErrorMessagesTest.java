/*
 * Checks how error message files reach ErrorMessages and ErrorMessageProvider. One test fetches
 * the language named in stub metadata through LanguageFetcher and reads messages, translations and
 * direction back; the other loads a right-to-left file directly and shows a copy stored for the
 * language's URL being reused when no file is given. Both share the process-wide provider, so each
 * starts from an initialized language store and ends by clearing the loaded messages.
 */
package com.ralronia.aegis.core.config;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.cache.ErrorLanguageStore;
import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.testing.StubServer;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The store needs a context before the fetcher or provider can read or write stored
        // languages.
        ErrorLanguageStore.INSTANCE.initialize(context);
    }

    @After
    public void clearMessages() {
        // a language without id and url drops the loaded messages
        ErrorMessageProvider.getInstance(context).loadErrorMessages(null, null);
    }

    @Test
    public void fetchedLanguageFileGivesTheMessages() throws Exception {
        PlaybackInfo.ErrorMessageLanguage language;
        try (StubServer stub = StubServer.start();
             java.io.InputStream in = new URL(stub.base + "/api/meta/stub-clear-2").openStream()) {
            language = new LicenseValidator(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getLanguage();
            // The fetch completes asynchronously; the loop below waits for its effects.
            new LanguageFetcher(context).fetch(language);
            // the language is stored once its messages are loaded, then the direction is set
            ErrorMessageProvider provider = ErrorMessageProvider.getInstance(context);
            // Up to 200 checks 50 ms apart, about 10 s, ending once the stored URL matches and the
            // direction is left-to-right (0).
            for (int i = 0; i < 200 && !(storedLanguageUrl().equals(language.getUrl()) && provider.getDirection() == 0); i++) {
                Thread.sleep(50);
            }
        }
        assertEquals(language.getUrl(), storedLanguageUrl());
        assertEquals("This video could not be found (stand-in).", ErrorMessages.messageFor(5135));
        assertEquals("keys expired", ErrorMessages.messageFor(6187));
        // A code with no message of its own gets the plain fallback "error".
        assertEquals("error", ErrorMessages.messageFor(9999));
        ErrorMessageProvider provider = ErrorMessageProvider.peekInstance();
        assertEquals(0, provider.getDirection());
        assertEquals("Captions", provider.translate("CAPTIONS", "cc"));
        // A missing key returns the default the caller passed.
        assertEquals("cc", provider.translate("NO_SUCH_KEY", "cc"));
        assertEquals(" An error occurred: 5135 This video could not be found (stand-in).",
                new ErrorDescription(5135, ErrorMessages.messageFor(5135), 404).getDisplayErrorMessage());
    }

    private static String storedLanguageUrl() {
        // Empty rather than null when nothing is stored, so the waiting loop can call equals
        // without a null check.
        PlaybackInfo.ErrorMessageLanguage stored = ErrorLanguageStore.INSTANCE.getErrorMessageLanguage("en-GB");
        return stored == null ? "" : stored.getUrl();
    }

    @Test
    public void rightToLeftFileAndItsStoredCopy() {
        // The URL only identifies the language; its file text is passed in directly below.
        PlaybackInfo.ErrorMessageLanguage arabic = PlaybackInfo.ErrorMessageLanguage.newBuilder()
                .setId("ar").setUrl("http://127.0.0.1:9/lang/ar.json").build();
        ErrorMessageProvider provider = ErrorMessageProvider.getInstance(context);
        // Shape of a language file: dictionary maps keys to text, each errors entry maps a list of
        // codes to one key, and direction "rtl" gives 1.
        provider.loadErrorMessages("{\"dictionary\":{\"NET\":\"خطأ في الشبكة\"},"
                + "\"errors\":[{\"codes\":[5110,5124],\"key\":\"NET\"}],\"direction\":\"rtl\"}", arabic);
        assertEquals(1, provider.getDirection());
        assertEquals("خطأ في الشبكة", ErrorMessages.messageFor(5124));

        // no file given: the copy stored for the language's URL is used
        provider.loadErrorMessages(null, null);
        // With messages cleared, 5124 falls back to its default English text.
        assertEquals("error getting meta, network io error", ErrorMessages.messageFor(5124));
        // No text but a language given: the copy stored under its URL is loaded, restoring both
        // message and right-to-left direction.
        provider.loadErrorMessages(null, arabic);
        assertEquals("خطأ في الشبكة", ErrorMessages.messageFor(5110));
        assertEquals(1, provider.getDirection());
        // an empty file leaves the stored copy in place
        provider.loadErrorMessages("", arabic);
        provider.loadErrorMessages(null, null);
        provider.loadErrorMessages(null, arabic);
        assertEquals("خطأ في الشبكة", ErrorMessages.messageFor(5110));
    }
}
