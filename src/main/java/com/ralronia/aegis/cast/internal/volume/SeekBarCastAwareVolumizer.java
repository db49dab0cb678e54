/*
 * Keeps the bar and the device volume in step in both directions. On resume it subscribes to
 * session events and attaches to the current session; a started or resumed session is attached, an
 * ended or suspended one detaches. attach moves castListener from the old session to the new one,
 * enables the bar only while a session exists and refreshes its progress. Device volume changes
 * come through castListener, and user drags are written back as progress / 100.
 */
package com.ralronia.aegis.cast.internal.volume;

import android.app.Activity;
import android.util.Log;
import android.widget.SeekBar;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.gms.cast.Cast;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;

import java.io.IOException;

/**
 * Binds a SeekBar (0-100) to the volume of the current Cast session while the observed lifecycle
 * is resumed: the bar shows the device volume and moving it sets the device volume.
 */
public class SeekBarCastAwareVolumizer implements DefaultLifecycleObserver, SeekBar.OnSeekBarChangeListener {

  private final Activity activity;
  private final SessionManager sessionManager;
  private final SeekBar seekBar;
  /**
   * The session castListener is registered on; null while paused or with no session, and changed
   * only through attach.
   */
  private CastSession session;

  private final Cast.Listener castListener = new Cast.Listener() {
    @Override
    public void onVolumeChanged() {
      // runOnUiThread runs the update at once when already on the UI thread and posts it
      // otherwise, so the SeekBar is touched only there.
      activity.runOnUiThread(SeekBarCastAwareVolumizer.this::showVolume);
    }
  };

  private final SessionManagerListener<CastSession> sessionListener = new SessionManagerListener<CastSession>() {
    @Override
    public void onSessionStarted(@NonNull CastSession castSession, @NonNull String sessionId) {
      attach(castSession);
    }

    @Override
    public void onSessionResumed(@NonNull CastSession castSession, boolean wasSuspended) {
      attach(castSession);
    }

    @Override
    public void onSessionEnded(@NonNull CastSession castSession, int error) {
      // Ending or suspending disables the bar; showVolume does nothing without a session, so the
      // bar keeps its last position.
      attach(null);
    }

    @Override
    public void onSessionSuspended(@NonNull CastSession castSession, int reason) {
      attach(null);
    }

    @Override
    public void onSessionStarting(@NonNull CastSession castSession) {
    }

    @Override
    public void onSessionStartFailed(@NonNull CastSession castSession, int error) {
    }

    @Override
    public void onSessionEnding(@NonNull CastSession castSession) {
    }

    @Override
    public void onSessionResuming(@NonNull CastSession castSession, @NonNull String sessionId) {
    }

    @Override
    public void onSessionResumeFailed(@NonNull CastSession castSession, int error) {
    }
  };

  public SeekBarCastAwareVolumizer(Activity activity, SessionManager sessionManager, SeekBar seekBar) {
    this.activity = activity;
    this.sessionManager = sessionManager;
    this.seekBar = seekBar;
    // With max 100, progress maps to volume as progress / 100, e.g. 46 gives 0.46.
    seekBar.setMax(100);
    seekBar.setOnSeekBarChangeListener(this);
  }

  @Override
  public void onResume(@NonNull LifecycleOwner owner) {
    sessionManager.addSessionManagerListener(sessionListener, CastSession.class);
    // Attaching right away picks up a session that started while paused, since no event reached
    // the removed listener then.
    attach(sessionManager.getCurrentCastSession());
  }

  @Override
  public void onPause(@NonNull LifecycleOwner owner) {
    sessionManager.removeSessionManagerListener(sessionListener, CastSession.class);
    // Detaching also removes castListener from the session, so no volume callbacks arrive after
    // pause.
    attach(null);
  }

  private void attach(CastSession newSession) {
    // The old session's listener is removed before switching, so attaching the same session again
    // removes it and re-adds it once.
    if (session != null) {
      session.removeCastListener(castListener);
    }
    session = newSession;
    if (session != null) {
      session.addCastListener(castListener);
    }
    seekBar.setEnabled(session != null);
    showVolume();
  }

  private void showVolume() {
    if (session != null) {
      // Volume 0.0-1.0 is scaled and rounded, e.g. 0.456 gives 45.6 and then 46.
      seekBar.setProgress((int) Math.round(session.getVolume() * 100));
    }
  }

  @Override
  public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    // Only user drags are sent: setProgress in showVolume reports fromUser false, so showing the
    // device volume never writes it back.
    if (fromUser && session != null) {
      try {
        session.setVolume(progress / 100.0);
      } catch (IOException | IllegalStateException e) {
        // A failure is only logged; the bar keeps the user's position until the next volume
        // callback.
        Log.e("CastVolumizer", "setting the volume failed", e);
      }
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar bar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar bar) {
  }
}
