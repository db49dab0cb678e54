/*
 * Extends the seek bar to draw chapter tick marks and a pair of arrow markers for a highlighted
 * time range, and forwards its own seek events to one SeekListener. Each constructor registers the
 * bar as its own change listener, so touch, progress and key events reach onSeekProgress,
 * onSeekStart or onSeekStop. setChapters and setTimeline store the duration in whole seconds along
 * with the chapters or the range. onDraw then maps each time to an x position as time × track
 * width ÷ duration plus start padding. The marker drawables are loaded only in setChapters.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.res.ResourcesCompat;

import com.ralronia.aegis.R;
import com.ralronia.aegis.media.Chapter;

import java.util.ArrayList;
import java.util.List;

public class CustomAppCompatSeekbar
        extends AppCompatSeekBar
        implements SeekBar.OnSeekBarChangeListener {
    private SeekListener seekListener;
    private List<Chapter> chapters;
    /**
     * Whole seconds, truncated from milliseconds; both setChapters and setTimeline write it, so
     * whichever ran last wins.
     */
    private long durationSeconds;
    private Drawable chapterMarker;
    private Drawable arrowMarker;
    private Paint paint;
    /**
     * Range bounds in milliseconds; -1 means no range has been set.
     */
    private long highlightStart = -1;
    private long highlightEnd = -1;
    /**
     * True by default, so no highlight is drawn until setTimeline or setClippingUiDisabled turns
     * it on.
     */
    private boolean clippingUiDisabled = true;
    private int markerColor = 0xFFFFFFFF;

    public CustomAppCompatSeekbar(Context context) {
        super(context);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attr) {
        super(context, attr);
        super.setOnSeekBarChangeListener(this);
    }

    public CustomAppCompatSeekbar(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);
        super.setOnSeekBarChangeListener(this);
    }

    public void setTimeline(long durationMillis, long rangeStart, long rangeEnd,
                            boolean clippingUiDisabled, int markerColor) {
        this.durationSeconds = durationMillis / 1000L;
        this.highlightStart = rangeStart;
        this.highlightEnd = rangeEnd;
        this.clippingUiDisabled = clippingUiDisabled;
        this.markerColor = markerColor;
    }

    /**
     * Example: with a duration of 120 s, a range of 30,000–150,000 ms and a 600 px track, the
     * start is 30 s and the end is clamped to 120 s, so the arrows land at 150 px and 600 px past
     * the start padding.
     */
    void drawHighlight(Canvas canvas) {
        arrowMarker.setColorFilter(markerColor, PorterDuff.Mode.SRC_IN);
        long sliderStart = highlightStart / 1000;
        long sliderEnd = highlightEnd / 1000;
        // An unset start (-1 ms) is skipped.
        if (sliderStart > durationSeconds || highlightStart == -1) {
            return;
        }
        // An end past the duration is pulled back to it, so the second arrow stays on the track.
        if (sliderStart < durationSeconds && sliderEnd > durationSeconds) {
            sliderEnd = (int) durationSeconds;
        }
        List<Long> arrowLabelSeconds = new ArrayList<>();
        arrowLabelSeconds.add(sliderStart);
        arrowLabelSeconds.add(sliderEnd);

        int markerWidth = arrowMarker.getIntrinsicWidth();
        int markerHeight = arrowMarker.getIntrinsicHeight();
        // getIntrinsicWidth/Height return -1 for drawables without a size; 1 px keeps the bounds
        // non-empty.
        if (markerWidth < 0) {
            markerWidth = 1;
        }
        if (markerHeight < 0) {
            markerHeight = 1;
        }
        // Bounds are centred on the origin and twice the intrinsic size, so centerX and centerY
        // are 0 and each translate lands the arrow centre on the computed point.
        arrowMarker.setBounds(
                -markerWidth, -markerHeight, markerWidth, markerHeight);

        float seekbarWidth = getWidth() - getPaddingStart() - getPaddingEnd();
        float offsetX = (1f * arrowLabelSeconds.get(0) * seekbarWidth / durationSeconds) + getPaddingStart();
        int saveCount = canvas.save();
        canvas.translate(offsetX, 0);
        // Moves down to the bottom edge of the view, so the arrows sit below the track.
        canvas.translate(arrowMarker.getBounds().centerX(), getHeight());
        arrowMarker.draw(canvas);

        // The second arrow is placed relative to the first, by the gap between the two times,
        // because the canvas is already translated.
        offsetX = (1f * (arrowLabelSeconds.get(1) - arrowLabelSeconds.get(0)) * seekbarWidth) / durationSeconds;
        canvas.translate(offsetX, arrowMarker.getBounds().centerY());
        arrowMarker.draw(canvas);
        canvas.save();
        // Restores to the count saved before the first translate, which also undoes the extra
        // save.
        canvas.restoreToCount(saveCount);
    }

    /**
     * Treats chapter start times as seconds against durationSeconds. Example: with a 1000 px
     * track, a 200 s duration and chapters at 0, 50 and 120 s, ticks are drawn at 0, 250 and 600
     * px past the start padding, on the vertical middle.
     */
    void drawChapterMarkers(Canvas canvas) {
        // A single chapter gets no marker.
        if (chapters == null || chapters.size() <= 1) {
            return;
        }

        int size = chapters.size();
        int markerWidth = chapterMarker.getIntrinsicWidth();
        int markerHeight = chapterMarker.getIntrinsicHeight();
        // A negative intrinsic size falls back to a half-size of 1 px.
        int markerHalfWidth = markerWidth >= 0 ? markerWidth / 2 : 1;
        int markerHalfHeight = markerHeight >= 0 ? markerHeight / 2 : 1;
        chapterMarker.setBounds(
                -markerHalfWidth, -markerHalfHeight, markerHalfWidth, markerHalfHeight);

        float width = (float) getWidth() - getPaddingStart() - getPaddingEnd();
        float markerPosStartX = ((long) chapters.get(0).getStartTime() * width / durationSeconds) + getPaddingStart();
        int saveCount = canvas.save();
        canvas.translate(markerPosStartX, getHeight() / 2f);

        float offsetX;
        // Each step draws the marker for chapter i-1 and then moves by the gap to chapter i, so
        // after the loop the canvas sits on the last chapter, which is drawn below.
        for (int i = 1; i < size; i++) {
            chapterMarker.draw(canvas);
            offsetX = ((long) (chapters.get(i).getStartTime() - chapters.get(i - 1).getStartTime()) * width) / durationSeconds;
            canvas.translate(offsetX, 0);
        }

        chapterMarker.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Chapter ticks are drawn before the base bar so the track and thumb paint over them; the
        // arrows are drawn afterwards and stay on top.
        if (chapters != null && !chapters.isEmpty()) {
            drawChapterMarkers(canvas);
        }
        super.onDraw(canvas);
        if (!clippingUiDisabled) {
            drawHighlight(canvas);
        }
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (!gainFocus) {
            if (seekListener != null) {
                seekListener.onFocusLost();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Centre, space and enter report a seek stop; every other key, including the arrow keys,
        // reports a seek start before the base class moves the progress.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_SPACE || keyCode == KeyEvent.KEYCODE_ENTER) {
            onStopTrackingTouch(this);
        } else {
            onStartTrackingTouch(this);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (seekListener != null) {
            seekListener.onSeekProgress(this, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onSeekStart(this, getProgress());
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekListener != null) {
            seekListener.onSeekStop(this, getProgress());
        }
    }

    /**
     * Also loads both marker drawables, so it has to run before drawHighlight, which uses
     * arrowMarker.
     */
    public void setChapters(List<Chapter> chapterList, long durationMillis) {
        this.chapters = chapterList;
        this.durationSeconds = durationMillis / 1000L;
        this.chapterMarker = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_ic_chapter_marker, getContext().getTheme());
        this.arrowMarker = ResourcesCompat.getDrawable(getResources(), R.drawable.vdo_arrow_up, getContext().getTheme());
        paint = new Paint();
        paint.setColor(Color.parseColor("#cc000000"));  // Semi transparent - 80%
        paint.setStrokeWidth(10);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        // invalidate schedules onDraw so the new markers appear.
        CustomAppCompatSeekbar.this.invalidate();
    }

    public boolean isClippingUiDisabled() { return clippingUiDisabled; }

    public void setClippingUiDisabled(boolean disabled) { clippingUiDisabled = disabled; }

    public void setSeekBarChangeListener(SeekListener listener) {
        this.seekListener = listener;
    }

    /**
     * Receives the seek events that this bar forwards from its own listener methods.
     */
    public interface SeekListener {

        /**
         * Callback invoked when the seek bar progress is changed.
         *
         * @param seekBar  The SeekBar whose progress has changed.
         * @param progress The current progress level.
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onSeekProgress(CustomAppCompatSeekbar seekBar, int progress, boolean fromUser);

        /**
         * Callback invoked when seeking is started.
         *
         * @param seekBar  The SeekBar from which the user started seeking.
         * @param progress The current progress level.
         */
        void onSeekStart(CustomAppCompatSeekbar seekBar, int progress);

        /**
         * Callback invoked when the seek bar loses focus.
         */
        void onFocusLost();

        /**
         * Callback invoked when seeking is stopped.
         *
         * @param seekBar  The SeekBar from which the user stopped seeking.
         * @param progress The current progress level.
         */
        void onSeekStop(CustomAppCompatSeekbar seekBar, int progress);
    }
}
