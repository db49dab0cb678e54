/*
 * View binding for the layout R.layout.vdo_custom_expended_ui_controller. It holds the root
 * ConstraintLayout and seventeen required child views in final fields. inflate always inflates
 * without attaching, adds the view to the parent itself when asked, and then calls bind. bind
 * looks up each id in a fixed order and throws on the first one that is missing, so a returned
 * binding has every field non-null.
 */
package com.ralronia.aegis.core.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.gms.cast.framework.media.widget.CastSeekBar;
import com.ralronia.aegis.R;

public final class ExpandedControllerBinding implements ViewBinding {
  /**
   * Private; callers reach it through getRoot.
   */
  @NonNull private final ConstraintLayout rootView;

  @NonNull public final AppCompatImageButton backwardButton;

  @NonNull public final AppCompatImageButton captionSearchButton;

  @NonNull public final AppCompatImageButton captionsButton;

  @NonNull public final AppCompatImageButton chaptersButton;

  @NonNull public final LinearLayout buttonLayout;

  @NonNull public final AppCompatTextView deviceNameText;

  @NonNull public final AppCompatImageButton forwardButton;

  @NonNull public final AppCompatImageButton muteButton;

  @NonNull public final AppCompatImageButton playPauseButton;

  @NonNull public final AppCompatTextView seekTimeText;

  @NonNull public final CastSeekBar seekBar;

  @NonNull public final AppCompatTextView speedText;

  @NonNull public final AppCompatTextView subTitleText;

  @NonNull public final AppCompatTextView titleText;

  @NonNull public final LinearLayoutCompat titleLayout;

  @NonNull public final AppCompatTextView totalTimeText;

  @NonNull public final AppCompatImageView thumbnailView;

  /**
   * Private, so bind is the only way to build an instance, and it passes only views it has already
   * checked for null.
   */
  private ExpandedControllerBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageButton backwardButton,
      @NonNull AppCompatImageButton captionSearchButton,
      @NonNull AppCompatImageButton captionsButton, @NonNull AppCompatImageButton chaptersButton,
      @NonNull AppCompatImageButton forwardButton, @NonNull AppCompatImageButton muteButton,
      @NonNull AppCompatImageButton playPauseButton, @NonNull AppCompatImageView thumbnailView,
      @NonNull LinearLayout buttonLayout, @NonNull LinearLayoutCompat titleLayout,
      @NonNull CastSeekBar seekBar, @NonNull AppCompatTextView deviceNameText,
      @NonNull AppCompatTextView seekTimeText, @NonNull AppCompatTextView subTitleText,
      @NonNull AppCompatTextView titleText, @NonNull AppCompatTextView totalTimeText,
      @NonNull AppCompatTextView speedText) {
    this.rootView = rootView;
    this.backwardButton = backwardButton;
    this.captionSearchButton = captionSearchButton;
    this.captionsButton = captionsButton;
    this.chaptersButton = chaptersButton;
    this.forwardButton = forwardButton;
    this.muteButton = muteButton;
    this.playPauseButton = playPauseButton;
    this.thumbnailView = thumbnailView;
    this.buttonLayout = buttonLayout;
    this.titleLayout = titleLayout;
    this.seekBar = seekBar;
    this.deviceNameText = deviceNameText;
    this.seekTimeText = seekTimeText;
    this.subTitleText = subTitleText;
    this.titleText = titleText;
    this.totalTimeText = totalTimeText;
    this.speedText = speedText;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ExpandedControllerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false keeps the returned view as the layout root; attaching
    // here would return the parent instead.
    View root = inflater.inflate(R.layout.vdo_custom_expended_ui_controller, parent, false);
    // Passing true with a null parent throws NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ExpandedControllerBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so the throw after the block can name the view that
    // was not found.
    int id;
    // Labeled block: each break skips the constructor call and falls through to the throw below.
    missingId: {
      // This lookup order decides which id is reported when several views are missing: the first
      // one checked wins.
      id = R.id.ivBackWard;
      AppCompatImageButton backwardButton = ViewBindings.findChildViewById(rootView, id);
      if (backwardButton == null) {
        break missingId;
      }

      id = R.id.iv_caption_search;
      AppCompatImageButton captionSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (captionSearchButton == null) {
        break missingId;
      }

      id = R.id.iv_captions;
      AppCompatImageButton captionsButton = ViewBindings.findChildViewById(rootView, id);
      if (captionsButton == null) {
        break missingId;
      }

      id = R.id.iv_chapters;
      AppCompatImageButton chaptersButton = ViewBindings.findChildViewById(rootView, id);
      if (chaptersButton == null) {
        break missingId;
      }

      id = R.id.ivForward;
      AppCompatImageButton forwardButton = ViewBindings.findChildViewById(rootView, id);
      if (forwardButton == null) {
        break missingId;
      }

      id = R.id.iv_mute_unmute;
      AppCompatImageButton muteButton = ViewBindings.findChildViewById(rootView, id);
      if (muteButton == null) {
        break missingId;
      }

      id = R.id.iv_play_pause;
      AppCompatImageButton playPauseButton = ViewBindings.findChildViewById(rootView, id);
      if (playPauseButton == null) {
        break missingId;
      }

      id = R.id.iv_thumbnail;
      AppCompatImageView thumbnailView = ViewBindings.findChildViewById(rootView, id);
      if (thumbnailView == null) {
        break missingId;
      }

      id = R.id.ll_button;
      LinearLayout buttonLayout = ViewBindings.findChildViewById(rootView, id);
      if (buttonLayout == null) {
        break missingId;
      }

      id = R.id.llTitle;
      LinearLayoutCompat titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      id = R.id.seek_bar;
      // findChildViewById returns a generic type, so a view with this id that is not a CastSeekBar
      // throws ClassCastException at this assignment rather than taking the missing-view path.
      CastSeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.tvDeviceName;
      AppCompatTextView deviceNameText = ViewBindings.findChildViewById(rootView, id);
      if (deviceNameText == null) {
        break missingId;
      }

      id = R.id.tvSeekTime;
      AppCompatTextView seekTimeText = ViewBindings.findChildViewById(rootView, id);
      if (seekTimeText == null) {
        break missingId;
      }

      id = R.id.tv_sub_title;
      AppCompatTextView subTitleText = ViewBindings.findChildViewById(rootView, id);
      if (subTitleText == null) {
        break missingId;
      }

      id = R.id.tv_title;
      AppCompatTextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.tvTotalTime;
      AppCompatTextView totalTimeText = ViewBindings.findChildViewById(rootView, id);
      if (totalTimeText == null) {
        break missingId;
      }

      id = R.id.vdo_speed;
      AppCompatTextView speedText = ViewBindings.findChildViewById(rootView, id);
      if (speedText == null) {
        break missingId;
      }

      // The root view must itself be a ConstraintLayout, or this cast throws ClassCastException.
      return new ExpandedControllerBinding((ConstraintLayout) rootView, backwardButton,
          captionSearchButton, captionsButton, chaptersButton, forwardButton, muteButton,
          playPauseButton, thumbnailView, buttonLayout, titleLayout, seekBar, deviceNameText,
          seekTimeText, subTitleText, titleText, totalTimeText, speedText);
    }
    // getResourceName gives the full "package:type/entry" form of the id that was not found.
    String missingId = rootView.getResources().getResourceName(id);
    // Missing views are reported by throwing; bind never returns null.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
