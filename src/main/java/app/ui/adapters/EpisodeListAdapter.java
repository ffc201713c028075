/*
 * Shows the episodes of one playlist as RecyclerView rows and turns taps on those rows into
 * playback, download, selection and playlist requests. The playlist id chosen at construction puts
 * the adapter in one of three modes: remote (rows are radio stations that can be deleted), local
 * (files on the device), or regular (neither flag set, with expandable rows and paging).
 * bindEpisode draws each row from the flags of its ItemInfo, while the click handlers read the row
 * position when the click happens and then either send a key/value map through
 * DataHelper.sendRequest or drive the media session's transport controls. The selected list, each
 * episode's owned flag and the shared episodes list form the state that all handlers and
 * bindEpisode read. A media controller can be passed in or built later through a
 * MediaBrowserCompat connection to MediaPlayerService.
 */
package app.ui.adapters;

import app.melvatra.PodcastDialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.Activities.TutorialActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.CompletionListener;
import com.eldetor.wearcastslibrary.EpisodeCache;
import com.eldetor.wearcastslibrary.ExpandableTextView;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.TimeFormat;
import com.eldetor.wearcastslibrary.ViewHolderAction;

import data.DataHelper;

import app.dialog.AlertBuilder;

import listeners.DragStartListener;

import tasks.NetworkCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import utils.CommonUtils;
import utils.EpisodeStatus;
import utils.ImageUtils;
import utils.PlaybackUtils;
import utils.StorageUtils;
import app.media.util.TextHelper;
import utils.ThemeUtils;

import app.viewmodel.PlaybackViewModel;

public final class EpisodeListAdapter extends RecyclerView.Adapter {

    final Activity activity;
    final Resources resources;

    /**
     * Both flags are fixed at construction by comparing playlistId with resource integers; when
     * both are false the adapter is in regular mode, which is the only mode with expandable rows,
     * row descriptions and paging.
     */
    final boolean isLocal;
    final boolean isRemote;

    /**
     * Starts empty and stays empty when the constructor gets a null queue; it is only handed on to
     * PodcastDialog when the episode sheet opens.
     */
    public List queue = new ArrayList();

    /**
     * The adapter's own copy of the caller's list, so swapItems and deleteRadioStation change only
     * this copy; every position taken from getAdapterPosition indexes into it.
     */
    public final List episodes;

    /**
     * Sent with most requests; a positive id together with the custom playlist sort order turns on
     * the reorder handles (see showPosition).
     */
    final int playlistId;

    /**
     * Holds the episodes whose owned flag toggleSelection has set, and it must stay in step with
     * those flags; while it is non-empty, taps on a row toggle selection instead of expanding it,
     * and bindEpisode hides every play button.
     */
    public final List selected = new ArrayList();
    /**
     * May be null at construction; onPlayButtonClick then builds it through mediaBrowser, and
     * playEpisode needs it to be non-null.
     */
    public MediaControllerCompat mediaController;
    /**
     * Applied to a holder when its reorder handle is pressed, which starts the drag.
     */
    final ViewHolderAction dragHelper;
    /**
     * Read once here, so a later change to this preference shows only in a new adapter;
     * bindEpisode reads the same preference again on its own when it picks the artwork ripple.
     */
    final boolean hideDownload;
    /**
     * Public switch that selects the description trim length and expands every regular row; rows
     * change only when they are rebound after it is set.
     */
    public boolean showDetails;
    /**
     * Controls whether the reorder handle is shown and whether the progress bar keeps its left
     * margin in expanded rows.
     */
    public boolean showPosition;

    final PlaybackViewModel reorderHelper;
    /**
     * Told after every selection toggle so that the host screen can react to the new selection.
     */
    final DragStartListener updateListener;
    /**
     * Called each time the episode sheet opened by onEpisodeInfoClick is dismissed, through either
     * dismiss path.
     */
    final CompletionListener completionListener;
    /**
     * Looked up in the activity once and passed to every snackbar this adapter shows.
     */
    final View rootView;

    /**
     * Created only on the first play tap when no controller exists, and reused on later taps.
     */
    MediaBrowserCompat mediaBrowser;

    /**
     * Once the browser connects, builds mediaController from the session token, so later play taps
     * go straight to playEpisode; playWhenConnected depends on this having run before its delayed
     * check.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();

            if(mediaBrowser != null && mediaBrowser.isConnected()) {
                mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
            }
        }
    };

    /**
     * Copies the episode list and the queue rather than keeping the caller's lists, works out the
     * mode from playlistId, and reads the preferences that stay fixed for the life of the adapter.
     */
    public EpisodeListAdapter(
            Activity activity,
            List episodes,
            MediaControllerCompat mediaController,
            int playlistId,
            List queue,
            PlaybackViewModel reorderHelper,
            ViewHolderAction dragHelper,
            DragStartListener updateListener,
            CompletionListener completionListener
    ) {
        this.activity = activity;
        this.resources = activity.getResources();

        // The copy is sized from the source list and filled at once; the list handed in is never
        // changed by this adapter.
        this.episodes = new ArrayList(episodes.size());
        this.episodes.addAll(episodes);

        this.playlistId = playlistId;
        // Each comparison is made against a resource integer, so the special playlist ids are
        // defined in resources and not in this code.
        this.isRemote = playlistId == this.resources.getInteger(R.integer.remote_playlist_id);
        this.isLocal = playlistId == this.resources.getInteger(R.integer.local_playlist_id);

        this.selected.clear();
        this.mediaController = mediaController;
        this.updateListener = updateListener;
        this.dragHelper = dragHelper;
        this.hideDownload = PrefsHelper.getBoolean2(this.activity, "pref_hide_download_option");

        // && binds tighter than ||, so this is (positive playlistId and custom playlist sort) or
        // (local mode and custom local sort). For example, playlistId 5 with the playlist sort set
        // to custom gives true, while a regular playlist with id 0 gives false whatever its sort
        // order.
        this.showPosition = playlistId > 0 && PrefsHelper.getIntWithDefault(this.activity, "pref_playlist_custom_sort_order", this.resources.getInteger(R.integer.pref_playlist_custom_sort_order)) == this.resources.getInteger(R.integer.sort_order_custom) || this.isLocal && PrefsHelper.getIntWithDefault(this.activity, "pref_local_sort_order", this.resources.getInteger(R.integer.pref_local_sort_order)) == this.resources.getInteger(R.integer.sort_order_custom);

        this.reorderHelper = reorderHelper;
        this.rootView = activity.findViewById(R.id.container);
        this.completionListener = completionListener;

        // A null queue leaves the empty list from the field initializer in place.
        if (queue != null) {
            this.queue.clear();
            this.queue.addAll(queue);
        }
    }

    /**
     * Inflates a row and attaches every listener once per holder; each handler reads
     * holder.getAdapterPosition when it fires, so a recycled holder always acts on the row it
     * currently shows.
     */
    @Override
    public EpisodeViewHolder onCreateViewHolder(
            ViewGroup parent,
            int viewType
    ) {
        View view = CommonUtils.inflate(
                parent,
                R.layout.episode_item_layout);

        final EpisodeViewHolder holder = makeViewHolder(view);

        // A touch on the reorder handle starts a drag through onDragTouch.
        holder.reorderHandle.setOnTouchListener(
                (v, event) -> onDragTouch(
                        holder,
                        v,
                        event));

        // The info button leads, after a network check, to a confirmation that marks the episode
        // as played.
        holder.moreButton.setOnClickListener(
                v -> onReorderClick(
                        holder,
                        view,
                        v));

        // The play_button view shows download-state icons in bindEpisode, so a click on it goes to
        // download handling after a network check.
        holder.playButton.setOnClickListener(
                v -> requestPlayAction(
                        holder,
                        view,
                        v));

        // A long press on the row body opens delete-station confirmation in remote mode and
        // toggles selection in the other modes.
        holder.contentLayout.setOnLongClickListener(
                v -> onEpisodeLongPress(
                        holder,
                        view,
                        v));

        holder.descriptionView.setOnLongClickListener(
                v -> onTitleLongPress(
                        holder,
                        v));

        // The download_button view shows the play/pause icon; a long press on it can send a
        // start-playback request, depending on a preference.
        holder.downloadIcon.setOnLongClickListener(
                v -> onPlayLongPress(
                        holder,
                        view,
                        v));

        // A plain tap on the row body toggles selection while a selection exists, and otherwise
        // expands or collapses a regular row.
        holder.contentLayout.setOnClickListener(
                v -> onEpisodeClick(
                        holder,
                        view,
                        v));

        // A tap on the play/pause icon plays or pauses through the media controller.
        holder.downloadIcon.setOnClickListener(
                v -> onPlayButtonClick(
                        holder,
                        view,
                        v));

        // A tap on the date opens the episode sheet, but only for rows whose getPages value is
        // negative, the same rows that bindEpisode underlines.
        holder.dateView.setOnClickListener(v ->
                onEpisodeInfoClick(
                        holder,
                        view,
                        v));

        return holder;
    }

    private EpisodeViewHolder makeViewHolder(View view) {
        return new EpisodeViewHolder(view);
    }

    /**
     * A press on the handle starts a drag and vibrates once. Returning false leaves the event
     * unconsumed.
     */
    private boolean onDragTouch(
            EpisodeViewHolder holder,
            View v,
            MotionEvent event
    ) {
        // Only the initial press starts a drag; later move and up events pass through untouched.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            handleTapAction(holder);
        }

        return false;
    }

    /**
     * Looks up each row view once. playButton holds R.id.play_button, which shows download-state
     * icons, while downloadIcon holds R.id.download_button, which shows play/pause, so the field
     * names do not match what the views show.
     */
    static class EpisodeViewHolder extends RecyclerView.ViewHolder {

        final TextView titleText;
        final ImageView artwork;
        final ImageView playButton;
        final ImageView moreButton;
        final CircularProgressIndicator progressBar;
        final ImageView downloadIcon;
        final ExpandableTextView descriptionView;
        final ConstraintLayout contentLayout;
        final TextView durationView;
        final ImageView reorderHandle;
        final TextView dateView;
        final LinearProgressIndicator loadMoreBar;

        EpisodeViewHolder(View itemView) {
            super(itemView);

            titleText = itemView.findViewById(R.id.episode_title);
            artwork = itemView.findViewById(R.id.artwork);
            playButton = itemView.findViewById(R.id.play_button);
            moreButton = itemView.findViewById(R.id.info_button);
            progressBar = itemView.findViewById(R.id.progress_bar);
            downloadIcon = itemView.findViewById(R.id.download_button);
            contentLayout = itemView.findViewById(R.id.content_layout);
            descriptionView = itemView.findViewById(R.id.description_view);
            durationView = itemView.findViewById(R.id.episode_duration);
            reorderHandle = itemView.findViewById(R.id.reorder);
            dateView = itemView.findViewById(R.id.episode_date);
            loadMoreBar = itemView.findViewById(R.id.paging_progress_bar);
        }
    }

    /**
     * A position of -1 means the row is not yet placed in the layout, and only a snackbar is
     * shown. Remote rows ignore plain taps, and local rows ignore them unless a selection exists.
     */
    private void onEpisodeClick(
            EpisodeViewHolder holder,
            View parent,
            View view
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            if(!isRemote) {
                if (!selected.isEmpty()) {
                    toggleSelection(position);
                } else {
                    if (!isLocal) {
                        ItemInfo info = (ItemInfo) episodes.get(position);
                        // The locked flag serves as the expanded state that bindEpisode reads
                        // through getLocked.
                        info.setLocked(!info.getLocked());
                        HashMap data =
                                new HashMap<>(3);

                        // The row above is rebound as well as the tapped row; the first row has no
                        // row above it.
                        if (position > 0) {
                            notifyItemChanged(position - 1);
                        }

                        notifyItemChanged(position);

                        // The new expanded state is sent with the id returned by getWidth, which
                        // this adapter uses as the episode id in every request.
                        data.put("_desc_expanded", true);
                        data.put("episodeid", info.getWidth());
                        data.put("expanded", info.getLocked());

                        DataHelper.sendRequest(activity, data);
                    }
                }
            }
        } else {
            CommonUtils.showSnackbar(
                    parent,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * Always returns true, so the long press is consumed and no plain click fires after it, even
     * when the position is not ready.
     */
    private boolean onEpisodeLongPress(
            EpisodeViewHolder holder,
            View parent,
            View view
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            if(isRemote) {
                AlertBuilder builder = new AlertBuilder(activity);

                builder.setMessage(
                        activity.getString(R.string.alert_delete_radio_station));

                builder.setPositiveButton(
                        activity.getString(R.string.yes),
                        (dialog, which) -> {
                            // The position is captured at long-press time and is not read again
                            // when the user confirms.
                            deleteRadioStation(position, dialog, which);
                        });

                builder.setNegativeButton(
                        activity.getString(R.string.no),
                        (dialog, which) -> {
                            dialog.dismiss();
                        });

                builder.show();
            } else {
                toggleSelection(position);
            }
        } else {
            CommonUtils.showSnackbar(
                    parent,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }

        return true;
    }

    /**
     * Reads the ItemInfo before removing it, because the request needs its title and URL. It then
     * removes the object itself from the list and reports the removal at the captured position.
     */
    private void deleteRadioStation(
            int position,
            DialogInterface dialog,
            int which
    ) {
        ItemInfo info = (ItemInfo) episodes.get(position);

        CommonUtils.deleteEpisode(activity, info);

        HashMap data = new HashMap<>(3);

        data.put("_delete_radio_station", true);
        // The station's title comes from getCallback and its address from getImageUrl.
        data.put("title", info.getCallback().getTitle());
        data.put("url", info.getImageUrl().toString());

        DataHelper.sendRequest(activity, data);

        episodes.remove(info);

        notifyItemRemoved(position);
        dialog.dismiss();
    }

    /**
     * Toggles selection in any mode; toggleSelection itself does nothing in remote mode.
     */
    private boolean onTitleLongPress(
            EpisodeViewHolder holder,
            View view
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            toggleSelection(position);
        }

        return true;
    }

    /**
     * Returns true even when the preference is off, so a long press on the icon never falls
     * through to its click handler.
     */
    private boolean onPlayLongPress(
            EpisodeViewHolder holder,
            View parent,
            View v
    ) {
        if (PrefsHelper.getBoolean2(activity, "pref_long_press_playback")) {
            int position = holder.getAdapterPosition();

            if (position > -1) {
                // Any playback that is not stopped is stopped before the new start request is
                // sent.
                if(!PlaybackUtils.isStopped(mediaController)) {
                    mediaController
                            .getTransportControls()
                            .stop();
                }

                // The initial capacity matches the number of keys: three in regular mode, and one
                // more for media_url in remote mode or local_file in local mode.
                HashMap data =
                        new HashMap<>(!isRemote && !isLocal ? 3 : 4);

                data.put("_start_playback", true);
                data.put("episodeid", ((ItemInfo) episodes.get(position)).getWidth());
                data.put("playlistid", playlistId);

                if (isRemote) {
                    data.put("media_url", ((ItemInfo) episodes.get(position)).getImageUrl().toString());
                }

                if(isLocal) {
                    data.put("local_file", ((ItemInfo) episodes.get(position)).getSummary());
                }

                DataHelper.sendRequest(activity, data);

                CommonUtils.showSnackbar(
                        v,
                        rootView,
                        activity.getString(R.string.action_long_press));
            } else {
                CommonUtils.showSnackbar(
                        parent,
                        rootView,
                        activity.getString(R.string.snackbar_not_ready));
            }
        }

        return true;
    }

    /**
     * The network check reports its result as an Object, which handlePlayClick receives as a
     * Boolean.
     */
    private void requestPlayAction(
            EpisodeViewHolder holder,
            View parent,
            View v
    ) {
        CommonUtils.checkNetwork(
                new NetworkCheck(activity),
                isConfirmed -> handlePlayClick(
                        holder,
                        parent,
                        (Boolean) isConfirmed));
    }

    /**
     * Does nothing for a row that is active or featured. Otherwise the branches are checked in
     * this order: a pending download id offers to cancel it; a downloaded episode whose file is
     * gone is reset; a running download shows a notice; an episode not yet downloaded gets the
     * first-time notice, a retry prompt or a new download; and a downloaded episode with its file
     * gets status 8.
     */
    private void handlePlayClick(
            EpisodeViewHolder holder,
            View view,
            Boolean isConfirmed
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            if (isConfirmed) {
                ItemInfo info = (ItemInfo) episodes.get(position);

                if (!info.getActive() && !info.getFeatured()) {
                    int downloadId = DataHelper.getDownloadId(activity, info);

                    // Any positive id from DataHelper means a download is queued, so this branch
                    // comes before every status check.
                    if (downloadId > 0) {
                        AlertBuilder builder = new AlertBuilder(activity);

                        builder.setMessage(
                                activity.getString(R.string.alert_cancel_download));

                        builder.setPositiveButton(
                                activity.getString(R.string.ok),
                                (dialog, which) -> cancelDownload(downloadId, position, dialog, which));

                        builder.setNegativeButton(
                                activity.getString(R.string.cancel),
                                (dialog, which) -> dialog.dismiss());

                        builder.show();
                    } else if (!StorageUtils.fileExists(activity, info.getWidth()) && EpisodeStatus.isDownloaded(info)) {
                        // Marked as downloaded but the file is gone
                        if (info.getImageUrl() != null) {
                            // A stale download record is removed only when the episode has a media
                            // URL; without one, nothing changes and a no-URL snackbar is shown.
                            // The message uses the episode_count plural with a count of one.
                            DataHelper.removeDownload(activity, info);
                            notifyItemChanged(position);

                            CommonUtils.showSnackbar(
                                    view,
                                    rootView,
                                    resources.getQuantityString(R.plurals.episode_count, 1, 1));
                        } else {
                            CommonUtils.showSnackbar(
                                    view,
                                    rootView,
                                    activity.getString(R.string.snackbar_no_media_url));
                        }
                    } else if (EpisodeStatus.isDownloading(info)) {
                        CommonUtils.showSnackbar(
                                view,
                                rootView,
                                activity.getString(R.string.snackbar_downloading));
                    } else if (!EpisodeStatus.isDownloaded(info)) {
                        // The preference defaults to true, so the first tap ever shows this
                        // notice. It is set to false right after show, so the notice appears once
                        // whichever button is chosen; only OK starts the download, and the FAQ
                        // button opens the tutorial instead.
                        if (PrefsHelper.getBooleanWithDefault(activity, "initial_download", true)) {
                            AlertBuilder builder = new AlertBuilder(activity);

                            builder.setMessage(
                                    activity.getString(R.string.alert_initial_download));

                            builder.setPositiveButton(
                                    activity.getString(R.string.ok),
                                    (dialog, which) -> startInitialDownload(info, position, view, dialog, which));

                            builder.setNegativeButton(
                                    activity.getString(R.string.faq),
                                    (dialog, which) -> showFaq(dialog, which));

                            builder.show();

                            PrefsHelper.setValue(activity, "initial_download", Boolean.FALSE);
                        } else if (EpisodeStatus.isDownloadFailed(info)) {
                            AlertBuilder builder = new AlertBuilder(activity);

                            builder.setMessage(
                                    activity.getString(R.string.alert_download_failed));

                            builder.setPositiveButton(
                                    activity.getString(R.string.yes),
                                    (dialog, which) -> retryDownload(info, position, view, dialog, which));

                            builder.setNegativeButton(
                                    activity.getString(R.string.no),
                                    (dialog, which) -> removeFromDownloads(info, position, dialog, which));

                            builder.show();
                        } else if (!EpisodeStatus.isDownloading(info)) {
                            DataHelper.startDownload(activity, info);
                            notifyItemChanged(position);

                            CommonUtils.showSnackbar(
                                    view,
                                    rootView,
                                    activity.getString(R.string.snackbar_download_started));

                            notifyItemChanged(position);
                        }
                    } else {
                        info.setDownloadStatus(8);
                        notifyItemChanged(position);
                    }
                }
            } else {
                CommonUtils.showSnackbar(
                        view,
                        rootView,
                        activity.getString(R.string.snackbar_no_connection));
            }
        } else {
            CommonUtils.showSnackbar(
                    view,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * Cancels by the id captured when the dialog was built, then rebinds the row so that its icon
     * updates.
     */
    private void cancelDownload(
            int downloadId,
            int position,
            DialogInterface dialog,
            int which
    ) {
        DataHelper.cancelDownload(activity, downloadId);
        notifyItemChanged(position);
        dialog.dismiss();
    }

    /**
     * Runs only from the first-time notice's OK button; the preference was already cleared when
     * the notice was shown.
     */
    private void startInitialDownload(
            ItemInfo info,
            int position,
            View view,
            DialogInterface dialog,
            int which
    ) {
        DataHelper.startDownload(activity, info);
        notifyItemChanged(position);

        CommonUtils.showSnackbar(
                view,
                rootView,
                activity.getString(R.string.snackbar_download_started));

        dialog.dismiss();
    }

    /**
     * Opens TutorialActivity with the action "faq" and closes the dialog that offered it.
     */
    private void showFaq(
            DialogInterface dialog,
            int which
    ) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.setAction("faq");
        activity.startActivity(intent);
        dialog.dismiss();
    }

    private void showFaqFromNotice(
            DialogInterface dialog,
            int which
    ) {
        Intent intent = new Intent(activity, TutorialActivity.class);
        intent.setAction("faq");
        activity.startActivity(intent);
        dialog.dismiss();
    }

    /**
     * The one-time notice opens on top while the retry still goes ahead, so a download restarts
     * whether or not the user reads the notice.
     */
    private void retryDownload(
            ItemInfo info,
            int position,
            View view,
            DialogInterface dialog,
            int which
    ) {
        // Show the failed download notice only once
        if (!PrefsHelper.getBoolean2(activity, "download_failed_notice_shown")) {
            AlertBuilder builder = new AlertBuilder(activity);

            builder.setMessage(
                    activity.getString(R.string.alert_download_failed_notice));

            builder.setPositiveButton(
                    activity.getString(R.string.ok),
                    (noticeDialog, noticeWhich) -> noticeDialog.dismiss());

            builder.setNegativeButton(
                    activity.getString(R.string.faq),
                    (noticeDialog, noticeWhich) -> showFaqFromNotice(noticeDialog, noticeWhich));

            builder.show();

            // Set only after show is called, so every later retry skips the notice.
            PrefsHelper.setValue(activity, "download_failed_notice_shown", Boolean.TRUE);
        }

        DataHelper.startDownload(activity, info);
        notifyItemChanged(position);

        CommonUtils.showSnackbar(
                view,
                rootView,
                activity.getString(R.string.snackbar_download_started));

        dialog.dismiss();
    }

    /**
     * Asks for the episode to be deleted from the download playlist without marking it played, and
     * resets the local status to download_status_none at once, so the row shows the download icon
     * again before any reply arrives.
     */
    private void removeFromDownloads(
            ItemInfo info,
            int position,
            DialogInterface dialog,
            int which
    ) {
        HashMap data = new HashMap<>(5);

        data.put("_getplaylistepisodes", true);
        data.put("delete", true);
        data.put("markplayed", false);
        data.put("episodeid", info.getWidth());
        data.put("playlistid", resources.getInteger(R.integer.download_playlist_id));

        DataHelper.sendRequest(activity, data);

        info.setDownloadStatus(resources.getInteger(R.integer.download_status_none));
        notifyItemChanged(position);
        dialog.dismiss();
    }

    /**
     * With a controller, playback starts at once. Without one, a browser bound to
     * MediaPlayerService is created or reconnected, and the play request is retried once after the
     * delay.
     */
    private void onPlayButtonClick(
            EpisodeViewHolder holder,
            View parent,
            View v
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            if(mediaController != null) {
                playEpisode(holder);
            } else {
                if(mediaBrowser == null) {
                    // The application context keeps the browser from holding a reference to the
                    // activity.
                    mediaBrowser = new MediaBrowserCompat(
                            activity.getApplicationContext(),
                            new ComponentName(activity, MediaPlayerService.class),
                            connectionCallback,
                            null);

                    mediaBrowser.connect();
                } else if(!mediaBrowser.isConnected()) {
                    mediaBrowser.connect();
                }

                // Give the media browser time to connect before playing
                CommonUtils.getHandler().postDelayed(() -> playWhenConnected(holder, parent), 1000);
            }
        } else {
            CommonUtils.showSnackbar(
                    parent,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * If the connection is not ready within the delay, only a snackbar is shown; the connection
     * callback still sets mediaController later, so the next tap plays directly.
     */
    private void playWhenConnected(
            EpisodeViewHolder holder,
            View parent
    ) {
        if(mediaBrowser.isConnected() && mediaBrowser != null) {
            playEpisode(holder);
        } else {
            CommonUtils.showSnackbar(
                    parent,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * Opens PodcastDialog under the tag "external_podcast" with the episode, the queue and the
     * full list. Nothing happens for rows whose getPages value is zero or more.
     */
    private void onEpisodeInfoClick(
            EpisodeViewHolder holder,
            View parent,
            View view
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            ItemInfo info = (ItemInfo) episodes.get(position);

            if (info.getPages() < 0) {
                PodcastDialog dialog = PodcastDialog.newInstanceWithEpisodes(info, queue, episodes);

                dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), "external_podcast");

                // Both dismiss paths report completion and then close the sheet; when getDialog
                // returns null right after show, only this custom listener is attached.
                dialog.setDismissListener(() -> releaseSheet(dialog));

                if (dialog.getDialog() != null) {
                    dialog.getDialog().setOnDismissListener(dialogInterface -> onSheetDismissed(dialog, dialogInterface));
                }
            }
        } else {
            CommonUtils.showSnackbar(
                    parent,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * Completion is reported before dismiss, and any exception thrown by dismiss is printed and
     * swallowed, so the listener runs whatever the sheet's state.
     */
    private void releaseSheet(PodcastDialog dialog) {
        completionListener.onCompleted();

        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as releaseSheet, for the platform dialog's own dismiss event.
     */
    private void onSheetDismissed(
            PodcastDialog dialog,
            DialogInterface dialogInterface
    ) {
        completionListener.onCompleted();

        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a non-null mediaController. An episode can be played if it has a media URL or if the
     * adapter shows the local playlist. Tapping the current episode toggles between pause and
     * play; tapping any other episode stops playback, hands the whole list to the service and then
     * starts this episode.
     */
    private void playEpisode(EpisodeViewHolder holder) {
        int position = holder.getAdapterPosition();
        ItemInfo info = (ItemInfo) episodes.get(position);

        if (info.getImageUrl() != null || playlistId == resources.getInteger(R.integer.local_playlist_id)) {
            int playbackState = PlaybackUtils.getState(mediaController);

            if (PlaybackUtils.isCurrentEpisode(activity, info, mediaController)) {
                if (PlaybackUtils.isPlaying(playbackState)) {
                    mediaController
                            .getTransportControls()
                            .pause();
                } else if (PlaybackUtils.isPaused(playbackState)) {
                    mediaController
                            .getTransportControls()
                            .play();
                } else if (PlaybackUtils.getCurrentItem(mediaController) != null) {
                    mediaController
                            .getTransportControls()
                            .play();
                }
            } else {
                if(!PlaybackUtils.isStopped(mediaController)) {
                    mediaController
                            .getTransportControls()
                            .stop();
                }

                int index = 0;

                // Clears only the first row found active or featured and then stops. For example,
                // with rows 0 to 4 and row 3 active, index reaches 3, that row's flags are cleared
                // and row 3 is rebound.
                for (ItemInfo e: (List<ItemInfo>) episodes) {
                    if (e.getActive() || e.getFeatured()) {
                        e.setActive(false);
                        e.setFeatured(false);
                        notifyItemChanged(index);
                        break;
                    }

                    index++;
                }

                // Lists longer than max_direct_update_size are put in the shared EpisodeCache and
                // only the playlist id travels in the bundle; shorter lists go in the bundle under
                // "episodes". The capacity of 1 or 2 matches those keys.
                HashMap data = new HashMap<>(episodes.size() > resources.getInteger(R.integer.max_direct_update_size) ? 1 : 2);

                data.put("playlistid", playlistId);

                if(episodes.size() > resources.getInteger(R.integer.max_direct_update_size)) {
                    EpisodeCache.getInstance().setEpisodes(episodes);
                } else {
                    data.put("episodes", episodes);
                }

                // The list update is sent before the start_playback action, so the service
                // receives the list before it is asked to play from it.
                mediaController
                        .getTransportControls()
                        .sendCustomAction("update_episodes", CommonUtils.toBundle(data));

                data = new HashMap(2);

                data.put("playlistid", playlistId);
                data.put("play_episode", info);

                mediaController
                        .getTransportControls()
                        .sendCustomAction("start_playback", CommonUtils.toBundle(data));
            }
        } else {
            CommonUtils.showSnackbar(
                    holder.itemView,
                    rootView,
                    activity.getString(R.string.snackbar_no_episode));
        }
    }

    /**
     * Saves the current in-memory order. Local playlists send the titles joined, each followed by
     * "O.o"; for example titles A and B give "AO.oBO.o". Other playlists send the ids in list
     * order with orders starting at 1, so three episodes give orders [1, 2, 3].
     */
    public void saveOrder(int pos) {
        HashMap data = new HashMap(isLocal ? 3 : 4);

        data.put("_reorder_playlists", true);

        if(isLocal) {
            StringBuilder orderBuilder = new StringBuilder();

            for (ItemInfo e: (List<ItemInfo>) episodes) {
                orderBuilder.append(e.getTitle()).append("O.o");
            }

            data.put("local_sort_order", orderBuilder.toString());
        } else {
            List episodeIds = new ArrayList(episodes.size());
            List orders = new ArrayList(episodes.size());

            int order = 1;

            for (ItemInfo e: (List<ItemInfo>) episodes) {
                episodeIds.add(e.getWidth());
                orders.add(order++);
            }

            data.put("episodeids", episodeIds);
            data.put("orders", orders);
        }

        data.put("playlistid", playlistId);

        DataHelper.sendRequest(activity, data);

        CommonUtils.vibrate(activity, 20);
    }

    /**
     * Changes only the in-memory order and the rows on screen; saveOrder has to be called to store
     * the new order. Both rows are rebound after the move so that their contents match their new
     * places.
     */
    public void swapItems(
            int toPosition,
            int fromPosition
    ) {
        Collections.swap(
                episodes,
                toPosition,
                fromPosition);

        notifyItemMoved(toPosition, fromPosition);
        notifyItemChanged(toPosition);
        notifyItemChanged(fromPosition);
    }

    /**
     * The mark-played confirmation is shown only after the network check reports a connection.
     */
    private void onReorderClick(
            EpisodeViewHolder holder,
            View parent,
            View v
    ) {
        CommonUtils.checkNetwork(
                new NetworkCheck(activity),
                isConfirmed -> confirmRemoveFromPlaylist(
                        holder,
                        parent,
                        (Boolean) isConfirmed));
    }

    /**
     * Starts the drag through dragHelper and then vibrates as feedback.
     */
    private void handleTapAction(EpisodeViewHolder holder) {
        dragHelper.apply(holder);
        CommonUtils.vibrate(activity, 20);
    }

    /**
     * Without a connection, a snackbar is shown instead of the dialog; a row that is not ready
     * gets the not-ready snackbar.
     */
    private void confirmRemoveFromPlaylist(
            EpisodeViewHolder holder,
            View view,
            Boolean isConfirmed
    ) {
        int position = holder.getAdapterPosition();

        if (position > -1) {
            if (isConfirmed) {
                AlertBuilder builder = new AlertBuilder(activity);

                builder.setMessage(
                        activity.getString(R.string.alert_mark_played));

                builder.setPositiveButton(
                        activity.getString(R.string.yes),
                        (dialog, which) -> markEpisodePlayed(position, dialog, which));

                builder.setNegativeButton(
                        activity.getString(R.string.no),
                        (dialog, which) -> dialog.dismiss());

                builder.show();
            } else {
                CommonUtils.showSnackbar(
                        view,
                        rootView,
                        activity.getString(R.string.snackbar_no_connection));
            }
        } else {
            CommonUtils.showSnackbar(
                    view,
                    rootView,
                    activity.getString(R.string.snackbar_not_ready));
        }
    }

    /**
     * Only sends the request and leaves the row as it is; the position is the one captured when
     * the dialog was built.
     */
    private void markEpisodePlayed(
            int position,
            DialogInterface dialog,
            int which
    ) {
        HashMap data = new HashMap<>(4);

        data.put("_phone_menu_action", true);
        data.put("mark_played", true);
        data.put("playlistid", playlistId);
        data.put("episodeids", CommonUtils.getEpisodeIds((ItemInfo) episodes.get(position)));

        DataHelper.sendRequest(activity, data);

        dialog.dismiss();
    }

    /**
     * Rebuilds every visual property of the row on each bind, because holders are reused; a
     * property set in one branch is reset in the other so that nothing carries over from the row a
     * holder showed before.
     */
    public void bindEpisode(
            EpisodeViewHolder holder,
            int position
    ) {
        ItemInfo info = (ItemInfo) episodes.get(position);
        String episodeTitle;

        // The description is preferred as the row title, and the title is used when the
        // description is empty.
        if(!TextUtils.isEmpty(info.getDescription())) {
            episodeTitle = info.getDescription();
        } else {
            episodeTitle = info.getTitle();
        }

        // The download id, thumbnail, accent colour and file check are looked up once per bind and
        // used by several branches below.
        int existingDownload = DataHelper.getDownloadId(activity, info);
        RoundedBitmapDrawable icon = ImageUtils.getThumbnail(activity, info);
        // The accent colour comes from the thumbnail, so each row is tinted to match its own
        // artwork.
        int accentColor = ThemeUtils.getAccentColor(activity, icon);

        boolean fileExists = StorageUtils.fileExists(activity, info.getWidth());

        holder.titleText.setText(episodeTitle);

        int titleColor;
        int durationColor;

        if(!isRemote && !isLocal) {
            holder.titleText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        } else {
            holder.titleText.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        // Rows whose getSelected flag is set use blue for the title, date, description, download
        // icon and more button; other rows use theme colours and the accent colour.
        if (info.getSelected()) {
            titleColor = ThemeUtils.getColor(activity, R.color.blue);
            ThemeUtils.setTint(
                    holder.downloadIcon,
                    titleColor);
            holder.dateView.setTextColor(titleColor);
            durationColor = titleColor;
            holder.descriptionView.setTextColor(titleColor);
            holder.contentLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ThemeUtils.setTint(holder.moreButton, titleColor);
        } else {
            // Clears any blue tint left on the more button from a selected row this holder showed
            // before.
            holder.moreButton.clearColorFilter();

            titleColor = ThemeUtils.getColor(activity, R.color.primary);
            durationColor = ThemeUtils.getColor(activity, R.color.seconday);

            ThemeUtils.setTint(
                    holder.downloadIcon,
                    accentColor);
            holder.dateView.setTextColor(accentColor);
            holder.contentLayout.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.descriptionView.setTextColor(ThemeUtils.getColor(activity, R.color.on_surface));
        }

        // Underlines the date exactly for the rows whose date opens the episode sheet; the else
        // branch clears only the underline bit and keeps the other paint flags.
        if(info.getPages() < 0) {
            holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            holder.dateView.setPaintFlags(holder.dateView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }

        holder.titleText.setTextColor(titleColor);
        holder.durationView.setTextColor(durationColor);
        // showDetails chooses between the two trim lengths from resources.
        holder.descriptionView.trimLength = resources.getInteger(showDetails ? R.integer.trim_length_show : R.integer.trim_length_hide);
        holder.moreButton.setContentDescription(activity.getString(R.string.episode_info_description, episodeTitle));
        holder.reorderHandle.setContentDescription(activity.getString(R.string.reorder_episode_description, episodeTitle));

        holder.artwork.setImageDrawable(icon);
        // Shows play when the row is neither active nor featured, and pause otherwise; the content
        // description follows the same rule.
        holder.downloadIcon.setImageDrawable(
                CommonUtils.getDrawable(
                        activity,
                        (!info.getActive() && !info.getFeatured() ? R.drawable.play_arrow : R.drawable.pause)));

        holder.downloadIcon.setContentDescription(activity.getString((!info.getActive() && !info.getFeatured() ? R.string.play_description : R.string.pause_description), info.getDescription()));

        // The first matching status decides the icon: a failed download first, then a pending
        // download id, which outranks the download and missing-file states.
        if(!info.getActive() && !info.getFeatured()) {
            if (EpisodeStatus.isDownloadFailed(info)) {
                holder.playButton.setImageDrawable(CommonUtils.getDrawable(activity, R.drawable.error));
                holder.playButton.setBackground(null);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.playButton.setContentDescription(activity.getString(R.string.download_failed, episodeTitle));
                holder.playButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else if (existingDownload > 0) {
                holder.playButton.setImageDrawable(CommonUtils.getDrawable(activity, R.drawable.delete));
                holder.playButton.setBackground(null);
                holder.downloadIcon.setVisibility(View.INVISIBLE);
                holder.playButton.setContentDescription(activity.getString(R.string.delete_offline_data, episodeTitle));
                holder.playButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else if (!EpisodeStatus.isDownloaded(info) && !isLocal && !isRemote || EpisodeStatus.isDownloadFailed(info)) {
                holder.playButton.setImageDrawable(CommonUtils.getDrawable(activity, EpisodeStatus.isDownloading(info) ? R.drawable.schedule : R.drawable.download));
                holder.playButton.setBackground(null);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.playButton.setContentDescription(activity.getString(R.string.download_data, episodeTitle));
                holder.playButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else if (EpisodeStatus.isDownloaded(info) && !fileExists) {
                holder.playButton.setImageDrawable(CommonUtils.getDrawable(activity, R.drawable.download_error));
                holder.playButton.setBackground(null);
                holder.playButton.setForeground(null);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.playButton.setContentDescription(activity.getString(R.string.missing_offline_data, episodeTitle));
                holder.playButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            } else {
                // With nothing to report, the button shows no image and is hidden from
                // accessibility services.
                holder.playButton.setBackground(null);
                holder.playButton.setImageDrawable(null);
                holder.downloadIcon.setVisibility(View.VISIBLE);
                holder.playButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
        } else {
            holder.playButton.setBackground(null);
            holder.downloadIcon.setVisibility(View.VISIBLE);
        }

        // The play button is hidden for active or featured rows, local rows, rows without a media
        // URL, while a selection exists, or when the hide-download preference is on.
        if(info.getActive() || info.getFeatured() || isLocal || !selected.isEmpty() || info.getImageUrl() == null || hideDownload) {
            holder.playButton.setVisibility(View.GONE);
        } else {
            holder.playButton.setVisibility(View.VISIBLE);
        }

        holder.progressBar.setIndicatorColor(accentColor);
        holder.progressBar.setTrackColor(ThemeUtils.adjustColor(activity, accentColor, 0.45f));

        // Remote rows and rows shown during a selection get no artwork ripple; active or featured
        // rows get the light ripple.
        if(!isRemote) {
            if (!selected.isEmpty()) {
                holder.artwork.setForeground(null);
            } else if (!info.getActive() && !info.getFeatured()) {
                // Grouped as isLocal or (downloaded, no pending download, and either the file
                // exists or the hide-download preference is on). Such rows get the light ripple
                // only when getHeight is positive, and no ripple otherwise; all other rows get the
                // regular ripple.
                if (isLocal || EpisodeStatus.isDownloaded(info) && existingDownload <= 0 && (fileExists || PrefsHelper.getBoolean2(activity, "pref_hide_download_option"))) {
                    holder.artwork.setForeground(info.getHeight() > 0 ? CommonUtils.getDrawable(activity, R.drawable.button_ripple_light_circle) : null);
                } else {
                    holder.artwork.setForeground(CommonUtils.getDrawable(activity, R.drawable.button_ripple_circle));
                }
            } else {
                holder.artwork.setForeground(CommonUtils.getDrawable(activity, R.drawable.button_ripple_light_circle));
            }
        } else {
            holder.artwork.setForeground(null);
        }

        // In remote mode a featured row shows a spinning bar. In other modes a featured row not
        // yet usable offline spins, except in local mode; otherwise the bar shows getHeight
        // against getDuration, or 0 for an active row with no value yet.
        if(isRemote) {
            if(info.getFeatured()) {
                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(true);
            } else {
                holder.progressBar.setVisibility(View.INVISIBLE);
            }
        } else if (info.getFeatured() && !isLocal && (!EpisodeStatus.isDownloaded(info) || !fileExists)) {
            holder.progressBar.setVisibility(View.VISIBLE);
            holder.progressBar.setIndeterminate(true);
        } else {
            if (info.getHeight() <= 0 && !info.getActive()) {
                holder.progressBar.setIndeterminate(false);
                holder.progressBar.setVisibility(View.INVISIBLE);
                holder.artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            } else {
                if (info.getHeight() > 0) {
                    holder.progressBar.setMax(info.getDuration());
                    holder.progressBar.setProgress(info.getHeight());
                } else {
                    holder.progressBar.setProgress(0);
                }

                holder.progressBar.setVisibility(View.VISIBLE);
                holder.progressBar.setIndeterminate(false);
                holder.artwork.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
                // The spoken percentage is getSpeed times 100, rounded up; for example 0.423 gives
                // 43.
                holder.artwork.setContentDescription(activity.getString(R.string.playback_status_description, (int) Math.ceil(info.getSpeed() * 100.0f), info.getTitle()));
            }
        }

        holder.reorderHandle.setVisibility(showPosition ? View.VISIBLE : View.GONE);

        Drawable baseBackground =
                DrawableCompat.wrap(CommonUtils.getDrawable(
                        activity,
                        R.drawable.selectable_item_background));

        // Without mutate, tinting one row's background could change the shared state of other
        // drawables loaded from the same resource.
        baseBackground.mutate();
        holder.contentLayout.setBackground(baseBackground);

        ViewGroup.MarginLayoutParams progressParams =
                (ViewGroup.MarginLayoutParams) holder.progressBar.getLayoutParams();

        // Regular rows are expanded when details are on for every row or when the row is locked
        // open; local and remote rows always use the compact layout.
        if (!isLocal && !isRemote && (showDetails || info.getLocked())) {
            // Owned rows, the current selection, are tinted teal. Inactive rows use 0.68 when
            // expanded only by the lock and 0.75 when showDetails is on; active rows use 0.60.
            if (info.getOwned()) {
                DrawableCompat.setTint(
                        baseBackground,
                        ThemeUtils.getColor(activity, R.color.teal));
            } else if (!info.getActive() && !info.getFeatured()) {
                DrawableCompat.setTint(
                        baseBackground,
                        ThemeUtils.adjustColor(activity, accentColor, !showDetails ? 0.68f : 0.75f));
            } else {
                DrawableCompat.setTint(
                        baseBackground,
                        ThemeUtils.adjustColor(activity, accentColor, 0.60f));
            }

            holder.descriptionView.setText(TextHelper.describeEvent(info));
            holder.descriptionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            holder.descriptionView.setVisibility(View.VISIBLE);

            // The date line shows the title from getCallback and is hidden when that title is
            // empty.
            if(!TextUtils.isEmpty(info.getCallback().getTitle())) {
                holder.dateView.setText(info.getCallback().getTitle());
                holder.dateView.setVisibility(View.VISIBLE);
            } else {
                holder.dateView.setVisibility(View.GONE);
            }

            holder.moreButton.setVisibility(View.VISIBLE);
            holder.titleText.setMaxLines(2);

            holder.titleText.setContentDescription(activity.getString(R.string.episode_title_description, episodeTitle));

            // The progress bar's left margin is dropped when the reorder handle is shown.
            progressParams.setMargins(
                    showPosition ? 0 : resources.getDimensionPixelSize(R.dimen.horizontal_space),
                    0,
                    0,
                    0);

            holder.contentLayout.setPadding(
                    0,
                    resources.getDimensionPixelSize(R.dimen.content_spacing_half),
                    0,
                    resources.getDimensionPixelSize(R.dimen.vertical_space));

            // A duration of zero or less hides the duration line.
            if (info.getDuration() > 0) {
                holder.durationView.setText(TimeFormat.formatDuration(info.getDuration()));
                holder.durationView.setVisibility(View.VISIBLE);
            } else {
                holder.durationView.setVisibility(View.GONE);
            }
        } else {
            if(info.getOwned()) {
                DrawableCompat.setTint(
                        baseBackground,
                        ThemeUtils.getColor(activity, R.color.teal));
            } else if (!info.getActive() && !info.getFeatured()) {
                DrawableCompat.setTint(
                        baseBackground,
                        ThemeUtils.adjustColor(activity, accentColor, 0.75f));
            } else {
                DrawableCompat.setTint(baseBackground, ThemeUtils.adjustColor(activity, accentColor, 0.60f));
            }

            holder.descriptionView.setVisibility(View.GONE);
            holder.descriptionView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.moreButton.setVisibility(View.GONE);
            holder.durationView.setVisibility(View.GONE);
            holder.dateView.setVisibility(View.GONE);
            holder.titleText.setMaxLines(1);

            if (!isRemote && !isLocal) {
                holder.titleText.setContentDescription(activity.getString(R.string.episode_list_description, episodeTitle));
            }

            progressParams.setMargins(0, 0, 0, 0);

            holder.contentLayout.setPadding(
                    resources.getDimensionPixelSize(R.dimen.horizontal_space_small),
                    resources.getDimensionPixelSize(R.dimen.content_spacing_small),
                    0,
                    resources.getDimensionPixelSize(R.dimen.vertical_space_small));
        }

        // The margins set on progressParams take effect only after they are applied here.
        holder.progressBar.setLayoutParams(progressParams);

        // Called in this order, so the progress bar ends up drawn above both icons.
        holder.playButton.bringToFront();
        holder.downloadIcon.bringToFront();
        holder.progressBar.bringToFront();

        // Request the next page when the last row of a full page is bound
        if(!isLocal && !isRemote && !info.getChecked() && position >= resources.getInteger(R.integer.max_episode_count_shown) - 1 && position == getItemCount() - 1) {
            // For example, with max_episode_count_shown at 20, binding position 19 of 20 items
            // asks for items from start 20 with "end" set to the page size of 20. Rows whose
            // getChecked flag is set never start a request.
            HashMap data = new HashMap(5);

            data.put("_getplaylistepisodes", true);
            data.put("playlistid", playlistId);
            data.put("start", getItemCount());
            data.put("end", resources.getInteger(R.integer.max_episode_count_shown));
            data.put("paging", true);

            DataHelper.sendRequest(activity, data);

            // The branch condition already makes the item count at least the page size, so the bar
            // is shown on this last row.
            holder.loadMoreBar.setVisibility(getItemCount() > resources.getInteger(R.integer.max_episode_count_shown) - 1 ? View.VISIBLE : View.GONE);
        } else {
            holder.loadMoreBar.setVisibility(View.GONE);
        }
    }

    /**
     * Does nothing in remote mode. It flips the owned flag and adds the episode to or removes it
     * from selected in the same step, so the list and the flags stay in step.
     */
    void toggleSelection(int position) {
        if(!isRemote) {
            ItemInfo episode = (ItemInfo) episodes.get(position);

            if (episode.getOwned()) {
                episode.setOwned(false);
                selected.remove(episode);
            } else {
                episode.setOwned(true);
                selected.add(episode);
            }

            updateListener.onSelectionChanged();

            // Sizes 0 and 1 are where selection mode starts or ends, and bindEpisode hides every
            // play button and clears artwork ripples while selected is non-empty. In those cases
            // the whole list is redrawn when EpisodeStatus.needsFullRefresh agrees; otherwise only
            // the toggled row is rebound.
            if (selected.size() < 2 && EpisodeStatus.needsFullRefresh(episodes)) {
                notifyDataSetChanged();
            } else {
                notifyItemChanged(position);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Counts the adapter's own copy, so removals and swaps made here show up at once.
        return episodes.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever returns EpisodeViewHolder.
        bindEpisode((EpisodeViewHolder) holder, position);
    }
}
