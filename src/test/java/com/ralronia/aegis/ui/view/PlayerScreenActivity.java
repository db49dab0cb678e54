package com.ralronia.aegis.ui.view;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

/** An app's screen holding the SDK's player screen, as an app adds it. */
public class PlayerScreenActivity extends AppCompatActivity {

  VdoPlayerUIFragment playerScreen;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_DarkActionBar);
    super.onCreate(savedInstanceState);
    FrameLayout container = new FrameLayout(this);
    container.setId(android.R.id.custom);
    setContentView(container);
    playerScreen = new VdoPlayerUIFragment();
    getSupportFragmentManager().beginTransaction().add(android.R.id.custom, playerScreen).commitNow();
  }
}
