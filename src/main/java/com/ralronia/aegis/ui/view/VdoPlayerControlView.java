/*
 * Binds a player to the control widgets and keeps them in step. A playback event listener
 * registered in setPlayer drives the loader, the seek bar, the time texts and the play/pause icon.
 * applyOptions turns the loaded media's player options into button visibility, the speed list and
 * the chapter list. The menus are not drawn here: the open methods build option lists and hand
 * them to the MenuListener with a type code and, where there is one, the selected index as a
 * string. A stalled action takes over the play button until it is pressed, and showing and hiding
 * come from the base class, gated by canShow and shouldAutoHide.
 */
package com.ralronia.aegis.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.DisplayCutout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.SearchView;
import androidx.mediarouter.app.MediaRouteButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastState;
import com.ralronia.aegis.R;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.config.PlayerOptions;
import com.ralronia.aegis.core.ui.MenuListener;
import com.ralronia.aegis.media.Chapter;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.PlayerOption;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoTimeLine;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter;
import com.ralronia.aegis.ui.view.internal.SubtitleSearchCallback;
import com.ralronia.aegis.ui.view.internal.VdoPlayerBaseControlView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The player screen's controls: play/pause, the seek bar with chapter marks and the clip range,
 * the time texts, skip forward/backward, the speed, quality, captions, chapters and settings
 * menus, fullscreen, picture-in-picture, cast and save-offline buttons, and the loader. Which
 * controls show follows the player options of the loaded media; the settings menu lists the
 * options' collapseInSettings entries.
 */
public class VdoPlayerControlView extends VdoPlayerBaseControlView {

  /**
   * Used whenever the options give an empty speed list. It is typed as a list of Object so it can
   * stand in for the options' list, and getSpeed reads each entry back as a Number.
   */
  private static final List<Object> DEFAULT_SPEEDS =
          Arrays.asList(0.5, 0.75, 1.0, 1.25, 1.5, 1.75, 2.0);

  /**
   * Looked up once in the constructor, so the inflated layout must contain every one of these ids;
   * a missing id leaves the field null and the listener setup right after it fails.
   */
  private final ImageButton playPauseButton, forwardButton, rewindButton, qualityButton,
          captionsButton, chaptersButton, settingsButton, fullscreenButton, pipButton,
          saveOfflineButton;
  private final TextView positionText, durationText, speedText;
  private final CustomAppCompatSeekbar seekBar;
  private final ProgressBar loader;
  private final FrameLayout castButtonContainer;
  /**
   * Created by updateCastButton the first time the button should show and reused after that; null
   * until then.
   */
  private MediaRouteButton castButton;

  private VdoPlayer player;
  /**
   * Init params of the last finished load, set in onLoaded and read for the clip range and the
   * marker colour. It stays null until the first load, and setPlayer does not reset it.
   */
  private VdoInitParams params;
  /**
   * Replaced as a whole by applyOptions, with a default PlayerOptions when the media gives none,
   * so it is never null.
   */
  private PlayerOptions options = new PlayerOptions();
  private List<Object> speeds = DEFAULT_SPEEDS;
  /**
   * Already cut to the clip range when the params say the media is clipped. Its emptiness hides
   * the chapters button and blocks the chapter menu.
   */
  private List<Chapter> chapters = new ArrayList<>();

  private PipRequestListener pipRequestListener;
  private FullScreenActionListener fullscreenActionListener;
  private MenuListener menuListener;
  /**
   * Non-null while the controls are stalled. It keeps the play icon showing and auto-hide off, and
   * the next play press runs it and clears it.
   */
  private Runnable stalledAction;
  private AlertDialog searchDialog;

  /**
   * scrubbing is true from the start of a drag until it stops, focus is lost or releaseScrubPlayer
   * runs. While it is set, updatePosition leaves the bar alone so player progress does not pull
   * the thumb away from the finger.
   */
  private boolean fullscreen, pictureInPicture, loaderLocked, scrubbing, savedOffline;
  /**
   * castVisible starts true, so until setCastVisibility is called the cast button depends only on
   * castEnabled and on whether a device is available.
   */
  private boolean castVisible = true, castEnabled;
  private int displayCutoutMode;

  public VdoPlayerControlView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.vdo_player_control_view, this, true);
    // setControls must run before anything calls show, hide or scheduleHide, because those act on
    // the view passed here.
    setControls(findViewById(R.id.vdo_controls));
    playPauseButton = findViewById(R.id.vdo_play_pause);
    forwardButton = findViewById(R.id.vdo_forward);
    rewindButton = findViewById(R.id.vdo_rewind);
    qualityButton = findViewById(R.id.vdo_quality);
    captionsButton = findViewById(R.id.vdo_captions);
    chaptersButton = findViewById(R.id.vdo_chapters);
    settingsButton = findViewById(R.id.vdo_settings);
    fullscreenButton = findViewById(R.id.vdo_fullscreen);
    pipButton = findViewById(R.id.vdo_pip);
    saveOfflineButton = findViewById(R.id.vdo_save_offline);
    positionText = findViewById(R.id.vdo_position);
    durationText = findViewById(R.id.vdo_duration);
    speedText = findViewById(R.id.vdo_speed);
    seekBar = findViewById(R.id.vdo_seekbar);
    loader = findViewById(R.id.vdo_loader);
    castButtonContainer = findViewById(R.id.vdo_cast_button_container);

    playPauseButton.setOnClickListener(v -> togglePlayPause());
    forwardButton.setOnClickListener(v -> skip(1));
    rewindButton.setOnClickListener(v -> skip(-1));
    speedText.setOnClickListener(v -> openSpeedControl());
    qualityButton.setOnClickListener(v -> openVideoMenu());
    captionsButton.setOnClickListener(v -> openCaptionMenu());
    chaptersButton.setOnClickListener(v -> openChapterMenu());
    settingsButton.setOnClickListener(v -> openSettings());
    // Only asks the listener to switch to the opposite of the current state. The icon and the
    // fullscreen flag change only when the screen calls setFullscreenState back.
    fullscreenButton.setOnClickListener(v -> {
      if (fullscreenActionListener != null) {
        fullscreenActionListener.onFullscreenAction(!fullscreen);
      }
    });
    pipButton.setOnClickListener(v -> {
      if (pipRequestListener != null) {
        pipRequestListener.onPipRequest();
      }
    });
    seekBar.setSeekBarChangeListener(seekListener);
    // Lays out the default options before any player exists. With no player, the speed, quality
    // and captions controls are hidden, and the chapters button is hidden because the chapter list
    // is empty.
    applyOptions(null);
  }

  // ---- wiring

  public void setPlayer(VdoPlayer player) {
    // Detaches from the previous player so its events no longer update this view.
    if (this.player != null) {
      this.player.removePlaybackEventListener(eventListener);
    }
    this.player = player;
    // Any pending stalled action is dropped, because the new player replaces whatever that action
    // would have started.
    stalledAction = null;
    if (player != null) {
      player.addPlaybackEventListener(eventListener);
      // Applies the new player's current options at once instead of waiting for its next load or
      // metadata event.
      applyOptions(player.getPlayerOptions());
      updateTimeline();
      updatePlayPause();
    }
  }

  public void setPipRequestListener(PipRequestListener listener) {
    this.pipRequestListener = listener;
  }

  public void setFullscreenActionListener(FullScreenActionListener listener) {
    this.fullscreenActionListener = listener;
  }

  public void setMenuListener(MenuListener listener) {
    this.menuListener = listener;
  }

  // ---- state set by the player screen

  public void setFullscreenState(boolean fullscreen) {
    this.fullscreen = fullscreen;
    fullscreenButton.setImageResource(fullscreen ? R.drawable.vdo_ic_fullscreen_exit
            : R.drawable.vdo_ic_fullscreen_enter);
  }

  public void setPictureInPictureMode(boolean pictureInPicture) {
    this.pictureInPicture = pictureInPicture;
    // Entering picture-in-picture hides the controls, and canShow then refuses show until the mode
    // is cleared. Clearing the mode does not show the controls again.
    if (pictureInPicture) {
      hide();
    }
  }

  /** Whether the media may be cast now (a network is there and the media is not offline). */
  public void setCastVisibility(boolean visible) {
    castVisible = visible;
    updateCastButton();
  }

  /** Shows the cast button while casting is enabled, allowed and a Cast device is around. */
  public void updateCastButton() {
    // castEnabled comes from applyOptions (options plus cast availability) and castVisible from
    // setCastVisibility. For example, when both are true but no device is available, the container
    // is hidden.
    boolean show = castEnabled && castVisible
            && PlayerUtils.INSTANCE.getCastState() != CastState.NO_DEVICES_AVAILABLE;
    // The button is created and set up once; later calls only toggle the container and keep the
    // button inside it.
    if (show && castButton == null) {
      castButton = new MediaRouteButton(getContext());
      CastButtonFactory.setUpMediaRouteButton(getContext().getApplicationContext(), castButton);
      castButtonContainer.addView(castButton);
    }
    castButtonContainer.setVisibility(show ? VISIBLE : GONE);
  }

  public void setSavedOffline(boolean savedOffline) {
    // Only openSettings reads this flag, dropping the saveOffline entry while it is true. The
    // save-offline button's visibility is not changed here.
    this.savedOffline = savedOffline;
  }

  public void setDisplayCutoutMode(int mode) {
    displayCutoutMode = mode;
    // Makes the framework run onApplyWindowInsets again, so the control padding follows the new
    // cutout mode.
    requestApplyInsets();
  }

  /** Keeps the loader shown (while the screen seeks by gesture) until unlocked. */
  public void lockLoader(boolean lock) {
    loaderLocked = lock;
    // Recomputes the loader at once. While locked it always shows; once unlocked it shows only if
    // the player is buffering.
    showLoader(player != null && player.getPlaybackState() == VdoPlayer.STATE_BUFFERING);
  }

  public void setSeekbarProgress(int positionMs) {
    // Progress is in milliseconds against the max that updateTimeline sets from the duration.
    seekBar.setProgress(positionMs);
    positionText.setText(PlayerUtils.INSTANCE.formatDuration(positionMs));
  }

  /** Ends a seek bar drag in progress, so the bar follows the player again. */
  public void releaseScrubPlayer() {
    scrubbing = false;
  }

  /**
   * After the player was released the controls stay up; the next press of play runs the action
   * (which initializes the player again) instead.
   */
  public void stallPlayerControls(Runnable action) {
    // The loader is hidden, and updatePlayPause shows the play icon because stalledAction is now
    // set. Then the controls are shown; shouldAutoHide is false while stalled, so they stay up.
    stalledAction = action;
    showLoader(false);
    updatePlayPause();
    show();
  }

  public void closeAllDialogs() {
    if (searchDialog != null) {
      searchDialog.dismiss();
      searchDialog = null;
    }
  }

  /** The playback speed at a position of the speed list. */
  public float getSpeed(int position) {
    // Entries from the options' list are cast to Number, so a non-numeric entry throws a
    // ClassCastException here.
    return ((Number) speeds.get(position)).floatValue();
  }

  // ---- menus

  public void openSpeedControl() {
    if (menuListener == null || player == null) {
      return;
    }
    // The speed list is turned into floats so PlayerUtils.findNearestIndex can pick the entry to
    // mark for the player's current speed. The listener gets a copy of the list.
    float[] values = new float[speeds.size()];
    for (int i = 0; i < values.length; i++) {
      values[i] = getSpeed(i);
    }
    int selected = PlayerUtils.findNearestIndex(values, player.getPlaybackSpeed());
    menuListener.showOptionList(1, String.valueOf(selected), new ArrayList<>(speeds));
  }

  public void openVideoMenu() {
    // Index 0 of the quality list is the adaptive pseudo-track labelled auto, so it is the
    // selection when no video track is selected.
    openTrackMenu(3, Track.TYPE_VIDEO, new TrackHolder(Track.SET_ADAPTIVE,
            getContext().getString(R.string.vdo_auto)));
  }

  public void openCaptionMenu() {
    // Index 0 of the caption list is the disable-captions pseudo-track labelled off.
    openTrackMenu(6, Track.TYPE_CAPTIONS, new TrackHolder(Track.DISABLE_CAPTIONS,
            getContext().getString(R.string.vdo_off)));
  }

  public void openChapterMenu() {
    if (menuListener != null && !chapters.isEmpty()) {
      menuListener.showOptionList(2, null, new ArrayList<>(chapters));
    }
  }

  public void openClearStorageBottomSheetFragment() {
    if (menuListener != null) {
      menuListener.showMediaOptions();
    }
  }

  /** The caption search dialog: cues of the selected caption matching the query; a click seeks. */
  public void openSubtitleSearchDialog() {
    if (player == null) {
      return;
    }
    View dialogView = LayoutInflater.from(getContext())
            .inflate(R.layout.vdo_caption_search_dialog_view, null, false);
    SearchView searchView = dialogView.findViewById(R.id.et_search);
    searchView.setQueryHint(PlayerUtils.getLocalizedText(getContext(), "TYPE_HERE",
            R.string.vdo_type_here));
    AppCompatTextView errorText = dialogView.findViewById(R.id.tv_error_msg);
    RecyclerView results = dialogView.findViewById(R.id.rv_search_result);
    // Cues outside the clip range are the adapter's concern; an unclipped media passes 0 and 0 as
    // the range.
    boolean clipped = params != null && params.clipped;
    SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(getContext(), clipped,
            clipped ? params.startTimeMs : 0, clipped ? params.endTimeMs : 0, cue -> {
      // Clicking a result seeks to the cue's start and closes the dialog.
      player.seekTo(cue.getStartTime());
      closeAllDialogs();
    });
    results.setLayoutManager(new LinearLayoutManager(getContext()));
    results.setAdapter(adapter);
    SubtitleSearchCallback callback = new SubtitleSearchCallback(errorText, adapter, this);
    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
      @Override
      public boolean onQueryTextSubmit(String query) {
        return false;
      }

      @Override
      public boolean onQueryTextChange(String newText) {
        // An empty query clears the results and the error text instead of running a search for an
        // empty string.
        if (newText.isEmpty()) {
          adapter.clearCues();
          errorText.setVisibility(GONE);
        } else if (player != null) {
          // A search runs on every change of text, not on submit; onQueryTextSubmit returns false
          // and leaves submit to the SearchView.
          player.searchInSelectedSubtitle(newText, callback);
        }
        return true;
      }
    });
    // Any open search dialog is dismissed first, so only one is ever tracked in searchDialog.
    closeAllDialogs();
    searchDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
    searchDialog.show();
  }

  private void openSettings() {
    if (menuListener == null) {
      return;
    }
    ArrayList<String> entries = new ArrayList<>();
    for (Object entry : options.getCollapseInSettings()) {
      // Each entry is passed on as its string form. The saveOffline entry is dropped once the
      // media is saved offline.
      if (!(savedOffline && "saveOffline".equals(entry))) {
        entries.add(String.valueOf(entry));
      }
    }
    menuListener.showOptionList(4, null, entries);
  }

  /**
   * Builds the list from first plus every available track of trackType. selected ends at the index
   * of the last such track found among the selected tracks, compared with Track.equals. For
   * example, available tracks [video A, audio, video B] with B selected give [first, A, B] and
   * selected 2; with nothing matched, selected stays 0.
   */
  private void openTrackMenu(int type, int trackType, TrackHolder first) {
    if (menuListener == null || player == null) {
      return;
    }
    ArrayList<TrackHolder> holders = new ArrayList<>();
    holders.add(first);
    int selected = 0;
    List<Track> selectedTracks = Arrays.asList(player.getSelectedTracks());
    for (Track track : player.getAvailableTracks()) {
      if (track.type == trackType) {
        if (selectedTracks.contains(track)) {
          selected = holders.size();
        }
        holders.add(new TrackHolder(track, trackLabel(track)));
      }
    }
    menuListener.showOptionList(type, String.valueOf(selected), holders);
  }

  private static String trackLabel(Track track) {
    if (track.type == Track.TYPE_CAPTIONS) {
      // A caption track without a label falls back to its language, shown as "null" when that is
      // null too.
      return track.label != null ? track.label : String.valueOf(track.language);
    }
    return PlayerUtils.formatTrackLabel(track, 0, 0L);
  }

  // ---- updates from the player

  private final VdoPlayer.PlaybackEventListener eventListener = new VdoPlayer.PlaybackEventListener() {
    @Override
    public void onLoading(VdoInitParams vdoInitParams) {
      showLoader(true);
    }

    @Override
    public void onLoaded(VdoInitParams vdoInitParams) {
      // params is stored before applyOptions and updateTimeline, so the chapters are clipped and
      // the seek bar is marked with the new media's clip range.
      params = vdoInitParams;
      applyOptions(player.getPlayerOptions());
      updateTimeline();
    }

    @Override
    public void onLoadError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
      showLoader(false);
    }

    @Override
    public void onError(VdoInitParams vdoInitParams, ErrorDescription errorDescription) {
      showLoader(false);
    }

    @Override
    public void onProgress(long currentPosition) {
      updatePosition();
    }

    @Override
    public void onSeekTo(long offset) {
      updatePosition();
    }

    @Override
    public void onMediaEnded(VdoInitParams vdoInitParams) {
      updatePlayPause();
      show();
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
      // The loader follows buffering, the timeline is refreshed in case the duration became known,
      // and the hide timer is restarted because whether playback runs may have changed.
      showLoader(playbackState == VdoPlayer.STATE_BUFFERING);
      updateTimeline();
      updatePlayPause();
      scheduleHide();
    }

    @Override
    public void onBufferUpdate(long bufferedTime) {
      // The buffered time in milliseconds is cast to int to match the seek bar's millisecond
      // scale.
      seekBar.setSecondaryProgress((int) bufferedTime);
    }

    @Override
    public void onMetaDataLoaded(PlayerOption playerOption) {
      applyOptions(playerOption);
    }

    @Override
    public void onTimelineChanged(VdoTimeLine timeline, int reason) {
      updateTimeline();
    }

    @Override
    public void onTracksChanged(Track[] availableTracks, Track[] selectedTracks) {
      updateMenuButtons();
    }

    @Override
    public void onPlaybackSpeedChanged(float playbackSpeed) {
      speedText.setText(speedLabel(playbackSpeed));
    }
  };

  private final CustomAppCompatSeekbar.SeekListener seekListener = new CustomAppCompatSeekbar.SeekListener() {
    @Override
    public void onSeekProgress(CustomAppCompatSeekbar bar, int progress, boolean fromUser) {
      // While the user drags, only the position text follows the thumb; the player seeks just
      // once, on stop.
      if (fromUser) {
        positionText.setText(PlayerUtils.INSTANCE.formatDuration(progress));
      }
    }

    @Override
    public void onSeekStart(CustomAppCompatSeekbar bar, int progress) {
      scrubbing = true;
      // scrubbing makes shouldAutoHide false, so this call cancels the pending hide for the length
      // of the drag.
      scheduleHide();
    }

    @Override
    public void onFocusLost() {
      scrubbing = false;
    }

    @Override
    public void onSeekStop(CustomAppCompatSeekbar bar, int progress) {
      scrubbing = false;
      if (player != null) {
        // The bar's progress is in milliseconds, so it is passed straight to seekTo.
        player.seekTo(progress);
      }
      scheduleHide();
    }
  };

  private void applyOptions(PlayerOption playerOption) {
    // A missing option or config falls back to a default PlayerOptions rather than keeping the
    // previous media's options.
    PlayerOptions newOptions = playerOption != null && playerOption.getPlayerConfig() != null
            ? playerOption.getPlayerConfig().getOptions() : null;
    options = newOptions != null ? newOptions : new PlayerOptions();
    speeds = options.getPlaybackSpeedOptions().isEmpty() ? DEFAULT_SPEEDS
            : options.getPlaybackSpeedOptions();
    ArrayList<Chapter> all = playerOption != null ? playerOption.getChapters() : null;
    // Chapters are cut to the clip range only when the last params say clipped; with no chapters
    // the list becomes empty, not null.
    chapters = all == null ? new ArrayList<>() : params != null && params.clipped
            ? PlayerUtils.clipChapters(params.startTimeMs, params.endTimeMs, all) : all;

    // shown() hides a control only for an explicit FALSE; a null option leaves it visible.
    playPauseButton.setVisibility(shown(options.getShowPlayPauseBtn()));
    forwardButton.setVisibility(shown(options.getShowForward()));
    rewindButton.setVisibility(shown(options.getShowBackward()));
    seekBar.setVisibility(shown(options.getShowProgressBar()));
    positionText.setVisibility(shown(options.getShowTimeText()));
    durationText.setVisibility(shown(options.getShowTimeText()));
    fullscreenButton.setVisibility(shown(options.getShowFullScreen()));
    // Unlike the controls above, picture-in-picture needs an explicit TRUE.
    pipButton.setVisibility(Boolean.TRUE.equals(options.getEnablePip()) ? VISIBLE : GONE);
    // The save-offline button shows only when enabled and not moved into the settings menu.
    saveOfflineButton.setVisibility(Boolean.TRUE.equals(options.getEnableSaveOffline())
            && !inSettings("saveOffline") ? VISIBLE : GONE);
    settingsButton.setVisibility(options.getCollapseInSettings().isEmpty() ? GONE : VISIBLE);
    // With no player yet, the label shows 1x.
    speedText.setText(speedLabel(player != null ? player.getPlaybackSpeed() : 1f));
    castEnabled = Boolean.TRUE.equals(options.getEnableChromecast())
            && PlayerUtils.INSTANCE.isCastAvailable(getContext());
    updateCastButton();
    // The menu buttons depend on the options just applied as well as on the tracks, so they are
    // recomputed here too.
    updateMenuButtons();
  }

  /**
   * The quality button needs more than one video track, because a single one leaves nothing to
   * choose. The captions button needs at least one caption track. Each is also hidden when its key
   * is in collapseInSettings or its option is FALSE; for example, one video and two caption tracks
   * show captions only.
   */
  private void updateMenuButtons() {
    boolean videoChoice = false, captions = false;
    if (player != null) {
      int videoTracks = 0;
      for (Track track : player.getAvailableTracks()) {
        videoTracks += track.type == Track.TYPE_VIDEO ? 1 : 0;
        captions |= track.type == Track.TYPE_CAPTIONS;
      }
      videoChoice = videoTracks > 1;
    }
    speedText.setVisibility(shown(options.getShowSpeedControl()) == VISIBLE && !inSettings("speed")
            && player != null && player.isSpeedControlSupported() ? VISIBLE : GONE);
    qualityButton.setVisibility(shown(options.getShowQualityControl()) == VISIBLE
            && !inSettings("quality") && videoChoice ? VISIBLE : GONE);
    captionsButton.setVisibility(shown(options.getShowCaptionsControl()) == VISIBLE
            && !inSettings("captions") && captions ? VISIBLE : GONE);
    chaptersButton.setVisibility(shown(options.getShowChapters()) == VISIBLE
            && !inSettings("chapters") && !chapters.isEmpty() ? VISIBLE : GONE);
  }

  private void updateTimeline() {
    if (player == null) {
      return;
    }
    // An unknown (negative) duration is clamped to 0 before it becomes the seek bar's max and the
    // duration text.
    long duration = Math.max(player.getDuration(), 0);
    seekBar.setMax((int) duration);
    seekBar.setChapters(chapters, duration);
    if (params != null) {
      // The seek bar gets the clip range and marker colour only once a load has finished; the last
      // argument is true for unclipped media.
      seekBar.setTimeline(duration, params.startTimeMs, params.endTimeMs, !params.clipped,
              params.markerColor);
    }
    durationText.setText(PlayerUtils.INSTANCE.formatDuration((int) duration));
    updatePosition();
  }

  private void updatePosition() {
    if (player != null && !scrubbing) {
      // The current time in milliseconds is cast to int for the bar and the text.
      setSeekbarProgress((int) player.getCurrentTime());
    }
  }

  private void updatePlayPause() {
    // The pause icon shows only while nothing is stalled, the player wants to play and playback
    // has not ended; otherwise the play icon shows.
    boolean playing = stalledAction == null && player != null && player.getPlayWhenReady()
            && player.getPlaybackState() != VdoPlayer.STATE_ENDED;
    playPauseButton.setImageResource(playing ? R.drawable.vdo_ic_pause : R.drawable.vdo_ic_play);
  }

  private void togglePlayPause() {
    // A stalled action is cleared before it runs, so a nested call cannot run it twice.
    if (stalledAction != null) {
      Runnable action = stalledAction;
      stalledAction = null;
      action.run();
    } else if (player != null) {
      // Pressing play after the end restarts from the beginning instead of only toggling
      // playWhenReady.
      if (player.getPlaybackState() == VdoPlayer.STATE_ENDED) {
        player.seekTo(0);
        player.setPlayWhenReady(true);
      } else {
        player.setPlayWhenReady(!player.getPlayWhenReady());
      }
    }
    updatePlayPause();
  }

  private void skip(int direction) {
    if (player == null) {
      return;
    }
    // skipDuration is in seconds, 10 by default. The target is clamped to the range from 0 to the
    // duration; for example, rewinding from 5000 ms by 10000 ms gives -5000, which becomes 0.
    long skipMs = (options.getSkipDuration() != null ? options.getSkipDuration() : 10) * 1000L;
    long position = player.getCurrentTime() + direction * skipMs;
    player.seekTo(Math.max(0, Math.min(position, player.getDuration())));
    scheduleHide();
  }

  private void showLoader(boolean show) {
    // A locked loader stays visible whatever the player reports.
    loader.setVisibility(show || loaderLocked ? VISIBLE : GONE);
  }

  private boolean inSettings(String key) {
    return options.getCollapseInSettings().contains(key);
  }

  private static int shown(Boolean option) {
    return Boolean.FALSE.equals(option) ? GONE : VISIBLE;
  }

  private static String speedLabel(float speed) {
    // Whole speeds drop the decimals: 2.0 gives 2x, while 1.25 gives 1.25x.
    return (speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed)) + "x";
  }

  @Override
  protected boolean canShow() {
    return !pictureInPicture;
  }

  @Override
  protected boolean shouldAutoHide() {
    // The controls hide by themselves only while playback actually runs: ready, wanted to play,
    // and neither scrubbing nor stalled.
    return player != null && !scrubbing && stalledAction == null && player.getPlayWhenReady()
            && player.getPlaybackState() == VdoPlayer.STATE_READY;
  }

  @Override
  public WindowInsets onApplyWindowInsets(WindowInsets insets) {
    // Display cutouts exist only from API 28 (P). Below that, or when the mode keeps content out
    // of the cutout, the padding is not set to the safe insets.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      DisplayCutout cutout = insets.getDisplayCutout();
      boolean intoCutout = displayCutoutMode
              == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
              || displayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
      View controls = findViewById(R.id.vdo_controls);
      if (intoCutout && cutout != null) {
        // The controls are padded by the cutout's safe insets so that no button sits under the
        // cutout.
        controls.setPadding(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
      } else {
        controls.setPadding(0, 0, 0, 0);
      }
    }
    return super.onApplyWindowInsets(insets);
  }
}
