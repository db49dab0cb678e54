package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.util.VdoUtils;

/**
 * {@link FrameLayout} variant, where an aspect ratio can be provided that the children
 * of this layout must match.
 */
public final class AspectRatioFrameLayout extends FrameLayout {

    private float aspectRatio;
    private int resizeMode = RESIZE_MODE_FIT;

    /**
     * Create a new layout with default parameters
     * @param context: App context
     */
    public AspectRatioFrameLayout(Context context) {
        this(context, null);
    }

    /**
     * Create a new layout constructor
     * @param context: App context
     * @param attrs: Attribute set
     */
    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String providedSize = MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
                + " x " +
                MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logInfo("ARFL", "provided: " + providedSize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // FILL ignores the ratio, and a zero or negative ratio means none was set, so the
        // first-pass size stands.
        if (resizeMode == RESIZE_MODE_FILL || aspectRatio <= 0) {
            return;
        }

        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();
        // Width over height of the first pass; for example 1280 x 720 gives about 1.78.
        float currentAspRat = 1.0f * measuredWidth / measuredHeight;
        // Relative mismatch between target and current ratio: positive means the view is too tall
        // for the target, negative means it is too wide. Target 1.78 against 1.33 gives about
        // 0.33.
        float widthArs = aspectRatio / currentAspRat - 1.0f;

        // Within one percent counts as matching, which avoids a second measure pass for rounding
        // noise.
        if (Math.abs(widthArs) <= 0.01f) {
            VdoUtils.logInfo("ARFL", "skip measure");
            return;
        }

        switch (resizeMode) {
            case RESIZE_MODE_FIT:
            default:
                // FIT shrinks the overlong side so the content fits inside the space given.
                if (widthArs > 0) {
                    measuredHeight = (int) (measuredWidth / aspectRatio);
                } else {
                    measuredWidth = (int) (measuredHeight * aspectRatio);
                }
                break;
            case RESIZE_MODE_FIXED_WIDTH:
                measuredHeight = (int) (measuredWidth / aspectRatio);
                break;
            case RESIZE_MODE_FIXED_HEIGHT:
                measuredWidth = (int) (measuredHeight * aspectRatio);
                break;
            // ZOOM grows the short side instead, so the content may overflow the space given.
            case RESIZE_MODE_ZOOM:
                if (widthArs > 0) {
                    measuredWidth = (int) (measuredHeight * aspectRatio);
                } else {
                    measuredHeight = (int) (measuredWidth / aspectRatio);
                }
                break;
        }

        VdoUtils.logInfo("ARFL", "final " + measuredWidth + " x " + measuredHeight);
        // Children are measured again against the exact corrected size so they match the ratio.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    /**
     * Only a changed value triggers a new layout pass.
     */
    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }

    // resize modes

    /**
     * The resize mode which forces the width of the content to fit an ideal size, and adjusts
     * the height so as not to violate the aspect ratio.
     */
    private static final int RESIZE_MODE_FIXED_WIDTH = 1;
    /**
     * The resize mode which forces the height of the content to fit an ideal size, and adjusts
     * the width so as not to violate the aspect ratio.
     */
    private static final int RESIZE_MODE_FIXED_HEIGHT = 2;
    /**
     * The resize mode which enlarges either the width or the height so as not to violate
     * the aspect ratio.
     */
    private static final int RESIZE_MODE_ZOOM = 4;
    /**
     * The resize mode which shrinks either the width or the height so as not to violate
     * the aspect ratio.
     */
    private static final int RESIZE_MODE_FIT = 0;
    /**
     * The resize mode which doesn't respect the aspectRatio and expands the view to fill all available space
     */
    private static final int RESIZE_MODE_FILL = 3;


    /**
     * Gets the current resize mode.
     *
     * @return The current resize mode.
     */
    public int getResizeMode() {
        return resizeMode;
    }

    /**
     * Set new resize mode
     * @param resizeMode: new resize mode
     */
    @SuppressWarnings("unused")
    public void setResizeMode(int resizeMode) {
        // Expected values are the RESIZE_MODE constants; any other value is handled as FIT by the
        // default branch.
        if (this.resizeMode != resizeMode) {
            this.resizeMode = resizeMode;
            requestLayout();
        }
    }
}
