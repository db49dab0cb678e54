package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralronia.aegis.player.VdoInitParams;

/**
 * The view a player draws into: the surface inside a frame that keeps the video's aspect ratio.
 */
public final class PlayerContainer extends AutoSizeFrameLayout implements PlayerApi.VideoSizeListener {

    /** the surface the players render to */
    public final SurfaceView surfaceView;
    /** keeps the video's aspect ratio, in its resize mode */
    public final AspectRatioFrameLayout videoFrame;
    private VdoInitParams initParams;

    public PlayerContainer(Context context) {
        super(context);
        // Black fills the bars that the aspect-ratio frame leaves.
        setBackgroundColor(Color.BLACK);
        videoFrame = new AspectRatioFrameLayout(context);
        surfaceView = new SurfaceView(context);
        // The surface fills the frame and the frame is centred, so the bars fall evenly on both
        // sides.
        videoFrame.addView(surfaceView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(videoFrame, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
    }

    /** The params of the media about to load. */
    void bindParams(VdoInitParams params) {
        this.initParams = params;
    }

    /** Forgets the last video's size before a new session. */
    void reset() {
        videoFrame.setAspectRatio(0);
    }

    @Override
    public void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        // The ratio is width times pixel ratio over height, e.g. 1280*1.0/720 = 1.78. This is
        // float math, so a height of 0 gives Infinity or NaN rather than an exception.
        videoFrame.setAspectRatio(width * pixelWidthHeightRatio / height);
    }
}
