/*
 * Hosts the player SDK's fragment inside a React Native view and bridges it both ways. On attach,
 * the view adds a fragment into its own container through the current Activity's fragment manager,
 * applies the stored resize mode and aspect ratio, and starts initialization with itself as
 * listener. Once the SDK hands over a player, the view keeps it, listens for playback events and
 * loads the embedInfo prop. Props set before the player exists are kept in fields and applied
 * later. SDK callbacks go back to JS as direct events tagged with this view's id, and detach or
 * drop releases both the listener and the fragment.
 */
package com.ralronia.rnbridge;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.media.PlayerOption;

/**
 * The VdoPlayerView component: hosts the SDK's player fragment in the current Activity, loads the
 * embedInfo prop and reports the player's events to JS as direct events of this view.
 */
public class ReactVdoPlayerView extends FrameLayout implements PlayerHost.InitializationListener, VdoPlayer.PlaybackEventListener {

  /**
   * A name used with sendEvent needs an entry here to be exported as a direct event by
   * ReactVdoPlayerViewManagerImpl.directEvents.
   */
  static final String[] EVENTS = {"onInitializationSuccess", "onInitializationFailure", "onLoading", "onLoaded",
      "onLoadError", "onError", "onPlayerStateChanged", "onProgress", "onMediaEnded", "onTracksChanged",
      "onPlaybackSpeedChanged", "onEnterFullscreen", "onExitFullscreen"};

  protected final ThemedReactContext context;
  /**
   * Holds the fragment's views; its generated id is how the fragment transaction finds where to
   * place them.
   */
  private final FrameLayout fragmentContainer;
  /**
   * Non-null from attach until release.
   */
  protected Fragment fragment;
  /**
   * Set by onInitializationSuccess and cleared on release or de-initialization; commands
   * dereference it directly, while the query methods check it for null first.
   */
  protected VdoPlayer player;
  private ReadableMap embedInfo;
  /**
   * Read only when load builds the init params, so a change after loading takes effect on the next
   * load.
   */
  private boolean autoPlay = true;
  protected int resizeMode;
  protected float aspectRatio;
  /**
   * Measures to exactly the current width and height and lays out at the current bounds, which
   * makes the fragment's child views arrange themselves inside them.
   */
  private final Runnable measureAndLayout = () -> {
    measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
    layout(getLeft(), getTop(), getRight(), getBottom());
  };

  public ReactVdoPlayerView(ThemedReactContext context) {
    super(context);
    this.context = context;
    fragmentContainer = new FrameLayout(context);
    fragmentContainer.setId(View.generateViewId());
    addView(fragmentContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
  }

  /** React Native lays out only its own views; the fragment's views are laid out here. */
  @Override
  public void requestLayout() {
    super.requestLayout();
    // Posted rather than run inline, so it happens after the current request returns; each call
    // posts one more run.
    post(measureAndLayout);
  }

  protected Fragment createFragment() {
    return new VdoPlayerSupportFragment();
  }

  protected void initializeFragment() {
    ((VdoPlayerSupportFragment) fragment).initialize(this);
  }

  protected void applyLayoutProps() {
    ((VdoPlayerSupportFragment) fragment).setResizeMode(resizeMode);
    ((VdoPlayerSupportFragment) fragment).setAspectRatio(aspectRatio);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    // With a fragment already present nothing is added again; release sets it to null, so the next
    // attach builds a fresh fragment and player.
    if (fragment != null) return;
    FragmentActivity activity = (FragmentActivity) context.getCurrentActivity();
    fragment = createFragment();
    // commitNowAllowingStateLoss runs the transaction synchronously, so the fragment is attached
    // before the calls below reach it, and the commit does not throw when the Activity has already
    // saved its state.
    activity.getSupportFragmentManager().beginTransaction()
        .add(fragmentContainer.getId(), fragment).commitNowAllowingStateLoss();
    // Props set before attach were only stored in fields; this is where they first reach the
    // fragment, ahead of initialization.
    applyLayoutProps();
    initializeFragment();
  }

  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    release();
  }

  void release() {
    // Returns at once when nothing is attached, so a second call, from detach and then from drop,
    // does nothing.
    if (fragment == null) return;
    // The listener is removed before the reference is dropped, so later playback callbacks no
    // longer reach this view.
    if (player != null) player.removePlaybackEventListener(this);
    player = null;
    // a destroyed Activity has already removed its fragments
    if (fragment.isAdded()) {
      fragment.getParentFragmentManager().beginTransaction().remove(fragment).commitNowAllowingStateLoss();
    }
    fragment = null;
  }

  void setEmbedInfo(ReadableMap embedInfo) {
    this.embedInfo = embedInfo;
    // Loads right away only when a player exists; otherwise onInitializationSuccess loads the
    // stored map later.
    load();
  }

  void setAutoPlay(boolean autoPlay) {
    this.autoPlay = autoPlay;
  }

  /** "contain" (the default), "stretch" or "cover". */
  void setResizeMode(String mode) {
    // For example, "cover" gives 4 and "stretch" gives 3. Any other string, and null, gives 0,
    // because equals is called on the literal rather than on the argument.
    resizeMode = "stretch".equals(mode) ? 3 : "cover".equals(mode) ? 4 : 0;
    // Without a fragment the value is only stored; onAttachedToWindow applies it.
    if (fragment != null) applyLayoutProps();
  }

  void setAspectRatio(float aspectRatio) {
    this.aspectRatio = aspectRatio;
    if (fragment != null) applyLayoutProps();
  }

  private void load() {
    // Both must be present, so whichever of setEmbedInfo and onInitializationSuccess comes second
    // triggers the load.
    if (player != null && embedInfo != null) {
      // The builder from Utils.initParamsFromMap receives the current autoPlay flag just before it
      // is built.
      player.load(Utils.initParamsFromMap(embedInfo).setAutoplay(autoPlay).build());
    }
  }

  VdoPlayer getPlayer() {
    return player;
  }

  protected void sendEvent(String name, WritableMap event) {
    // getId() is the React tag of this view, so JS receives the event on this component instance
    // rather than as a global event.
    context.getJSModule(RCTEventEmitter.class).receiveEvent(getId(), name, event);
  }

  private void sendEvent(String name) {
    sendEvent(name, Arguments.createMap());
  }

  // Commands

  void play() {
    player.setPlayWhenReady(true);
  }

  void pause() {
    player.setPlayWhenReady(false);
  }

  void seek(int timeInSeconds) {
    // Scaled by 1000 in long arithmetic: 90 becomes 90000, and inputs above about 2.1 million
    // seconds do not overflow int.
    player.seekTo(timeInSeconds * 1000L);
  }

  void playbackSpeed(double speed) {
    player.setPlaybackSpeed((float) speed);
  }

  void enterFullscreen() {
    // Fullscreen here consists only of forcing sensor landscape on the current Activity and
    // sending the event; this view's size is left alone.
    context.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    sendEvent("onEnterFullscreen");
  }

  void exitFullscreen() {
    // UNSPECIFIED hands orientation back to the system rather than forcing portrait.
    context.getCurrentActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    sendEvent("onExitFullscreen");
  }

  void disableCaptions() {
    player.setSelectedTracks(new Track[]{Track.DISABLE_CAPTIONS});
  }

  void enableAdaptiveVideo() {
    player.setSelectedTracks(new Track[]{Track.SET_ADAPTIVE});
  }

  /** quality: the id of a video track, as getVideoQualities lists it. */
  void setVideoQuality(String quality) {
    for (Track track : player.getAvailableTracks()) {
      // Track ids are ints, so the JS string is compared with the id's decimal form: "3" matches
      // id 3, but "03" does not.
      if (track.type == Track.TYPE_VIDEO && String.valueOf(track.id).equals(quality)) {
        player.setSelectedTracks(new Track[]{track});
      }
    }
  }

  void setCaptionLanguage(String languageCode) {
    for (Track track : player.getAvailableTracks()) {
      // The language must match the track's language exactly, case included.
      if (track.type == Track.TYPE_CAPTIONS && languageCode.equals(track.language)) {
        player.setSelectedTracks(new Track[]{track});
      }
    }
  }

  // TrackSelection queries; without a player they answer null

  private Track selected(int type) {
    // Returns the first selected track of the given type, or null when none of that type is
    // selected; callers check player for null before calling.
    for (Track track : player.getSelectedTracks()) {
      if (track.type == type) return track;
    }
    return null;
  }

  public void isAdaptive(Callback callback) {
    callback.invoke(player == null ? null : player.isAdaptive());
  }

  public void getVideoQualities(Callback callback) {
    if (player == null) {
      // Cast to Object so that invoke receives one null argument; an uncast null would be taken as
      // the varargs array itself and pass no arguments.
      callback.invoke((Object) null);
      return;
    }
    WritableArray qualities = Arguments.createArray();
    for (Track track : player.getAvailableTracks()) {
      // Only video tracks are listed, each in the shape of Utils.trackToMap; setVideoQuality
      // expects their id fields, given as strings.
      if (track.type == Track.TYPE_VIDEO) qualities.pushMap(Utils.trackToMap(track));
    }
    callback.invoke(qualities);
  }

  public void getSelectedVideoQuality(Callback callback) {
    Track track = player == null ? null : selected(Track.TYPE_VIDEO);
    callback.invoke(track == null ? null : Utils.trackToMap(track));
  }

  public void getSelectedAudioQuality(Callback callback) {
    Track track = player == null ? null : selected(Track.TYPE_AUDIO);
    callback.invoke(track == null ? null : Utils.trackToMap(track));
  }

  public void getCaptionLanguages(Callback callback) {
    if (player == null) {
      callback.invoke((Object) null);
      return;
    }
    WritableArray languages = Arguments.createArray();
    for (Track track : player.getAvailableTracks()) {
      // Each caption track's language is pushed as it is, so two caption tracks in one language
      // yield the same entry twice.
      if (track.type == Track.TYPE_CAPTIONS) languages.pushString(track.language);
    }
    callback.invoke(languages);
  }

  public void getSelectedCaptionLanguage(Callback callback) {
    Track track = player == null ? null : selected(Track.TYPE_CAPTIONS);
    callback.invoke(track == null ? null : track.language);
  }

  public void getDuration(Callback callback) {
    // Sent as a double because the bridge has no long type; the value is the player's duration,
    // unconverted.
    callback.invoke(player == null ? null : (double) player.getDuration());
  }

  // PlayerHost.InitializationListener

  @Override
  public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
    // Stored before the event is sent, so a command triggered by that event already finds the
    // player.
    this.player = player;
    player.addPlaybackEventListener(this);
    sendEvent("onInitializationSuccess");
    // With wasRestored set, no load is issued here.
    if (!wasRestored) load();
  }

  @Override
  public void onInitializationFailure(PlayerHost playerHost, ErrorDescription error) {
    sendEvent("onInitializationFailure", Utils.errorToMap(error));
  }

  @Override
  public void onDeInitializationSuccess() {
    // Only the reference is dropped; the queries then answer null, and no load happens until a new
    // player arrives.
    player = null;
  }

  // VdoPlayer.PlaybackEventListener

  @Override
  public void onLoading(VdoInitParams vdoInitParams) {
    sendEvent("onLoading");
  }

  @Override
  public void onLoaded(VdoInitParams vdoInitParams) {
    sendEvent("onLoaded");
  }

  @Override
  public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
    sendEvent("onLoadError", Utils.errorToMap(errorDescription));
  }

  @Override
  public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
    sendEvent("onError", Utils.errorToMap(errorDescription));
  }

  @Override
  public void onProgress(long currentPosition) {
    WritableMap event = Arguments.createMap();
    // Forwarded unconverted, in the player's own units, as a double because the bridge has no
    // long.
    event.putDouble("currentTime", currentPosition);
    sendEvent("onProgress", event);
  }

  /**
   * Seeks, buffer updates, metadata and timeline changes are not forwarded, and none of them has
   * an entry in EVENTS.
   */
  @Override
  public void onSeekTo(long offset) {
  }

  @Override
  public void onMediaEnded(VdoInitParams vdoInitParams) {
    sendEvent("onMediaEnded");
  }

  @Override
  public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
    WritableMap event = Arguments.createMap();
    event.putBoolean("playWhenReady", playWhenReady);
    event.putInt("playbackState", playbackState);
    sendEvent("onPlayerStateChanged", event);
  }

  @Override
  public void onBufferUpdate(long bufferedTime) {
  }

  @Override
  public void onMetaDataLoaded(PlayerOption playerOption) {
  }

  @Override
  public void onTimelineChanged(VdoTimeLine timeline, int reason) {
  }

  @Override
  public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
    // Carries no data; JS reads the track lists through the query methods.
    sendEvent("onTracksChanged");
  }

  @Override
  public void onPlaybackSpeedChanged(float playbackSpeed) {
    WritableMap event = Arguments.createMap();
    event.putDouble("playbackSpeed", playbackSpeed);
    sendEvent("onPlaybackSpeedChanged", event);
  }
}
