/*
 * Shows a bottom sheet of the saved offline downloads other than the one playing now, queried
 * asynchronously from VdoDownloadManager, and removes a download when its row is tapped. The items
 * list is shared between the query callback and the adapter: the callback refills it and notifies
 * the adapter, and a tap deletes the download and the row at the tapped position. If nothing is
 * left after filtering, the sheet shows a toast and closes.
 */
package com.ralronia.aegis.core.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.ralronia.aegis.R;
import com.ralronia.aegis.offline.DownloadStatus;
import com.ralronia.aegis.offline.VdoDownloadManager;

import java.util.ArrayList;
import java.util.List;

/**
 * "Clear offline videos" sheet of the player screen: lists the videos saved offline, except the
 * one playing now (argument current_playing_media_id); tapping one removes its download.
 */
public class CurrentMediaSheet extends BottomSheetDialogFragment {

  /**
   * Backing list of the adapter; rows index into it by adapter position.
   */
  private final List<DownloadStatus> items = new ArrayList<>();
  private RecyclerView.Adapter<?> adapter;

  @Override
  public int getTheme() {
    return R.style.NoBackgroundDialogTheme;
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                           @Nullable Bundle savedInstanceState) {
    // Inflated without attaching; the rounded background is applied on the root, and the list gets
    // its layout manager and adapter before the view is returned.
    DialogOptionsBinding binding = DialogOptionsBinding.inflate(inflater, container, false);
    binding.getRoot().setBackgroundResource(R.drawable.vdo_rounded_dialog);
    adapter = new MediaAdapter();
    binding.list.setLayoutManager(new LinearLayoutManager(requireContext()));
    binding.list.setAdapter(adapter);
    return binding.getRoot();
  }

  @Override
  public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
    String currentId = requireArguments().getString("current_playing_media_id");
    VdoDownloadManager.getInstance(requireContext())
            .getSavedMediaItems(new VdoDownloadManager.Query(), saved -> {
      items.clear();
      for (DownloadStatus status : saved) {
        // The comparison uses mediaId.equals, so when the argument is absent and currentId is
        // null, every saved item is kept.
        if (!status.mediaInfo.mediaId.equals(currentId)) {
          items.add(status);
        }
      }
      // The isAdded check keeps requireContext from throwing when the query returns after the
      // sheet has been detached.
      if (items.isEmpty() && isAdded()) {
        Toast.makeText(requireContext(), R.string.vdo_no_offline_videos, Toast.LENGTH_SHORT).show();
        dismissAllowingStateLoss();
      }
      adapter.notifyDataSetChanged();
    });
  }

  private final class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      OptionItemBinding item = OptionItemBinding.inflate(LayoutInflater.from(parent.getContext()),
              parent, false);
      // Every row shows the delete icon.
      item.icon.setImageResource(R.drawable.vdo_ic_outline_delete_forever_24);
      return new RecyclerView.ViewHolder(item.getRoot()) {
      };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      OptionItemBinding item = OptionItemBinding.bind(holder.itemView);
      DownloadStatus status = items.get(position);
      item.textTitle.setText(status.mediaInfo.title);
      holder.itemView.setOnClickListener(v -> {
        // The position is read at click time rather than captured at bind time, because earlier
        // removals shift rows without rebinding them.
        int at = holder.getBindingAdapterPosition();
        // The download is removed first, and the row is dropped from the list and the adapter
        // afterwards.
        VdoDownloadManager.getInstance(requireContext()).remove(items.get(at).mediaInfo.mediaId);
        items.remove(at);
        notifyItemRemoved(at);
      });
    }

    @Override
    public int getItemCount() {
      return items.size();
    }
  }
}
