/*
 * Lists subtitle cues as search results, with each row showing the cue's start time and text and
 * reporting a tap to a CueClickListener. setCues replaces the whole list: with a copy of the
 * input, or, when clipToRange is set, with only the cues wholly inside the range, their times
 * moved to start at rangeStart. clearCues empties the list, and both methods refresh every row.
 */
package com.ralronia.aegis.ui.view.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.player.internal.subtitle.SubtitleCue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class SubtitleSearchAdapter extends RecyclerView.Adapter<SubtitleSearchAdapter.SubtitleViewHolder> {
    private final LayoutInflater inflater;
    private List<SubtitleCue> cues = new ArrayList<>();
    /**
     * Millisecond bounds, used only when clipToRange is true.
     */
    private final long rangeEnd, rangeStart;
    private final boolean clipToRange;
    private final CueClickListener clickListener;

    static class SubtitleViewHolder extends RecyclerView.ViewHolder {
        private final AppCompatTextView startTimeView, subtitleView;
        private final ConstraintLayout rootLayout;

        public SubtitleViewHolder(View itemView) {
            super(itemView);
            this.startTimeView = itemView.findViewById(R.id.tv_start_time);
            this.subtitleView = itemView.findViewById(R.id.tv_subtitle);
            this.rootLayout = itemView.findViewById(R.id.ll_root);
        }
    }

    /**
     * @param context     Activity/Application context
     * @param clipToRange Whether to keep only the cues inside [rangeStart, rangeEnd], shifted to start at
     *                    rangeStart, instead of all the cues.
     */
    public SubtitleSearchAdapter(Context context, boolean clipToRange, long rangeStart, long rangeEnd, CueClickListener cueClickListener) {
        inflater = LayoutInflater.from(context);
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.clipToRange = clipToRange;
        this.clickListener = cueClickListener;
    }

    public void setCues(List<SubtitleCue> subtitles) {
        cues.clear();
        if (!clipToRange) {
            cues = new ArrayList<>(subtitles);
        } else {
            // A cue is kept only if it starts at or after rangeStart and ends at or before
            // rangeEnd, so one that crosses either edge is dropped. Example: with a range of
            // 60,000–120,000 ms, a cue at 70,000–75,000 becomes 10,000–15,000.
            cues = subtitles.parallelStream()
                    .filter(cue -> cue.getStartTime() >= rangeStart && cue.getEndTime() <= rangeEnd)
                    .peek(cue -> {
                        // The shift goes through the setters of the same cue objects held in the
                        // caller's list, not on copies.
                        cue.setStartTime(cue.getStartTime() - rangeStart);
                        cue.setEndTime(cue.getEndTime() - rangeStart);
                    })
                    .collect(Collectors.toList());
        }
        // Rebinds every row, since the whole list may have changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cues.size();
    }

    @Override
    public void onBindViewHolder(SubtitleViewHolder holder, int position) {

        SubtitleCue cue = cues.get(position);
        long startTime = cue.getStartTime();
        // Example: 3,725,000 ms gives hour 1, min 2, sec 5 and shows 01:02:05, while 65,000 ms has
        // hour 0 and shows 01:05. Hours wrap at 24.
        long sec = (startTime / (1000)) % 60;
        long min = (startTime / (1000 * 60)) % 60;
        long hour = (startTime / (1000 * 60 * 60)) % 24;

        holder.subtitleView.setText(String.format(Locale.US, "%s", cue.getText()));

        if (hour > 0) {
            holder.startTimeView.setText(String.format(Locale.US, "%02d:%02d:%02d", hour, min, sec));
        } else {
            holder.startTimeView.setText(String.format(Locale.US, "%02d:%02d", min, sec));
        }
        // The listener receives the cue as stored in the list, with shifted times when clipping is
        // on.
        holder.rootLayout.setOnClickListener(v -> clickListener.onCueClick(cue));

    }

    @Override
    public SubtitleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Passing false lets RecyclerView attach the row itself, while the parent still supplies
        // its layout params.
        View view = inflater.inflate(R.layout.vdo_subtile_search_result_view, parent, false);
        return new SubtitleViewHolder(view);
    }

    public void clearCues() {
        this.cues.clear();
        this.notifyDataSetChanged();
    }

    /**
     * Callback for when a subtitle row is clicked.
     */
    public interface CueClickListener {
        void onCueClick(SubtitleCue cue);
    }
}
