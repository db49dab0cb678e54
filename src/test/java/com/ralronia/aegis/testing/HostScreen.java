package com.ralronia.aegis.testing;

import com.ralronia.aegis.player.VdoPlayer;

import org.junit.rules.ExternalResource;
import org.robolectric.android.controller.ActivityController;

/**
 * A JUnit rule: for each test, the platform stand-in runs and a host screen's player, initialized
 * with the test decoders, reports to {@link #events}.
 */
public class HostScreen extends ExternalResource {
    public final Events events = new Events();
    public StubServer server;
    public VdoPlayer player;
    private ActivityController<HostActivity> host;

    @Override
    protected void before() throws Throwable {
        server = StubServer.start();
        TestDecoders.install();
        host = HostActivity.start();
        // The player must already be initialized during start(); if it is not, this is null and
        // the next line fails.
        player = host.get().player;
        player.addPlaybackEventListener(events);
    }

    @Override
    protected void after() {
        host.pause().stop().destroy();
        server.close();
    }
}
