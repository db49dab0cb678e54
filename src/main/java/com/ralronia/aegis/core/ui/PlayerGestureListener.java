/*
 * Turns raw touches on the player view into player actions and reports them through
 * GestureCallback. Each event goes first to a ScaleGestureDetector and, unless a pinch is under
 * way, to a GestureDetector. A tap toggles controlView. A double tap on either half calls
 * showSeek, which shows a side label, reports the skip and schedules endSeek to hide the overlay
 * and report the end. A finished pinch reports zoom in or out by its last scale factor.
 */
package com.ralronia.aegis.core.ui;

import android.app.Activity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.ralronia.aegis.ui.view.VdoPlayerControlView;

/**
 * Touch handling on the player: a tap shows or hides the controls, a double tap on the left or
 * right half skips back or forward (shown in the seek overlay), a pinch zooms the video in or out.
 */
public class PlayerGestureListener implements View.OnTouchListener {

  public interface GestureCallback {
    void onSeekBy(int sec);

    void onSeekEnd();

    void onZoomIn();

    void onZoomOut();
  }

  private static final int SKIP_SECONDS = 10;
  private static final long OVERLAY_MS = 700;

  private final VdoPlayerControlView controlView;
  private final View seekOverlay;
  private final TextView rightText, leftText;
  private final GestureCallback callback;
  private final GestureDetector gestureDetector;
  private final ScaleGestureDetector scaleDetector;
  private final Runnable endSeek;

  public PlayerGestureListener(Activity activity, VdoPlayerControlView controlView, View seekOverlay,
                               TextView rightText, TextView leftText, GestureCallback callback) {
    this.controlView = controlView;
    this.seekOverlay = seekOverlay;
    this.rightText = rightText;
    this.leftText = leftText;
    this.callback = callback;
    this.endSeek = () -> {
      seekOverlay.setVisibility(View.GONE);
      rightText.setVisibility(View.GONE);
      leftText.setVisibility(View.GONE);
      callback.onSeekEnd();
    };
    gestureDetector = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
      @Override
      public boolean onDown(@NonNull MotionEvent e) {
        return true;
      }

      // A confirmed tap arrives only once no second tap follows, so a double tap never also
      // toggles the controls.
      @Override
      public boolean onSingleTapConfirmed(@NonNull MotionEvent e) {
        if (controlView.controllerVisible()) {
          controlView.hide();
        } else {
          controlView.show();
        }
        return true;
      }

      @Override
      public boolean onDoubleTap(@NonNull MotionEvent e) {
        // For example, on a 1080-wide view a tap at x 600 is past 540, so it skips forward 10 s. A
        // tap at exactly 540 skips back.
        boolean forward = e.getX() > controlView.getWidth() / 2f;
        showSeek(forward ? SKIP_SECONDS : -SKIP_SECONDS);
        return true;
      }
    });
    scaleDetector = new ScaleGestureDetector(activity,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
      @Override
      public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
        if (detector.getScaleFactor() > 1f) {
          callback.onZoomIn();
        } else {
          callback.onZoomOut();
        }
      }
    });
  }

  private void showSeek(int seconds) {
    TextView text = seconds > 0 ? rightText : leftText;
    // Negative seconds carry their own minus sign, giving "+10s" or "-10s".
    text.setText((seconds > 0 ? "+" : "") + seconds + "s");
    seekOverlay.setVisibility(View.VISIBLE);
    text.setVisibility(View.VISIBLE);
    callback.onSeekBy(seconds);
    // Cancelling the pending endSeek first restarts the 700 ms wait. Quick repeated double taps
    // then keep the overlay up, and onSeekEnd fires once, after the last tap.
    seekOverlay.removeCallbacks(endSeek);
    seekOverlay.postDelayed(endSeek, OVERLAY_MS);
  }

  /** With autoplay off nothing plays at first, so the controls (and their play button) show. */
  public void onAutoplayDisabled() {
    controlView.show();
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    scaleDetector.onTouchEvent(event);
    if (!scaleDetector.isInProgress()) {
      gestureDetector.onTouchEvent(event);
    }
    return true;
  }
}
