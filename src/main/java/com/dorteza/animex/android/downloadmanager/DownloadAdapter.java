/*
 * Shows a list of Fetch downloads in a RecyclerView and forwards the user's row actions to a
 * DownloadStatusListener by download id. The items list is the single source for positions.
 * addDownload and updateDownload insert, replace or remove entries and send the matching notify
 * call. onBindViewHolder reads the entry at the bound position to fill the title, status,
 * percentage, size text and action button. Button clicks and the delete confirmation only call the
 * listener; the list changes only when the caller later passes an update or calls removeDownload.
 * Newly seen downloads go to position 0, so the newest appear on top.
 */
package com.dorteza.animex.android.downloadmanager;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Status;

import com.dorteza.animex.android.downloadmanager.listeners.DownloadStatusListener;
import com.dorteza.animex.android.gp2.R;
import com.dorteza.animex.android.utils.ThemeUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.DownloadViewHolder> {

    /**
     * Rows in display order, newest first; each downloadId is expected once, since every lookup
     * stops at the first match.
     */
    private final List<DownloadItem> items = new ArrayList<>();
    /**
     * Receives the pause, resume, retry and delete requests; calling it never changes the
     * adapter's own list.
     */
    private final DownloadStatusListener listener;

    public DownloadAdapter(DownloadStatusListener listener) {
        this.listener = listener;
    }

    /**
     * Disables the button so repeated taps send a single request; the button is enabled again the
     * next time this row is bound.
     */
    private void onRetryClicked(final DownloadViewHolder viewHolder, final DownloadItem downloadItem, final View view) {
        viewHolder.actionButton.setEnabled(false);
        listener.onRetryDownload(downloadItem.download.getId());
    }

    private void onPauseClicked(final DownloadViewHolder viewHolder, final DownloadItem downloadItem, final View view) {
        viewHolder.actionButton.setEnabled(false);
        listener.onPauseDownload(downloadItem.download.getId());
    }

    private void onResumeClicked(final DownloadViewHolder viewHolder, final DownloadItem downloadItem, final View view) {
        viewHolder.actionButton.setEnabled(false);
        listener.onResumeDownload(downloadItem.download.getId());
    }

    /**
     * Cancelled downloads are sent to the same retry callback as failed ones.
     */
    private void onCancelRetryClicked(final DownloadViewHolder viewHolder, final DownloadItem downloadItem, final View view) {
        viewHolder.actionButton.setEnabled(false);
        listener.onRetryDownload(downloadItem.download.getId());
    }

    /**
     * Returning true consumes the long press so no click follows; the dialog message names the
     * file as getFileName returns it.
     */
    private boolean onItemLongClick(final Context context, final DownloadItem item, final View view) {
        final AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, ThemeUtils.getAlertDialogTheme(context));
        alertDialog.setMessage(context.getString(R.string.delete_download, DownloadUtils.getFileName(context, item.download)));
        alertDialog.setPositiveButton(R.string.delete, (di, i) -> {
            onDeleteConfirmed(item, di, i);
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        alertDialog.show();
        return true;
    }

    /**
     * Only notifies the listener. The row stays until an update with REMOVED or DELETED status, or
     * a removeDownload call, takes it out of the list.
     */
    private void onDeleteConfirmed(DownloadItem item, DialogInterface di, int i) {
        listener.onDeleteDownload(item.download.getId());
    }

    @Override
    public void onBindViewHolder(@NonNull final DownloadViewHolder holder, int position) {
        // Holders are recycled, so the previous row's listener is cleared first. A button left
        // disabled by an earlier tap is also re-enabled before this row's state is applied.
        holder.actionButton.setOnClickListener(null);
        holder.actionButton.setEnabled(true);

        final DownloadItem downloadItem = items.get(position);
        final Context context = holder.itemView.getContext();
        Status status = null;
        if (downloadItem.download != null) {
            status = downloadItem.download.getStatus();
            holder.titleView.setText(DownloadUtils.getFileName(context, downloadItem.download));
            if (downloadItem.download.getError() != Error.NONE) {
                holder.statusView.setText(DownloadUtils.getErrorMessage(context, downloadItem.download.getError()));
            } else {
                holder.statusView.setText(DownloadUtils.getStatusText(context, status));
            }
        }

        int progress = downloadItem.download != null ? downloadItem.download.getProgress() : 0;

        // A negative progress is clamped, so -1 shows "0%" while 42 shows "42%".
        if (progress < 0) {
            progress = 0;
        }

        holder.progressView.setText(String.format(Locale.getDefault(), "%1$d%%", progress));

        // When getTotal() is 0 the size text is cleared. Otherwise it shows "downloaded/total"
        // while the download is not complete, and only the downloaded size once it is.
        if (downloadItem.download.getTotal() == 0) {
            holder.bytesView.setText("");
        } else if (downloadItem.download.getStatus() != Status.COMPLETED) {
            holder.bytesView.setText(String.format(
                    "%1$s/%2$s",
                    DownloadUtils.formatFileSize(downloadItem.download.getDownloaded(), null),
                    DownloadUtils.formatFileSize(downloadItem.download.getTotal(), null))
            );
        } else {
            holder.bytesView.setText(DownloadUtils.formatFileSize(downloadItem.download.getDownloaded(), null));
        }

        // Each status sets the icon, the mirroring and the click action. scaleX is set back to 1
        // in the other listed cases because a recycled holder may still be mirrored from a FAILED
        // row.
        switch (downloadItem.download.getStatus()) {
            case COMPLETED:
                holder.actionButton.setImageResource(R.drawable.ic_check_circle_outline);
                holder.actionButton.setScaleX(1);
                holder.actionButton.setOnClickListener(null);
                break;
            case FAILED:
                holder.actionButton.setImageResource(R.drawable.ic_refresh);
                holder.actionButton.setScaleX(-1);
                holder.actionButton.setOnClickListener((view) -> onRetryClicked(holder, downloadItem, view));
                break;
            case ADDED:
            // ADDED, QUEUED and DOWNLOADING all bind the pause request.
            case QUEUED:
            case DOWNLOADING:
                holder.actionButton.setImageResource(R.drawable.ic_play_outline);
                holder.actionButton.setScaleX(1);
                holder.actionButton.setOnClickListener((view) -> onPauseClicked(holder, downloadItem, view));
                break;
            case PAUSED:
                holder.actionButton.setImageResource(R.drawable.ic_stop_outline);
                holder.actionButton.setScaleX(1);
                holder.actionButton.setOnClickListener((view) -> onResumeClicked(holder, downloadItem, view));
                break;
            case CANCELLED:
                holder.actionButton.setImageResource(R.drawable.ic_stop_outline);
                holder.actionButton.setScaleX(1);
                holder.actionButton.setOnClickListener((v) -> onCancelRetryClicked(holder, downloadItem, v));
                break;
            default:
                // Resource id 0 clears the icon, and the button gets no action.
                holder.actionButton.setImageResource(0);
                holder.actionButton.setOnClickListener(null);
                break;
        }

        // Set on every bind so the dialog refers to the item now shown at this position.
        holder.itemView.setOnLongClickListener(view -> onItemLongClick(context, downloadItem, view));

    }

    @NonNull
    @Override
    public DownloadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.row_item_download, parent, false);
        return new DownloadViewHolder(view);
    }

    /**
     * Finds the item by id with a linear scan. REMOVED or DELETED removes the row, and any other
     * status replaces the stored download, ETA and speed. An id not yet in the list is passed to
     * addDownload, which puts it at the top. Example: with three rows, a DELETED update for the
     * second id removes index 1 and calls notifyItemRemoved(1).
     */
    public void updateDownload(@NonNull final Download download, final long etaInMilliSeconds, final long downloadedBytesPerSecond) {
        for (int i = 0; i < items.size(); i++) {
            final DownloadItem downloadItem = items.get(i);
            if (downloadItem.downloadId == download.getId()) {
                switch (download.getStatus()) {
                    case REMOVED:
                    case DELETED:
                        // Removal and notification use the same index, so positions stay in step
                        // with the RecyclerView.
                        items.remove(i);
                        notifyItemRemoved(i);
                        break;
                    default:
                        // Only this path stores the ETA and speed. Items created by addDownload keep
                        // them at 0.
                        downloadItem.download = download;
                        downloadItem.etaInMilliSeconds = etaInMilliSeconds;
                        downloadItem.downloadedBytesPerSecond = downloadedBytesPerSecond;
                        notifyItemChanged(i);
                        break;
                }
                // Returning after the first match means the index is never used again after a
                // removal.
                return;
            }
        }

        addDownload(download);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Searches for an item with the same id. If one is found, only its download is swapped and its
     * row is redrawn, leaving the stored ETA and speed as they were. Otherwise a new item is
     * inserted at index 0, and every existing row shifts down by one.
     */
    public void addDownload(final Download download) {
        boolean found = false;
        DownloadItem existing = null;
        int idx = -1;

        for (int i = 0; i < items.size(); i++) {
            DownloadItem downloadItem = items.get(i);
            if (downloadItem.downloadId == download.getId()) {
                found = true;
                existing = downloadItem;
                idx = i;
                break;
            }
        }

        if (!found) {
            final DownloadItem downloadItem = new DownloadItem();
            downloadItem.downloadId = download.getId();
            downloadItem.download = download;
            items.add(0, downloadItem);
            notifyItemInserted(0);
        } else {
            existing.download = download;
            notifyItemChanged(idx);
        }
    }

    /**
     * Removes the first item with this id and notifies its old position; an unknown id changes
     * nothing.
     */
    public void removeDownload(final int id) {
        for (int i = 0; i < items.size(); i++) {
            DownloadItem downloadItem = items.get(i);
            if (downloadItem.downloadId == id) {
                items.remove(i);
                notifyItemRemoved(i);
                break;
            }
        }
    }

    /**
     * Pairs a download with its id and the last reported ETA and speed; all lookups compare
     * downloadId, not download.
     */
    public static class DownloadItem {
        public Download download;
        long etaInMilliSeconds;
        long downloadedBytesPerSecond;
        public int downloadId;

        @Override
        public boolean equals(Object obj) {
            // Equality uses only downloadId, matching hashCode below, so two items for the same
            // download are equal whatever their state.
            return obj == this || obj instanceof DownloadItem && ((DownloadItem) obj).downloadId == downloadId;

        }

        @Override
        public int hashCode() {
            return downloadId;
        }

        @Override
        public String toString() {
            // Returns an empty string when no download is attached.
            if (download == null) {
                return "";
            }
            return download.toString();
        }
    }

    /**
     * Looks up the row's views once per inflated layout so later binds reuse them.
     */
    public static class DownloadViewHolder extends RecyclerView.ViewHolder {

        public final TextView titleView;
        final TextView statusView;
        public final ImageButton actionButton;
        public final TextView progressView;
        final TextView bytesView;

        DownloadViewHolder(final View view) {
            super(view);
            titleView = view.findViewById(R.id.row_item_download_titleTextView);
            statusView = view.findViewById(R.id.row_item_download_status_TextView);
            actionButton = view.findViewById(R.id.row_item_download_actionButton);
            progressView = view.findViewById(R.id.row_item_download_progressTextView);
            bytesView = view.findViewById(R.id.row_item_download_bytesDownloadedAndTotal_TextView);
        }
    }
}
