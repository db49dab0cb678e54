/*
 * Exposes the native player view to React Native under the name VdoPlayerView and hands its view
 * creation, view drop, event constants, props and commands to a ReactVdoPlayerViewManagerImpl
 * built around the shared PlayerViewRegistry. Commands can arrive in three shapes: by string name,
 * by numeric id, or through typed methods such as seek. All three are turned into one call, the
 * impl's receiveCommand, with a command name and an optional argument array. The names in
 * getCommandsMap are the same strings the typed methods pass, which keeps the three paths in
 * agreement.
 */
package com.ralronia.rnbridge;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.common.MapBuilder;
import com.facebook.react.module.annotations.ReactModule;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.ViewManagerDelegate;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.facebook.react.viewmanagers.VdoPlayerViewManagerDelegate;
import com.facebook.react.viewmanagers.VdoPlayerViewManagerInterface;

import java.util.Map;

import javax.annotation.Nullable;

@ReactModule(name = "VdoPlayerView")
public class ReactVdoPlayerViewManager extends ViewGroupManager<ReactVdoPlayerView> implements VdoPlayerViewManagerInterface<ReactVdoPlayerView> {

  private static final String TAG = "ReactVdoPlayerViewMngr";
  /**
   * Numeric command ids published through getCommandsMap, where each one is paired with a string
   * name. The int form of receiveCommand turns an id back into its name by searching that map, not
   * by position.
   */
  private static final int COMMAND_PLAY = 1;
  private static final int COMMAND_PAUSE = 2;
  private static final int COMMAND_SEEK = 3;
  private static final int COMMAND_ENTER_FULLSCREEN = 4;
  private static final int COMMAND_EXIT_FULLSCREEN = 5;
  private static final int COMMAND_HANDLE_PLAYBACK_SPEED = 6;
  private static final int COMMAND_DISABLE_CAPTIONS = 9;
  private static final int COMMAND_ENABLE_ADAPTIVE_VIDEO = 10;
  private static final int COMMAND_SET_VIDEO_QUALITY = 11;
  private static final int COMMAND_SET_CAPTION_LANGUAGE = 12;
  /**
   * Holds the real view behaviour; apart from getName, getDelegate and getCommandsMap, the methods
   * of this class only adapt React Native's calling shapes and forward to it.
   */
  private ReactVdoPlayerViewManagerImpl reactVdoPlayerViewManagerImpl;
  public ReactVdoPlayerViewManager(ReactApplicationContext context, PlayerViewRegistry registry) {
    this.reactVdoPlayerViewManagerImpl = new ReactVdoPlayerViewManagerImpl(registry);
  }

  /**
   * Created during field initialization with this manager as its target, so the delegate calls
   * back into this class's interface methods, such as setEmbedInfo or seek; getDelegate hands it
   * to React Native.
   */
  private final ViewManagerDelegate<ReactVdoPlayerView> mDelegate =
    new VdoPlayerViewManagerDelegate<>(this);

  @Nullable
  @Override
  protected ViewManagerDelegate<ReactVdoPlayerView> getDelegate() {
    return mDelegate;
  }

  @NonNull
  @Override
  public String getName() {
    return "VdoPlayerView";
  }

  @NonNull
  @Override
  public ReactVdoPlayerView createViewInstance(ThemedReactContext context) {
    return reactVdoPlayerViewManagerImpl.createViewInstance(context);
  }

  @Nullable
  @Override
  public Map<String, Object> getExportedCustomDirectEventTypeConstants() {
    return reactVdoPlayerViewManagerImpl.getExportedCustomDirectEventTypeConstants();
  }

  @Override
  public void onDropViewInstance(@NonNull ReactVdoPlayerView view) {
    reactVdoPlayerViewManagerImpl.onDropViewInstance(view);
  }

  @Override
  public Map<String, Integer> getCommandsMap() {
    // A new map is built on every call, including every numeric command dispatch below. A name
    // added here also needs a matching case in the impl's receiveCommand.
    return MapBuilder.<String, Integer>builder()
      .put("play", COMMAND_PLAY)
      .put("pause", COMMAND_PAUSE)
      .put("seek", COMMAND_SEEK)
      .put("enterFullscreen", COMMAND_ENTER_FULLSCREEN)
      .put("exitFullscreen", COMMAND_EXIT_FULLSCREEN)
      .put("playbackSpeed", COMMAND_HANDLE_PLAYBACK_SPEED)
      .put("disableCaptions", COMMAND_DISABLE_CAPTIONS)
      .put("enableAdaptiveVideo", COMMAND_ENABLE_ADAPTIVE_VIDEO)
      .put("setVideoQuality", COMMAND_SET_VIDEO_QUALITY)
      .put("setCaptionLanguage", COMMAND_SET_CAPTION_LANGUAGE)
      .build();
  }


  @Override
  public void receiveCommand(
    @NonNull ReactVdoPlayerView view,
    String commandName,
    @Nullable ReadableArray args
  ) {
    reactVdoPlayerViewManagerImpl.receiveCommand(view, commandName, args);
  }

  @Override
  public void receiveCommand(@NonNull ReactVdoPlayerView view, int commandId, @Nullable ReadableArray args) {
    // The numeric ids of getCommandsMap arrive here; they are handled under their names.
    for (Map.Entry<String, Integer> command : getCommandsMap().entrySet()) {
      // Scans every entry: for commandId 3 the seek entry matches, and the impl receives "seek"
      // with the args untouched. An id that is not in the map matches nothing, so the command is
      // dropped silently.
      if (command.getValue() == commandId) {
        reactVdoPlayerViewManagerImpl.receiveCommand(view, command.getKey(), args);
      }
    }
  }

  @Override
  @ReactProp(name = "embedInfo")
  public void setEmbedInfo(ReactVdoPlayerView view, @Nullable ReadableMap embedInfo) {
    // Prop values from JavaScript are passed through unchanged, so a null embedInfo reaches the
    // impl as null.
    reactVdoPlayerViewManagerImpl.setEmbedInfo(view, embedInfo);
  }

  @Override
  @ReactProp(name = "resizeMode")
  public void setResizeMode(ReactVdoPlayerView view, String resizeMode) {
    reactVdoPlayerViewManagerImpl.setResizeMode(view, resizeMode);
  }

  @Override
  @ReactProp(name = "aspectRatio")
  public void setAspectRatio(ReactVdoPlayerView view, float aspectRatio) {
    reactVdoPlayerViewManagerImpl.setAspectRatio(view, aspectRatio);
  }

  @Override
  @ReactProp(name = "autoPlay")
  public void setAutoPlay(ReactVdoPlayerView view, boolean autoPlay) {
    reactVdoPlayerViewManagerImpl.setAutoPlay(view, autoPlay);
  }

  @Override
  public void play(ReactVdoPlayerView view) {
    // Commands without parameters pass null args rather than an empty array.
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "play", null);
  }

  @Override
  public void pause(ReactVdoPlayerView view) {
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "pause", null);
  }

  @Override
  public void seek(ReactVdoPlayerView view, int position) {
    // Packs the parameter at index 0 so the impl reads it the same way as a command arriving by
    // name; seek(view, 5000) reaches the impl as "seek" with args [5000].
    WritableArray args = Arguments.createArray();
    args.pushInt(position);
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "seek", args);
  }

  @Override
  public void playbackSpeed(ReactVdoPlayerView view, double playbackRate) {
    WritableArray args = Arguments.createArray();
    // Pushed as a double, so a rate such as 1.5 keeps its fraction when the impl reads it.
    args.pushDouble(playbackRate);
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "playbackSpeed", args);
  }

  @Override
  public void enableAdaptiveVideo(ReactVdoPlayerView view) {
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "enableAdaptiveVideo", null);
  }

  @Override
  public void setVideoQuality(ReactVdoPlayerView view, String quality) {
    WritableArray args = Arguments.createArray();
    // The string is pushed as given, including null, and interpretation is left to the impl.
    args.pushString(quality);
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "setVideoQuality", args);
  }

  @Override
  public void setCaptionLanguage(ReactVdoPlayerView view, String language) {
    WritableArray args = Arguments.createArray();
    args.pushString(language);
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "setCaptionLanguage", args);
  }

  @Override
  public void disableCaptions(ReactVdoPlayerView view) {
    this.reactVdoPlayerViewManagerImpl.receiveCommand(view, "disableCaptions", null);
  }
}
