package com.ralronia.aegis.core.playback;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.ralronia.aegis.core.util.VdoUtils;

/**
 * {@link FrameLayout} which attempts to maintain a provided aspect ratio.
 *
 * The resulting size may vary based on the available space provided
 * by the parent layout, so the layout is suitable mainly for
 * WRAP or FIXED sized layouts.
 */
public abstract class AutoSizeFrameLayout extends FrameLayout {

    private float aspectRatio;

    /**
     * Constructor for an {@link AutoSizeFrameLayout} with default params
     * @param context: App context
     */
    public AutoSizeFrameLayout(Context context) {
        this(context, null);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AutoSizeFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        String providedSize = MeasureSpec.toString(widthMeasureSpec).replace("MeasureSpec: ", "")
                + " x " +
                MeasureSpec.toString(heightMeasureSpec).replace("MeasureSpec: ", "");
        VdoUtils.logInfo("AutoSFL", "provided: " + providedSize);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // A zero or negative ratio means no ratio was set, so the parent's measurement is kept.
        if (aspectRatio <= 0) {
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int measuredWidth = getMeasuredWidth();
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int measuredHeight = getMeasuredHeight();

        VdoUtils.logInfo("AutoSFL", "measured: " + measuredWidth + " x " + measuredHeight);

        float currentAspRat = 1.0f * measuredWidth / measuredHeight;
        // Positive when the view is too tall for the target ratio, negative when too wide.
        float widthArs = aspectRatio / currentAspRat - 1.0f;

        if (Math.abs(widthArs) <= 0.01f) {
            VdoUtils.logInfo("AutoSFL", "skip measure");
            return;
        }

        // When both sides are exact the parent's size is kept, even if it breaks the ratio;
        // otherwise only the side that is not exact is changed.
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            // no fixes to do here
        } else if (heightMode == MeasureSpec.EXACTLY) {
            // fix the width
            measuredWidth = (int) (measuredHeight * aspectRatio);
        } else if (widthMode == MeasureSpec.EXACTLY) {
            // fix the height
            measuredHeight = (int) (measuredWidth / aspectRatio);
        } else {
            // neither, need to fit within the two
            int adjustedWidth = (int) (measuredHeight * aspectRatio);
            if (measuredWidth > adjustedWidth) {
                measuredWidth = adjustedWidth;
            } else {
                measuredHeight = (int) (measuredWidth / aspectRatio);
            }
        }

        VdoUtils.logInfo("AutoSFL", "final " + measuredWidth + " x " + measuredHeight);
        // Remeasured with exact specs so the children get the corrected size.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY));
    }

    public void setAspectRatio(float aspectRatio) {
        if (this.aspectRatio != aspectRatio) {
            this.aspectRatio = aspectRatio;
            requestLayout();
        }
    }
}
