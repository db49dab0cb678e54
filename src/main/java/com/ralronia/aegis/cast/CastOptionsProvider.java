/*
 * Builds the CastOptions the Cast framework reads: the receiver is the default media receiver
 * application, the expanded controls open CustomExpandedControlsActivity, and no additional
 * session providers are supplied.
 */
package com.ralronia.aegis.cast;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.ralronia.aegis.cast.internal.CustomExpandedControlsActivity;

import java.util.List;

/**
 * The Cast options the manifest names (OPTIONS_PROVIDER_CLASS_NAME): the receiver application and
 * the expanded controls screen.
 */
public class CastOptionsProvider implements OptionsProvider {

  @NonNull
  @Override
  public CastOptions getCastOptions(@NonNull Context context) {
    // The media options are built first because CastOptions.Builder takes them as one object.
    CastMediaOptions mediaOptions = new CastMediaOptions.Builder()
            .setExpandedControllerActivityClassName(CustomExpandedControlsActivity.class.getName())
            .build();
    return new CastOptions.Builder()
            .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
            .setCastMediaOptions(mediaOptions)
            .build();
  }

  @Override
  public List<SessionProvider> getAdditionalSessionProviders(@NonNull Context context) {
    // Null here: nothing beyond the framework's own Cast sessions is offered.
    return null;
  }
}
