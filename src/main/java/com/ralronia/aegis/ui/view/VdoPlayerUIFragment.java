/*
 * Wraps a VdoPlayerSupportFragment child with playback controls, gestures, fullscreen,
 * picture-in-picture, cast switching, audio focus and save-offline handling. A host calls
 * initialize, which starts the child player. The init listener then wires the local VdoPlayer into
 * the control view, the gestures and the playback listener, and forwards each result to the host's
 * listener. Lifecycle callbacks add and release the download, cast and PiP listeners in pairs, and
 * save playback credentials across recreation. Fullscreen moves the player's view tree between its
 * layout slot and a black container on the activity content root. Most UI work is gated on
 * showControls, which is set from arguments or XML.
 */
package com.ralronia.aegis.ui.view;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.app.PictureInPictureParams;
import android.app.UiModeManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.PictureInPictureModeChangedInfo;
import androidx.core.util.Consumer;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;
import androidx.media3.common.util.Util;

import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastStateListener;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.cast.CastSessionAvailabilityListener;
import com.ralronia.aegis.cast.CastVdoPlayer;
import com.ralronia.aegis.cast.internal.CastConnectView;
import com.ralronia.aegis.core.guard.BuildGuard;
import com.ralronia.aegis.core.download2.CacheStore;
import com.ralronia.aegis.core.session.AnalyticsSession;
import com.ralronia.aegis.core.session.PlaybackSessionManager;
import com.ralronia.aegis.core.util.VdoUtils;
import com.ralronia.aegis.core.ui.CurrentMediaSheet;
import com.ralronia.aegis.core.ui.DownloadOptionsDialog;
import com.ralronia.aegis.core.ui.MenuListener;
import com.ralronia.aegis.core.ui.PlayerGestureListener;
import com.ralronia.aegis.core.listener.OptionSelectListener;
import com.ralronia.aegis.core.cache.NetworkStateLiveData;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.DownloadRequest;
import com.ralronia.aegis.offline.DownloadSelections;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.internal.AudioFocusManager;
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;
import com.ralronia.aegis.ui.view.internal.ListPickerDialog;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class VdoPlayerUIFragment extends Fragment {

  /**
   * Callback for handling metadata before downloading.
   */
  public interface OnSaveOfflineListener {
    /**
     * this method is used to get metadata before downloading video.
     */
    String retrievePersistableOtp(String otp);
  }

  /**
   * listener for SDK to register.
   */
  public interface OnSaveOfflineListenerV2 {

    /**
     * provides metadata for downloading video.
     * @param otp otp
     * @return user provides metadata for persistable token.
     */
    String retrievePersistableToken(String otp);
  }

  // Log tag
  private final String logTag = "VdoPlayerUIFragment";

  /**
   * Created by whichever runs first, onInflate (through setShowControls) or onCreate. Public
   * methods call verify on it before touching state, so calling them before either has run throws
   * a NullPointerException.
   */
  private BuildGuard mainThreadGuard;

  /**
   * Layout params of the child player view as inflated, captured in onViewCreated. They are
   * reapplied on fullscreen exit when the orientation is undefined, and for a portrait video shown
   * outside portrait.
   */
  private ViewGroup.LayoutParams defaultLayoutParams;
  /**
   * Analytics session for the loaded media, set in onLoaded only when a media id can be resolved.
   * logEvent does nothing while it is null, so events raised before that are dropped.
   */
  private AnalyticsSession analyticsTracker = null;

  // view references
  private RelativeLayout playerContainer;
  /**
   * Overlay views handed to PlayerGestureListener for seek feedback; they are hidden at creation
   * and shown or hidden by the gesture listener afterwards.
   */
  private RelativeLayout fastForwardView;
  private TextView leftSeekText, rightSeekText;
  /**
   * Found by id among the child fragments in onViewCreated. Most layout methods return early while
   * it is null, and getResizeMode throws.
   */
  private VdoPlayerSupportFragment playerFragment;
  private VdoPlayerControlView controlView;
  private RelativeLayout videoContainer;
  private CastConnectView castConnectView;
  /**
   * Created on the first fullscreen or PiP change and reused after that. It is added to and
   * removed from the activity content root as fullscreen toggles, and its visibility tells the
   * back handlers whether the player is currently shown full window.
   */
  LinearLayout fullscreenContainer;

  // holds the system ui visibility flags before fullscreen mode was enabled
  private int originalSystemUiVisibility;

  // the requested orientation of the hosting activity before the VdoPlayerUIFragment enters fullscreen mode
  private int originalOrientation;

  // current fullscreen state
  private boolean fullscreen;

  // distinct from fullscreen, orientation = current orientation from Android
  private int orientation;

  // cast player
  private CastVdoPlayer castPlayer;

  // cast context weak reference
  private WeakReference<CastContext> castContextRef;

  // other player references
  private VdoPlayer localPlayer; // the local player
  /**
   * Player that currently receives commands: localPlayer, castPlayer or null. switchPlayer
   * compares the target against it so that switching to the same player does nothing.
   */
  private VdoPlayer currentPlayer; // current player

  /**
   * Credentials of the loaded media. They are copied in onLoaded, persisted in onSaveInstanceState
   * and restored in onViewCreated, and they feed the download dialog, the feedback dialog and the
   * cast view.
   */
  private volatile String token, playbackInfo, customPlayerId; // playback credentials
  /**
   * Parameters of the last load. switchPlayer rebuilds them with the outgoing player's position
   * and play state before resuming on the next player.
   */
  private VdoInitParams initParams = null;

  /**
   * Latest dialog opened from the about or feedback menu entries, held so that dismissDialogs can
   * close it on entering PiP.
   */
  private Dialog dialog = null;

  /**
   * On TV, back first hides visible controls. On other devices it leaves fullscreen while the
   * container is shown. Otherwise the callback disables itself and re-dispatches back so the
   * activity handles it normally, then enables itself again for later back presses.
   */
  OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
    @Override
    public void handleOnBackPressed() {
      // Checked first, so on TV a back press hides a visible controller before anything else, even
      // when handleBackPress is false.
      if (isTelevision() && controlView.controllerVisible()) {
        controlView.hide();
      } else if (handleBackPress) {
        if (!isTelevision()) {
          // Leaves fullscreen only while the flag is set and the container is shown or not yet
          // created; otherwise the press goes on to the activity.
          if (fullscreen && (fullscreenContainer == null || fullscreenContainer.getVisibility() == View.VISIBLE)) {
            setFullscreen(false);
            controlView.setFullscreenState(false);
          } else {
            // Disabling first keeps the dispatcher from routing this same press back into this
            // callback, which would recurse; re-enabling keeps the callback for the next press.
            setEnabled(false);
            requireActivity().onBackPressed();
            setEnabled(true);
          }
        } else {
          setEnabled(false);
          requireActivity().onBackPressed();
          setEnabled(true);
        }
      } else {
        setEnabled(false);
        requireActivity().onBackPressed();
        setEnabled(true);
      }
    }
  };

  // mobile only PIP support
  private boolean wasInPictureInPicture;

  // UI visibility flags
  private boolean handleBackPress = true;
  /**
   * False means the host draws its own controls. Lifecycle methods then skip the control view,
   * cast, download and PiP wiring, and the public fullscreen calls only log.
   */
  private boolean showControls = true;

  // offline download params
  private boolean savedOffline = true, savingOffline = false;
  /**
   * Listeners supplied by the host and handed to DownloadOptionsDialog each time the save dialog
   * opens; either one may be null.
   */
  private OnSaveOfflineListenerV2 offlineSaveListenerV2 = null;
  private OnSaveOfflineListener offlineSaveListener = null;

  // set when a portrait video is shown in landscape orientation
  private boolean portraitVideo = false;
  /**
   * Set on init failure or de-initialization and cleared on init success. Gesture, audio focus and
   * player state callbacks return early while it is true, so they do not drive a player that is
   * gone.
   */
  private boolean deInitialized = false;

  /**
   * Whether the support action bar was visible in onCreate; applySystemUiVisibility shows it again
   * on fullscreen exit only in that case.
   */
  private boolean actionBarWasShowing = false;

  /**
   * Sets a listener to register for downloading video.
   * @param offlineSaveListener listener to get notified for downloading.
   */
  public void addOnSavedOfflineListener(OnSaveOfflineListener offlineSaveListener) {
    // The listener is read only when the download dialog opens, so setting it later affects only
    // dialogs opened after that.
    mainThreadGuard.verify();
    this.offlineSaveListener = offlineSaveListener;
  }

  /**
   * listener to register for downloading media.
   * @param offlineSaveListener listener to get notified for downloading.
   */
  public void addOnSavedOfflineListenerV2(OnSaveOfflineListenerV2 offlineSaveListener) {
    mainThreadGuard.verify();
    this.offlineSaveListenerV2 = offlineSaveListener;
  }

  /**
   * enters fullscreen mode.
   */
  public void enterFullScreen() {
    // Without built-in controls this fragment does not manage the container or the window flags,
    // so the call only logs.
    if (!showControls) {
      Log.e(VdoPlayerUIFragment.class.getName(),
              "Please manage fullscreen mode within your custom implementation.");
      return;
    }
    setFullscreen(true);
  }

  /**
   * exits fullscreen mode.
   */
  public void exitFullScreen() {
    if (!showControls) {
      Log.e(VdoPlayerUIFragment.class.getName(),
              "Please manage exit fullscreen mode within your custom implementation.");
      return;
    }
    setFullscreen(false);
  }

  /**
   * Returns the current resize mode.
   * @return current resize mode.
   */
  public int getResizeMode() {
    mainThreadGuard.verify();
    // Unlike the deprecated getter, this throws instead of returning a default when the child
    // player is missing.
    if (playerFragment == null) {
      throw new IllegalStateException("Player is not initialized yet");
    }
    return playerFragment.getResizeMode();
  }

  /**
   * Returns whether video is stretched or in normal mode.
   *
   * @deprecated
   * use {@link #getResizeMode()} instead
   * @return the current stretch mode, 0 if the player is not available.
   */
  @Deprecated
  public int getVideoStretchMode() {
    mainThreadGuard.verify();
    if (playerFragment != null) {
      return playerFragment.getVideoStretchMode();
    }

    else {
      return 0;
    }
  }

  /**
   * listener for register for this initialize.
   * @param initializationListener listener
   */
  public void initialize(PlayerHost.InitializationListener initializationListener) {
    // The host listener must be stored before initPlayer runs, because playerInitListener forwards
    // every init result to it without a null check.
    mainThreadGuard.verify();
    this.initializationListener = initializationListener;
    initPlayer();
  }

  /**
   * handle logic when pressing the back key. Handles going out of fullscreen mode.
   *
   * @deprecated
   */
  @Deprecated
  public void onBackPressed() {
    mainThreadGuard.verify();
    // Only landscape counts here, so in portrait fullscreen this deprecated path does nothing;
    // backPressCallback is the path that checks the fullscreen flag.
    if (showControls && orientation == Configuration.ORIENTATION_LANDSCAPE) {
      setFullscreen(false);
      controlView.setFullscreenState(false);
    }
  }

  /**
   * Handles a change to the screen orientation. Updates the view layout accordingly.
   */
  @Override
  public void onConfigurationChanged(@NonNull Configuration newConfig) {
    mainThreadGuard.verify();

    if (playerFragment == null) {
      return;
    }

    // Reads the configuration still held by the resources before switching to newConfig. A video
    // with an aspect ratio below 1 seen in landscape sets portraitVideo, and nothing here resets
    // it.
    orientation = getResources().getConfiguration().orientation;
    if (orientation == Configuration.ORIENTATION_LANDSCAPE && localPlayer != null && localPlayer.getPlayerOptions() != null
            && localPlayer.getPlayerOptions().getAspectRatio() < 1f) {
      portraitVideo = true;
    }

    // From here on, orientation holds the new value and the branches below size the child view
    // from it. Example: landscape fills the parent, and portrait with fullscreen off and no
    // portrait video wraps the content height.
    orientation = newConfig.orientation;


    if (showControls) {
      Log.i(logTag, "new orientation " + (orientation == Configuration.ORIENTATION_PORTRAIT ?
              "PORTRAIT" : (orientation == Configuration.ORIENTATION_LANDSCAPE ? "LANDSCAPE" : "UNKNOWN")));

      super.onConfigurationChanged(newConfig);

      // handle orientation change
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
        controlView.setFitsSystemWindows(false);

      } else if (portraitVideo && !fullscreen) {
        // A portrait video outside fullscreen wraps its height in portrait and falls back to the
        // inflated params otherwise.
        if (getResources().getConfiguration().orientation ==
                Configuration.ORIENTATION_PORTRAIT) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT));
        } else {
          playerFragment.requireView().setLayoutParams(defaultLayoutParams);
        }
        controlView.setFitsSystemWindows(false);
        controlView.setPadding(0, 0, 0, 0);
      } else {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                fullscreen ? RelativeLayout.LayoutParams.MATCH_PARENT :
                    RelativeLayout.LayoutParams.WRAP_CONTENT));
        controlView.setFitsSystemWindows(false);
        controlView.setPadding(0, 0, 0, 0);
      }
      // Re-applies the system UI flags for the current fullscreen flag and syncs the control
      // view's fullscreen state.
      applySystemUiVisibility();
    } else {
      // Without built-in controls only the player size follows the orientation; an undefined
      // orientation leaves the params untouched.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
      }
      else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT));
      }
    }
    super.onConfigurationChanged(newConfig);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // setShowControls may run from onInflate before onCreate, so the guard may already exist.
    if (mainThreadGuard == null) {
      mainThreadGuard = BuildGuard.getInstance(requireContext());
    }

    // set show controls based on xml/StandAlone param
    Bundle args = getArguments();
    // A showControls argument, if present, overrides a value already set from XML in onInflate,
    // because onCreate runs later.
    if (args != null && args.containsKey("showControls")) {
      boolean isShowControls = args.getBoolean("showControls", true);
      setShowControls(isShowControls);
    }


    Activity activity = requireActivity();
    // Captured once here as the non-fullscreen baseline that applySystemUiVisibility restores on
    // fullscreen exit.
    originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
    ActionBar actionBar = null;
    if (activity instanceof AppCompatActivity) {
      actionBar = ((AppCompatActivity) requireActivity()).getSupportActionBar();
    }
    if (actionBar != null) {
      actionBarWasShowing = actionBar.isShowing();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // With built-in controls, network availability shows or hides the cast button. The observer is
    // bound to the view lifecycle, so it stops with the view.
    if (showControls) {
      NetworkStateLiveData networkStateLiveData = new NetworkStateLiveData(
              new WeakReference<>(requireContext().getApplicationContext()));
      networkStateLiveData.observe(getViewLifecycleOwner(), networkAvailable -> {
        if (controlView != null) {
          controlView.setCastVisibility(networkAvailable);
        }
      });
    }
    return inflater.inflate(R.layout.vdo_sample_player, container, false);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (playerFragment != null) {
      playerFragment.removeInitializationListener(playerInitListener);
    }
    // Cleared after super, so listeners that check controlView for null skip their UI work once
    // the fragment is destroyed.
    controlView = null;
    castAvailabilityListener = null;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();

    // The callback was added with the view lifecycle owner in onViewCreated. Removing it here and
    // clearing the decor view listener ends both together with the view.
    if (backPressCallback != null) {
      backPressCallback.remove();
    }

    requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(null);
  }

  /**
   * Restores this view history from its inflated XML.
   */
  @Override
  public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
    super.onInflate(context, attrs, savedInstanceState);
    // Reads handleBackPress and an optional showControls from the fragment's XML attributes;
    // handleBackPress defaults to true when absent.
    TypedArray typedArray = requireActivity().obtainStyledAttributes(attrs, R.styleable.VdoPlayerUIFragment);
    handleBackPress = typedArray.getBoolean(R.styleable.VdoPlayerUIFragment_handleBackPress, true);

    if (typedArray.hasValue(R.styleable.VdoPlayerUIFragment_showControls)) {
      boolean isShowControls = typedArray.getBoolean(R.styleable.VdoPlayerUIFragment_showControls, true);
      setShowControls(isShowControls);
    }

    // Recycled after the last read; the TypedArray must not be used after this.
    typedArray.recycle();
  }

  /**
   * Handles a pause signal from the Host Activity.
   */
  @Override
  public void onPause() {
    super.onPause();
    if (showControls) {
      // Release happens in onPause at API 23 and below and in onStop above it, so exactly one of
      // the two does it on a given device. Both drop the scrub player, the cast player and the
      // cast state listener.
      if (Util.SDK_INT <= 23) {
        controlView.releaseScrubPlayer();
        if (castPlayer != null) {
          castPlayer.setSessionAvailabilityListenerWeakRef(null);
          castPlayer.release();
        }
        castPlayer = null;
        if (castContextRef != null && castContextRef.get() != null) {
          castContextRef.get().removeCastStateListener(castStateListener);
        }
      }
    }
  }

  /**
   * Picture-In-Picture mode changed callback.
   *
   * @param isInPictureInPictureMode is PIP mode
   */
  @Override
  public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
    super.onPictureInPictureModeChanged(isInPictureInPictureMode);
    logEvent(isInPictureInPictureMode ? "pipEnter" : "pipExit");
    if (showControls) {
      // Created lazily because PiP can start before fullscreen was ever toggled.
      if (fullscreenContainer == null) {
        createFullscreenContainer();
      }


      if (isInPictureInPictureMode) {
        // Already full window in landscape, the player sits in the shown container, so nothing
        // needs moving.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE && fullscreenContainer.getVisibility() == View.VISIBLE) {
          return;
        } else {
          // Moves the player into the full-window container so the PiP window shows only the
          // video. wasInPictureInPicture lets schedulePipRestore undo this on exit.
          attachFullscreenContainer();
          wasInPictureInPicture = true;
        }
      } else {
        // On exit the layout is restored after a short delay rather than at once.
        schedulePipRestore();
      }


      if (getLifecycle().getCurrentState() == Lifecycle.State.CREATED) {
        // if the activity/fragment hasn't been stopped/paused before user taps the
        // pip stop button, then to avoid video resuming, call finish on activity
        getActivity().finish();
      }
    }
  }

  /**
   * Handles a resume signal for the player when hosted in a {@code Fragment} or
   * {@code Activity}.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (playerFragment != null) {
      playerFragment.onResume();
    }

    // The cast player is recreated on each resume because onPause or onStop released it; one
    // still held (paused but not stopped above API 23) is released first. With no cast context,
    // nothing cast-related is set up.
    if (showControls && PlayerUtils.INSTANCE.isCastAvailable(requireContext())) {
      if (castContextRef == null || castContextRef.get() == null) {
        return;
      }
      CastContext castContext = castContextRef.get();
      if (castPlayer != null) {
        castPlayer.setSessionAvailabilityListenerWeakRef(null);
        castPlayer.release();
      }
      castPlayer = new CastVdoPlayer(castContext);
      castPlayer.setSessionAvailabilityListenerWeakRef(castAvailabilityListener);

      // With a live cast session, playback moves to the cast player if it sees the session and to
      // the local player otherwise. With no session, it tries to join one using the last init
      // params.
      if (castContext.getSessionManager().getCurrentCastSession() != null) {
        switchPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : localPlayer, false);
      } else if (initParams != null) {
        castPlayer.joinSession(initParams);
      }

      // Paired with the removal in onPause or onStop, depending on the API level.
      castContext.addCastStateListener(castStateListener);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    Log.v(logTag, "onSaveInstanceState called");
    super.onSaveInstanceState(outState);
    // Saved only when both credentials are set, as after onLoaded; the keys match those read back
    // in onViewCreated.
    if (showControls && token != null && playbackInfo != null) {
      outState.putString("otp", token);
      outState.putString("playbackInfo", playbackInfo);
      outState.putString("customPlayerId", customPlayerId);
      outState.putParcelable("vdoInitParams", initParams);
    }
  }

  /**
   * Handles a start signal for the player when hosted in a {@code Fragment} or {@code Activity}.
   */
  @Override
  public void onStart() {
    mainThreadGuard.verify();
    Log.d(logTag, "onStart called");
    super.onStart();
    if (showControls) {
      // While the fragment is started, download events update the save-offline button; the
      // listener is removed again in onStop.
      VdoDownloadManager.getInstance(requireContext()).addEventListener(downloadEventListener);

      if (getActivity() != null) {
        // While the fragment is started, PiP changes reported by the activity drive
        // pipModeListener.
        getActivity().addOnPictureInPictureModeChangedListener(pipModeListener);
      }
    }
  }

  /**
   * Handles a stop signal for the player when hosted in a {@code Fragment} or {@code Activity}.
   */
  @Override
  public void onStop() {
    mainThreadGuard.verify();
    Log.d(logTag, "onStop called");
    if (showControls) {
      VdoDownloadManager.getInstance(requireContext()).removeEventListener(downloadEventListener);
      if (Util.SDK_INT > 23) {
        controlView.releaseScrubPlayer();
        if (castPlayer != null) {
          castPlayer.setSessionAvailabilityListenerWeakRef(null);
          castPlayer.release();
        }
        castPlayer = null;
        if (castContextRef != null && castContextRef.get() != null) {
          castContextRef.get().removeCastStateListener(castStateListener);
        }
      }
      if (getActivity() != null) {
        getActivity().removeOnPictureInPictureModeChangedListener(pipModeListener);
      }

      // Detaches both playback listeners from the local player; playbackEventListener is attached
      // in onInitializationSuccess.
      if (localPlayer != null) {
        if (playbackEventListener != null) {
          localPlayer.removePlaybackEventListener(playbackEventListener);
        }
        if (externalPlaybackListener != null) {
          localPlayer.removePlaybackEventListener(externalPlaybackListener);
        }
      }

      // Gives up audio focus while the fragment is stopped.
      if (audioFocusHelper != null) {
        audioFocusHelper.abandonAudioFocus();
      }
    }
      super.onStop();
  }

  @Override
  public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    Log.v(logTag, "onCreate called");

    // Captured before any fullscreen request, so setFullscreen(false) can restore the host
    // activity's own requested orientation.
    originalOrientation = requireActivity().getRequestedOrientation();

    // get reference to the main video view
    playerFragment = (VdoPlayerSupportFragment)
            getChildFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);
    if (playerFragment != null) {
      // Keeps the child's inflated layout params as the fallback restored for an undefined
      // orientation.
      defaultLayoutParams = playerFragment.getView().getLayoutParams();
    }
    playerContainer = view.findViewById(R.id.rlView);

    videoContainer = view.findViewById(R.id.rlVideo);

    if (showControls) {
      // restore state
      if (savedInstanceState != null) {
        // Restores the credentials and params saved in onSaveInstanceState, so a recreated
        // fragment can rebuild dialogs and cast state before the next load.
        token = savedInstanceState.getString("otp");
        playbackInfo = savedInstanceState.getString("playbackInfo");
        customPlayerId = savedInstanceState.getString("customPlayerId");
        initParams = savedInstanceState.getParcelable("vdoInitParams");
      }

      if (PlayerUtils.INSTANCE.isCastAvailable(requireContext())) {
        // The cast context is looked up only when PlayerUtils reports cast support. It is held
        // through a weak reference, and each use checks it for null.
        castContextRef = new WeakReference<>(CastContext.getSharedInstance());
      }

      // Registered with the view lifecycle owner, so the dispatcher drops it when the view is
      // destroyed.
      requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), backPressCallback);
      requireActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      requireActivity().getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(systemUiVisibilityListener);
      // Focus changes go to audioFocusChangeListener. The host must be an AppCompatActivity here,
      // or the cast throws ClassCastException.
      audioFocusHelper = new AudioFocusManager((AppCompatActivity) requireActivity(), audioFocusChangeListener);
      fastForwardView = view.findViewById(R.id.rlfastForward);
      fastForwardView.setVisibility(View.GONE);
      rightSeekText = view.findViewById(R.id.tvRight);
      rightSeekText.setVisibility(View.GONE);
      leftSeekText = view.findViewById(R.id.tvLeft);
      leftSeekText.setVisibility(View.GONE);

      controlView = view.findViewById(R.id.vdo_player_control_view);
      ImageButton offlineButton =
              controlView.findViewById(R.id.vdo_save_offline);
      // The save button starts in its save state; onViewStateRestored and refreshOfflineState
      // later swap its icon and listener.
      offlineButton.setOnClickListener(saveOfflineClickListener);
      castConnectView = view.findViewById(R.id.player_cast_view);
      castConnectView.setCastVideoPlayerListener(castConnectListener);

      if (castContextRef != null && castContextRef.get() != null) {
        CastContext castContext = castContextRef.get();
        castConnectView.setCastContext(castContext);
        // A connected cast session at view creation shows the cast view in place of the controls;
        // otherwise the controls show.
        if (castContext.getSessionManager().getCurrentCastSession() != null &&
                castContext.getSessionManager().getCurrentCastSession().isConnected()) {
          castConnectView.setVisibility(View.VISIBLE);
          controlView.setVisibility(View.GONE);
        } else {
          castConnectView.setVisibility(View.GONE);
          controlView.setVisibility(View.VISIBLE);
        }
      } else {
        castConnectView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
      }

      // Controls start hidden until something shows them, such as systemUiVisibilityListener when
      // the system bars return.
      setControlsVisible(false);

      orientation = getResources().getConfiguration().orientation;

      // Starting in landscape sets portraitVideo, which onConfigurationChanged then uses for later
      // layouts.
      if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
        portraitVideo = true;
      }

      // on P+, set cutout mode for the controls
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Copies the window's cutout mode to the controls; any failure is only logged.
        try {
          WindowManager.LayoutParams layoutParams = requireActivity().getWindow().getAttributes();
          controlView.setDisplayCutoutMode(layoutParams.layoutInDisplayCutoutMode);
        } catch (Exception e) {
          VdoUtils.logError("VdoPlayerUIFragment", Log.getStackTraceString(e));
        }
      }
    }
  }

  @Override
  public void onViewStateRestored(Bundle savedInstanceState) {
    super.onViewStateRestored(savedInstanceState);
    if (!showControls) {
      return;
    }
    // Re-applies the button state from savedOffline. That flag starts true, so the saved state
    // shows until refreshOfflineState or a download event says otherwise.
    if (savedOffline) {
      showOfflineSavedState();
    } else {
      showSaveOfflineState();
    }
  }

  /**
   * Set aspect ratio. If set, the view will be resized to match the aspect ratio.
   *
   * @param aspectRatio aspect ratio
   */
  public void setAspectRatio(float aspectRatio) {
    mainThreadGuard.verify();
    if (playerFragment != null) {
      playerFragment.setAspectRatio(aspectRatio);
    }
  }

  /**
   * Follows the same rules as backPressCallback but never forwards to the activity. On TV it hides
   * visible controls; elsewhere it only leaves a fullscreen that is shown.
   */
  public void setBackPressCalled() {
    if (isTelevision() && controlView.controllerVisible()) {
      controlView.hide();
    } else if (!isTelevision() && fullscreen && (fullscreenContainer == null || fullscreenContainer.getVisibility() == View.VISIBLE)) {
      setFullscreen(false);
      controlView.setFullscreenState(false);
    }
  }

  /**
   * listener for fullscreen action.
   * @param fullscreenActionListener listener
   */
  public void setFullscreenActionListener(FullScreenActionListener fullscreenActionListener) {
    // Called with the new flag at the end of each setFullscreen call that is not a repeat.
    this.fullscreenActionListener = fullscreenActionListener;
  }

  /**
   * Set the resize mode of the player.
   *
   * @param resizeMode resize mode value
   */
  public void setResizeMode(int resizeMode) {
    mainThreadGuard.verify();
    if (playerFragment != null) {
      playerFragment.setResizeMode(resizeMode);
    }
  }

  /**
   * Set the video stretch mode.
   *
   * @deprecated
   * use {@link #setResizeMode(int)} instead
   * @param stretchMode stretch mode value
   */
  @Deprecated
  public void setVideoStretchMode(int stretchMode) {
    mainThreadGuard.verify();
    if (playerFragment != null) {
      playerFragment.setVideoStretchMode(stretchMode);
    }
  }

  /**
   * Has no effect.
   *
   * @deprecated
   */
  @Deprecated
  public void setPictureInPictureSupport(boolean pictureInPictureSupport) {

  }

  /**
   * Moves the player view tree from the fullscreen container back into videoContainer and removes
   * the container from the content root. It does nothing unless the container currently holds the
   * player view.
   */
  private void detachFullscreenContainer() {
    if (getActivity() != null) {
      if (fullscreenContainer != null && fullscreenContainer.findViewById(R.id.rlView) != null) {
        playerContainer = fullscreenContainer.findViewById(R.id.rlView);
        fullscreenContainer.removeView(playerContainer);
        videoContainer.addView(playerContainer);
        fullscreenContainer.setVisibility(View.GONE);
        ViewGroup root = requireActivity().findViewById(android.R.id.content);
        root.removeView(fullscreenContainer);
      }
    }
  }
  /**
   * Host listener set by initialize; every callback of playerInitListener forwards to it.
   */
  private PlayerHost.InitializationListener initializationListener;

  // player view initialization listener
  PlayerHost.InitializationListener playerInitListener = new PlayerHost.InitializationListener() {
    @Override
    public void onInitializationSuccess( final PlayerHost playerHost, VdoPlayer player,
                                         boolean wasRestored) {
      Log.i("VdoPlayerUIFragment", "onInitializationSuccess");
      // Cleared before anything else, so gesture and audio callbacks act on the new player again.
      deInitialized = false;
      localPlayer = player;
      // The host's external listener is attached even without built-in controls, because it does
      // not depend on controlView.
      if (externalPlaybackListener != null) {
        player.addPlaybackEventListener(externalPlaybackListener);
      }

      // Control wiring happens only when the control view exists, which is the showControls case.
      if (controlView != null) {
        Log.i("VdoPlayerUIFragment", "onInitializationSuccess addPlaybackEventListener");
        player.addPlaybackEventListener(playbackEventListener);
        controlView.setPlayer(player);
        controlView.setPipRequestListener(pipRequestListener);
        controlView.setFullscreenActionListener(fullscreenListener);
        controlView.setControllerVisibilityListener(controllerVisibilityListener);
        controlView.setMenuListener(menuListener);
        // Gesture callbacks are ignored after de-initialization. Zooming in sets resize mode 4 and
        // zooming out sets 0.
        gestureListener = new PlayerGestureListener(requireActivity(), controlView, fastForwardView, rightSeekText,
            leftSeekText, new PlayerGestureListener.GestureCallback() {
          @Override
          public void onSeekBy(int sec) {
            if (deInitialized) {
              return; // player is deinitialized
            }
            seekBy(sec);
          }

          @Override
          public void onSeekEnd() {
            if (deInitialized) {
              return; // player is deinitialized
            }
            controlView.lockLoader(false);
          }

          @Override
          public void onZoomIn() {
            if (deInitialized || playerFragment == null) {
              return; // player is deinitialized
            }
            playerFragment.setResizeMode(4);
          }

          @Override
          public void onZoomOut() {
            if (deInitialized || playerFragment == null) {
              return; // player is deinitialized
            }
            playerFragment.setResizeMode(0);
          }
        });

        controlView.setOnTouchListener(gestureListener);


      }

      // load if asked and if init params are valid
      if (wasRestored && initParams != null) {
        // After a restore, the child player is reloaded with the saved params; without a restore,
        // nothing is loaded here.
        player.load(initParams);
      }

      // Forwarded before any player switch, so the host sees the local player first.
      initializationListener.onInitializationSuccess(playerHost, player, wasRestored);

      // also, switch player
      if (castPlayer != null && !castPlayer.isCastSessionAvailable()) {
        switchPlayer(player, wasRestored);
      }
    }

    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription error) {
      // Marked de-initialized so the callbacks ignore the player, then reported to the host.
      deInitialized = true;
      Log.e(logTag, "onInitializationFailure: errorCode = "
              + error.errorCode + ": " + error.errorMsg);
      initializationListener.onInitializationFailure(playerHost, error);
    }

    @Override
    public void onDeInitializationSuccess() {
      deInitialized = true;
      if (controlView != null) {
        // The controls stay stalled until their action runs, which re-initializes the child player
        // with this same listener.
        controlView.stallPlayerControls(() -> {
          initPlayer();
        });
      }
      if (audioFocusHelper != null) {
        audioFocusHelper.abandonAudioFocus();
      }

      initializationListener.onDeInitializationSuccess();
    }
  };

  /**
   * Tri-state result: null when nothing has been loaded. Callers compare it with Boolean.FALSE, so
   * an unknown value is treated as enabled.
   */
  private Boolean isAutoplayEnabled() {
    if (initParams != null) {
      return initParams.autoplay;
    }
    return null;
  }

  /**
   * Does nothing until onViewCreated has found the child player fragment.
   */
  private void initPlayer() {
   if (playerFragment != null) {
      playerFragment.initialize(playerInitListener);
    }
  }

  private boolean isTelevision() {
    // Decided by the UI mode type reported by UiModeManager, not by screen size.
    return ((UiModeManager)requireContext().getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;
  }

  /**
   * With fullscreen set, it hides the status and navigation bars with sticky immersive flags and
   * hides the support action bar. Otherwise it restores the flags captured in onCreate and shows
   * the action bar only if it was showing then. Either way, the control view's fullscreen state
   * follows the flag.
   */
  private void applySystemUiVisibility() {
    if (getActivity() != null) {
      if (fullscreen) {
        requireActivity().getWindow().getDecorView()
                .setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                | View.SYSTEM_UI_FLAG_FULLSCREEN
                                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        if (requireActivity() instanceof AppCompatActivity &&
                ((AppCompatActivity) requireActivity()).getSupportActionBar() != null) {
          Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).hide();
        }

      } else {
        requireActivity().getWindow().getDecorView()
                .setSystemUiVisibility(originalSystemUiVisibility);
        if (requireActivity() instanceof AppCompatActivity &&
         ((AppCompatActivity) requireActivity()).getSupportActionBar() != null && actionBarWasShowing) {
          Objects.requireNonNull(((AppCompatActivity) requireActivity()).getSupportActionBar()).show();
        }
      }

      if (controlView != null) {
        controlView.setFullscreenState(fullscreen);
      }
    }
  }

  private void schedulePipRestore() {
    // Posted 200 ms later on the calling thread's looper, and skipped if the fragment has lost its
    // activity by then. Landscape forces the fullscreen button state. Otherwise, after a PiP
    // session, the player is put back into or out of the container according to the fullscreen
    // flag.
    new Handler().postDelayed(() -> {
      if (getActivity() != null) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
          controlView.setFullscreenState(true);
        } else if (wasInPictureInPicture) {
          wasInPictureInPicture = false;
          if (fullscreen) {
            controlView.setFullscreenState(true);
            attachFullscreenContainer();
          } else {
            controlView.setFullscreenState(false);
            detachFullscreenContainer();
          }
        }
      }
    }, 200L);
  }
  /**
   * Keeps credentials, offline state, analytics, cast handoff and audio focus in step with the
   * local player.
   */
  private final VdoPlayer.PlaybackEventListener playbackEventListener = new VdoPlayer.PlaybackEventListener() {
    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
      Log.e(logTag, "onError code " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
      Log.e(logTag, "onLoadError code: " + errorDescription.errorCode + ": " + errorDescription.errorMsg);
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
      // Credentials are stored before refreshOfflineState runs, because it decodes the media id
      // from playbackInfo.
      initParams = vdoInitParams;
      token = vdoInitParams.token;
      playbackInfo = vdoInitParams.playbackInfo;
      customPlayerId = vdoInitParams.customPlayerId;


      refreshOfflineState(vdoInitParams);

      Log.i(logTag, "onLoaded");
      if (!VdoUtils.isValidParams(vdoInitParams)) {
        String id;
        // The media id comes from the params when it is non-empty and is otherwise decoded from
        // playbackInfo. A decode failure leaves it null, and then no analytics session is opened.
        if (vdoInitParams.mediaId != null && !vdoInitParams.mediaId.isEmpty()) {
          id = vdoInitParams.mediaId;
        } else {
          id = null;
          try {
            id = VdoUtils.decodeVideoId(playbackInfo);
          } catch (UnsupportedEncodingException | JSONException e) {
          }
        }
        if (id != null) {
          analyticsTracker = PlaybackSessionManager.getInstance()
                  .getSession(id, vdoInitParams.offlinePlayback);
        }
        // If a cast session already exists, local playback is paused and the media is joined on
        // the cast device.
        if (castContextRef != null && castContextRef.get() != null && castContextRef.get().getSessionManager().getCurrentCastSession() != null) {
          localPlayer.setPlayWhenReady(false);
          if (castPlayer != null) {
            castConnectView.setCastState(true, playbackInfo, castPlayer.getTitle());
            currentPlayer = castPlayer;
            castPlayer.joinSession(vdoInitParams);
          }
        }

        if (showControls) {
          logEvent("usingPlayerUI");
        }

        Boolean isAutoplayEnabled = isAutoplayEnabled();
        // Only an explicit false tells the gestures that autoplay is off; null, meaning no params,
        // does not.
        if (Boolean.FALSE.equals(isAutoplayEnabled)) {
          if (gestureListener != null) {
            gestureListener.onAutoplayDisabled();
          }
        }
      }
    }

    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
      Log.i(logTag, "onLoading");
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
      Log.i(logTag, "onMediaEnded");
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
      Log.i(logTag, "onPlaybackSpeedChanged " + playbackSpeed);
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // Focus is requested only while actually playing: playWhenReady is set and the state is
      // neither idle, ended nor buffering. Example: playWhenReady true with STATE_READY requests
      // focus, STATE_BUFFERING neither requests nor abandons it, and STATE_ENDED abandons it.
      boolean shouldHoldFocus = playbackState != Player.STATE_IDLE && playbackState != Player.STATE_ENDED && playbackState != Player.STATE_BUFFERING && playWhenReady;
      if (deInitialized) {
        return; // player is de-initialized
      }
      if (shouldHoldFocus) {
        if (audioFocusHelper == null || !audioFocusHelper.requestAudioFocus()) {
          Log.i("VdoPlayerUIFragment", "Audio focus not granted");
        }
      } else if (playbackState == Player.STATE_ENDED && audioFocusHelper != null){
        audioFocusHelper.abandonAudioFocus();
      }

      // Stored on the outer class; switchPlayer overwrites it from the outgoing player.
      VdoPlayerUIFragment.this.playWhenReady = playWhenReady;
    }

    @Override
    public void onProgress(long elapsedInterval) {

    }

    @Override
    public void onSeekTo(long newTime) {
      Log.i(logTag, "onSeekTo: " + newTime);
    }

    @Override
    public void onBufferUpdate(long bufferedTime) {
    }

    @Override
    public void onTimelineChanged(VdoTimeLine timeline, int reason) {

    }

    @Override
    public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
      Log.i(logTag, "onTracksChanged");
      StringBuilder videoInfo = new StringBuilder("available video bitrates: ");
      // Bitrates are divided by 1000 with integer division, so a bitrate of 2500000 logs as 2500
      // kbps.
      for (Track track: availableTracks) {
        if (track.type == Track.TYPE_VIDEO) {
          videoInfo.append(track.bitrate/1000).append(" kbps, ");
        }
      }
      Log.i(logTag, videoInfo.toString());
      videoInfo  = new StringBuilder("selected video bitrate: ");
      for (Track track: selectedTracks) {
        if (track.type == Track.TYPE_VIDEO) {
          videoInfo.append(track.bitrate/1000).append(" kbps");
        }
      }
      Log.i(logTag, videoInfo.toString());
    }

    @Override
    public void onMetaDataLoaded(PlayerOption playerOption) {

    }
  };

  Consumer<PictureInPictureModeChangedInfo> pipModeListener = info -> {
    // Applies the PiP state to the controls, hides them, then schedules the delayed layout
    // restore.
    setControlsVisible(info.isInPictureInPictureMode());
    controlView.setPictureInPictureMode(info.isInPictureInPictureMode());
    controlView.hide();
    schedulePipRestore();

    if (info.isInPictureInPictureMode()) {
      // On entering PiP, every child dialog, sheet and control menu is dismissed.
      dismissDialogs();
    }
  };

  // enters picture-in-picture mode when it is supported and permitted
  private final VdoPlayerBaseControlView.PipRequestListener pipRequestListener = () -> {
    // Any failure from the platform request is logged instead of being thrown.
    try {
      if (canEnterPip()) {
        requireActivity().enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
      }
    } catch(Exception e) {
      VdoUtils.logError(logTag, Log.getStackTraceString(e));
    }
  };

  private boolean canEnterPip() {
    // All four must hold: not a TV, the package manager reports the PiP feature, the PiP app-op is
    // allowed, and the API level is 26 or higher.
    return !isTelevision() && hasPipFeature() && isPipPermitted() && Build.VERSION.SDK_INT >= 26;
  }

  private boolean isPipPermitted() {
    boolean hasPictureInPicturePermission;
    AppOpsManager appOps = (AppOpsManager) requireContext().getSystemService(Context.APP_OPS_SERVICE);
    // Below O there is no PiP app-op, so the result is false. From Q, unsafeCheckOpNoThrow
    // replaces the older checkOpNoThrow.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        hasPictureInPicturePermission = appOps.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), requireActivity().getPackageName()) == AppOpsManager.MODE_ALLOWED;
      } else {
        hasPictureInPicturePermission = appOps.checkOpNoThrow(AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                android.os.Process.myUid(), requireActivity().getPackageName()) == AppOpsManager.MODE_ALLOWED;
      }
      return hasPictureInPicturePermission;
    }
    return false;
  }

  private final FullScreenActionListener fullscreenListener = enable -> {
    // Always returns true after applying the change.
    setFullscreen(enable);
    return true;
  };

  private CastSessionAvailabilityListener castAvailabilityListener = new CastSessionAvailabilityListener() {
    @Override
    public void onCastSessionAvailable() {
      if (showControls) {
        if (castPlayer == null) {
          return;
        }
        // Switching first rebuilds initParams from the outgoing player; the explicit seek then
        // places the cast player at the local position.
        switchPlayer(castPlayer, false);
        if (localPlayer != null) {
          // position &  playback params need be set only if coming from local player
          castPlayer.seekTo(localPlayer.getCurrentTime());
        }

        castConnectView.setVisibility(View.VISIBLE);
        castConnectView.setCastState(true, playbackInfo, castPlayer.getTitle());
        controlView.setVisibility(View.GONE);
      }

      logEvent("chromecastStarted");
    }

    @Override
    public void onCastSessionUnavailable() {
      if (showControls) {
        // Returns playback to the local player, with switchPlayer carrying the cast position and
        // play state into the resume params.
        switchPlayer(localPlayer, false);
        castConnectView.setCastState(false, playbackInfo, null);
        castConnectView.setVisibility(View.GONE);
        controlView.setVisibility(View.VISIBLE);
      }

      logEvent("chromecastEnded");
    }
  };

  CastStateListener castStateListener = new CastStateListener() {
    @Override
    public void onCastStateChanged(int state) {
      // Stores the state in PlayerUtils, then refreshes the cast button if the controls still
      // exist.
      PlayerUtils.INSTANCE.setCastState(state);

      if (controlView != null) {
        controlView.updateCastButton();
      }
    }
  };

  private final VdoPlayerBaseControlView.ControllerVisibilityListener controllerVisibilityListener =
          new VdoPlayerBaseControlView.ControllerVisibilityListener() {
    @Override
    public void onVisibilityChanged(int visibility) {
      Log.i(logTag, "controller visibility " + visibility);
      // Re-applies the system UI flags when the controller hides, but only when isFlutterPresent
      // reports exactly false; a null result leaves the flags alone.
      if (Boolean.FALSE.equals(PlayerUtils.INSTANCE.isFlutterPresent()) && visibility != View.VISIBLE) {
        applySystemUiVisibility();
      }
    }
  };

  private final View.OnSystemUiVisibilityChangeListener systemUiVisibilityListener =
          visibility -> {
            Log.v(logTag, "onSystemUiVisibilityChange");
            // A cleared fullscreen bit means the system bars are showing, so the controls are
            // shown with them.
            if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
              Log.v(logTag, "system ui visible, making controls visible");
              setControlsVisible(true);
            }
          };

  /**
   * Last known play-when-ready flag, taken from state changes or from the outgoing player in
   * switchPlayer, and written into the resume params.
   */
  private boolean playWhenReady = false;

  // external playback event listener
  VdoPlayer.PlaybackEventListener externalPlaybackListener;

  /**
   * Starts empty, so the first setFullscreen call in either direction is never treated as a
   * repeat.
   */
  private String lastFullscreenAction = "";
  private FullScreenActionListener fullscreenActionListener;

  /**
   * Uses the credentials held at click time.
   */
  private final View.OnClickListener saveOfflineClickListener = view -> {
    showDownloadDialog(token, playbackInfo, customPlayerId);
  };

  private void showDownloadDialog(String token, String playbackInfo, String customPlayerId) {
    // Marks a save as in progress, so the next matching onQueued shows its toast once.
    savingOffline = true;
    new DownloadOptionsDialog(token, playbackInfo, customPlayerId,
            optionsSelectionListener,
            offlineSaveListenerV2, offlineSaveListener)
            .show(getChildFragmentManager(), DownloadOptionsDialog.class.getName());
  }

  /**
   * The selected option indexes go straight to startDownload together with the dialog's enqueue
   * choice.
   */
  private final DownloadOptionsDialog.OptionsSelectionListener optionsSelectionListener = (options, indexes, enqueue) -> {
    Log.i(logTag, indexes.length + " options selected: " +
            Arrays.toString(indexes));
    startDownload(options, indexes, enqueue);
  };

  MenuListener menuListener = new MenuListener() {
    @Override
    public void showMediaOptions() {
      // Precondition: localPlayer and its current media are non-null.
      String videoId = localPlayer.getCurrentMedia().mediaId;
      Bundle args = new Bundle();
      args.putString("current_playing_media_id", videoId);
      BottomSheetDialogFragment sheet = new CurrentMediaSheet();
      sheet.setArguments(args);
      sheet.show(getChildFragmentManager(), CurrentMediaSheet.class.getName());
    }

    @Override
    public void showOptionList(int type, String selectedIndex, List list) {
      ListPickerDialog listPickerDialog =
              ListPickerDialog.Companion.newInstance(type, selectedIndex, new ArrayList(list));
      listPickerDialog.setActionCallback(optionSelectedListener);
      listPickerDialog.show(getChildFragmentManager(), ListPickerDialog.class.getName());
    }
  };

  OptionSelectListener optionSelectedListener = new OptionSelectListener() {
    @Override
    public void onOptionSelected(Object item, int position, Integer type) {
      // Selections are ignored until a local player exists; every branch acts on localPlayer,
      // never on the cast player.
      if (localPlayer == null) {
        return;
      }
      // Type 1 maps the row position to a speed through the control view. Types 3 and 6 select the
      // single track held by the row. Type 2 seeks to the chapter start, multiplying by 1000 (12
      // gives 12000 ms). Type 4 names a menu action.
      if (1 == type) {
        float speed = controlView.getSpeed(position);
        localPlayer.setPlaybackSpeed(speed);
      } else if (3 == type && (item instanceof VdoPlayerBaseControlView.TrackHolder)) {
        Track selectedTrack = ((VdoPlayerBaseControlView.TrackHolder)item).getTrack();
        localPlayer.setSelectedTracks(new Track[]{selectedTrack});
      } else if (6 == type && (item instanceof VdoPlayerBaseControlView.TrackHolder)) {
        Track selectedTrack = ((VdoPlayerBaseControlView.TrackHolder)item).getTrack();
        localPlayer.setSelectedTracks(new Track[]{selectedTrack});
      }
      else if (2 == type && (item instanceof Chapter)) {
        Chapter selectedChapter = (Chapter) item;
        localPlayer.seekTo(selectedChapter.getStartTime() * 1000L);
      }
      else if (4 == type && (item instanceof String)) {
        String selectedOption = item.toString();
        // Each key is checked in the order shown, and the first whose literal contains the
        // selected text wins. Dialogs from the about and feedback entries are kept so that
        // dismissDialogs can close them.
        if ("captions".contains(selectedOption)) {
          controlView.openCaptionMenu();
        } else if ("aboutPlayer".contains(selectedOption)) {
          dialog = PlayerUtils.INSTANCE.showAboutPlayerDialog(requireContext());
        } else if ("speed".contains(selectedOption)) {
          controlView.openSpeedControl();
        } else if ("quality".contains(selectedOption)) {
          controlView.openVideoMenu();
        } else if ("chapters".contains(selectedOption)) {
          controlView.openChapterMenu();
        } else if ("clearOfflineVideos".contains(selectedOption)) {
          controlView.openClearStorageBottomSheetFragment();
        } else if ("feedback".contains(selectedOption)) {
          dialog = PlayerUtils.INSTANCE.showFeedbackDialog(requireContext(), token, playbackInfo);
        } else if ("captionSearch".contains(selectedOption)) {
          controlView.openSubtitleSearchDialog();
        } else if ("saveOffline".contains(selectedOption)) {
          showDownloadDialog(token, playbackInfo, customPlayerId);
        }
      }
    }
  };

  private final VdoDownloadManager.EventListener downloadEventListener = new VdoDownloadManager.EventListener() {

    // Set only in onQueued, so the other callbacks ignore every event until a queue event has
    // resolved the current media id.
    String mediaId = null;

    @Override
    public void onQueued(String videoId, DownloadStatus status) {
      try {
        // Decodes the id from playbackInfo when it is set and otherwise uses initParams. Any
        // decode or null failure is logged and keeps the previous id.
        mediaId = playbackInfo != null ? VdoUtils.decodeVideoId(playbackInfo) : initParams.mediaId;
      } catch (UnsupportedEncodingException | IllegalArgumentException | NullPointerException | JSONException e) {
        VdoUtils.logError(logTag, Log.getStackTraceString(e));
      }

      // Shows the toast only for the current media, and only once per save request.
      if (mediaId != null && mediaId.equals(videoId) && savingOffline) {
        Toast.makeText(requireContext(), "Saving offline...",
                Toast.LENGTH_SHORT).show();
        savingOffline = false;
      }
    }

    @Override
    public void onChanged(String videoId, DownloadStatus status) {
      // Status code 5 also counts as saved here, besides onCompleted.
      if (mediaId != null && mediaId.equals(videoId) && status.status == 5) {
        showOfflineSavedState();
      }
    }

    @Override
    public void onDeleted(String videoId) {
      if (mediaId != null && mediaId.equals(videoId)) {
        showSaveOfflineState();
      }
    }

    @Override
    public void onCompleted(String videoId, DownloadStatus status) {
      if (mediaId != null && mediaId.equals(videoId)) {
        showOfflineSavedState();
      }
    }

    @Override
    public void onFailed(String videoId, DownloadStatus status) {
      if (mediaId != null && mediaId.equals(videoId)) {
        showSaveOfflineState();
      }
    }
  };


  /*
  The following are all helper methods
   */


  private void logEvent(String event) {
    if (analyticsTracker != null) {
      analyticsTracker.recordStateChange(event, "");
    }
  }

  private void resumeOnPlayer(VdoPlayer player, boolean wasRestored) {
    // A cast player that is already playing is rejoined whatever player was asked for. Otherwise
    // the cast player tries to join and loads only if joining fails, and the local player is moved
    // to the resume time with the autoplay flag unless it was restored.
    if (castPlayer != null && castPlayer.isVideoPlaying()) {
      if (initParams != null) {
        castPlayer.joinSession(initParams);
      }
    } else if (player != null) {
      if (initParams != null) {
        if (player == castPlayer) {
          if (!castPlayer.joinSession(initParams)) { // rejoin cast video
            castPlayer.load(initParams);
          }
        } else { // local player
          if (!wasRestored) {
            player.seekTo(initParams.resumeTimeMs);
            player.setPlayWhenReady(initParams.autoplay);
          }
        }
      }
    }
  }

  private void switchPlayer(VdoPlayer newPlayer, boolean wasRestored) {
    // Does nothing when the target is already current or nothing has been loaded.
    if (currentPlayer != newPlayer && initParams != null) {
      if (currentPlayer != null) {
        playWhenReady = currentPlayer.getPlayWhenReady();
        long currentMilliSeconds = currentPlayer.getCurrentTime();
        // A zero position falls back to the cached position for the media id; a lookup or parse
        // failure keeps 0.
        if (currentMilliSeconds == 0) {
          try {
            currentMilliSeconds = Integer.parseInt(CacheStore.getInstance(getContext())
                    .loadPosition(initParams.mediaId).first);
          } catch (Exception ignore) {

          }
        }
        // Example: an outgoing player at 42500 ms that is playing yields params with resume time
        // 42500 and autoplay true. The long is narrowed to int.
        initParams = initParams.getBuilder().setResumeTime((int)currentMilliSeconds).setAutoplay(playWhenReady).build();
      }

      // A null target stops the current player, a cast target pauses the local player, and a local
      // target stops the cast player.
      if (newPlayer == null) {
        if (currentPlayer != null) {
          currentPlayer.stop();
        }
      } else if (newPlayer == castPlayer) {
        if (localPlayer != null) {
          localPlayer.setPlayWhenReady(false);
        }
      } else {
        if (castPlayer != null) {
          castPlayer.stop();
        }
      }

      currentPlayer = newPlayer;
      resumeOnPlayer(newPlayer, wasRestored);
    }
  }

  void seekBy(int seconds) {
    mainThreadGuard.verify();
    if (localPlayer != null) {
      // The loader lock is released by the gesture's onSeekEnd callback.
      controlView.lockLoader(true);
      // The position is clamped to the range from 0 to the duration. Example: at 5000 ms, -10
      // gives -5000, clamped to 0; at 95000 of 100000 ms, +10 gives 105000, clamped to 100000.
      long pos = localPlayer.getCurrentTime() + seconds*1000L;
      if (pos < 0) pos = 0;
      if (pos > localPlayer.getDuration()) pos = localPlayer.getDuration();
      controlView.setSeekbarProgress((int) pos); // pre-empt delay in response to user
      localPlayer.seekTo(pos);
    }
  }

  /**
   * Shows the save icon with its click listener and the cast button; returns early without
   * controls.
   */
  private void showSaveOfflineState() {
    if (controlView == null) {
      return;
    }
    savedOffline = false;
    ImageButton saveOfflineButton =
            controlView.findViewById(R.id.vdo_save_offline);
    saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_save_offline_24);
    saveOfflineButton.setOnClickListener(saveOfflineClickListener);
    controlView.setSavedOffline(false);
    controlView.setCastVisibility(true);
  }

  /**
   * Shows the done icon, removes the click listener so a save cannot start again, and hides the
   * cast button.
   */
  private void showOfflineSavedState() {
    if (controlView == null) {
      return;
    }
    savedOffline = true;
    ImageButton saveOfflineButton =
            controlView.findViewById(R.id.vdo_save_offline);
    saveOfflineButton.setImageResource(R.drawable.vdo_ic_outline_cloud_done_24);
    saveOfflineButton.setOnClickListener(null);
    controlView.setSavedOffline(true);
    controlView.setCastVisibility(false);
  }

  private final AudioManager.OnAudioFocusChangeListener audioFocusChangeListener =
          new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int focusChange) {
              switch (focusChange) {
                // Gain resumes and loss pauses the local player; other focus changes, such as a
                // transient loss, are ignored.
                case AudioManager.AUDIOFOCUS_GAIN:
                  if (localPlayer != null && !deInitialized) {
                    localPlayer.setPlayWhenReady(true);
                  }
                  break;
                case AudioManager.AUDIOFOCUS_LOSS:
                  if (localPlayer != null && !deInitialized) {
                    localPlayer.setPlayWhenReady(false);
                  }
                  break;
              }
            }
          };

  private AudioFocusManager audioFocusHelper;
  PlayerGestureListener gestureListener;

  /**
   * Each call that is not a repeat ends in applySystemUiVisibility and the host's fullscreen
   * listener.
   */
  private void setFullscreen(boolean enable) {
    Log.v(logTag, (enable ? "enter" : "exit") + " fullscreen");
    if (playerFragment == null) {
      return;
    }
    String newFullscreenAction = enable ? "fullScreenEnter" : "fullScreenExit";
    // A repeated request in the same direction is dropped before logging, so analytics and layout
    // run once per change.
    if (newFullscreenAction.equals(lastFullscreenAction)) {
      return;
    }
    logEvent(newFullscreenAction);
    lastFullscreenAction = newFullscreenAction;

    if (fullscreenContainer == null) {
      createFullscreenContainer();
    }

    if (enable) {
      if (!PlayerUtils.INSTANCE.stackContains("onConfigurationChanged")) {
        // The orientation is locked unless PlayerUtils.stackContains reports
        // onConfigurationChanged. An aspect ratio below 1 and non-zero locks sensor portrait,
        // anything else sensor landscape. Example: 0.5625 gives portrait, while 1.78 or 0 gives
        // landscape.
        if (localPlayer != null && localPlayer.getPlayerOptions() != null
                && localPlayer.getPlayerOptions().getAspectRatio() < 1f
                && localPlayer.getPlayerOptions().getAspectRatio() != 0) {
          requireActivity().setRequestedOrientation(ActivityInfo
                  .SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
          requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
      }
      playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
            RelativeLayout.LayoutParams.MATCH_PARENT,
              RelativeLayout.LayoutParams.MATCH_PARENT));
      fullscreen = true;
      attachFullscreenContainer();
    }
    else {
      // Restores the orientation captured in onViewCreated, then sizes the view from the current
      // configuration.
      requireActivity().setRequestedOrientation(originalOrientation);
      if (getResources().getConfiguration().orientation ==
          Configuration.ORIENTATION_LANDSCAPE) {
        playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
              RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT));
      }
      else if (getResources().getConfiguration().orientation ==
              Configuration.ORIENTATION_PORTRAIT) {
          playerFragment.requireView().setLayoutParams(new RelativeLayout.LayoutParams(
                  RelativeLayout.LayoutParams.MATCH_PARENT,
                  RelativeLayout.LayoutParams.WRAP_CONTENT));
      } else {
        playerFragment.requireView().setLayoutParams(defaultLayoutParams);
      }
      fullscreen = false;
      detachFullscreenContainer();
    }

    if (controlView != null) {
      controlView.setFitsSystemWindows(false);
      playerFragment.getView().setFitsSystemWindows(false);
    }
    applySystemUiVisibility();

    // Reports the resulting flag to the host after layout and flags are applied.
    if (fullscreenActionListener != null) {
      fullscreenActionListener.onFullscreenAction(fullscreen);
    }
  }

  void createFullscreenContainer() {
    // Starts hidden and detached; attachFullscreenContainer adds it to the content root.
    fullscreenContainer = new LinearLayout(getActivity());
    fullscreenContainer.setLayoutParams(new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    fullscreenContainer.setGravity(Gravity.CENTER);
    fullscreenContainer.setBackgroundColor(Color.BLACK);
    fullscreenContainer.setOrientation(LinearLayout.VERTICAL);
    fullscreenContainer.setVisibility(View.GONE);
  }

  private void attachFullscreenContainer() {
    if (getActivity() == null) {
      return;
    }
    ViewGroup root = getActivity().findViewById(android.R.id.content);
    // A view that already has a parent cannot be added again, so any previous parent is removed
    // first.
    if (fullscreenContainer.getParent() != null) {
      ((ViewGroup) fullscreenContainer.getParent()).removeView(fullscreenContainer);
    }
    root.addView(fullscreenContainer);

    // Clears any earlier content, then moves the player view tree from videoContainer into the
    // container.
    fullscreenContainer.removeAllViews();
    videoContainer.removeView(playerContainer);
    fullscreenContainer.addView(playerContainer);
    fullscreenContainer.setVisibility(View.VISIBLE);
  }
  
  // set dialog to null on dismiss
  private void dismissDialogs() {
    // Each dialog is looked up by the class-name tag it was shown with.
    Fragment listPickerFragment = getChildFragmentManager()
            .findFragmentByTag(ListPickerDialog.class.getName());
    if (listPickerFragment != null) {
      ((ListPickerDialog) listPickerFragment).dismiss();
    }
    Fragment optionsFragment = getChildFragmentManager()
            .findFragmentByTag(CurrentMediaSheet.class.getName());
    if (optionsFragment != null) {
      ((CurrentMediaSheet) optionsFragment).dismiss();
    }

    Fragment downloadFragment = getChildFragmentManager()
            .findFragmentByTag(DownloadOptionsDialog.class.getName());
    if (downloadFragment != null) {
      ((DownloadOptionsDialog) downloadFragment).dismiss();
    }

    if (controlView != null) {
      controlView.closeAllDialogs();
    }

    if (dialog != null) {
      dialog.dismiss();
      dialog = null;
    }
  }

  private boolean hasPipFeature() {
    return requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
  }

  private void setControlsVisible(boolean visible) {
    Log.v(logTag, (visible ? "show" : "hide") + " controls");
    if (visible) {
      // Precondition: controlView is non-null, which holds only with showControls.
      controlView.show();
    }
    else {
      controlView.hide();
    }
  }

  /**
   * This can be called from onInflate before onCreate, so the main-thread guard is created on
   * demand.
   */
  private void setShowControls(boolean isShowControls) {
    if (mainThreadGuard == null) {
      mainThreadGuard = BuildGuard.getInstance(requireContext());
    }
    mainThreadGuard.verify();
    showControls = isShowControls;
  }

  // download manager helper

  private void startDownload(DownloadOptions options, final int[] selectedIndexes, final boolean enqueue) {
    // The request is built from the chosen options and indexes. enqueue uses enqueueV2, otherwise
    // saveOffline is used; rejections are logged and toasted, not thrown.
    DownloadSelections selections = new DownloadSelections(options, selectedIndexes);
    DownloadRequest request = new DownloadRequest.Builder(selections).build();
    VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(requireContext());
    try {
      if (enqueue) {
        downloadManager.enqueueV2(request);
      }

      else {
        downloadManager.saveOffline(request);
      }
    } catch (IllegalArgumentException | IllegalStateException e){
      String msg = "enqueue failed: " + e.getMessage();
      Log.e(logTag, msg);
      Toast.makeText(requireContext(), msg, Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Runs two lookups for the current media, saved items and downloads; a non-empty result from
   * either marks it saved.
   */
  private void refreshOfflineState(VdoInitParams vdoInitParams) {
    if (getContext() == null) {
      return;
    }
    VdoDownloadManager downloadManager = VdoDownloadManager.getInstance(requireContext());
    String id = null;
    try {
      id = playbackInfo != null ? VdoUtils.decodeVideoId(playbackInfo) : vdoInitParams.mediaId;
    } catch (UnsupportedEncodingException | IllegalArgumentException e) {
      VdoUtils.logError(logTag, Log.getStackTraceString(e));
    } catch (JSONException e) {
      VdoUtils.logError(logTag, Log.getStackTraceString(e));
    }
    // Without a resolvable id, the button keeps its current state.
    if (id == null) {
      return;
    }
    VdoDownloadManager.Query query =
            new VdoDownloadManager.Query();
    try {
      query.setFilterByMediaId(id);
    } catch (Exception e) {
      VdoUtils.logError(logTag, e.getMessage());
      return;
    }

    downloadManager.getSavedMediaItems(query, mediaOfflines -> {
      if (!mediaOfflines.isEmpty()) {
        showOfflineSavedState();
      } else {
        if (vdoInitParams.playbackInfo != null &&
                vdoInitParams.token != null) {
          showSaveOfflineState();
        } else {
          // video played with playtoken doesn't have
          // persistent storage
          showOfflineSavedState();
        }
      }
    });

    downloadManager.query(query, mediaDownloads -> {
      // Once the media is marked saved, this result cannot switch the button back to the save
      // state.
      if (savedOffline) {
        return;
      }
      if (!mediaDownloads.isEmpty()) {
        showOfflineSavedState();
      } else {
        if (vdoInitParams.playbackInfo != null &&
                vdoInitParams.token != null) {
          showSaveOfflineState();
        } else {
          // video played with playtoken doesn't have
          // persistent storage
          showOfflineSavedState();
        }
      }

    });
  }

  /**
   * loads the current media on the cast device when requested from the cast view.
   */
  CastConnectView.CastVideoPlayerListener castConnectListener = new CastConnectView.CastVideoPlayerListener() {
    @Override
    public void onLoadRequested() {
      // Loads only when a cast session is available and params are loaded, then updates the cast
      // view's title.
      if (castPlayer.isCastSessionAvailable()) {
        if (initParams != null) {
          castPlayer.load(initParams);
          castConnectView.setCastState(true, initParams.playbackInfo, castPlayer.getTitle());
        }
      }
    }
  };
}
