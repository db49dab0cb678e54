/*
 * Checks that ExternalDisplayMonitor notices an external display being added and removed through
 * Robolectric's display manager, flips its secure-environment flag, lists the display, and sends a
 * local broadcast reporting the failed check. Blocking is switched on inside the test and off
 * again afterwards, because the monitor keeps it in static state that would carry into later
 * tests.
 */
package com.ralronia.aegis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplayManager;

@RunWith(RobolectricTestRunner.class)
public class ExternalDisplayMonitorTest {

  @After
  public void disableBlocking() {
    // The setting is static, so leaving it on would make later tests in the same JVM start with
    // blocking enabled.
    ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(false);
  }

  @Test
  public void addedDisplayIsBroadcastAsBlockedAndRemovalClearsIt() {
    Context context = RuntimeEnvironment.getApplication();
    List<Intent> broadcasts = new ArrayList<>();
    // The receiver is registered before init so no broadcast sent during setup can be missed.
    LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context c, Intent intent) {
        broadcasts.add(intent);
      }
    }, new IntentFilter("action_play_protocol"));
    ExternalDisplayMonitor.init(context);
    ExternalDisplayMonitor.setExternalDisplayBlockingEnabled(true);
    assertTrue(ExternalDisplayMonitor.isSecureEnvironment());

    // The qualifier string sets the new display's size; the returned id is kept because removing
    // the display needs it.
    int displayId = ShadowDisplayManager.addDisplay("w640dp-h480dp");
    // Display listener callbacks are posted to the main looper; idling runs them before the state
    // is checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(ExternalDisplayMonitor.isSecureEnvironment());
    assertEquals(1, ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo().length());
    // The default of true means only an intent that explicitly carries display_scanner as false
    // passes.
    assertTrue(broadcasts.stream().anyMatch(intent -> intent.hasExtra("display_scanner")
        && !intent.getBooleanExtra("display_scanner", true)));

    ShadowDisplayManager.removeDisplay(displayId);
    shadowOf(Looper.getMainLooper()).idle();
    // After removal the state is secure again and the list empties, so the monitor drops the
    // display rather than just marking it.
    assertTrue(ExternalDisplayMonitor.isSecureEnvironment());
    assertEquals(0, ExternalDisplayMonitor.getJsonArrayExternalDisplayInfo().length());
  }
}
