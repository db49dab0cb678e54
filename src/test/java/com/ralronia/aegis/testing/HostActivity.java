/*
 * Builds an activity whose content is a single FrameLayout, adds VdoPlayerSupportFragment to it
 * synchronously, then initializes the fragment with the activity as listener. Success stores the
 * player, failure stores the error, and deinitialization clears the player. start() runs the
 * activity through Robolectric's setup, so tests read player straight after it returns.
 */
package com.ralronia.aegis.testing;

import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.PlayerHost;
import com.ralronia.aegis.player.VdoPlayer;
import com.ralronia.aegis.player.VdoPlayerSupportFragment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** A host app's screen: one AppCompatActivity that adds the SDK's player fragment. */
public class HostActivity extends AppCompatActivity implements PlayerHost.InitializationListener {
    /**
     * Id given to the root layout and used as the fragment's container.
     */
    public static final int CONTAINER_ID = 0x7f0a0001;

    public VdoPlayerSupportFragment fragment;
    public VdoPlayer player;
    public ErrorDescription initError;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // AppCompatActivity requires an AppCompat theme, so it is set before super.onCreate.
        setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        root.setId(CONTAINER_ID);
        setContentView(root);
        fragment = new VdoPlayerSupportFragment();
        // commitNow attaches the fragment at once, so it can be initialized on the next line.
        getSupportFragmentManager().beginTransaction().add(CONTAINER_ID, fragment).commitNow();
        fragment.initialize(this);
    }

    @Override
    public void onInitializationSuccess(PlayerHost playerHost, VdoPlayer player, boolean wasRestored) {
        this.player = player;
    }

    @Override
    public void onInitializationFailure(PlayerHost playerHost, ErrorDescription error) {
        initError = error;
    }

    @Override
    public void onDeInitializationSuccess() {
        player = null;
    }

    /** Starts a host screen, its player initialized; stop it with pause().stop().destroy(). */
    public static ActivityController<HostActivity> start() {
        // setup drives create, start, resume and visibility, so initialization has run before the
        // controller is returned.
        return Robolectric.buildActivity(HostActivity.class).setup();
    }
}
