package com.ralronia.aegis.ui.view;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;

/** An app's screen holding the SDK's player screen, as an app adds it. */
public class PlayerScreenActivity extends AppCompatActivity {

  VdoPlayerUIFragment playerScreen;

  /** Once enabled, back goes to the app's own handling, which keeps the screen open. */
  final OnBackPressedCallback appBack = new OnBackPressedCallback(false) {
    @Override
    public void handleOnBackPressed() {
    }
  };

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
    super.onCreate(savedInstanceState);
    FrameLayout container = new FrameLayout(this);
    // A framework id, so no resource has to be declared for the container.
    container.setId(android.R.id.custom);
    setContentView(container);
    // Callbacks added later run first, so the player screen's callback takes back ahead of this
    // one whenever it is enabled.
    getOnBackPressedDispatcher().addCallback(appBack); // before the player screen's own
    playerScreen = new VdoPlayerUIFragment();
    // commitNow so playerScreen is attached once onCreate returns, as the tests use it straight
    // after setup.
    getSupportFragmentManager().beginTransaction().add(android.R.id.custom, playerScreen).commitNow();
  }
}
