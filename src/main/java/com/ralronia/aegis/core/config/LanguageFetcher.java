/*
 * Downloads an error-message dictionary for a chosen language. On success it loads the dictionary
 * into ErrorMessageProvider and saves that language in ErrorLanguageStore. fetch stores the
 * language in a field and starts an asynchronous GET. The single shared callback reads that field
 * only when the response arrives, so a second fetch before the first completes makes the earlier
 * response load and save under the newer language.
 */
package com.ralronia.aegis.core.config;

import android.content.Context;
import android.util.Log;

import com.ralronia.PlaybackInfo;
import com.ralronia.aegis.core.cache.ErrorLanguageStore;
import com.ralronia.aegis.core.cache.ErrorMessageProvider;
import com.ralronia.aegis.core.http.NetworkClient;
import com.ralronia.aegis.core.http.ResponseCallback;
import com.ralronia.aegis.core.util.VdoUtils;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

public final class LanguageFetcher {
    PlaybackInfo.ErrorMessageLanguage language;
    Context context;
    ResponseCallback listener;
    String tag = "LanguageFetcher";

    public LanguageFetcher(Context context) {
        this.context = context;
     // Built once per fetcher and reused by every fetch call.
     listener= new ResponseCallback() {

            @Override
            public void onResponse(final int code, final String result) {
                ErrorMessageProvider.getInstance(context).loadErrorMessages(result,language);
                ErrorLanguageStore.INSTANCE.saveErrorMessageLanguage(language);
            }

            @Override
            public void onErrorResponse(final int code, final String mbody) {
                // A non-success response is only logged; no messages are loaded and the saved
                // language is left unchanged.
                VdoUtils.logError(tag, String.format("Error response: %s (%s)", code, mbody));

            }

            @Override
            public void onFailure(IOException e) {

            }
        };
    }


    public void fetch(PlaybackInfo.ErrorMessageLanguage language) {
        this.language=language;

        NetworkClient client = new NetworkClient(context);
        try {
            client.getAsync(new URL(language.getUrl()), listener);
        } catch (MalformedURLException e) {
            Log.e(tag, Log.getStackTraceString(e));
        }
    }



}
