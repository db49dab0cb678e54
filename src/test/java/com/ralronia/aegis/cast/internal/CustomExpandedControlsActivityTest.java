/*
 * Tests the activity without running onCreate: one test inflates its controller layout and Cast
 * menu directly and checks that a full setup throws, the other wires a caption search callback to
 * a real dialog view and adapter. The callback must fill the adapter when a cue matches and show a
 * localized message when no caption is chosen.
 */
package com.ralronia.aegis.cast.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.AppCompatTextView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.caption.CaptionSearcher;
import com.ralronia.aegis.core.ui.ExpandedControllerBinding;
import com.ralronia.aegis.media.Caption;
import com.ralronia.aegis.testing.Events;
import com.ralronia.aegis.testing.StubServer;
import com.ralronia.aegis.ui.view.internal.SubtitleSearchAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The expanded Cast controls screen. Its onCreate needs the Cast framework's dynamite module from
 * Google Play services, which Robolectric has not; its views and caption search run here on the
 * activity before onCreate.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomExpandedControlsActivityTest {

  /**
   * Built but never set up, so onCreate does not run; both tests use this instance only as a
   * context for inflation.
   */
  private final CustomExpandedControlsActivity activity =
          Robolectric.buildActivity(CustomExpandedControlsActivity.class).get();

  @Test
  public void controllerViewsAndCastMenuInflate() {
    // The AppCompat widgets in these layouts need an AppCompat theme, which the bare activity does
    // not have.
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    ExpandedControllerBinding binding = ExpandedControllerBinding.inflate(activity.getLayoutInflater());
    assertNotNull(binding.seekBar);
    // A MenuBuilder takes the inflated menu without needing an action bar.
    MenuBuilder menu = new MenuBuilder(activity);
    activity.getMenuInflater().inflate(R.menu.vdo_cast_expanded_menu, menu);
    // Confirms the Cast route item is declared in the menu resource.
    assertNotNull(menu.findItem(R.id.media_route_menu_item));
    // the Cast framework itself does not start without Play services
    assertThrows(RuntimeException.class,
            () -> Robolectric.buildActivity(CustomExpandedControlsActivity.class).setup());
  }

  @Test
  public void captionSearchListsCuesOfTheCaptionOrSaysNoneIsSelected() throws Exception {
    activity.setTheme(androidx.appcompat.R.style.Theme_AppCompat);
    View dialogView = LayoutInflater.from(activity).inflate(R.layout.vdo_caption_search_dialog_view, null);
    AppCompatTextView error = dialogView.findViewById(R.id.tv_error_msg);
    SubtitleSearchAdapter adapter = new SubtitleSearchAdapter(activity, false, 0, 0, cue -> { });
    // The callback holds both the error text view and the adapter, so it can either list results
    // or show a message.
    CaptionSearchCallback callback = new CaptionSearchCallback(error, adapter, activity);
    try (StubServer stub = StubServer.start()) {
      Caption english = new Caption(stub.base + "/media/stub-clear-1/captions/en.vtt", "en",
              "English", true, "English");
      new CaptionSearcher().search(english, "tone", callback);
      // The search finishes off the test thread; waitUntil polls until the single cue containing
      // "tone" reaches the adapter.
      Events.waitUntil(() -> adapter.getItemCount() == 1);
      assertEquals(View.GONE, error.getVisibility());
    }

    // Runs after the stub server has closed; a null caption is reported without any request, so no
    // server is needed.
    new CaptionSearcher().search(null, "the", callback);
    assertEquals(View.VISIBLE, error.getVisibility());
    // The expected text is built through the same lookup the app uses, so the test holds whether
    // or not a translation for the key is loaded.
    assertEquals(PlayerUtils.getLocalizedText(activity, "CAPTION_NOT_SELECTED",
            R.string.vdo_caption_not_selected), error.getText().toString());
  }
}
