package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.ralronia.aegis.media.Track;

import java.io.Serializable;

/**
 * Base of the player controls: shows and hides the controls, hides them again a few seconds after
 * being shown while playback runs, and tells a listener when their visibility changes.
 */
public abstract class VdoPlayerBaseControlView extends FrameLayout {

  /** Asked to put the activity into picture-in-picture. */
  public interface PipRequestListener {
    void onPipRequest();
  }

  /** Told when the controls are shown ({@link View#VISIBLE}) or hidden ({@link View#GONE}). */
  public interface ControllerVisibilityListener {
    void onVisibilityChanged(int visibility);
  }

  /**
   * A track in an option list, labelled for display. Lists travel in fragment arguments as
   * Serializable, so the track itself is transient.
   */
  public static final class TrackHolder implements Serializable {
    /**
     * Transient, so a TrackHolder read back from fragment arguments has a null track; only the
     * label survives.
     */
    private final transient Track track;
    private final String label;

    public TrackHolder(Track track, String label) {
      this.track = track;
      this.label = label;
    }

    public Track getTrack() {
      return track;
    }

    @NonNull
    @Override
    public String toString() {
      return label;
    }
  }

  private static final long HIDE_DELAY_MS = 3000;

  /**
   * One Runnable instance for every post, so removeCallbacks can find and cancel the pending hide.
   */
  private final Runnable hideAction = this::hide;
  private View controls;
  private ControllerVisibilityListener visibilityListener;

  public VdoPlayerBaseControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /** The view that show and hide act on. */
  protected void setControls(View controls) {
    this.controls = controls;
  }

  /** Whether the controls may be shown now. */
  protected abstract boolean canShow();

  /** Whether shown controls should hide by themselves after a while. */
  protected abstract boolean shouldAutoHide();

  public void setControllerVisibilityListener(ControllerVisibilityListener listener) {
    this.visibilityListener = listener;
  }

  public boolean controllerVisible() {
    // Needs setControls to have run first, because controls is null until then.
    return controls.getVisibility() == VISIBLE;
  }

  public void show() {
    if (!canShow()) {
      return;
    }
    // Visibility is set before scheduling, since scheduleHide posts only while the controls are
    // visible.
    setControlsVisibility(VISIBLE);
    scheduleHide();
  }

  public void hide() {
    removeCallbacks(hideAction);
    setControlsVisibility(GONE);
  }

  /** Restarts the hide timeout; it runs only while {@link #shouldAutoHide()} holds. */
  protected void scheduleHide() {
    // Clearing first restarts the delay instead of stacking hides: shown at 0 s and touched again
    // at 2 s, the controls hide at 5 s.
    removeCallbacks(hideAction);
    if (controllerVisible() && shouldAutoHide()) {
      postDelayed(hideAction, HIDE_DELAY_MS);
    }
  }

  private void setControlsVisibility(int visibility) {
    // The listener hears only real changes; showing controls that are already visible reports
    // nothing.
    if (controls.getVisibility() != visibility) {
      controls.setVisibility(visibility);
      if (visibilityListener != null) {
        visibilityListener.onVisibilityChanged(visibility);
      }
    }
  }
}
