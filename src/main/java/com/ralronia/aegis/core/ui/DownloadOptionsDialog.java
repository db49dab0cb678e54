/*
 * Runs the save-offline choice in three steps. onCreateDialog builds an AlertDialog around a track
 * list and calls fetchOptions; a background thread swaps the token for a persistable one through
 * the app's listener, and then OptionsDownloader fetches the options on the main thread.
 * optionsCallback stores the options, indexes their video tracks and enables the Download button,
 * which hands the selection to OptionsSelectionListener. options, videoIndexes and chosen are
 * shared by the callback, the adapter and selection; options stays null until a fetch succeeds,
 * which keeps the button disabled.
 */
package com.ralronia.aegis.core.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ralronia.aegis.R;
import com.ralronia.aegis.core.cache.PlayerUtils;
import com.ralronia.aegis.core.download2.DownloadOptions2;
import com.ralronia.aegis.media.ErrorDescription;
import com.ralronia.aegis.media.Track;
import com.ralronia.aegis.offline.DownloadOptions;
import com.ralronia.aegis.offline.OptionsDownloader;
import com.ralronia.aegis.ui.view.VdoPlayerUIFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Save-offline dialog of the player screen: asks the app for a persistable OTP/token when it
 * registered a listener for that, fetches the download options through OptionsDownloader, lists
 * the video qualities and returns the chosen video track (with the first audio track) to the
 * OptionsSelectionListener, to be enqueued with an offline licence when the media has a licence
 * server, else saved as it is.
 */
public class DownloadOptionsDialog extends DialogFragment {

  /**
   * Receives the fetched options, indexes into options.availableTracks, and whether the download
   * is to be enqueued with an offline licence.
   */
  public interface OptionsSelectionListener {
    void onOptionsSelected(DownloadOptions options, int[] selectedIndexes, boolean enqueue);
  }

  /**
   * token is used as it is when neither listener was registered.
   */
  private final String token, playbackInfo, customPlayerId;
  private final OptionsSelectionListener selectionListener;
  /**
   * When both listeners are given, only tokenListener is asked.
   */
  private final VdoPlayerUIFragment.OnSaveOfflineListenerV2 tokenListener;
  private final VdoPlayerUIFragment.OnSaveOfflineListener otpListener;

  /**
   * Positions in availableTracks of the video tracks, in track order; adapter row i shows
   * availableTracks[videoIndexes.get(i)].
   */
  private final List<Integer> videoIndexes = new ArrayList<>();
  private DownloadOptions options;
  private OptionsDownloader optionsDownloader;
  /**
   * A row index into videoIndexes, not a track index; it starts at the first quality.
   */
  private int chosen = 0;
  private RecyclerView.Adapter<?> adapter;

  public DownloadOptionsDialog(String token, String playbackInfo, String customPlayerId,
                               OptionsSelectionListener selectionListener,
                               VdoPlayerUIFragment.OnSaveOfflineListenerV2 tokenListener,
                               VdoPlayerUIFragment.OnSaveOfflineListener otpListener) {
    this.token = token;
    this.playbackInfo = playbackInfo;
    this.customPlayerId = customPlayerId;
    this.selectionListener = selectionListener;
    this.tokenListener = tokenListener;
    this.otpListener = otpListener;
  }

  @NonNull
  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    DialogOptionsBinding binding = DialogOptionsBinding.inflate(
            LayoutInflater.from(requireContext()), null, false);
    adapter = new TrackAdapter();
    binding.list.setLayoutManager(new LinearLayoutManager(requireContext()));
    binding.list.setAdapter(adapter);
    AlertDialog dialog = new AlertDialog.Builder(requireContext())
            .setTitle(PlayerUtils.INSTANCE.getSettingTitle(requireContext(), "saveOffline"))
            .setView(binding.getRoot())
            .setPositiveButton(R.string.vdo_download, (d, which) -> {
              if (options != null) {
                // Media with a licence server is downloaded with an offline licence (enqueue);
                // clear media is saved as it is.
                boolean enqueue = options instanceof DownloadOptions2
                        && !((DownloadOptions2) options).drmToken.isEmpty();
                // The selection is computed when the button is pressed, so it reflects the last
                // row tapped.
                selectionListener.onOptionsSelected(options, selection(), enqueue);
              }
            })
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    // The positive button exists only once the dialog is shown, so its initial disabled state is
    // set here; updateButton runs again when the options arrive.
    dialog.setOnShowListener(d -> updateButton());
    fetchOptions();
    return dialog;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Null when the fetch never reached its main-thread step.
    if (optionsDownloader != null) {
      optionsDownloader.cancel();
    }
  }

  /** The app's persistable credential may come from its server, so it is asked off the main thread. */
  private void fetchOptions() {
    // Posts the second step back to the main thread, where the downloader and the views are used.
    Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      String otp = token;
      // The listener may be slow, for example if it asks a server, which is why this runs on its
      // own thread.
      if (tokenListener != null) {
        otp = tokenListener.retrievePersistableToken(token);
      } else if (otpListener != null) {
        otp = otpListener.retrievePersistableOtp(token);
      }
      String downloadOtp = otp;
      main.post(() -> {
        // The dialog may have been dismissed while the thread ran; without this check
        // requireContext would throw.
        if (!isAdded()) {
          return;
        }
        optionsDownloader = new OptionsDownloader(requireContext());
        try {
          // An IllegalArgumentException from the downloader is shown as a toast and the dialog is
          // closed.
          optionsDownloader.downloadOptionsWithOtp(downloadOtp, playbackInfo, customPlayerId,
                  optionsCallback);
        } catch (IllegalArgumentException e) {
          showError(e.getMessage());
        }
      });
    }).start();
  }

  private final OptionsDownloader.Callback optionsCallback = new OptionsDownloader.Callback() {
    @Override
    public void onOptionsReceived(DownloadOptions downloadOptions) {
      // For example, tracks [audio, video 360p, video 720p] give videoIndexes [1, 2].
      options = downloadOptions;
      videoIndexes.clear();
      for (int i = 0; i < downloadOptions.availableTracks.length; i++) {
        if (downloadOptions.availableTracks[i].type == Track.TYPE_VIDEO) {
          videoIndexes.add(i);
        }
      }
      // The list is refreshed before the button is enabled, so the qualities are visible once
      // Download becomes available.
      adapter.notifyDataSetChanged();
      updateButton();
    }

    @Override
    public void onOptionsNotReceived(ErrorDescription errorDescription) {
      showError(errorDescription.errorMsg);
    }
  };

  /**
   * Puts the chosen video track first and then only the first audio track. For example, with
   * videoIndexes [1, 2], chosen 1 and audio at index 0, the result is [2, 0]; with no video tracks
   * only the audio index is returned, and with neither kind an empty array.
   */
  private int[] selection() {
    List<Integer> selected = new ArrayList<>();
    if (!videoIndexes.isEmpty()) {
      selected.add(videoIndexes.get(chosen));
    }
    for (int i = 0; i < options.availableTracks.length; i++) {
      if (options.availableTracks[i].type == Track.TYPE_AUDIO) {
        selected.add(i);
        break;
      }
    }
    int[] indexes = new int[selected.size()];
    for (int i = 0; i < indexes.length; i++) {
      indexes[i] = selected.get(i);
    }
    return indexes;
  }

  private void updateButton() {
    // getDialog can be null outside the dialog's lifetime, and the button is null before the
    // dialog is shown.
    AlertDialog dialog = (AlertDialog) getDialog();
    if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(options != null);
    }
  }

  private void showError(String message) {
    // Callbacks can arrive after the fragment has been detached; in that case nothing is shown.
    if (isAdded()) {
      Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show();
      dismissAllowingStateLoss();
    }
  }

  private final class TrackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      OptionItemBinding item = OptionItemBinding.inflate(LayoutInflater.from(parent.getContext()),
              parent, false);
      return new RecyclerView.ViewHolder(item.getRoot()) {
      };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
      OptionItemBinding item = OptionItemBinding.bind(holder.itemView);
      // The row position maps to a track through videoIndexes.
      Track track = options.availableTracks[videoIndexes.get(position)];
      item.textTitle.setText(PlayerUtils.formatTrackLabel(track, 0, 0L));
      // The icon marks the chosen row; INVISIBLE rather than GONE keeps its space, so the titles
      // stay aligned.
      item.icon.setVisibility(position == chosen ? View.VISIBLE : View.INVISIBLE);
      holder.itemView.setOnClickListener(v -> {
        // The position is read at click time, and every row is rebound so that the mark moves to
        // the new choice.
        chosen = holder.getBindingAdapterPosition();
        notifyDataSetChanged();
      });
    }

    @Override
    public int getItemCount() {
      return videoIndexes.size();
    }
  }
}
