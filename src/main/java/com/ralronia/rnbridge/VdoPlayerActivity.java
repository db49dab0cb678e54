/*
 * A player Activity that shows the SDK's UI fragment across the window and plays the VdoInitParams
 * passed in its Intent. onCreate installs or recovers the fragment, onStart starts initialization
 * once, and the success callback loads the params.
 */
package com.ralronia.rnbridge;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoInitParams;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

/** The full-screen player screen that RalroniaRnBridge.startVideoScreen opens. */
public class VdoPlayerActivity extends AppCompatActivity implements PlayerHost.InitializationListener {
  static final String EXTRA_INIT_PARAMS = "vdoInitParams";
  static final String EXTRA_KEEP_SCREEN_ON = "keepScreenOn";

  VdoPlayerUIFragment playerFragment;
  private boolean initialized;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The keep-screen-on extra defaults to false when absent.
    if (getIntent().getBooleanExtra(EXTRA_KEEP_SCREEN_ON, false)) {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    FrameLayout container = new FrameLayout(this);
    container.setId(R.id.online_vdo_player_fragment);
    setContentView(container);
    // On a fresh start the fragment is added synchronously; after recreation the fragment manager
    // has already restored it, so it is looked up by container id instead of being added twice.
    if (savedInstanceState == null) {
      playerFragment = new VdoPlayerUIFragment();
      getSupportFragmentManager().beginTransaction()
          .add(R.id.online_vdo_player_fragment, playerFragment).commitNow();
    } else {
      playerFragment = (VdoPlayerUIFragment) getSupportFragmentManager().findFragmentById(R.id.online_vdo_player_fragment);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    // the player screen has its view from now on
    if (!initialized) {
      // The flag belongs to this Activity instance and is not saved, so a recreated instance
      // initializes once again.
      initialized = true;
      playerFragment.initialize(this);
    }
  }

  @Override
  public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
    // A restored player gets no load here; otherwise the params from the Intent are loaded.
    if (!wasRestored) {
      VdoInitParams params = getIntent().getParcelableExtra(EXTRA_INIT_PARAMS);
      player.load(params);
    }
  }

  @Override
  public void onInitializationFailure(PlayerHost playerHost, ErrorDescription error) {
  }

  @Override
  public void onDeInitializationSuccess() {
  }
}
