/*
 * Drives the SDK's player screen fragment inside PlayerScreenActivity under Robolectric, against
 * one stub server started for the whole class. Before each test, a pass-through AVC decoder is
 * installed and the activity is built and set up. Each test then calls initialize() to receive the
 * VdoPlayer through the screen's callback, or load() to also fetch fresh OTP credentials and wait
 * for STATE_READY. It then clicks controls and settings rows. Settings are driven through
 * openSetting() and pick(), which find the ListPickerDialog in the fragment's child manager, lay
 * its list out by hand and click the matching row.
 */
package com.ralronia.aegis.ui.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.Settings;
import android.widget.ImageButton;
import android.widget.TextView;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.ui.DownloadOptionsDialog;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.VdoDownloadManager;
import com.ralronia.aegis.offline.exoplayer.VdoDownloadService;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.testing.DownloadProcess;
import com.ralronia.aegis.testing.Events;
import com.ralronia.aegis.testing.ShadowWidevineCdm;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.testing.TestDecoders;
import com.ralronia.aegis.ui.view.internal.CustomAppCompatSeekbar;
import com.ralronia.aegis.ui.view.internal.ListPickerDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

/** The player screen (VdoPlayerUIFragment with controls) in an app's activity. */
@RunWith(RobolectricTestRunner.class)
public class VdoPlayerUIFragmentTest {

  /**
   * Static so every test in the class shares one stub process, started once and closed once.
   */
  private static StubServer stub;

  private ActivityController<PlayerScreenActivity> controller;
  private PlayerScreenActivity activity;
  private VdoPlayerUIFragment screen;
  /**
   * Filled asynchronously by the initialization callback; it stays null until initialize()
   * returns.
   */
  private VdoPlayer player;

  @BeforeClass
  public static void startStub() throws Exception {
    stub = StubServer.start();
  }

  @AfterClass
  public static void stopStub() {
    stub.close();
  }

  @Before
  public void openScreen() {
    // Installed before the activity is built, so the decoder is registered before the player looks
    // for a codec.
    TestDecoders.install();
    // setup() runs create, start and resume; onCreate commits the fragment with commitNow, so
    // playerScreen is already attached here.
    controller = Robolectric.buildActivity(PlayerScreenActivity.class).setup();
    activity = controller.get();
    screen = activity.playerScreen;
  }

  @After
  public void closeScreen() {
    // Runs the remaining lifecycle so the screen and its player are torn down before the next test
    // builds a new activity.
    controller.pause().stop().destroy();
    DownloadProcess.end();
  }

  @Test
  public void playsWithControlsThatPlayPauseAndSeek() throws Exception {
    load("stub-clear-1");
    VdoPlayerControlView controls = view(R.id.vdo_player_control_view);
    assertEquals(View.VISIBLE, controls.getVisibility());
    // The controller may already have auto-hidden after loading; in that case show() must bring it
    // up for the test to continue.
    assertTrue(controls.controllerVisible() || tapShowsControls(controls));

    controls.findViewById(R.id.vdo_play_pause).performClick();
    // load() sets autoplay off, so the first click turns playWhenReady on and the second turns it
    // off.
    assertTrue(player.getPlayWhenReady());
    controls.findViewById(R.id.vdo_play_pause).performClick();
    assertFalse(player.getPlayWhenReady());

    CustomAppCompatSeekbar seekBar = controls.findViewById(R.id.vdo_seekbar);
    // The seek bar's range is the player's duration, so progress uses the same units as
    // getCurrentTime and 2000 here is the 2000 that is awaited below.
    assertEquals(player.getDuration(), seekBar.getMax());
    // Wraps setProgress in the touch callbacks the way a drag would, so the change goes through
    // the seek bar's user-drag handling.
    seekBar.onStartTrackingTouch(seekBar);
    seekBar.setProgress(2000);
    seekBar.onStopTrackingTouch(seekBar);
    // Allows 100 units of slack because the position after the seek need not be exactly the
    // requested one.
    Events.waitUntil(() -> Math.abs(player.getCurrentTime() - 2000) < 100);
  }

  @Test
  public void fullscreenButtonEntersAndBackLeavesFullscreenFirst() {
    initialize();
    List<Boolean> actions = new ArrayList<>();
    screen.setFullscreenActionListener(fullscreen -> actions.add(fullscreen));
    // Records orientation and system UI flags first, so the test can check that leaving fullscreen
    // restores them exactly.
    int orientation = activity.getRequestedOrientation();
    View decor = activity.getWindow().getDecorView();
    int flags = decor.getSystemUiVisibility();

    view(R.id.vdo_fullscreen).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
    assertFalse(activity.getSupportActionBar().isShowing());
    assertEquals(List.of(true), actions);

    // The first back press is consumed by the screen to leave fullscreen, which is why the
    // activity must not be finishing afterwards.
    activity.getOnBackPressedDispatcher().onBackPressed();
    // Advances the main looper so the action bar's show animation completes before isShowing is
    // checked.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the action bar's animation
    assertEquals(orientation, activity.getRequestedOrientation());
    assertEquals(flags, decor.getSystemUiVisibility());
    assertTrue(activity.getSupportActionBar().isShowing());
    assertEquals(List.of(true, false), actions);
    assertFalse(activity.isFinishing());

    // Out of fullscreen and with appBack still disabled, back falls through to the activity's
    // default handling and finishes it.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backThatTheAppHandlesStillLeavesFullscreenLater() {
    initialize();
    List<Boolean> actions = new ArrayList<>();
    screen.setFullscreenActionListener(fullscreen -> actions.add(fullscreen));
    // The app's callback now consumes back, so outside fullscreen the activity stays open.
    activity.appBack.setEnabled(true);
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertFalse(activity.isFinishing());

    view(R.id.vdo_fullscreen).performClick();
    // In fullscreen the screen's callback, registered after the app's, takes precedence, so this
    // back press still reports a fullscreen exit.
    activity.getOnBackPressedDispatcher().onBackPressed();
    assertEquals(List.of(true, false), actions);
  }

  @Test
  public void fullscreenButtonWorksWhenUsbDebuggingStopsTheVideo() throws Exception {
    // Turns USB debugging on before the player is created; the load below disallows it.
    Settings.Global.putInt(activity.getContentResolver(), Settings.Global.ADB_ENABLED, 1);
    initialize();
    Events events = new Events();
    player.addPlaybackEventListener(events);
    JSONObject credentials = stub.credentials("stub-clear-1");
    player.load(new VdoInitParams.Builder().setOtp(credentials.getString("otp"))
            .setPlaybackInfo(credentials.getString("playbackInfo")).setAllowAdbDebugging(false).build());
    // With ADB enabled and debugging not allowed, the load fails, and the test expects error code
    // 1202.
    Events.waitUntil(() -> events.error != null);
    assertEquals(1202, events.error.errorCode);

    // The fullscreen button must still respond while the player is in this error state.
    view(R.id.vdo_fullscreen).performClick();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
  }

  @Test
  public void settingsMenusSetSpeedTracksAndChapter() throws Exception {
    load("stub-clear-1");
    openSetting("Speed");
    pick("1.5x");
    assertEquals(1.5f, player.getPlaybackSpeed(), 0.001f);

    openSetting("Captions");
    pick("English");
    assertTrue(selected(Track.TYPE_CAPTIONS).language.startsWith("en"));

    openSetting("Quality"); // the stand-in's HLS declares no bitrates, so only Auto is listed
    pick("Auto");
    assertTrue(player.isAdaptive());

    openSetting("Chapters");
    pick("Middle");
    // The chapter row "Middle" starts at 1000, so picking it seeks exactly there.
    Events.waitUntil(() -> player.getCurrentTime() == 1000);
  }

  @Test
  public void captionSearchListsMatchingCuesSeeksAndNeedsACaption() throws Exception {
    load("stub-clear-1"); // English captions are selected by default
    openSetting("Search in captions");
    Dialog dialog = ShadowDialog.getLatestDialog();
    RecyclerView results = dialog.findViewById(R.id.rv_search_result);
    ((SearchView) dialog.findViewById(R.id.et_search)).setQuery("tone", false);
    // The query "tone" matches exactly one cue in the selected English captions.
    Events.waitUntil(() -> results.getAdapter().getItemCount() == 1);
    // Robolectric does not lay out dialog content here, so the list is measured and laid out by
    // hand to create the row views that getChildAt returns.
    results.measure(0, 0);
    results.layout(0, 0, 1000, 1000);
    results.getChildAt(0).findViewById(R.id.ll_root).performClick();
    // Clicking a result seeks to that cue's start (2000) and closes the dialog.
    Events.waitUntil(() -> player.getCurrentTime() == 2000);
    assertFalse(dialog.isShowing());

    openSetting("Captions");
    // With captions off, the search has nothing to search in, so it shows the error text instead
    // of results.
    pick("Off");
    openSetting("Search in captions");
    TextView error = ShadowDialog.getLatestDialog().findViewById(R.id.tv_error_msg);
    ((SearchView) ShadowDialog.getLatestDialog().findViewById(R.id.et_search)).setQuery("tone", false);
    Events.waitUntil(() -> error.getVisibility() == View.VISIBLE);
    // The expected text comes from the same localized lookup the screen uses, so the assertion
    // does not depend on the locale.
    assertEquals(PlayerUtils.getLocalizedText(activity, "CAPTION_NOT_SELECTED",
            R.string.vdo_caption_not_selected), error.getText().toString());
  }

  @Test
  public void aboutDialogOpensAndFeedbackIsPosted() throws Exception {
    load("stub-clear-1");
    openSetting("About player");
    Dialog about = ShadowDialog.getLatestDialog();
    assertTrue(about.isShowing());
    assertNotNull(about.findViewById(R.id.tvVersion));
    about.dismiss();

    openSetting("Feedback");
    AlertDialog feedback = (AlertDialog) ShadowDialog.getLatestDialog();
    feedback.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // Submitting feedback posts to the report endpoint, which shows up as a line in the stub's
    // request log.
    Events.waitUntil(() -> stub.hasReceived("/api/playback/report"));
  }

  @Test
  @Config(shadows = ShadowWidevineCdm.class) // the download options are for DASH, which wants Widevine
  public void savedOfflineFromTheScreenThenPlaysWithTheStandInStopped() throws Exception {
    DownloadProcess.validatedNetwork();
    load("stub-clear-1", "hlse"); // HLS plays here; DASH is what downloads
    ImageButton save = view(R.id.vdo_save_offline);
    // The save button shows the plain save icon before anything is downloaded.
    assertEquals(R.drawable.vdo_ic_outline_save_offline_24, shadowOf(save.getDrawable()).getCreatedFromResId());

    openSetting("Save offline");
    DownloadOptionsDialog options = (DownloadOptionsDialog) screen.getChildFragmentManager()
            .findFragmentByTag(DownloadOptionsDialog.class.getName());
    androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) options.getDialog();
    // The positive button is enabled only once the download options are ready, so the test waits
    // before clicking it.
    Events.waitUntil(() -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

    // the system starts the download service the SDK asked for
    Intent[] start = new Intent[1];
    // Polls up to 3000 times with a 10 ms sleep each, about 30 s of real time, because preparation
    // runs off the main looper.
    for (int i = 0; i < 3000 && start[0] == null; i++) { // preparing the download takes real time
      Thread.sleep(10);
      idle();
      // Robolectric only records started services, so the test takes the intent and runs the
      // service itself.
      start[0] = shadowOf(activity.getApplication()).getNextStartedService();
    }
    ServiceController<VdoDownloadService> service =
            Robolectric.buildService(VdoDownloadService.class, start[0]).create().startCommand(0, 1);
    // The icon switching to the cloud-done drawable is the signal that the download finished.
    Events.waitUntil(() -> shadowOf(save.getDrawable()).getCreatedFromResId()
            == R.drawable.vdo_ic_outline_cloud_done_24);
    service.destroy();

    System.setProperty("aegis.server", "http://127.0.0.1:1"); // the stand-in is out of reach
    try {
      // The offline licence must still count as unexpired with the server unreachable.
      assertFalse(VdoDownloadManager.getInstance(activity).isExpired("stub-clear-1"));
      player.load(VdoInitParams.createParamsForOffline("stub-clear-1"));
      Events.waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
      player.setPlayWhenReady(true);
      Events.waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_ENDED);
    } finally {
      // Restores the stub's URL even if the offline playback fails, so later tests in the class
      // still reach it.
      System.setProperty("aegis.server", stub.base);
    }
  }

  @Test
  public void pictureInPictureWhereAllowedAndFocusLossPauses() throws Exception {
    load("stub-clear-1");
    view(R.id.vdo_pip).performClick();
    // Without the picture-in-picture system feature, the button does nothing.
    assertFalse(activity.isInPictureInPictureMode());
    shadowOf(activity.getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
    view(R.id.vdo_pip).performClick();
    assertTrue(activity.isInPictureInPictureMode());

    // Starting playback makes the player request audio focus, which the shadow AudioManager
    // records.
    view(R.id.vdo_play_pause).performClick();
    ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
    Events.waitUntil(() -> audio.getLastAudioFocusRequest() != null);
    // Calls the focus listener the SDK registered, as the system would when another app takes
    // focus.
    audio.getLastAudioFocusRequest().audioFocusRequest.getOnAudioFocusChangeListener()
            .onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
    assertFalse(player.getPlayWhenReady());
  }

  // ---- helpers

  private boolean tapShowsControls(VdoPlayerControlView controls) {
    controls.show();
    return controls.controllerVisible();
  }

  @SuppressWarnings("unchecked")
  private <T extends View> T view(int id) {
    // The result is cast to whatever type the caller assigns it to, so a mismatched id fails with
    // ClassCastException at the call site.
    return (T) screen.requireView().findViewById(id);
  }

  private void initialize() {
    screen.initialize(new PlayerHost.InitializationListener() {
      @Override
      public void onInitializationSuccess(PlayerHost host, VdoPlayer vdoPlayer, boolean restored) {
        player = vdoPlayer;
      }

      @Override
      public void onInitializationFailure(PlayerHost host, ErrorDescription error) {
        // Any initialization failure fails the test, with the error code and message in the
        // message.
        throw new AssertionError(error.errorCode + " " + error.errorMsg);
      }

      @Override
      public void onDeInitializationSuccess() {
      }
    });
    // Initialization completes asynchronously, so the test polls until the callback has stored the
    // player.
    Events.waitUntil(() -> player != null);
  }

  private void load(String videoId, String... techs) throws Exception {
    initialize();
    JSONObject credentials = stub.credentials(videoId);
    // Autoplay is off so each test starts paused; techs, when given, override which streaming
    // technology is chosen.
    player.load(new VdoInitParams.Builder()
            .setTechOverride(techs)
            .setOtp(credentials.getString("otp"))
            .setPlaybackInfo(credentials.getString("playbackInfo"))
            .setAutoplay(false)
            .build());
    Events.waitUntil(() -> player.getPlaybackState() == VdoPlayer.STATE_READY);
  }

  private void openSetting(String title) {
    screen.requireView().findViewById(R.id.vdo_settings).performClick();
    // The settings menu is itself a ListPickerDialog, so opening a submenu is two picks: the
    // settings button, then the row titled by title.
    pick(title);
  }

  private Track selected(int type) {
    // Returns the first selected track of the requested type, or fails the test if there is none.
    for (Track track : player.getSelectedTracks()) {
      if (track.type == type) {
        return track;
      }
    }
    throw new AssertionError("no selected track of type " + type);
  }

  private ListPickerDialog picker() {
    // Idles the main looper first, so the fragment transaction that shows the dialog has run
    // before the lookup.
    idle();
    Fragment dialog = screen.getChildFragmentManager()
            .findFragmentByTag(ListPickerDialog.class.getName());
    assertNotNull("no option list shown", dialog);
    return (ListPickerDialog) dialog;
  }

  /** Picks the row of the open option list whose text contains the given text. */
  private void pick(String text) {
    // Each pick lays the list out at 1000 by 2000 so its rows exist as child views; rows outside
    // that height would not be found.
    RecyclerView list = picker().requireView().findViewById(R.id.list);
    list.measure(0, 0);
    list.layout(0, 0, 1000, 2000);
    StringBuilder rows = new StringBuilder();
    for (int i = 0; i < list.getChildCount(); i++) {
      View row = list.getChildAt(i);
      CharSequence title = ((TextView) row.findViewById(R.id.textTitle)).getText();
      // Substring match, and the first matching row wins, so "Captions" would also match a row
      // such as "Search in captions" listed above it.
      if (title.toString().contains(text)) {
        row.performClick();
        idle();
        return;
      }
      // Collects the titles that did not match, so the failure message lists every visible row.
      rows.append(title).append('|');
    }
    throw new AssertionError("no row " + text + " in " + rows + " of " + list.getAdapter().getItemCount());
  }

  private static void idle() {
    // Advances the main looper by 10 ms, running any posted work due in that window.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
  }

}
