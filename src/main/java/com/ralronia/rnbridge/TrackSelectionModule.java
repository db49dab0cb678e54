/*
 * Registers the TrackSelection native module for React Native and answers each JavaScript query by
 * handing its callback to a TrackSelectionModuleImpl, which reads from the views held in the
 * shared PlayerViewRegistry. Results reach JavaScript only through the callback, so the impl
 * decides whether and when that callback fires.
 */
package com.ralronia.rnbridge;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

public class TrackSelectionModule extends NativeTrackSelectionSpec {

  private static final String TAG = "TrackSelectionModule";

  private TrackSelectionModuleImpl trackSelectionModuleImpl;
  public TrackSelectionModule(ReactApplicationContext reactContext, PlayerViewRegistry registry) {
    super(reactContext);
    // The impl keeps the registry and looks up the view on each query, so a view registered after
    // this constructor has run is still found.
    this.trackSelectionModuleImpl = new TrackSelectionModuleImpl(reactContext, registry);
  }

  @NonNull
  @Override
  public String getName() {
    return TrackSelectionModuleImpl.NAME;
  }

  @Override
  public void isAdaptive(Callback callback) {
    this.trackSelectionModuleImpl.isAdaptive(callback);
  }

  @Override
  public void getVideoQualities(Callback callback) {
    this.trackSelectionModuleImpl.getVideoQualities(callback);
  }

  @Override
  public void getSelectedVideoQuality(Callback callback) {
    this.trackSelectionModuleImpl.getSelectedVideoQuality(callback);
  }

  @Override
  public void getSelectedAudioQuality(Callback callback) {
    this.trackSelectionModuleImpl.getSelectedAudioQuality(callback);
  }

  @Override
  public void getCaptionLanguages(Callback callback) {
    this.trackSelectionModuleImpl.getCaptionLanguages(callback);
  }

  @Override
  public void getSelectedCaptionLanguage(Callback callback) {
    this.trackSelectionModuleImpl.getSelectedCaptionLanguage(callback);
  }


  @Override
  public void getDuration(Callback callback) {
    this.trackSelectionModuleImpl.getDuration(callback);
  }
}
