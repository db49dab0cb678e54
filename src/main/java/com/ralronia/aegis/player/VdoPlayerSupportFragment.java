package com.ralronia.aegis.player;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.media3.common.Player;
import androidx.media3.session.MediaController;
import androidx.media3.session.SessionToken;

import com.google.common.util.concurrent.ListenableFuture;
import com.ralronia.aegis.core.config.ErrorMessages;
import com.ralronia.aegis.core.playback.PlayerContainer;
import com.ralronia.aegis.core.playback.PlayerDelegate;
import com.ralronia.aegis.core.playback.PlayerManager;
import com.ralronia.aegis.media.ErrorCodes;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.player.internal.VdoPlaybackService;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The SDK's player view as a Fragment. initialize() takes the player from PlayerManager (or, in a
 * playback mode that outlives the screen, a controller of VdoPlaybackService, which holds it) and
 * hands the host a {@link VdoPlayer} drawing into this fragment's view. The player is released
 * when the fragment stops and built again, restored, when it starts.
 */
public class VdoPlayerSupportFragment extends Fragment implements PlayerHost {
    /** AspectRatioFrameLayout's mode that fills the view whatever the video's aspect ratio */
    private static final int RESIZE_MODE_FILL = 3;

    /**
     * One random id per fragment. The same id goes to acquire and releaseInstance, so this
     * fragment's release matches its own acquire.
     */
    private final String userId = UUID.randomUUID().toString();
    /**
     * Copy-on-write, so a listener may add or remove listeners while they are being notified.
     * Being a set, a listener added twice is told once.
     */
    private final CopyOnWriteArraySet<InitializationListener> initializationListeners = new CopyOnWriteArraySet<>();
    private PlayerContainer container;
    private ListenableFuture<MediaController> controllerFuture;
    private PlayerDelegate playerDelegate;
    /**
     * This stays true after a stop, so onStart builds the player again without another initialize
     * call.
     */
    private boolean initRequested = false;
    /**
     * Set once a built player is released. Every later build then reports wasRestored as true.
     */
    private boolean deInitialized = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // made here, so the host can size it before the view is shown
        container = new PlayerContainer(requireContext());
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return container;
    }

    @Override
    public void initialize(InitializationListener listener) {
        initializationListeners.add(listener);
        initRequested = true;
        // An already built player is handed over at once, with wasRestored false.
        if (playerDelegate != null) {
            listener.onInitializationSuccess(this, playerDelegate, false);
        } else if (isStarted() && controllerFuture == null) {
            initPlayer(false);
        }
    }

    public void removeInitializationListener(InitializationListener listener) {
        initializationListeners.remove(listener);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Both checks stop a second build while a player exists or a controller is pending.
        if (initRequested && playerDelegate == null && controllerFuture == null) {
            initPlayer(deInitialized);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Nothing was built, so nothing is released and listeners are not told.
        if (playerDelegate == null && controllerFuture == null) return;
        if (playerDelegate != null) playerDelegate.release();
        playerDelegate = null;
        if (controllerFuture != null) MediaController.releaseFuture(controllerFuture);
        controllerFuture = null;
        // Released in either mode, since initPlayer acquires from PlayerManager before it checks
        // the mode.
        PlayerManager.releaseInstance(requireContext().getApplicationContext(), userId);
        deInitialized = true;
        for (InitializationListener listener : initializationListeners) {
            listener.onDeInitializationSuccess();
        }
    }

    public int getResizeMode() {
        return container.videoFrame.getResizeMode();
    }

    public void setResizeMode(int resizeMode) {
        container.videoFrame.setResizeMode(resizeMode);
    }

    /**
     * @deprecated use {@link #getResizeMode()}: 1 when the video is stretched to fill the view
     */
    @Deprecated
    public int getVideoStretchMode() {
        // Any mode other than fill reads as 0.
        return getResizeMode() == RESIZE_MODE_FILL ? 1 : 0;
    }

    /**
     * @deprecated use {@link #setResizeMode(int)}: 1 stretches the video to fill the view
     */
    @Deprecated
    public void setVideoStretchMode(int stretchMode) {
        // Any value other than 1 sets mode 0.
        setResizeMode(stretchMode == 1 ? RESIZE_MODE_FILL : 0);
    }

    /** The aspect ratio (width / height) this view keeps; 0 for none. */
    public void setAspectRatio(float aspectRatio) {
        container.setAspectRatio(aspectRatio);
    }

    private boolean isStarted() {
        // Needs both a view and the STARTED state. An initialize before either waits for onStart.
        return getView() != null && getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED);
    }

    private void initPlayer(boolean restored) {
        // The application context is used, so the manager and the controller do not hold the
        // activity.
        Context context = requireContext().getApplicationContext();
        PlayerManager playerManager = PlayerManager.acquire(context, userId);
        if (VdoPlayerSetting.VdoPlaybackMode.DEFAULT.toString().equals(playerManager.getPlaybackMode())) {
            onPlayer(playerManager.getPlayer(), restored);
            return;
        }
        // The player keeps playing in VdoPlaybackService after this view is gone.
        SessionToken token = new SessionToken(context, new ComponentName(context, VdoPlaybackService.class));
        ListenableFuture<MediaController> future = new MediaController.Builder(context, token).buildAsync();
        // Stored before the listener is added, so onStop can release it and a stale result can be
        // recognised.
        controllerFuture = future;
        future.addListener(() -> {
            // A future that onStop cleared, or that a newer build replaced, is ignored, so its
            // controller never reaches the listeners.
            if (future != controllerFuture) return;
            try {
                onPlayer(future.get(), restored);
            } catch (Exception e) {
                ErrorDescription error = new ErrorDescription(ErrorCodes.INTERNAL_ERROR,
                        ErrorMessages.messageFor(ErrorCodes.INTERNAL_ERROR), -1);
                for (InitializationListener listener : initializationListeners) {
                    listener.onInitializationFailure(this, error);
                }
            }
        }, ContextCompat.getMainExecutor(context));
    }

    private void onPlayer(Player player, boolean restored) {
        // A player that still holds a media item is taken up where it is.
        boolean playing = player.getCurrentMediaItem() != null;
        playerDelegate = new PlayerDelegate(requireContext(), player, container, new WeakReference<>(null),
                new WeakReference<>(container), new WeakReference<>(null), option -> { });
        playerDelegate.attach(null, null);
        for (InitializationListener listener : initializationListeners) {
            listener.onInitializationSuccess(this, playerDelegate, restored || playing);
        }
    }
}
