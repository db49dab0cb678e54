package com.ralronia.aegis.analytics.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric supplies the application context getEncodedFlags reads.
 */
@RunWith(RobolectricTestRunner.class)
public class AppAnalyticsTest {

  @Test
  public void flagsWithoutTheNativeLibraryAreAllClear() {
    // "vdomain" is not loadable here, so every native-backed check is skipped
    assertEquals("AAA=", new AppAnalytics().getEncodedFlags(RuntimeEnvironment.getApplication()));
  }
}
