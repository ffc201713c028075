/*
 * Binds a list of ItemInfo episodes into RecyclerView rows and handles taps on each row's
 * subtitle, play button, download button and body. bindEpisode derives each row's colors, icons,
 * padding and visibility from the episode's flags and download state. Each click handler reads the
 * row position at click time, changes the episode or calls DownloadHelper, then calls
 * notifyItemChanged so bindEpisode redraws that row. Long-presses, and body clicks while
 * selectedItems is non-empty, go through toggleSelection, which keeps selectedItems and each
 * episode's getOwned flag in step and notifies the DragStartListener.
 */
package app.ui.adapters;

import app.dialog.AlertBuilder;
import listeners.DragStartListener;
import app.melvatra.PodcastDialog;
import app.task.BackgroundTask;
import app.download.DownloadHelper;
import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.DownloadUtils;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.ExpandableTextView;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class EpisodeListAdapter3 extends RecyclerView.Adapter {
    /**
     * Holds the playlist chooser opened by onDownloadConfirmed, so that dismissPlaylistDialog and
     * onPlaylistSelected can close it; it is null until the chooser is first shown.
     */
    AlertDialog dialog;
    final DragStartListener listener;
    /**
     * Public and reassignable: the Category list offered when adding an episode and passed to
     * PodcastDialog. It starts empty, and while empty the play-button path only shows a snackbar.
     */
    public List playlists;
    /**
     * Episodes currently selected. While it is non-empty, a body click toggles selection instead
     * of flipping the lock flag.
     */
    public final List selectedItems;
    public final List items;
    final Activity activity;
    /**
     * Read once here, so the download button in bindEpisode ignores later preference changes,
     * while the artwork overlay check there reads the preference again on every bind.
     */
    public final boolean hideDownloadOption;
    final Resources r;

    public EpisodeListAdapter3(Activity activity, List list, DragStartListener listener) {
        this.playlists = new ArrayList();
        this.dialog = null;
        this.selectedItems = new ArrayList();
        this.activity = activity;
        this.r = activity.getResources();
        // Copies the caller's list, so later additions or removals on that list do not change what
        // this adapter shows.
        this.items = new ArrayList(list.size());
        this.items.addAll(list);
        this.listener = listener;
        this.selectedItems.clear();
        this.hideDownloadOption = PrefsHelper.getBoolean2(activity, "pref_hide_download_option");
    }

    /**
     * RecyclerView reuses holders, so every property set here is also reset in the opposite branch
     * (visibility, underline flag, compound drawable, foreground); otherwise a row would keep
     * state from the episode it showed before.
     */
    public void bindEpisode(EpisodeListAdapter3.EpisodeViewHolder holder, int position) {
        int textColor;
        int durationColor;
        ItemInfo episode = (ItemInfo)this.items.get(position);
        holder.titleView.setText(episode.getTitle());
        if(!TextUtils.isEmpty(episode.getCallback().getTitle())) {
            holder.subtitleView.setText(episode.getCallback().getTitle());
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        ViewGroup.MarginLayoutParams progressParams = (ViewGroup.MarginLayoutParams)holder.progressView.getLayoutParams();
        // mutate() gives this row its own drawable state, so tinting it below does not also tint
        // other rows that load the same resource.
        Drawable background = DrawableCompat.wrap(WearCastsUtils.getDrawable(this.activity, 2131231120));
        background.mutate();
        holder.container.setBackground(background);
        RoundedBitmapDrawable artwork = ArtworkLoader.getArtworkDrawable(this.activity, episode);
        holder.artworkView.setImageDrawable(artwork);
        // Derived once from the artwork and reused for the background blend, the unselected
        // subtitle color and the progress ring colors.
        int artworkColor = ThemeColors.getAdaptiveIconColor(this.activity, artwork);
        holder.detailsView.setText(TextHelper.describeEvent(episode));
        // getOwned is the flag toggleSelection flips, so selected rows get a fixed tint and other
        // rows get the artwork color blended with a 0.75 factor.
        if(episode.getOwned()) {
            DrawableCompat.setTint(background, ThemeColors.getColorRes(this.activity, 2131099802));
        }
        else {
            DrawableCompat.setTint(background, ThemeColors.blendColor(this.activity, artworkColor, 0.75f));
        }
        holder.detailsView.setVisibility(View.VISIBLE);
        holder.titleView.setMaxLines(2);
        holder.durationView.setVisibility(View.VISIBLE);
        holder.subtitleView.setVisibility(TextUtils.isEmpty(episode.getCallback().getTitle()) ? View.GONE : View.VISIBLE);
        holder.titleView.setContentDescription(this.activity.getString(2131951652, new Object[]{episode.getTitle()}));
        progressParams.setMargins(this.r.getDimensionPixelSize(2131166011), 0, 0, 0);
        holder.container.setPadding(0, this.r.getDimensionPixelSize(2131166016), 0, this.r.getDimensionPixelSize(2131166013));
        // A positive price switches the subtitle's leading icon, its left padding, the play icon
        // and, further down, the subtitle's left margin.
        if(episode.getPrice() > 0) {
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(2131231018, 0, 0, 0);
            holder.subtitleView.setPadding(this.r.getDimensionPixelSize(2131166032), this.r.getDimensionPixelSize(2131166033), this.r.getDimensionPixelSize(2131166031), this.r.getDimensionPixelSize(2131166030));
            holder.playButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, 2131230979));
        }
        else {
            holder.playButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, 2131230968));
            holder.subtitleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            holder.subtitleView.setPadding(0, this.r.getDimensionPixelSize(2131166033), this.r.getDimensionPixelSize(2131166031), this.r.getDimensionPixelSize(2131166030));
        }
        // A zero or negative duration hides the duration text instead of formatting it.
        if(episode.getDuration() > 0) {
            holder.durationView.setText(DateUtils.formatDuration(episode.getDuration()));
            holder.durationView.setVisibility(View.VISIBLE);
        }
        else {
            holder.durationView.setVisibility(View.GONE);
        }
        // Underline the subtitle when tapping it opens the external podcast dialog
        if(episode.getPages() < 0) {
            holder.subtitleView.setPaintFlags(holder.subtitleView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        }
        else {
            holder.subtitleView.setPaintFlags(holder.subtitleView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        holder.progressView.setLayoutParams(progressParams);
        holder.playButton.setContentDescription(this.activity.getString(2131951644, new Object[]{episode.getTitle()}));
        // getSelected rows use one color for the title, subtitle, details and duration; other rows
        // color the subtitle from the artwork and share a separate color between details and
        // duration.
        if(episode.getSelected()) {
            textColor = ThemeColors.getColorRes(this.activity, 2131099790);
            holder.subtitleView.setTextColor(textColor);
            holder.container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.detailsView.setTextColor(textColor);
            durationColor = textColor;
        }
        else {
            textColor = ThemeColors.getColorRes(this.activity, 2131100511);
            durationColor = ThemeColors.getColorRes(this.activity, 2131100464);
            holder.subtitleView.setTextColor(artworkColor);
            holder.container.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            holder.detailsView.setTextColor(ThemeColors.getColorRes(this.activity, 2131100464));
        }
        holder.titleView.setTextColor(textColor);
        holder.durationView.setTextColor(durationColor);
        ThemeColors.tintImageView(holder.playButton, textColor);
        // The download button takes the first state that matches: an active download id, then in
        // progress, then not successful or file present, then the remaining case of successful
        // with the file missing.
        int downloadId = DownloadHelper.findDownloadId(this.activity, episode);
        boolean fileExists = AppFiles.episodeFileExists(this.activity, episode.getWidth());
        holder.downloadButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        if(downloadId > 0) {
            holder.downloadButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, 2131231098));
            ImageView downloadButton = holder.downloadButton;
            int visibility = episode.getImageUrl() == null ? View.GONE : View.VISIBLE;
            downloadButton.setVisibility(visibility);
            holder.downloadButton.setBackground(null);
            holder.downloadButton.setContentDescription(this.activity.getString(2131951649, new Object[]{episode.getTitle()}));
        }
        else if(DownloadUtils.isInProgress(episode)) {
            holder.downloadButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, 2131231099));
            ImageView downloadButton = holder.downloadButton;
            int visibility = episode.getImageUrl() == null ? View.GONE : View.VISIBLE;
            downloadButton.setVisibility(visibility);
            holder.downloadButton.setBackground(null);
            holder.downloadButton.setContentDescription(this.activity.getString(2131951686, new Object[]{episode.getTitle()}));
        }
        else if(!DownloadUtils.isSuccessful(episode) || fileExists) {
            if(DownloadUtils.isSuccessful(episode) && !DownloadUtils.isFailed(episode)) {
                holder.downloadButton.setVisibility(View.GONE);
                holder.downloadButton.setImageDrawable(null);
                holder.downloadButton.setBackground(null);
                holder.downloadButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            }
            else {
                ImageView downloadButton = holder.downloadButton;
                int icon = DownloadUtils.isFailed(episode) ? 2131231093 : 2131231089;
                downloadButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, icon));
                int visibility = episode.getImageUrl() == null ? View.GONE : View.VISIBLE;
                downloadButton.setVisibility(visibility);
                holder.downloadButton.setBackground(null);
                holder.downloadButton.setContentDescription(this.activity.getString(2131951658, new Object[]{episode.getTitle()}));
                holder.downloadButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            }
        }
        else {
            // Reached only when the download is successful and the file is missing; this is the
            // only branch that hideDownloadOption also hides.
            holder.downloadButton.setImageDrawable(WearCastsUtils.getDrawable(this.activity, 2131231090));
            ImageView downloadButton = holder.downloadButton;
            int visibility = this.hideDownloadOption || episode.getImageUrl() == null ? View.GONE : View.VISIBLE;
            downloadButton.setVisibility(visibility);
            holder.downloadButton.setBackground(null);
            holder.downloadButton.setContentDescription(this.activity.getString(2131951657, new Object[]{episode.getTitle()}));
        }
        // With no active download id, a successful episode whose file is missing gets the overlay
        // unless the preference hides downloads; otherwise the overlay depends on getHeight. All
        // other episodes always get the first overlay.
        if(DownloadUtils.isSuccessful(episode) && downloadId <= 0) {
            if(!fileExists && !PrefsHelper.getBoolean2(this.activity, "pref_hide_download_option")) {
                holder.artworkView.setForeground(WearCastsUtils.getDrawable(this.activity, 2131230954));
            }
            else {
                holder.artworkView.setForeground(episode.getHeight() > 0 ? WearCastsUtils.getDrawable(this.activity, 2131230953) : null);
            }
        }
        else {
            holder.artworkView.setForeground(WearCastsUtils.getDrawable(this.activity, 2131230954));
        }
        // getHeight is drawn as progress against the duration: with a duration of 3600 and a
        // height of 900, the ring fills a quarter. INVISIBLE rather than GONE keeps the ring's
        // layout space.
        if(episode.getHeight() > 0) {
            holder.progressView.setIndicatorColor(artworkColor);
            holder.progressView.setTrackColor(ThemeColors.blendColor(this.activity, artworkColor, 0.45f));
            holder.progressView.setVisibility(View.VISIBLE);
            holder.progressView.setMax(episode.getDuration());
            holder.progressView.setProgress(episode.getHeight());
        }
        else {
            holder.progressView.setVisibility(View.INVISIBLE);
        }
        // Left margin follows the same price test as the icon above, so the text clears the
        // leading drawable only when it is present.
        ViewGroup.MarginLayoutParams subtitleParams = (ViewGroup.MarginLayoutParams)holder.subtitleView.getLayoutParams();
        subtitleParams.setMargins(this.r.getDimensionPixelSize(episode.getPrice() > 0 ? 2131165345 : 2131165344), 0, 0, 0);
        holder.subtitleView.setLayoutParams(subtitleParams);
        // bringToFront moves a view to the end of its parent's child list, so when these views
        // share a parent, the one called later draws above the earlier ones and the progress ring
        // ends up on top.
        holder.downloadButton.bringToFront();
        holder.playButton.bringToFront();
        holder.progressView.bringToFront();
    }

    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * The cast holds because onCreateViewHolder only creates EpisodeViewHolder instances.
     */
    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        this.bindEpisode(((EpisodeListAdapter3.EpisodeViewHolder)viewHolder), position);
    }

    /**
     * Listeners are attached once per holder and resolve getAdapterPosition when clicked, so a
     * recycled holder acts on the item it currently shows, not the one it was created for.
     */
    @Override  // androidx.recyclerview.widget.RecyclerView$Adapter
    public EpisodeListAdapter3.EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = WearCastsUtils.inflateViewInGroup(parent, 2131558570);
        EpisodeListAdapter3.EpisodeViewHolder holder = new EpisodeListAdapter3.EpisodeViewHolder(itemView);
        holder.subtitleView.setOnClickListener(clickedView -> this.showExternalPodcastDialog(holder, clickedView));
        holder.playButton.setOnClickListener(clickedView -> this.onPlayButtonClick(holder, itemView, clickedView));
        holder.downloadButton.setOnClickListener(clickedView -> this.onDownloadButtonClick(holder, clickedView));
        holder.container.setOnLongClickListener(clickedView -> this.onItemLongClick(holder, clickedView));
        holder.container.setOnClickListener(clickedView -> this.onItemClick(holder, clickedView));
        return holder;
    }

    /**
     * Negative-button handler for the remove-from-playlists prompt.
     */
    private static void dismissDialog(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Closes the chooser stored in dialog.
     */
    private void dismissPlaylistDialog(View view) {
        this.dialog.dismiss();
    }

    /**
     * Runs after the background task. A false result or a missing position (-1) only shows a
     * snackbar. The checks are ordered: an active download asks to cancel, a successful download
     * with a missing file calls playEpisode, an in-progress download only informs, an unsuccessful
     * one starts a download, and a successful one with its file present has setLimit(8) applied.
     */
    private void onDownloadAction(EpisodeListAdapter3.EpisodeViewHolder holder, View view, Boolean result) {
        int position = holder.getAdapterPosition();
        if(position > -1) {
            if(result.booleanValue()) {
                ItemInfo episode = (ItemInfo)this.items.get(position);
                int downloadId = DownloadHelper.findDownloadId(this.activity, episode);
                if(downloadId > 0) {
                    AlertBuilder builder = new AlertBuilder(this.activity);
                    builder.setMessage(this.activity.getString(2131951708));
                    // downloadId and position are captured when the prompt opens and used
                    // unchanged when it is confirmed.
                    builder.setPositiveButton(this.activity.getString(2131952203), (DialogInterface dialogInterface, int which) -> this.cancelDownload(downloadId, position, dialogInterface, which));
                    builder.setNegativeButton(this.activity.getString(2131951850), EpisodeListAdapter3::dismissOnCancel).show();
                    return;
                }
                if(DownloadUtils.isSuccessful(episode) && !AppFiles.episodeFileExists(this.activity, episode.getWidth())) {
                    DownloadHelper.playEpisode(this.activity, episode);
                    this.notifyItemChanged(position);
                    // The plural string is resolved with a count of 1, and that count is also
                    // passed as its format argument.
                    WearCastsUtils.showSnackbar(view, this.r.getQuantityString(2131820545, 1, new Object[]{1}));
                    return;
                }
                if(DownloadUtils.isInProgress(episode)) {
                    WearCastsUtils.showSnackbar(view, this.activity.getString(2131951720));
                    return;
                }
                if(!DownloadUtils.isSuccessful(episode)) {
                    DownloadHelper.downloadEpisode(this.activity, episode);
                    this.notifyItemChanged(position);
                    WearCastsUtils.showSnackbar(view, this.activity.getString(2131951719));
                    return;
                }
                episode.setLimit(8);
                this.notifyItemChanged(position);
                return;
            }
            WearCastsUtils.showSnackbar(view, this.activity.getString(2131951842));
            return;
        }
        WearCastsUtils.showSnackbar(view, this.activity.getString(2131951977));
    }

    /**
     * Runs BackgroundTask asynchronously and passes its Boolean result, with the tapped download
     * button as the snackbar anchor, to onDownloadAction.
     */
    private void onDownloadButtonClick(EpisodeListAdapter3.EpisodeViewHolder holder, View view) {
        WearCastsUtils.runAsync(new BackgroundTask(this.activity), result -> this.onDownloadAction(holder, view, ((Boolean)result)));
    }

    /**
     * Play-button result handler. The tests run in order: false result, missing position, empty
     * playlists, positive price (prompts to remove from playlists), more than one playlist (opens
     * a chooser), and exactly one playlist (adds the episode to it directly).
     */
    private void onDownloadConfirmed(EpisodeListAdapter3.EpisodeViewHolder holder, View view, Boolean result) {
        if(result.booleanValue()) {
            int position = holder.getAdapterPosition();
            if(position > -1) {
                ItemInfo episode = (ItemInfo)this.items.get(position);
                if(!this.playlists.isEmpty()) {
                    if(episode.getPrice() > 0) {
                        AlertBuilder builder = new AlertBuilder(this.activity);
                        builder.setMessage(this.activity.getString(2131951914));
                        builder.setPositiveButton(this.activity.getString(2131951921), (DialogInterface dialogInterface, int which) -> this.removeFromPlaylists(episode, position, dialogInterface, which));
                        builder.setNegativeButton(this.activity.getString(2131951904), EpisodeListAdapter3::dismissDialog).show();
                        return;
                    }
                    if(this.playlists.size() > 1) {
                        View dialogView = WearCastsUtils.inflateView(this.activity, 2131558457);
                        View.inflate(this.activity, 2131558457, null);
                        AlertBuilder builder = new AlertBuilder(this.activity);
                        builder.setView(dialogView);
                        // The dialog's close button dismisses it through the dialog field, so the
                        // field must be set before it is tapped; builder.show() below does that.
                        dialogView.findViewById(2131361873).setOnClickListener(clickedView -> this.dismissPlaylistDialog(clickedView));
                        ListView listView = dialogView.findViewById(2131361875);
                        listView.setAdapter(new ChoiceListAdapter(this.activity, this.playlists));
                        listView.setOnItemClickListener((AdapterView<?> parent, View itemView, int which, long id) -> this.onPlaylistSelected(listView, episode, view, position, parent, itemView, which, id));
                        // Storing the shown dialog lets onPlaylistSelected and the close button
                        // dismiss it. Opening another chooser replaces the stored reference.
                        this.dialog = builder.show();
                    }
                    else {
                        DownloadHelper.addEpisodeToPlaylist(this.activity, episode, ((Category)this.playlists.get(0)).getId());
                        // Snackbar shown with a duration of 2000.
                        WearCastsUtils.showSnackbar(view, this.r.getQuantityString(2131820546, 1, new Object[]{1, ((Category)this.playlists.get(0)).getName()}), 2000);
                        // setLevel records the chosen playlist id on the episode before the row is
                        // redrawn.
                        episode.setLevel(((Category)this.playlists.get(0)).getId());
                        this.notifyItemChanged(position);
                    }
                }
                else {
                    WearCastsUtils.showSnackbar(view, this.activity.getString(2131951773));
                }
            }
            else {
                WearCastsUtils.showSnackbar(view, this.activity.getString(2131951977));
            }
        }
        else {
            WearCastsUtils.showSnackbar(view, this.activity.getString(2131951842));
        }
    }

    /**
     * Negative-button handler for the cancel-download prompt.
     */
    private static void dismissOnCancel(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Always returns true, which consumes the long-press so the row's click listener does not also
     * fire.
     */
    private boolean onItemLongClick(EpisodeListAdapter3.EpisodeViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if(position > -1) {
            this.toggleSelection(position);
            return true;
        }
        WearCastsUtils.showSnackbar(view, this.activity.getString(2131951977));
        return true;
    }

    /**
     * Unlike the download button, the snackbar anchor here is the whole row view, not the tapped
     * button.
     */
    private void onPlayButtonClick(EpisodeListAdapter3.EpisodeViewHolder holder, View itemView, View clickedView) {
        WearCastsUtils.runAsync(new BackgroundTask(this.activity), result -> this.onDownloadConfirmed(holder, itemView, ((Boolean)result)));
    }

    /**
     * The playlist id comes from listView.getItemAtPosition(which), and the snackbar name comes
     * from playlists.get(which).
     */
    private void onPlaylistSelected(ListView listView, ItemInfo episode, View view, int position, AdapterView parent, View itemView, int which, long id) {
        Category category = (Category)listView.getItemAtPosition(which);
        DownloadHelper.addEpisodeToPlaylist(this.activity, episode, category.getId());
        WearCastsUtils.showSnackbar(view, this.r.getQuantityString(2131820546, 1, new Object[]{1, ((Category)this.playlists.get(which)).getName()}), 2000);
        episode.setLevel(category.getId());
        this.notifyItemChanged(position);
        this.dialog.dismiss();
    }

    /**
     * With no selection active, a click flips the episode's lock flag and rebinds the row. While
     * anything is selected, clicks extend or shrink the selection instead.
     */
    private void onItemClick(EpisodeListAdapter3.EpisodeViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if(position > -1) {
            if(!this.selectedItems.isEmpty()) {
                this.toggleSelection(position);
            }
            else {
                ItemInfo episode = (ItemInfo)this.items.get(position);
                episode.setLocked(!episode.getLocked());
                this.notifyItemChanged(position);
            }
        }
        else {
            WearCastsUtils.showSnackbar(view, this.activity.getString(2131951977));
        }
    }

    /**
     * Opens only when getPages() is negative, the same test bindEpisode uses to underline the
     * subtitle. The cast requires the host activity to be a FragmentActivity.
     */
    private void showExternalPodcastDialog(EpisodeListAdapter3.EpisodeViewHolder holder, View view) {
        int position = holder.getAdapterPosition();
        if(position > -1) {
            if(((ItemInfo)this.items.get(position)).getPages() < 0) {
                PodcastDialog.newInstance(((ItemInfo)this.items.get(position)), this.playlists).show(((FragmentActivity)this.activity).getSupportFragmentManager(), "external_podcast");
            }
        }
        else {
            WearCastsUtils.showSnackbar(view, this.activity.getString(2131951977));
        }
    }

    /**
     * Removes the download by id, redraws the captured position, then closes the prompt.
     */
    private void cancelDownload(int downloadId, int position, DialogInterface dialogInterface, int which) {
        DownloadHelper.removeDownload(this.activity, downloadId);
        this.notifyItemChanged(position);
        dialogInterface.dismiss();
    }

    /**
     * Sends a three-entry map through DownloadHelper.sendToPhone, then sets the price to 0
     * locally. After the rebind the row shows the non-price icon and padding, and the next play
     * tap goes to the playlist path instead of this prompt.
     */
    private void removeFromPlaylists(ItemInfo episode, int position, DialogInterface dialogInterface, int which) {
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("_phone_menu_action", true);
        map.put("remove_from_playlists", true);
        map.put("episodeids", WearCastsUtils.getIdList(episode));
        DownloadHelper.sendToPhone(this.activity, map);
        episode.setPrice(0);
        this.notifyItemChanged(position);
        dialogInterface.dismiss();
    }

    /**
     * Keeps getOwned and selectedItems in step. remove(Object) matches by equals, and the listener
     * is told before the row is redrawn.
     */
    void toggleSelection(int position) {
        ItemInfo episode = (ItemInfo)this.items.get(position);
        if(episode.getOwned()) {
            episode.setOwned(false);
            this.selectedItems.remove(episode);
        }
        else {
            episode.setOwned(true);
            this.selectedItems.add(episode);
        }
        this.listener.onSelectionChanged();
        this.notifyItemChanged(position);
    }

    /**
     * Looks up the row's child views once, so binding does not repeat findViewById.
     */
    static class EpisodeViewHolder extends RecyclerView.ViewHolder {
        final ImageView artworkView;
        final ExpandableTextView detailsView;
        final ImageView downloadButton;
        final TextView durationView;
        final ConstraintLayout container;
        final ImageView playButton;
        final CircularProgressIndicator progressView;
        final TextView subtitleView;
        final TextView titleView;

        EpisodeViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(2131362567);
            this.artworkView = itemView.findViewById(2131362566);
            this.downloadButton = itemView.findViewById(2131362561);
            this.progressView = itemView.findViewById(2131362565);
            this.container = itemView.findViewById(2131362563);
            this.detailsView = itemView.findViewById(2131362560);
            this.durationView = itemView.findViewById(2131362562);
            this.subtitleView = itemView.findViewById(2131362564);
            this.playButton = itemView.findViewById(2131362559);
        }
    }

}
