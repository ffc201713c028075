/*
 * Shows one episode list and keeps it in step with both the playback service and the phone. The
 * list is loaded in a fixed order. onResume connects a MediaBrowserCompat, and onConnected builds
 * a MediaControllerCompat and registers controllerCallback, which then rewrites individual rows
 * from playback-state extras. A load then follows: requestRefresh starts a timeout timer and
 * checks connectivity, and onConnectionChanged asks the phone for episodes. The reply reaches
 * onDataChanged, which cancels the timer and creates or refills the shared adapter. Menu actions
 * pass the same connectivity check before onMenuItemAction shows a dialog; its button callbacks
 * change adapter.selected, local preferences and files, or send key maps to the phone.
 */
package app.player;

import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.MenuCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.ItemTouchHelper;

import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.eldetor.wearcasts.Activities.TutorialActivity;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.CenterSmoothScroller;
import com.eldetor.wearcastslibrary.CompletionListener;
import com.eldetor.wearcastslibrary.FeedListCache;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcastslibrary.ViewHolderAction;

import androidx.activity.result.contract.ActivityResultContracts;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataMap;

import app.ui.adapters.EpisodeListAdapter;
import app.ui.adapters.ChoiceListAdapter;
import app.ui.callbacks.EpisodeReorderCallback;
import app.dialog.AlertBuilder;
import app.download.DownloadHelper;
import app.download.LocalFileUtils;
import listeners.DragStartListener;
import app.task.BackgroundTask;
import app.task.ContentSyncTask;
import app.task.LoadRadioStationsTask;
import app.media.util.AppFiles;
import app.media.util.DownloadUtils;
import app.media.util.NotificationHelper;
import app.media.util.PlaybackStates;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.viewmodel.BaseSettingsActivity;
import app.viewmodel.PlaybackViewModel;
import podcast.tasks.AutoDownloadTask;
import podcast.tasks.EpisodeActionTask;
import podcast.tasks.LoadUploadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Episode list screen for one playlist, the local-files list or the radio list, chosen by the
 * playlistid argument. It stays bound to MediaPlayerService to mirror playback on each row, and
 * sends most changes to the phone as key/value maps through DownloadHelper.sendToPhone, then waits
 * for the phone's reply in onDataChanged().
 */
public final class PlaylistFragment extends Fragment implements DataClient.OnDataChangedListener, DragStartListener, ViewHolderAction,
        CompletionListener {
    /**
     * Host activity, set once in onCreate; almost every method dereferences it, so none of them
     * may run before onCreate.
     */
    Activity activity;
    /**
     * Timeout for a pending phone request, started by requestRefresh for non-radio lists. It is
     * cancelled when a "_sendplaylistepisodes" reply arrives, on pause, before a new refresh and
     * in loadPlaylistEpisodes. If it finishes first, the screen is switched to its offline state.
     */
    CountDownTimer refreshTimer;
    /**
     * Id from the "playlistid" argument. It is compared with resource integers to choose the list
     * kind and the menu layout. Its sign also matters: positive ids get the sort submenu and
     * negative ids get the hide item.
     */
    int playlistId;
    /**
     * Stays null until the first list arrives, either in onDataChanged or in updateEpisodeList.
     * Its episodes and selected lists are shared state read by the menu code, the bulk actions and
     * the playback callbacks, so most callers check it for null first.
     */
    EpisodeListAdapter adapter;
    MediaBrowserCompat mediaBrowser;
    MediaControllerCompat mediaController;
    /**
     * Created together with the adapter on the first phone reply; apply() relies on it to start a
     * drag.
     */
    ItemTouchHelper itemTouchHelper;
    /**
     * True when playlistId equals the local-files resource id. It switches sort keys, the
     * position-saving rule and the menu items.
     */
    boolean isLocal;
    /**
     * True for the radio list, which is loaded on the watch by LoadRadioStationsTask instead of
     * being requested from the phone.
     */
    boolean isRadio;
    /**
     * Registered in onCreate, because the Activity Result API needs registration before the
     * fragment starts. It delivers to onFilesPicked and is cleared in onDestroy.
     */
    androidx.activity.result.ActivityResultLauncher filePickerLauncher;
    PlaybackViewModel playbackViewModel;
    BaseSettingsActivity baseSettings;
    Resources resources;
    View snackbarAnchor;
    RecyclerView recyclerView;
    LinearProgressIndicator progressIndicator;
    ConstraintLayout rootLayout;
    TextView emptyText;
    TextView tutorialLink;
    ImageView emptyImage;
    /**
     * Holds the custom-view dialog shown most recently. The view click handlers, addRadioStation,
     * renamePlaylist and onPlaylistChosen dismiss it through this field, so each of them must run
     * while that dialog is the current one.
     */
    androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * Category entries from the "playlists" argument, minus those with a negative sort order. They
     * feed the add-to-playlist chooser and the prefill of the rename dialog.
     */
    final List playlists = new ArrayList();
    /**
     * Reacts to session updates for the row whose index the service reports in "list_position".
     * Each handler ignores updates when the adapter is missing, when the index is out of range, or
     * when the update carries another playlist's id.
     */
    final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(final Bundle extras) {
            super.onExtrasChanged(extras);
            if (PlaylistFragment.this.adapter == null) {
                return;
            }

            // Bundle.getInt returns 0 for a missing key, so an extras bundle without
            // "list_position" targets the first row, as long as the playlist id also matches.
            final int index = extras.getInt("list_position");

            if (WearCastsUtils.isValidIndex(PlaylistFragment.this.adapter.episodes, index) && PlaylistFragment.this.playlistId == extras.getInt("playlistid")) {
                final ItemInfo episode = (ItemInfo) PlaylistFragment.this.adapter.episodes.get(index);
                // The playback position travels under the key built from the package name plus
                // ".position", and it is stored on the episode through setHeight so the row can
                // draw progress.
                episode.setHeight(extras.getInt(PlaylistFragment.this.activity.getPackageName() + ".position"));
                PlaylistFragment.this.adapter.notifyItemChanged(index);

                // Progress ticks hide the scrollbar; onScrollChanged turns it back on as soon as
                // the user scrolls.
                if (PlaylistFragment.this.recyclerView.isVerticalScrollBarEnabled()) {
                    PlaylistFragment.this.recyclerView.setVerticalScrollBarEnabled(false);
                }
            }
        }

        @Override
        public void onPlaybackStateChanged(final PlaybackStateCompat playbackStateCompat) {
            super.onPlaybackStateChanged(playbackStateCompat);

            // Playback states without extras carry no row index or playlist id, so they cannot be
            // matched to a row.
            if (playbackStateCompat == null || playbackStateCompat.getExtras() == null) {
                return;
            }

            if (PlaylistFragment.this.adapter == null) {
                return;
            }

            final int position = playbackStateCompat.getExtras().getInt("list_position");

            if (WearCastsUtils.isValidIndex(PlaylistFragment.this.adapter.episodes, position) && PlaylistFragment.this.playlistId == playbackStateCompat.getExtras().getInt("playlistid")) {
                final ItemInfo episode = (ItemInfo) PlaylistFragment.this.adapter.episodes.get(position);

                // The cases are the standard PlaybackStateCompat values: 3 playing, 7 error, 0
                // none, 1 stopped, 2 paused and 8 connecting. Other states change nothing.
                switch (playbackStateCompat.getState()) {
                    // Playing: the row becomes active and stops showing the connecting state, and
                    // its duration is read from the controller. The menu is rebuilt because the
                    // local list's repeat item appears only while the controller is playing.
                    case 3: {
                        episode.setActive(true);
                        episode.setFeatured(false);
                        episode.setDuration(PlaybackStates.getDurationMs(PlaylistFragment.this.mediaController));
                        PlaylistFragment.this.adapter.notifyItemChanged(position);
                        PlaylistFragment.this.activity.invalidateOptionsMenu();
                        break;
                    }
                    // Error: the snackbar text is a fixed string for "ioexception", the raw
                    // message for any other non-empty message, and a generic string when the
                    // message is empty.
                    case 7: {
                        episode.setActive(false);
                        episode.setFeatured(false);
                        if (!TextUtils.isEmpty(playbackStateCompat.getErrorMessage())) {
                            if (playbackStateCompat.getErrorMessage().equals("ioexception")) {
                                WearCastsUtils.showSnackbar(PlaylistFragment.this.rootLayout, PlaylistFragment.this.snackbarAnchor, PlaylistFragment.this.activity.getString(2131951711));
                            } else {
                                WearCastsUtils.showSnackbar(PlaylistFragment.this.rootLayout, PlaylistFragment.this.snackbarAnchor, playbackStateCompat.getErrorMessage().toString());
                            }
                        } else {
                            WearCastsUtils.showSnackbar(PlaylistFragment.this.rootLayout, PlaylistFragment.this.snackbarAnchor, PlaylistFragment.this.activity.getString(2131951977));
                        }
                        PlaylistFragment.this.adapter.notifyItemChanged(position);
                        PlaylistFragment.this.activity.invalidateOptionsMenu();
                        break;
                    }
                    // No state: the current date string is stored through setNotes and the row is
                    // deselected.
                    case 0: {
                        episode.setNotes(new Date().toString());
                        episode.setSelected(false);
                        PlaylistFragment.this.adapter.notifyItemChanged(position);
                        break;
                    }
                    // Stopped and paused share this branch. The position goes back to 0 when a
                    // local episode stops and saving local positions is off, or when the extras
                    // carry "clear"; the "clear" case also resets the shared playback view model.
                    case 1:
                    case 2: {
                        if (playbackStateCompat.getState() == 1 && PlaylistFragment.this.isLocal && !PrefsHelper.getBoolean2(PlaylistFragment.this.activity, "pref_local_save_position")) {
                            episode.setHeight(0);
                        } else if (playbackStateCompat.getExtras() != null && playbackStateCompat.getExtras().getBoolean("clear")) {
                            episode.setHeight(0);
                            PlaylistFragment.this.playbackViewModel.reset();
                        }

                        // After an I/O failure the row gets the resource limit value through
                        // setLimit, whatever the state was.
                        if (Objects.equals(playbackStateCompat.getErrorMessage(), "ioexception")) {
                            episode.setLimit(PlaylistFragment.this.resources.getInteger(2131427363));
                        }

                        episode.setActive(false);
                        episode.setFeatured(false);
                        PlaylistFragment.this.adapter.notifyItemChanged(position);
                        PlaylistFragment.this.activity.invalidateOptionsMenu();
                        break;
                    }
                    // Connecting: the row is marked featured and inactive until a playing or error
                    // state follows.
                    case 8: {
                        episode.setActive(false);
                        episode.setFeatured(true);
                        PlaylistFragment.this.adapter.notifyItemChanged(position);
                        break;
                    }
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            if (PlaylistFragment.this.mediaController != null) {
                PlaylistFragment.this.mediaController.unregisterCallback(PlaylistFragment.this.controllerCallback);
            }

            if (PlaylistFragment.this.mediaBrowser != null && PlaylistFragment.this.mediaBrowser.isConnected()) {
                PlaylistFragment.this.mediaBrowser.disconnect();
            }
        }
    };
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();

            // The callback can arrive after the browser was disconnected or cleared in onPause or
            // onResume, and then the session token would not be usable.
            if (PlaylistFragment.this.mediaBrowser == null || !PlaylistFragment.this.mediaBrowser.isConnected()) {
                return;
            }

            PlaylistFragment.this.mediaController = new MediaControllerCompat(PlaylistFragment.this.activity, PlaylistFragment.this.mediaBrowser.getSessionToken());
            PlaylistFragment.this.mediaController.registerCallback(PlaylistFragment.this.controllerCallback);

            if (PlaylistFragment.this.isRadio) {
                PlaylistFragment.this.loadPlaylistEpisodes();
            } else {
                PlaylistFragment.this.requestRefresh();
            }
        }
    };

    /**
     * Categories with a negative sort order are filtered out of the playlists list in onCreate, so
     * they never appear as targets for adding episodes.
     */
    private static boolean isSpecialPlaylist(Category category) {
        return category.getSortOrder() < 0;
    }

    /**
     * Receives the LoadUploadTask result and discards it; the task only needs to run.
     */
    private static void ignoreResult(final Boolean result) {

    }

    /**
     * Result code -1 is Activity.RESULT_OK, so a cancelled picker changes nothing. A
     * multi-selection arrives as ClipData and a single file as getData. Each URI is handed to
     * LocalFileUtils.addFile, the added count is shown as a plural message for five seconds, and
     * the files are synced.
     */
    private void onFilesPicked(final androidx.activity.result.ActivityResult result) {
        if (result.getResultCode() != -1) {
            return;
        }

        // The count is taken before any file is added, so the check below can tell that the list
        // was empty and that these are its first files.
        final int beforeCount = LocalFileUtils.getFileCount(this.activity);
        final Intent data = result.getData();
        final ClipData clipData = data.getClipData();
        if (clipData != null) {
            final int fileCount = clipData.getItemCount();
            for (int i = 0; i < fileCount; ++i) {
                LocalFileUtils.addFile(this.activity, clipData.getItemAt(i).getUri());
            }

            WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getResources().getQuantityString(2131820548, fileCount, fileCount), 5000);
        } else {
            LocalFileUtils.addFile(this.activity, data.getData());
            WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getResources().getQuantityString(2131820548, 1, 1), 5000);
        }

        // Only the change from zero files to some files starts LoadUploadTask. Later additions
        // rely on the syncFiles call alone.
        if (beforeCount == 0) {
            WearCastsUtils.runAsync(new LoadUploadTask(this.activity), loaded -> ignoreResult((Boolean) loaded));
        }

        LocalFileUtils.syncFiles(this.activity);
    }

    /**
     * Restores the scrollbar that the progress callback hides, on any scroll of the list.
     */
    private void onScrollChanged(final View view, final int scrollX, final int scrollY, final int oldScrollX, final int oldScrollY) {
        if (!this.recyclerView.isVerticalScrollBarEnabled()) {
            this.recyclerView.setVerticalScrollBarEnabled(true);
        }
    }

    /**
     * Negative button of the auto-download prompt: the phone is told to keep auto-download off for
     * playlists, marked as a phone settings change.
     */
    private void saveDefaultSettings(final DialogInterface dialogInterface, final int which) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        hashMap.put("_settings_phone", true);
        hashMap.put("auto_download_playlist", false);
        DownloadHelper.sendToPhone(this.activity, hashMap);
        dialogInterface.dismiss();
    }

    /**
     * Posted with a 500 ms delay from onDataChanged, which gives the layout manager time to lay
     * out the new rows before the scroll starts.
     */
    private void smoothScrollTo(final RecyclerView.SmoothScroller scroller) {
        this.recyclerView.getLayoutManager().startSmoothScroll(scroller);
    }

    private void openTutorial(final View view) {
        this.startActivity(new Intent(this.activity, TutorialActivity.class));
    }

    /**
     * Receives the row positions returned by AutoDownloadTask and redraws just those rows, not the
     * whole list.
     */
    private void notifyItemsChanged(final List list) {
        if (list.isEmpty()) {
            return;
        }
        for (final Integer position : (List<Integer>) list) {
            this.adapter.notifyItemChanged(position);
        }
    }

    /**
     * Has no empty check of its own; its one caller, scheduleItemsRefresh, returns early on an
     * empty list.
     */
    private void refreshItemsNow(final List list) {
        for (final Integer position : (List<Integer>) list) {
            this.adapter.notifyItemChanged(position);
        }
    }

    /**
     * Redraws the rows returned by EpisodeActionTask in one delayed post, and the delay grows with
     * the number of rows. For example, 5 rows wait 5 × 1000 = 5000 ms, while 10 rows use the
     * shorter step and wait 10 × 700 = 7000 ms.
     */
    private void scheduleItemsRefresh(final List list) {
        if (list.isEmpty()) {
            return;
        }

        final Handler mainHandler = WearCastsUtils.getMainHandler();
        final Runnable runnable = () -> refreshItemsNow(list);
        final long delayPerItem;
        if (list.size() > 7) {
            delayPerItem = 700L;
        } else {
            delayPerItem = 1000L;
        }
        mainHandler.postDelayed(runnable, list.size() * delayPerItem);
    }

    /**
     * Positive button of the auto-download prompt. It enables the setting on the phone, shows a
     * message that depends on the premium check, and asks for a fresh list four seconds later,
     * after the phone has had time to act.
     */
    private void onAutoDownloadConfirmed(final DialogInterface dialogInterface, final int which) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        hashMap.put("_settings_phone", true);
        hashMap.put("auto_download_playlist", true);
        DownloadHelper.sendToPhone(this.activity, hashMap);
        WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(WearCastsUtils.isPremiumSelected(this.activity) ? 2131951706 : 2131951705), 8000);
        WearCastsUtils.getMainHandler().postDelayed(this::requestRefresh, 4000L);
        dialogInterface.dismiss();
    }

    /**
     * Second confirmation for an empty selection; processSelectedItems then downloads every
     * episode in the list.
     */
    private void onRemoveConfirmed(final DialogInterface dialogInterface, final int which) {
        this.processSelectedItems(true);
        dialogInterface.dismiss();
    }

    private static void dismissDialog(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Button of the first-time download explanation. With nothing selected the action would cover
     * the whole list, so a further confirmation is shown; with a selection the chosen episodes are
     * downloaded at once. The first dialog is dismissed in both cases.
     */
    private void confirmOrProcessSelection(final List list, final DialogInterface dialogInterface, final int which) {
        if (list.isEmpty()) {
            final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
            alertBuilder.setMessage(this.activity.getString(2131951896));
            alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface2, which2) -> onRemoveConfirmed(dialogInterface2, which2));
            alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface2, which2) -> dismissDialog(dialogInterface2, which2));
            alertBuilder.show();
        } else {
            this.processSelectedItems(true);
        }
        dialogInterface.dismiss();
    }

    /**
     * Opens the tutorial with the "faq" action. When the fragment is no longer added, a snackbar
     * is shown instead of starting the activity.
     */
    private void onOpenFaqClicked(final DialogInterface dialogInterface, final int which) {
        final Intent intent = new Intent(this.activity, TutorialActivity.class);
        intent.setAction("faq");
        if (this.isAdded()) {
            this.activity.startActivity(intent);
        } else {
            WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951977));
        }
        dialogInterface.dismiss();
    }

    private void onDeleteConfirmed(final DialogInterface dialogInterface, final int which) {
        this.processSelectedItems(true);
        dialogInterface.dismiss();
    }

    private static void ignoreDialog(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Runs one second after the hide request is sent, and restarts the app through
     * WearCastsUtils.restartApp.
     */
    private void requestScheduledSync() {
        WearCastsUtils.restartApp(this.activity);
    }

    /**
     * Asks the phone to hide this playlist by id, then schedules the restart so the phone has a
     * moment to apply the change.
     */
    private void onHidePlaylistConfirmed(final DialogInterface dialogInterface, final int which) {
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        hashMap.put("_hide_playlist", true);
        hashMap.put("playlistid", this.playlistId);
        DownloadHelper.sendToPhone(this.activity, hashMap);
        WearCastsUtils.getMainHandler().postDelayed(this::requestScheduledSync, 1000L);
        dialogInterface.dismiss();
    }

    private static void cancelDialog(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Despite its name, this is the confirm action for clearing local files. It deletes all local
     * files, cancels three notifications by their resource ids, and requests a fresh list.
     */
    private void closeDialog(final DialogInterface dialogInterface, final int which) {
        LocalFileUtils.deleteAll(this.activity);
        NotificationHelper.cancel(this.activity, this.resources.getInteger(2131427373));
        NotificationHelper.cancel(this.activity, this.resources.getInteger(2131427371));
        NotificationHelper.cancel(this.activity, this.resources.getInteger(2131427372));
        this.requestRefresh();
        dialogInterface.dismiss();
    }

    private static void closeDialogUnused(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Opens the picker from the first-time upload notice; getPickerIntent is passed true, as in
     * the direct launch in onMenuItemAction.
     */
    private void launchFilePicker(final DialogInterface dialogInterface, final int which) {
        this.filePickerLauncher.launch(LocalFileUtils.getPickerIntent(true));
        dialogInterface.dismiss();
    }

    /**
     * Second button of the upload notice: it opens the tutorial while the fragment is attached,
     * and otherwise shows a snackbar.
     */
    private void openTutorialOrWarn(final DialogInterface dialogInterface, final int which) {
        if (this.isAdded()) {
            this.startActivity(new Intent(this.activity, TutorialActivity.class));
        } else {
            WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951977));
        }
        dialogInterface.dismiss();
    }

    private void dismissMenuDialog(final View view) {
        this.dialog.dismiss();
    }

    /**
     * Applied to each episode from the selection after it has been added to another playlist.
     */
    private static void clearQueuedFlag(final ItemInfo episode) {
        episode.setOwned(false);
    }

    /**
     * Item click in the playlist chooser. The Category at the clicked position supplies the
     * target, whose sort order is passed to addEpisodesToPlaylist. The plural message shows the
     * episode count and the playlist name. The selection is then cleared, the list and menu are
     * redrawn, and the chooser closes.
     */
    private void onPlaylistChosen(final ListView listView, final List list, final List selection, final AdapterView adapterView, final View view, final int position, final long id) {
        final Category category = (Category) listView.getItemAtPosition(position);
        DownloadHelper.addEpisodesToPlaylist(this.activity, list, category.getSortOrder());
        WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.resources.getQuantityString(2131820546, list.size(), list.size(), category.getName()), 2000);
        selection.forEach((Consumer<ItemInfo>) episode -> clearQueuedFlag(episode));
        this.adapter.selected.clear();
        this.adapter.notifyDataSetChanged();
        this.activity.invalidateOptionsMenu();
        this.dialog.dismiss();
    }

    private static void clearPendingFlag(final ItemInfo episode) {
        episode.setOwned(false);
    }

    /**
     * Save button of the add-radio dialog; both fields are trimmed before they are validated in
     * addRadioStation.
     */
    private void onRadioSaveClicked(final TextInputEditText textInputEditText, final TextInputEditText textInputEditText2, final View view) {
        this.addRadioStation(textInputEditText.getText().toString().trim(), textInputEditText2.getText().toString().trim());
    }

    /**
     * Action id 6 is IME_ACTION_DONE. Only that key submits the station and returns true to
     * consume the event; other actions fall through to the default handling.
     */
    private boolean onRadioEditorAction(final TextInputEditText textInputEditText, final TextInputEditText textInputEditText2, final TextView textView, final int actionId, final KeyEvent keyEvent) {
        if (actionId != 6) {
            return false;
        }

        this.addRadioStation(textInputEditText.getText().toString().trim(), textInputEditText2.getText().toString().trim());
        return true;
    }

    private void dismissRadioDialog(final View view) {
        this.dialog.dismiss();
    }

    /**
     * Reloads the radio list, confirms with a short message and vibrates.
     */
    private void onSyncComplete() {
        this.loadPlaylistEpisodes();
        WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951780), 2000);
        WearCastsUtils.vibrate(this.activity);
    }

    /**
     * Waits five seconds after ContentSyncTask completes before reloading the radio list.
     */
    private void scheduleSyncComplete(final Void unused) {
        WearCastsUtils.getMainHandler().postDelayed(this::onSyncComplete, 5000L);
    }

    /**
     * Asks the phone to refresh the radio list and runs ContentSyncTask on the watch. The list is
     * reloaded afterwards through scheduleSyncComplete.
     */
    private void onRadioUpdateConfirmed(final DialogInterface dialogInterface, final int which) {
        WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131952429), 2000);
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(1);
        hashMap.put("_radio_update_list", true);
        DownloadHelper.sendToPhone(this.activity, hashMap);
        WearCastsUtils.runAsync(new ContentSyncTask(this.activity), result -> scheduleSyncComplete((Void) result));
    }

    private static void dismissOnly(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    private void dismissEditDialog(final View view) {
        this.dialog.dismiss();
    }

    /**
     * Save button of the rename dialog; the trimmed text goes through the checks in
     * renamePlaylist.
     */
    private void onEditTitleSave(final TextInputEditText textInputEditText, final View view) {
        this.renamePlaylist(textInputEditText.getText().toString().trim());
    }

    /**
     * Like onRadioEditorAction, only IME_ACTION_DONE (6) submits the new name.
     */
    private boolean onEditTitleEditorAction(final TextInputEditText textInputEditText, final TextView textView, final int actionId, final KeyEvent keyEvent) {
        if (actionId != 6) return false;

        this.renamePlaylist(textInputEditText.getText().toString().trim());
        return true;
    }

    /**
     * Hides the soft keyboard that focusAndShowKeyboard opened for the rename field, however the
     * dialog is closed.
     */
    private void onEditDialogDismissed(final DialogInterface dialogInterface) {
        WearCastsUtils.hideKeyboard(this.activity);
    }

    /**
     * The list is the target of the action, either the selection or every episode. The selection
     * argument is the selection alone, so an empty selection means "all" for the phone.
     */
    private void applyBulkAction(final List list, final int action, final List selection, final DialogInterface dialogInterface, final int which) {
        // The warning only informs the user; the action still runs for lists larger than the
        // resource threshold.
        if (list.size() > this.resources.getInteger(2131427464)) {
            WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131952256), 2000);
        }

        // This action runs on the watch without the phone. It deletes each episode's file when it
        // exists and clears the owned flag, then resets the selection and the menu.
        if (action == 2131362218) {
            for (final ItemInfo episode : (List<ItemInfo>) list) {
                final File file = AppFiles.getEpisodeFile(this.activity, episode);
                if (file.exists()) {
                    file.delete();
                }

                episode.setOwned(false);
            }

            this.adapter.selected.clear();
            this.adapter.notifyDataSetChanged();
            this.activity.invalidateOptionsMenu();
            WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951717));
        } else if (action == 2131362223) {
            int queued = 0;
            for (final ItemInfo episode : (List<ItemInfo>) list) {
                if (!AppFiles.episodeFileExists(this.activity, episode.getWidth())) {
                    DownloadHelper.playEpisode(this.activity, episode);
                    ++queued;
                }
            }

            this.adapter.selected.clear();
            this.adapter.notifyDataSetChanged();
            this.activity.invalidateOptionsMenu();
            if (queued > 0) {
                WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.resources.getQuantityString(2131820545, queued, queued), 2000);
            } else {
                WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951718));
            }
        } else {
            // Every other action is one map to the phone marked "_phone_menu_action". The progress
            // bar stays visible until a reply leads to a fresh list.
            final HashMap<String, Object> hashMap = new HashMap<String, Object>();
            hashMap.put("_phone_menu_action", true);
            hashMap.put("playlistid", this.playlistId);
            this.progressIndicator.setVisibility(View.VISIBLE);
            // "mark_all" is true exactly when nothing is selected. Playback is cleared if the
            // playing episode is in the target list.
            if (action == 2131362262) {
                hashMap.put("mark_played", true);
                hashMap.put("mark_all", selection.isEmpty());
                this.clearPlayingIfSelected(list);
            } else if (action == 2131362264) {
                hashMap.put("mark_read", true);
                hashMap.put("mark_all", selection.isEmpty());
            } else if (action == 2131362219) {
                hashMap.put("delete_episodes", true);
                // The warning uses the full list size when nothing is selected. For example, no
                // selection with 25 episodes shows it, and 5 of 25 selected does not.
                if ((selection.isEmpty() && this.adapter.episodes.size() > 20) || selection.size() > 20) {
                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString((this.playlistId > 0) ? 2131951784 : 2131951709), 2000);
                }
                this.clearPlayingIfSelected(list);
            } else if (action == 2131362221) {
                hashMap.put("delete_playlist", true);

                // If this playlist is the one stored as the keywords playlist, the stored id is
                // removed so it no longer points at a deleted list. The comparison uses a resource
                // integer as the default.
                if (this.playlistId == PrefsHelper.getIntWithDefault(this.activity, "pref_keywords_playlist_id", this.resources.getInteger(2131427348))) {
                    PrefsHelper.remove(this.activity, "pref_keywords_playlist_id");
                }
                // Same size warning as for deleting episodes, but with a single fixed text.
                if (this.adapter != null && ((selection.isEmpty() && this.adapter.episodes.size() > 20) || selection.size() > 20)) {
                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951709), 2000);
                }
                this.clearPlayingIfSelected(list);
            } else if (action == 2131362220) {
                hashMap.put("delete_local", true);
                if ((selection.isEmpty() && this.adapter.episodes.size() > 20) || selection.size() > 20) {
                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951709), 2000);
                }
            }

            // Local files are identified by title. The names are collected for the phone, each
            // saved position preference is removed, and a "clear" action is sent when the playing
            // title matches an entry.
            if (action == 2131362220) {
                final ArrayList<String> fileNames = new ArrayList<String>(list.size());
                final String playingTitle = PlaybackStates.getTitle(this.mediaController);

                for (final ItemInfo episode : (List<ItemInfo>) list) {
                    fileNames.add(episode.getTitle());
                    PrefsHelper.remove(this.activity, AppFiles.getPositionPrefKey(episode.getTitle()));

                    if (Objects.equals(playingTitle, episode.getTitle())) {
                        this.mediaController.getTransportControls().sendCustomAction("clear", null);
                    }
                }
                hashMap.put("filenames", fileNames);
            } else {
                // These ids always come from adapter.selected, not from the target list, so with
                // nothing selected the list sent is empty and the other keys describe the scope.
                if (this.adapter != null) {
                    hashMap.put("episodeids", WearCastsUtils.toIdList(this.adapter.selected));
                }
            }
            DownloadHelper.sendToPhone(this.activity, hashMap);
        }
        dialogInterface.dismiss();
    }

    private static void dismissSilently(final DialogInterface dialogInterface, final int which) {
        dialogInterface.dismiss();
    }

    /**
     * Runs after BackgroundTask reports connectivity. When offline, only a snackbar is shown.
     * Otherwise itemId selects either an immediate settings change sent to the phone or a dialog
     * whose buttons carry out the action.
     */
    private void onMenuItemAction(final MenuItem menuItem, final int selectedCount, final Boolean connected) {
        if (!connected) {
            WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131952422));
            return;
        }

        final int itemId = menuItem.getItemId();
        if (itemId == 2131362622) {
            // The sort items store their sort value as the menu order (see onCreateOptionsMenu),
            // so getOrder reads that value back.
            final int order = menuItem.getOrder();
            final String key;
            if (this.isLocal) {
                key = "pref_local_sort_order";
            } else {
                key = "pref_playlist_custom_sort_order";
            }
            PrefsHelper.putValue(this.activity, key, order);
            final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
            hashMap.put("_settings_phone", true);
            hashMap.put("playlistid", this.playlistId);
            hashMap.put(key, order);
            DownloadHelper.sendToPhone(this.activity, hashMap);
            this.progressIndicator.setVisibility(View.VISIBLE);
            // The phone needs a moment to apply the new sort order before the list is requested
            // again.
            WearCastsUtils.getMainHandler().postDelayed(this::requestRefresh, 1000L);
        } else if (itemId == 2131362624) {
            final int order = menuItem.getOrder();
            PrefsHelper.putValue(this.activity, "sort_order_radio", order);
            final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
            hashMap.put("_settings_phone", true);
            hashMap.put("radio_sort_order", order);
            DownloadHelper.sendToPhone(this.activity, hashMap);
            this.progressIndicator.setVisibility(View.VISIBLE);
            WearCastsUtils.getMainHandler().postDelayed(this::requestRefresh, 1000L);
        } else if (itemId != 2131362621 && itemId != 2131362623) {
            final List selected = (this.adapter != null) ? this.adapter.selected : new ArrayList();
            // The target of every bulk action is the selection when there is one, and otherwise
            // the whole loaded list.
            final List list = !selected.isEmpty() ? selected : ((this.adapter != null) ? this.adapter.episodes : new ArrayList());

            if (itemId == 2131362224) {
                // The explanation with an FAQ button is shown only once, because the flag is
                // cleared as soon as the dialog is shown. Later downloads get a plain confirmation
                // worded for a selection or for the whole list.
                if (PrefsHelper.getBooleanWithDefault(this.activity, "initial_download", true)) {
                    final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                    alertBuilder.setMessage(this.activity.getString(2131951737));
                    alertBuilder.setPositiveButton(this.activity.getString(2131952203), (dialogInterface2, which) -> confirmOrProcessSelection(selected, dialogInterface2, which));
                    alertBuilder.setNegativeButton(this.activity.getString(2131951762), (dialogInterface2, which) -> onOpenFaqClicked(dialogInterface2, which)).show();
                    PrefsHelper.putValue(this.activity, "initial_download", false);
                } else {
                    final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                    alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951899 : 2131951896));
                    alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface2, which) -> onDeleteConfirmed(dialogInterface2, which));
                    alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface2, which) -> ignoreDialog(dialogInterface2, which));
                    alertBuilder.show();
                }
            } else if (itemId == 2131362289) {
                // Repeat mode cycles 2 → 1 → 0 → 2 and starts at 2 when unset; for example, a
                // stored 1 becomes 0. The value sent to the phone is read back from preferences
                // after the change.
                final int repeatMode = PrefsHelper.getIntWithDefault(this.activity, "repeat_playback", 2);
                if (repeatMode == 2) {
                    PrefsHelper.putValue(this.activity, "repeat_playback", 1);
                    WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951680));
                } else if (repeatMode == 1) {
                    PrefsHelper.putValue(this.activity, "repeat_playback", 0);
                    WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951679));
                } else {
                    PrefsHelper.putValue(this.activity, "repeat_playback", 2);
                    WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951678));
                }
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
                hashMap.put("_settings_phone", true);
                hashMap.put("repeat_playback_value", PrefsHelper.getIntWithDefault(this.activity, "repeat_playback", 2));
                DownloadHelper.sendToPhone(this.activity, hashMap);
                this.activity.invalidateOptionsMenu();
            } else if (itemId == 2131362268) {
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                alertBuilder.setMessage(this.activity.getString(2131951736));
                alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface3, which) -> onHidePlaylistConfirmed(dialogInterface3, which));
                alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface3, which) -> cancelDialog(dialogInterface3, which)).show();
            } else if (itemId == 2131362251) {
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                alertBuilder.setMessage(this.activity.getString(2131951902));
                alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface3, which) -> closeDialog(dialogInterface3, which));
                alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface3, which) -> closeDialogUnused(dialogInterface3, which)).show();
            } else if (itemId == 2131362252) {
                // Non-premium users see the transfer notice, with its resource limit in the text,
                // once before the first pick; afterwards the picker opens directly.
                if (!WearCastsUtils.isPremiumSelected(this.activity) && !PrefsHelper.getBoolean2(this.activity, "file_upload_transfer_alert_shown")) {
                    final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                    alertBuilder.setMessage(this.activity.getString(2131951733).concat("\n\n").concat(this.getString(2131951734, this.resources.getInteger(2131427438))));
                    alertBuilder.setPositiveButton(this.activity.getString(2131952203), (dialogInterface3, which) -> launchFilePicker(dialogInterface3, which));
                    alertBuilder.setNegativeButton(this.activity.getString(2131952260), (dialogInterface3, which) -> openTutorialOrWarn(dialogInterface3, which)).show();
                    PrefsHelper.putValue(this.activity, "file_upload_transfer_alert_shown", true);
                } else {
                    this.filePickerLauncher.launch(LocalFileUtils.getPickerIntent(true));
                }
            } else if (itemId == 2131362260) {
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
                hashMap.put("_settings_phone", true);
                hashMap.put("repeat_playback_value", PrefsHelper.getIntWithDefault(this.activity, "repeat_playback", 2));
                // The checked state is flipped by hand. Turning it off removes the preference
                // instead of storing false, and getBoolean2 then reads it as unset.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    hashMap.put("local_save_position", false);
                    PrefsHelper.remove(this.activity, "pref_local_save_position");
                } else {
                    menuItem.setChecked(true);
                    hashMap.put("local_save_position", true);
                    PrefsHelper.putValue(this.activity, "pref_local_save_position", true);
                }
                DownloadHelper.sendToPhone(this.activity, hashMap);
            } else if (itemId == 2131362291) {
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
                hashMap.put("_settings_phone", true);
                // Shuffle is stored per playlist; for playlist 5 the key is
                // "pref_5_shuffle_playback", and the phone receives the same key.
                hashMap.put("shuffle_key", "pref_" + this.playlistId + "_shuffle_playback");
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    hashMap.put("shuffle_playback", false);
                    PrefsHelper.remove(this.activity, "pref_" + this.playlistId + "_shuffle_playback");
                } else {
                    menuItem.setChecked(true);
                    hashMap.put("shuffle_playback", true);
                    PrefsHelper.putValue(this.activity, "pref_" + this.playlistId + "_shuffle_playback", true);
                }
                DownloadHelper.sendToPhone(this.activity, hashMap);
            } else if (itemId == 2131362284) {
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
                hashMap.put("_settings_phone", true);
                // The phone and the local preference both record this playlist id as the home
                // screen.
                hashMap.put("home_screen", this.playlistId);
                DownloadHelper.sendToPhone(this.activity, hashMap);
                PrefsHelper.putValue(this.activity, "pref_display_home_screen", this.playlistId);
                WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131952263), 2000);
            } else if (itemId == 2131362288) {
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
                hashMap.put("_settings_phone", true);
                hashMap.put("playlistid", this.playlistId);
                // Same toggle pattern as the other checkable items. The progress bar stays visible
                // because the phone is expected to send a filtered list.
                if (menuItem.isChecked()) {
                    menuItem.setChecked(false);
                    PrefsHelper.remove(this.activity, "pref_episodes_hide_played");
                    hashMap.put("hide_played_episodes", false);
                } else {
                    menuItem.setChecked(true);
                    PrefsHelper.putValue(this.activity, "pref_episodes_hide_played", true);
                    hashMap.put("hide_played_episodes", true);
                }
                DownloadHelper.sendToPhone(this.activity, hashMap);
                this.progressIndicator.setVisibility(View.VISIBLE);
            } else if (itemId == 2131362216) {
                // With no playlists there is nowhere to add episodes. With at most one playlist
                // and a selection, the episodes go straight to the first playlist. Every other
                // case, including no selection, opens the chooser.
                if (this.playlists.isEmpty()) {
                    WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951773));
                } else if (this.playlists.size() <= 1 && selectedCount != 0) {
                    final Category category = (Category) this.playlists.get(0);
                    DownloadHelper.addEpisodesToPlaylist(this.activity, list, category.getSortOrder());
                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.resources.getQuantityString(2131820546, list.size(), list.size(), category.getName()), 2000);
                    selected.forEach((Consumer<ItemInfo>) episode -> clearPendingFlag(episode));
                    this.adapter.selected.clear();
                    this.adapter.notifyDataSetChanged();
                    this.activity.invalidateOptionsMenu();
                } else {
                    // The chooser lists the playlists through ChoiceListAdapter and stores the
                    // dialog in the field so onPlaylistChosen and the close button can dismiss it.
                    final View inflateView = WearCastsUtils.inflateView(this.activity, 2131558457);
                    final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                    alertBuilder.setView(inflateView);
                    inflateView.findViewById(2131361873).setOnClickListener(view -> dismissMenuDialog(view));
                    final ListView listView = inflateView.findViewById(2131361875);
                    ((TextView) inflateView.findViewById(2131361878)).setText(this.activity.getString(2131951916));
                    listView.setAdapter(new ChoiceListAdapter(this.activity, this.playlists, this.playlistId, 0));
                    listView.setOnItemClickListener((parent, itemView, position, id) -> onPlaylistChosen(listView, list, selected, parent, itemView, position, id));
                    this.dialog = alertBuilder.show();
                }
            } else if (itemId == 2131362274) {
                // Builds the add-station dialog: title and URL fields, the save button, the Done
                // key on the title field, and a close button.
                final View inflateView = WearCastsUtils.inflateView(this.activity, 2131558461);
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                alertBuilder.setView(inflateView);
                ((TextInputLayout) inflateView.findViewById(2131362519)).setHint(this.activity.getString(2131951940));
                ((TextInputLayout) inflateView.findViewById(2131362521)).setHint(this.activity.getString(2131951941));
                final TextInputEditText titleInput = inflateView.findViewById(2131362518);
                final TextInputEditText urlInput = inflateView.findViewById(2131362520);
                WearCastsUtils.focusAndShowKeyboard(this.activity, inflateView);
                inflateView.findViewById(2131362024).setOnClickListener(view -> onRadioSaveClicked(titleInput, urlInput, view));
                titleInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onRadioEditorAction(titleInput, urlInput, textView, actionId, keyEvent));
                inflateView.findViewById(2131362021).setOnClickListener(view -> dismissRadioDialog(view));
                this.dialog = alertBuilder.show();
            } else if (itemId == 2131362275) {
                // Confirmation before asking the phone to refresh the radio list.
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                alertBuilder.setMessage(this.activity.getString(2131951912));
                alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface3, which) -> onRadioUpdateConfirmed(dialogInterface3, which));
                alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface3, which) -> dismissOnly(dialogInterface3, which));
                alertBuilder.show();
            } else if (itemId == 2131362277) {
                // The rename field is prefilled with the current name, found by looking up
                // playlistId in playlists, and capped by the same resource length that
                // renamePlaylist checks.
                final View inflateView = WearCastsUtils.inflateView(this.activity, 2131558459);
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                alertBuilder.setView(inflateView);
                ((TextInputLayout) inflateView.findViewById(2131362023)).setHint(this.activity.getString(2131952231));
                final TextInputEditText titleInput = inflateView.findViewById(2131362025);
                titleInput.setText(((Category) this.playlists.get(PlaybackStates.indexOfId(this.playlists, this.playlistId))).getName());
                titleInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.resources.getInteger(2131427453))});
                inflateView.findViewById(2131362021).setOnClickListener(view -> dismissEditDialog(view));
                WearCastsUtils.focusAndShowKeyboard(this.activity, titleInput);
                inflateView.findViewById(2131362024).setOnClickListener(view -> onEditTitleSave(titleInput, view));
                titleInput.setOnEditorActionListener((textView, actionId, keyEvent) -> onEditTitleEditorAction(titleInput, textView, actionId, keyEvent));
                (this.dialog = alertBuilder.show()).setOnDismissListener(dialogInterface -> onEditDialogDismissed(dialogInterface));
            } else {
                // Shared confirmation for the bulk actions. The message depends on the action and
                // on whether there is a selection, and the confirm button passes itemId to
                // applyBulkAction as the action.
                final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                if (itemId == 2131362262) {
                    alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951753 : 2131951750));
                } else if (itemId == 2131362264) {
                    alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951754 : 2131951751));
                } else if (itemId == 2131362219) {
                    if (this.playlistId > 0) {
                        alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951888 : 2131951886));
                    } else {
                        // Lists with non-positive ids use plural text built from the selection
                        // size, or a fixed text when deleting everything.
                        alertBuilder.setMessage(!selected.isEmpty() ? this.resources.getQuantityString(2131820552, selected.size(), selected.size()) : this.activity.getString(2131951891));
                    }
                } else if (itemId == 2131362220) {
                    alertBuilder.setMessage(!selected.isEmpty() ? this.resources.getQuantityString(2131820551, selected.size(), selected.size()) : this.activity.getString(2131951892));
                } else if (itemId == 2131362223) {
                    alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951901 : 2131951900));
                } else if (itemId == 2131362218) {
                    alertBuilder.setMessage(this.activity.getString(!selected.isEmpty() ? 2131951890 : 2131951889));
                } else if (itemId == 2131362221) {
                    alertBuilder.setMessage(this.activity.getString(2131951893));
                }
                alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface22, which) -> applyBulkAction(list, itemId, selected, dialogInterface22, which));
                alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface22, which) -> dismissSilently(dialogInterface22, which));
                alertBuilder.show();
            }
        }
    }

    /**
     * Posted from onResume with a one-second delay, so only a playlist that stays open for that
     * long is saved as the last viewed one.
     */
    private void saveLastViewedPlaylist() {
        PrefsHelper.putValue(this.activity, "last_viewed_playlist", this.playlistId);
    }

    /**
     * Radio results land here. The first call creates an adapter with no playlists or listeners;
     * later calls refill the existing episodes list in place, so the RecyclerView keeps one
     * adapter.
     */
    private void updateEpisodeList(final List list) {
        this.recyclerView.setVisibility(View.VISIBLE);
        this.emptyText.setVisibility(View.GONE);
        if (this.adapter == null) {
            this.adapter = new EpisodeListAdapter(this.activity, list, this.mediaController, this.playlistId, null, this.playbackViewModel, null, null, null);
            this.recyclerView.setAdapter(this.adapter);
        } else {
            this.adapter.episodes.clear();
            this.adapter.episodes.addAll(list);
            this.adapter.notifyDataSetChanged();
        }
        this.activity.invalidateOptionsMenu();
        this.progressIndicator.setVisibility(View.GONE);
    }

    /**
     * The arguments use the same "playlists" and "playlistid" keys that onCreate reads; the list
     * must survive the Bundle as a Serializable.
     */
    public static PlaylistFragment newInstance(final List list, final int playlistId) {
        final PlaylistFragment playlistFragment = new PlaylistFragment();
        final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
        hashMap.put("playlists", list);
        hashMap.put("playlistid", playlistId);
        playlistFragment.setArguments(WearCastsUtils.toBundle(hashMap));
        return playlistFragment;
    }

    /**
     * Connected radio lists reload only when a controller exists. Otherwise the connection
     * callback loads them. Other lists ask the phone and wait for onDataChanged().
     */
    private void onConnectionChanged(final Boolean connected) {
        if (connected) {
            if (this.isRadio) {
                if (this.mediaController != null) {
                    this.loadPlaylistEpisodes();
                }
            } else {
                // The reply to this request comes back asynchronously in onDataChanged, and the
                // refreshTimer started by requestRefresh is the only guard against it never
                // arriving.
                final HashMap<String, Object> hashMap = new HashMap<String, Object>(2);
                hashMap.put("_getplaylistepisodes", true);
                hashMap.put("playlistid", this.playlistId);
                DownloadHelper.sendToPhone(this.activity, hashMap);
            }
        } else {
            // Offline: the shared settings model shows the offline state, and the progress bar and
            // the list are hidden.
            this.baseSettings.showOffline();
            this.progressIndicator.setVisibility(View.GONE);
            this.recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Called by row handles to start a drag; it needs itemTouchHelper, which exists only once a
     * phone reply has created the adapter.
     */
    @Override
    public void apply(final RecyclerView.ViewHolder viewHolder) {
        this.itemTouchHelper.startDrag(viewHolder);
    }

    /**
     * Completion callback from the adapter; the list is requested again.
     */
    @Override
    public void onCompleted() {
        this.requestRefresh();
    }

    /**
     * Selection changed in the adapter; the rebuilt menu shows the new count in the title and the
     * selection-mode items.
     */
    @Override
    public void onSelectionChanged() {
        this.activity.invalidateOptionsMenu();
    }

    /**
     * Handles phone replies addressed to the watch path. An episode list refills this list or
     * shows the empty state. A menu-action response triggers a new request. A message shows a
     * snackbar.
     */
    @Override
    public void onDataChanged(final com.google.android.gms.wearable.DataEventBuffer dataEvents) {
        for (final com.google.android.gms.wearable.DataEvent dataEvent : dataEvents) {
            if (dataEvent.getDataItem().getUri().getPath().contains("/watch")) {
                final DataMap dataMap = com.google.android.gms.wearable.DataMapItem.fromDataItem(dataEvent.getDataItem()).getDataMap();
                if (dataMap.containsKey("_sendplaylistepisodes")) {
                    // Any episode reply ends the wait, even one for another playlist, so the
                    // timeout no longer fires.
                    if (this.refreshTimer != null) {
                        this.refreshTimer.cancel();
                    }

                    final int receivedPlaylistId = dataMap.getInt("playlistid");
                    // Radio lists and replies for other playlists are skipped here, but the menu
                    // is still rebuilt and the local-list hook below can still run.
                    if (!this.isRadio && this.playlistId == receivedPlaylistId) {
                        final ArrayList podcastIds = dataMap.getIntegerArrayList("podcast_ids");
                        final ArrayList episodeIds = dataMap.getIntegerArrayList("episodes_ids");

                        int episodeCount = 0;
                        if (episodeIds != null) {
                            episodeCount = episodeIds.size();
                        }

                        // A list is shown only when the reply carries episode ids and podcast ids;
                        // otherwise the empty or paging branch below runs.
                        if (episodeCount > 0 && podcastIds != null) {
                            final List episodes = new ArrayList<>(DownloadHelper.episodesFromState(this.activity, dataMap));
                            if (this.mediaController != null) {
                                // Hands the list to the playback service. Lists larger than the
                                // resource threshold go through the FeedListCache singleton
                                // instead of the Bundle, so the map then holds only the playlist
                                // id (hence the initial capacity of 1).
                                final HashMap<String, Object> hashMap = new HashMap<String, Object>(episodes.size() > this.resources.getInteger(2131427332) ? 1 : 2);
                                hashMap.put("playlistid", this.playlistId);
                                if (episodes.size() > this.resources.getInteger(2131427332)) {
                                    FeedListCache.getInstance().setCachedItems(episodes);
                                } else {
                                    hashMap.put("episodes", episodes);
                                }
                                this.mediaController.getTransportControls().sendCustomAction("update_playlist", WearCastsUtils.toBundle(hashMap));
                            }

                            boolean dragEnabled = false;
                            // On the first reply the adapter is created with this fragment as its
                            // drag, action and completion listener, and the ItemTouchHelper is
                            // attached once. AutoDownloadTask then runs for ordinary playlists.
                            if (this.adapter == null) {
                                this.adapter = new EpisodeListAdapter(this.activity, episodes, this.mediaController, this.playlistId, this.playlists, this.playbackViewModel, this, this, this);
                                this.recyclerView.setAdapter(this.adapter);
                                (this.itemTouchHelper = new ItemTouchHelper(new EpisodeReorderCallback(this.adapter))).attachToRecyclerView(this.recyclerView);
                                if (!this.isLocal && !this.isRadio) {
                                    WearCastsUtils.runAsync(new AutoDownloadTask(this.activity, episodes), result -> notifyItemsChanged((List) result));
                                }
                            } else {
                                // Positions are shown when the sort order for a positive playlist,
                                // or for the local list, equals the resource value tested here;
                                // each key falls back to its own resource default.
                                if ((this.playlistId > 0 && PrefsHelper.getIntWithDefault(this.activity, "pref_playlist_custom_sort_order", this.resources.getInteger(2131427349)) == this.resources.getInteger(2131427476)) || (this.isLocal && PrefsHelper.getIntWithDefault(this.activity, "pref_local_sort_order", this.resources.getInteger(2131427343)) == this.resources.getInteger(2131427476))) {
                                    dragEnabled = true;
                                }

                                this.adapter.showPosition = dragEnabled;
                                this.adapter.mediaController = this.mediaController;
                                // A paging reply appends its episodes after the loaded ones; any
                                // other reply replaces the whole list.
                                if (dataMap.getBoolean("paging_request")) {
                                    this.adapter.episodes.addAll(episodes);
                                } else {
                                    this.adapter.episodes.clear();
                                    this.adapter.episodes.addAll(episodes);
                                }
                                // The selection is cleared on each refill because the old selected
                                // items may not match the new rows.
                                this.adapter.selected.clear();
                                this.adapter.notifyDataSetChanged();
                            }
                            this.adapter.showDetails = PrefsHelper.getBoolean2(this.activity, "pref_display_expanded_view");
                            this.emptyText.setVisibility(View.GONE);
                            this.emptyImage.setVisibility(View.GONE);
                            this.tutorialLink.setVisibility(View.GONE);
                            this.recyclerView.setVisibility(View.VISIBLE);

                            // EpisodeActionTask runs for ordinary playlists, and the rows it
                            // returns are redrawn after the delay computed in
                            // scheduleItemsRefresh.
                            if (!this.isLocal && !this.isRadio) {
                                WearCastsUtils.runAsync(new EpisodeActionTask(this.activity, episodes), result -> scheduleItemsRefresh((List) result));
                            }

                            // Tips shown once each, for positive playlists: first the
                            // auto-download prompt, if that preference is off; otherwise, after
                            // more than three visits, the long-press tip. Each flag is stored as
                            // soon as its tip is shown.
                            if (!this.activity.isFinishing() && this.playlistId > 0) {
                                if (!PrefsHelper.getBoolean2(this.activity, "pref_downloads_all_not_downloaded") && !PrefsHelper.getBoolean2(this.activity, "auto_download_alert_shown")) {
                                    final AlertBuilder alertBuilder = new AlertBuilder(this.activity);
                                    alertBuilder.setMessage(this.activity.getString(WearCastsUtils.isPremiumSelected(this.activity) ? 2131951884 : 2131951885));
                                    alertBuilder.setPositiveButton(this.activity.getString(2131951921), (dialogInterface2, which) -> onAutoDownloadConfirmed(dialogInterface2, which));
                                    alertBuilder.setNegativeButton(this.activity.getString(2131951904), (dialogInterface2, which) -> saveDefaultSettings(dialogInterface2, which)).show();
                                    PrefsHelper.putValue(this.activity, "auto_download_alert_shown", true);
                                } else if (PrefsHelper.getVisits(this.activity) > 3 && !PrefsHelper.getBoolean2(this.activity, "long_press_playlist_alert_shown")) {
                                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951748), 5000);
                                    PrefsHelper.putValue(this.activity, "long_press_playlist_alert_shown", true);
                                }
                            }

                            // When centering is enabled and hasPendingDownload is true, the first
                            // active episode past index 3 is scrolled to the middle. For example,
                            // an active row at index 10 becomes the target, and an active row at
                            // index 2 causes no scroll.
                            if (PrefsHelper.getBoolean2(this.activity, "pref_playlist_center_playing") && PlaybackStates.hasPendingDownload(this.adapter.episodes)) {
                                final RecyclerView.SmoothScroller centerSmoothScroller = new CenterSmoothScroller(this.activity);
                                int position = 0;
                                for (final ItemInfo episode : (List<ItemInfo>) this.adapter.episodes) {
                                    if (episode.getActive() && position > 3) {
                                        centerSmoothScroller.setTargetPosition(position);
                                        WearCastsUtils.getMainHandler().postDelayed(() -> smoothScrollTo(centerSmoothScroller), 500L);
                                        break;
                                    }
                                    ++position;
                                }
                            }
                        } else if (!dataMap.getBoolean("paging_request")) {
                            if (this.adapter != null) {
                                this.adapter.episodes.clear();
                                this.adapter.selected.clear();
                            }

                            if (this.playlistId == this.resources.getInteger(2131427452)) {
                                this.emptyText.setText(this.activity.getString(2131952408));
                                this.emptyText.setVisibility(View.VISIBLE);
                                this.emptyImage.setVisibility(View.GONE);
                                this.tutorialLink.setVisibility(View.VISIBLE);
                                this.tutorialLink.setOnClickListener(view -> openTutorial(view));

                                this.tutorialLink.setPaintFlags(this.tutorialLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                            } else {
                                this.emptyText.setVisibility(View.GONE);
                                this.emptyImage.setImageBitmap(BitmapFactory.decodeResource(this.resources, 2131886087));
                                this.emptyImage.setContentDescription(this.activity.getString(2131951667));
                                this.emptyImage.setVisibility(View.VISIBLE);
                                this.tutorialLink.setVisibility(View.GONE);
                            }
                            this.recyclerView.setVisibility(View.GONE);
                        } else {
                            // An empty page leaves the loaded rows alone and marks the last one
                            // with setChecked(true).
                            if (this.adapter != null) {
                                ((ItemInfo) this.adapter.episodes.get(this.adapter.getItemCount() - 1)).setChecked(true);
                                this.adapter.notifyDataSetChanged();
                            }
                        }
                        this.progressIndicator.setVisibility(View.GONE);
                        // The new-episode count from the reply is passed on to the shared settings
                        // model.
                        this.baseSettings.setNewEpisodeCount(dataMap.getInt("new_episode_count"));
                    }
                    this.activity.invalidateOptionsMenu();
                    // Runs for any reply about the local list, whichever playlist this fragment
                    // shows.
                    if (receivedPlaylistId == this.resources.getInteger(2131427452)) {
                        this.baseSettings.onLocalPlaylistUpdated();
                    }
                } else if (dataMap.containsKey("_phone_menu_action_response")) {
                    this.requestRefresh();
                } else if (dataMap.containsKey("_message")) {
                    WearCastsUtils.showTimedSnackbar(this.rootLayout, this.snackbarAnchor, dataMap.getString("message"), 2000);
                    if (!dataMap.getBoolean("silent")) {
                        WearCastsUtils.vibrate(this.activity);
                    }
                }
            }
        }
    }

    /**
     * Reads the arguments and decides the list kind. Java binds && before ||, so playlists are
     * loaded when the id is positive, or when the list is neither local nor radio.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.activity = this.getActivity();
        this.resources = this.activity.getResources();
        if (this.getArguments() != null) {
            this.playlistId = this.getArguments().getInt("playlistid");
            this.isLocal = (this.playlistId == this.resources.getInteger(2131427452));
            this.isRadio = (this.playlistId == this.resources.getInteger(2131427455));
            if (this.playlistId > 0 || !this.isLocal && !this.isRadio) {
                this.playlists.clear();
                this.playlists.addAll((List) this.getArguments().getSerializable("playlists"));
                this.playlists.removeIf((Predicate<Category>) category -> isSpecialPlaylist(category));
            }
        }

        // Opening the keywords playlist cancels its two notifications by their resource ids.
        if (this.playlistId == PrefsHelper.getInt2(this.activity, "pref_keywords_playlist_id")) {
            NotificationHelper.cancel(this.activity, this.resources.getInteger(2131427488));
            NotificationHelper.cancel(this.activity, this.resources.getInteger(2131427461));
        }

        this.filePickerLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onFilesPicked((androidx.activity.result.ActivityResult) result));
    }

    /**
     * Called again after each invalidateOptionsMenu, so the menu always matches the current list
     * kind, list contents and selection count. The title shows "X" and the count while episodes
     * are selected. After the per-kind items are added, later passes remove items that do not
     * apply to an empty list or a selection.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        super.onCreateOptionsMenu(menu, menuInflater);
        menu.clear();
        MenuCompat.setGroupDividerEnabled(menu, true);

        final ColorStateList headerColorStateList = DownloadHelper.getHeaderColorStateList(this.activity);
        final int selectedCount = (this.adapter != null) ? this.adapter.selected.size() : 0;

        ((AppCompatActivity) this.getActivity()).getSupportActionBar().setTitle((selectedCount > 0) ? ("X " + selectedCount) : null);

        if (this.adapter != null) {
            if (this.isRadio) {
                // setShowAsAction(0) keeps an item in the overflow, and 2 always shows it in the
                // action bar.
                menu.add(0, 2131362275, 1, this.activity.getString(2131952088)).setIcon(2131231065).setIconTintList(headerColorStateList).setShowAsAction(0);
                menu.add(0, 2131362274, 10, this.activity.getString(2131952087)).setIcon(2131231039).setIconTintList(headerColorStateList).setShowAsAction(0);
                final SubMenu sortSubMenu = menu.addSubMenu(1, 2131362623, 11, this.activity.getString(2131952329));
                final String[] sortValues = this.resources.getStringArray(2130903073);
                final String[] sortLabels = this.resources.getStringArray(2130903072);
                // Each sort entry uses its parsed value as the menu order, which onMenuItemAction
                // reads back with getOrder; the entry matching the saved value is checked.
                for (int i = 0; i <= sortValues.length - 1; ++i) {
                    sortSubMenu.add(1, 2131362624, Integer.parseInt(sortValues[i]), sortLabels[i]).setChecked(PrefsHelper.getInt2(this.activity, "sort_order_radio") == Integer.parseInt(sortValues[i]));
                }
                // Makes the group exclusive, so one sort choice is checked at a time.
                sortSubMenu.setGroupCheckable(1, true, true);
            } else if (this.playlistId == this.resources.getInteger(2131427446)) {
                menu.add(5, 2131362262, 1, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction(2);
                menu.add(5, 2131362219, 2, this.activity.getString(2131952067)).setIcon(2131231044).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                if (!PrefsHelper.getBoolean2(this.activity, "pref_hide_download_option")) {
                    menu.add(10, 2131362223, 5, this.activity.getString(2131952072)).setIcon(2131231047).setIconTintList(headerColorStateList).setShowAsAction(0);
                }
            } else if (this.isLocal) {
                menu.add(5, 2131362252, 1, this.activity.getString(2131952075)).setIcon(2131231048).setIconTintList(headerColorStateList).setShowAsAction(2);
                if (LocalFileUtils.getFileCount(this.activity) > 0) {
                    menu.add(5, 2131362251, 5, this.activity.getString(2131952076)).setIcon(2131231043).setIconTintList(headerColorStateList).setShowAsAction(2);
                }
                menu.add(5, 2131362220, 10, this.activity.getString(2131952067)).setIcon(2131231044).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                menu.add(20, 2131362260, 15, this.activity.getString(2131952084)).setIcon(2131231058).setCheckable(true).setChecked(PrefsHelper.getBoolean2(this.activity, "pref_local_save_position")).setIconTintList(headerColorStateList).setShowAsAction(0);
                menu.add(20, 2131362291, 20, this.activity.getString(2131952085)).setIcon(2131231063).setCheckable(true).setChecked(PrefsHelper.getBoolean2(this.activity, "pref_" + this.playlistId + "_shuffle_playback")).setIconTintList(headerColorStateList).setShowAsAction(0);
                // The repeat item appears only while the controller is playing, with the title and
                // icon of the current mode (2, 1 or another value).
                if (PlaybackStates.isControllerPlaying(this.mediaController)) {
                    final int repeatMode = PrefsHelper.getIntWithDefault(this.activity, "repeat_playback", 2);
                    if (repeatMode == 2) {
                        menu.add(20, 2131362289, 25, this.activity.getString(2131951680)).setIcon(2131231055).setIconTintList(headerColorStateList).setShowAsAction(2);
                    } else if (repeatMode == 1) {
                        menu.add(20, 2131362289, 25, this.activity.getString(2131951679)).setIcon(2131231057).setIconTintList(headerColorStateList).setShowAsAction(2);
                    } else {
                        menu.add(20, 2131362289, 25, this.activity.getString(2131951678)).setIcon(2131231056).setIconTintList(headerColorStateList).setShowAsAction(2);
                    }
                }
            } else if (this.playlistId == this.resources.getInteger(2131427450)) {
                menu.add(5, 2131362262, 1, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction(2);
                menu.add(5, 2131362224, 2, this.activity.getString(2131952070)).setIcon(2131231046).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
            } else if (this.playlistId == this.resources.getInteger(2131427454)) {
                menu.add(5, 2131362264, 1, this.activity.getString(2131952082)).setIcon(2131231052).setIconTintList(headerColorStateList).setShowAsAction(2);
                menu.add(5, 2131362224, 2, this.activity.getString(2131952070)).setIcon(2131231046).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                if (!this.playlists.isEmpty()) {
                    menu.add(5, 2131362216, 3, this.activity.getString(2131952073)).setIcon(2131231041).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                }
                menu.add(5, 2131362262, 4, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction(0);
            } else if (this.playlistId == this.resources.getInteger(2131427451)) {
                menu.add(5, 2131362224, 1, this.activity.getString(2131952070)).setIcon(2131231046).setIconTintList(headerColorStateList).setShowAsAction(2);
                menu.add(5, 2131362262, 2, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                if (!this.playlists.isEmpty()) {
                    menu.add(5, 2131362216, 3, this.activity.getString(2131952073)).setIcon(2131231041).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                }
                if (selectedCount == 0) {
                    menu.add(6, 2131362288, 4, this.activity.getString(2131952078)).setCheckable(true).setChecked(PrefsHelper.getBoolean2(this.activity, "pref_episodes_hide_played")).setIcon(2131231070).setIconTintList(headerColorStateList).setShowAsAction(0);
                }
            } else {
                // When every episode is downloaded, the first item shown in the action bar
                // changes.
                if (DownloadUtils.allDownloaded(this.adapter.episodes)) {
                    menu.add(5, 2131362262, 1, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction(2);
                    menu.add(5, 2131362224, 2, this.activity.getString(2131952070)).setIcon(2131231046).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                } else {
                    menu.add(5, 2131362224, 1, this.activity.getString(2131952070)).setIcon(2131231046).setIconTintList(headerColorStateList).setShowAsAction(2);
                    menu.add(5, 2131362262, 2, this.activity.getString(2131952080)).setIcon(2131231051).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                }
                if (this.playlists.size() > 1) {
                    menu.add(5, 2131362216, 3, this.activity.getString(2131952073)).setIcon(2131231041).setIconTintList(headerColorStateList).setShowAsAction(0);
                }
                menu.add(5, 2131362219, 4, this.activity.getString(2131952089)).setIcon(2131231060).setIconTintList(headerColorStateList).setShowAsAction((selectedCount > 0) ? 2 : 0);
                if (!PrefsHelper.getBoolean2(this.activity, "pref_hide_download_option")) {
                    menu.add(10, 2131362223, 5, this.activity.getString(2131952072)).setIcon(2131231047).setIconTintList(headerColorStateList).setShowAsAction(0);
                }
                if (WearCastsUtils.isPremiumSelected(this.activity)) {
                    menu.add(15, 2131362221, 8, this.activity.getString(2131952068)).setIcon(2131230966).setIconTintList(headerColorStateList).setShowAsAction(0);
                    menu.add(15, 2131362277, 9, this.activity.getString(2131952090)).setIcon(2131231067).setIconTintList(headerColorStateList).setShowAsAction(0);
                }
            }

            // An empty list removes the per-episode items added above, so no bulk action can run
            // on nothing.
            if (this.adapter.episodes.isEmpty()) {
                menu.removeItem(2131362224);
                menu.removeItem(2131362262);
                menu.removeItem(2131362219);
                menu.removeItem(2131362216);
                menu.removeItem(2131362264);
                menu.removeItem(2131362223);
                menu.removeItem(2131362218);
            } else {
                if (PrefsHelper.getBoolean2(this.activity, "pref_hide_download_option")) {
                    menu.removeItem(2131362223);
                    menu.removeItem(2131362218);
                }

                // Positive playlists and the local list get a sort submenu. The values, the
                // labels, the preference key and the default come from different resources for
                // each.
                if (this.playlistId > 0 || this.isLocal) {
                    final SubMenu sortSubMenu = menu.addSubMenu(11, 2131362621, 100, this.activity.getString(2131952329));
                    final int valuesArray;
                    final int labelsArray;
                    final String key;
                    final int defaultOrder;
                    if (this.isLocal) {
                        valuesArray = 2130903069;
                        labelsArray = 2130903068;
                        key = "pref_local_sort_order";
                        defaultOrder = 2131427353;
                    } else {
                        valuesArray = 2130903067;
                        labelsArray = 2130903066;
                        defaultOrder = 2131427349;
                        key = "pref_playlist_custom_sort_order";
                    }
                    final String[] sortValues = this.resources.getStringArray(valuesArray);
                    final String[] sortLabels = this.resources.getStringArray(labelsArray);
                    final int currentOrder = PrefsHelper.getIntWithDefault(this.activity, key, defaultOrder);

                    for (int j = 0; j <= sortValues.length - 1; ++j) {
                        sortSubMenu.add(1, 2131362622, Integer.parseInt(sortValues[j]), sortLabels[j]).setChecked(currentOrder == Integer.parseInt(sortValues[j]));
                    }
                    sortSubMenu.setGroupCheckable(1, true, true);
                }
            }

            // Selection mode removes settings and upload items and adds a share item, which
            // onOptionsItemSelected handles without the connectivity check.
            if (selectedCount > 0) {
                menu.removeItem(2131362221);
                menu.removeItem(2131362277);
                menu.removeItem(2131362621);
                menu.removeItem(2131362291);
                menu.removeItem(2131362260);
                menu.removeItem(2131362289);
                menu.removeItem(2131362252);
                menu.removeItem(2131362251);
                menu.add(15, 2131362286, 15, this.activity.getString(2131952055)).setIcon(2131231069).setIconTintList(headerColorStateList).setShowAsAction(0);
            }
        } else {
            // Before any list has loaded, only these few items are offered.
            if (this.playlistId > 0 && WearCastsUtils.isPremiumSelected(this.activity)) {
                menu.add(0, 2131362221, 1, this.activity.getString(2131952068)).setIcon(2131230966).setIconTintList(headerColorStateList).setShowAsAction(0);
                menu.add(0, 2131362277, 2, this.activity.getString(2131952090)).setIcon(2131231067).setIconTintList(headerColorStateList).setShowAsAction(0);
            } else if (this.isLocal) {
                menu.add(1, 2131362252, 1, this.activity.getString(2131952075)).setIcon(2131231048).setIconTintList(headerColorStateList).setShowAsAction(2);
                if (LocalFileUtils.getFileCount(this.activity) > 0) {
                    menu.add(1, 2131362251, 5, this.activity.getString(2131952076)).setIcon(2131231043).setIconTintList(headerColorStateList).setShowAsAction(2);
                }
            }
        }

        // Without a selection, negative ids get the hide item and every list gets the home-screen
        // item.
        if (selectedCount == 0) {
            if (this.playlistId < 0) {
                menu.add(80, 2131362268, 80, this.activity.getString(2131952079)).setIcon(2131231054).setIconTintList(headerColorStateList).setShowAsAction(0);
            }
            menu.add(100, 2131362284, 100, this.activity.getString(2131952091)).setIcon(2131231061).setIconTintList(headerColorStateList).setShowAsAction(0);
        }
    }

    /**
     * Enables the options menu and looks up the views that the other methods use. The snackbar
     * anchor is taken from the activity, not from this layout.
     */
    @Override
    public View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        this.setHasOptionsMenu(true);
        final View inflateView = WearCastsUtils.inflateView(this.activity, 2131558467);
        this.recyclerView = inflateView.findViewById(2131362404);
        this.progressIndicator = inflateView.findViewById(2131362408);
        this.rootLayout = inflateView.findViewById(2131362403);
        this.emptyText = inflateView.findViewById(2131362406);
        this.emptyImage = inflateView.findViewById(2131362405);
        this.tutorialLink = inflateView.findViewById(2131362407);
        this.snackbarAnchor = this.activity.findViewById(2131362214);
        // Scrolling brings back the scrollbar that progress updates hide. The next step turns off
        // change animations, so frequent notifyItemChanged calls do not cross-fade the rows.
        this.recyclerView.setOnScrollChangeListener((view, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(view, scrollX, scrollY, oldScrollX, oldScrollY));
        ((androidx.recyclerview.widget.SimpleItemAnimator) this.recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        ThemeColors.tintDrawable(this.progressIndicator.getIndeterminateDrawable(), ThemeColors.getHeaderContrastColor(this.activity));
        return inflateView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the launcher reference that was registered in onCreate.
        this.filePickerLauncher = null;
    }

    /**
     * Runs nothing itself except share. Every other item is routed through BackgroundTask's
     * connectivity result into onMenuItemAction, and false is returned in all cases.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        // Items of type ActionMenuItem are passed over.
        if (menuItem instanceof androidx.appcompat.view.menu.ActionMenuItem) {
            return false;
        }

        if (menuItem.getItemId() == 2131362286) {
            // Share works on the current selection right away and does not need the connectivity
            // check.
            DownloadHelper.shareEpisodes(this.activity, this.adapter.selected);
            this.adapter.notifyDataSetChanged();
            this.activity.invalidateOptionsMenu();
            return false;
        }

        // The count is captured now, before the asynchronous check, so onMenuItemAction sees the
        // selection as it was when the item was tapped.
        final int selectedCount = (this.adapter != null) ? this.adapter.selected.size() : 0;
        WearCastsUtils.runAsync(new BackgroundTask(this.activity), connected -> this.onMenuItemAction(menuItem, selectedCount, (Boolean) connected));
        return false;
    }

    /**
     * Ends everything started in onResume: the selection is cleared, the browser disconnected, the
     * callback removed, the timer stopped and the progress bar hidden.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.adapter != null) {
            this.adapter.selected.clear();
        }
        if (this.mediaBrowser != null && this.mediaBrowser.isConnected()) {
            this.mediaBrowser.disconnect();
        }
        if (this.mediaController != null) {
            this.mediaController.unregisterCallback(this.controllerCallback);
        }
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }
        this.progressIndicator.setVisibility(View.GONE);
        // Pairs with the addListener(this) call in onResume.
        com.google.android.gms.wearable.Wearable.getDataClient(this.activity).removeListener(this);
    }

    /**
     * Reconnects to the service. A missing browser is created and connected, and a disconnected
     * one reconnects; onConnected then loads the list. A connected browser with a controller only
     * re-registers the callback and loads. A connected browser without a controller is dropped,
     * and so is any browser after an exception. The data listener is added on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            if (this.mediaBrowser == null) {
                (this.mediaBrowser = new MediaBrowserCompat(this.activity.getApplicationContext(), new ComponentName(this.activity, MediaPlayerService.class), this.connectionCallback, null)).connect();
            } else if (!this.mediaBrowser.isConnected()) {
                this.mediaBrowser.connect();
            } else if (this.mediaController != null) {
                this.mediaController.registerCallback(this.controllerCallback);
                if (this.isRadio) {
                    this.loadPlaylistEpisodes();
                } else {
                    this.requestRefresh();
                }
            } else {
                if (this.mediaBrowser.isConnected()) {
                    this.mediaBrowser.disconnect();
                }
                this.mediaBrowser = null;
            }
        } catch (Exception ex) {
            if (this.mediaBrowser != null) {
                this.mediaBrowser.disconnect();
            }
            this.mediaBrowser = null;
        }
        // The playlist is saved as the last viewed one after a one-second delay.
        WearCastsUtils.getMainHandler().postDelayed(() -> saveLastViewedPlaylist(), 1000L);
        com.google.android.gms.wearable.Wearable.getDataClient(this.activity).addListener(this);
    }

    @Override
    public void onViewCreated(final View view, final Bundle bundle) {
        // Both models are scoped to the activity, so their state is shared with the activity and
        // the other screens that use them.
        this.baseSettings = (BaseSettingsActivity) new ViewModelProvider(this.requireActivity()).get(BaseSettingsActivity.class);
        this.playbackViewModel = (PlaybackViewModel) new ViewModelProvider(this.requireActivity()).get(PlaybackViewModel.class);
    }

    void addRadioStation(final String title, final String url) {
        if (TextUtils.isEmpty(title)) {
            WearCastsUtils.showToast(this.activity, this.activity.getString(2131952434));
            return;
        } else if (TextUtils.isEmpty(url)) {
            WearCastsUtils.showToast(this.activity, this.activity.getString(2131952436));
            return;
        }
        String fullUrl = url;
        if (!url.startsWith("http") && !url.startsWith("https")) {
            fullUrl = "http://" + url;
        }
        if (!TextHelper.isValidUrl(fullUrl)) {
            WearCastsUtils.showToast(this.activity, this.activity.getString(2131952437));
        } else {
            final HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
            hashMap.put("_add_radio_station", true);
            hashMap.put("title", title);
            hashMap.put("url", fullUrl);
            DownloadHelper.sendToPhone(this.activity, hashMap);
            WearCastsUtils.addCustomRadio(this.activity, title, fullUrl);
            WearCastsUtils.hideKeyboard(this.activity);
            this.requestRefresh();
            this.dialog.dismiss();
        }
    }

    /**
     * Loads radio stations on the watch. The spinner appears only before the adapter exists, and
     * any pending phone timeout is cancelled because no phone reply is expected.
     */
    void loadPlaylistEpisodes() {
        if (this.adapter == null) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }

        this.emptyImage.setVisibility(View.GONE);
        this.tutorialLink.setVisibility(View.GONE);
        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
        }

        WearCastsUtils.runAsync(new LoadRadioStationsTask(this.activity), result -> updateEpisodeList((List) result));
    }

    /**
     * Compares the id of the controller's current media with each episode's getWidth id. At most
     * one "clear" is sent, and nothing is sent when the id is 0 or less.
     */
    void clearPlayingIfSelected(final List list) {
        final int mediaId = PlaybackStates.getMediaId(this.mediaController);
        for (final ItemInfo episode : (List<ItemInfo>) list) {
            if (mediaId > 0 && mediaId == episode.getWidth()) {
                this.mediaController.getTransportControls().sendCustomAction("clear", null);
                break;
            }
        }
    }

    /**
     * The selection wins; with nothing selected, the whole loaded list is downloaded.
     */
    public void processSelectedItems(final boolean showMessage) {
        this.processItems(showMessage, !this.adapter.selected.isEmpty() ? this.adapter.selected : this.adapter.episodes);
    }

    /**
     * Downloads the given episodes, redraws the list and optionally confirms. The selection is
     * then cleared and the menu rebuilt.
     */
    public void processItems(final boolean showMessage, final List list) {
        DownloadHelper.downloadEpisodes(this.activity, list);
        this.adapter.notifyDataSetChanged();
        if (showMessage) {
            WearCastsUtils.showSnackbar(this.rootLayout, this.snackbarAnchor, this.activity.getString(2131951719));
        }
        this.adapter.selected.clear();
        this.activity.invalidateOptionsMenu();
    }

    /**
     * An empty name or one longer than the resource limit shows a toast and keeps the dialog open;
     * a valid name is sent to the phone with this playlist id.
     */
    void renamePlaylist(final String name) {
        if (TextUtils.isEmpty(name)) {
            WearCastsUtils.showToast(this.activity, this.activity.getString(2131952440));
        } else if (name.length() > this.resources.getInteger(2131427453)) WearCastsUtils.showToast(this.activity, this.activity.getString(2131952439, this.resources.getInteger(2131427453)));
        else {
            final HashMap<String, Object> hashMap = new HashMap<String, Object>(3);
            hashMap.put("_edit_playlist_title", true);
            hashMap.put("name", name);
            hashMap.put("playlistid", this.playlistId);
            DownloadHelper.sendToPhone(this.activity, hashMap);
            WearCastsUtils.hideKeyboard(this.activity);
            this.dialog.dismiss();
        }
    }

    /**
     * Starts a phone refresh. Any old timer is replaced by one that runs for the resource number
     * of milliseconds and then shows the offline state; radio skips the timer. The connectivity
     * check then leads to onConnectionChanged. While the activity is finishing, the spinner is
     * only stopped.
     */
    public void requestRefresh() {
        if (!WearCastsUtils.isVisible(this.progressIndicator)) {
            this.progressIndicator.setVisibility(View.VISIBLE);
        }

        if (!this.activity.isFinishing()) {

            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }

            if (!this.isRadio) {
                this.refreshTimer = new CountDownTimer(this.resources.getInteger(2131427337), 1000L) {
                    @Override
                    public void onFinish() {
                        PlaylistFragment.this.baseSettings.showOffline();
                        PlaylistFragment.this.progressIndicator.setVisibility(View.GONE);
                    }

                    @Override
                    public void onTick(final long millisUntilFinished) {
                    }
                }.start();
            }
            WearCastsUtils.runAsync(new BackgroundTask(this.activity), connected -> onConnectionChanged((Boolean) connected));
        } else {
            if (this.refreshTimer != null) {
                this.refreshTimer.cancel();
            }

            this.progressIndicator.setVisibility(View.GONE);
        }
    }
}
