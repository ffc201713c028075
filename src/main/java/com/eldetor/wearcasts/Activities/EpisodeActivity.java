/*
 * Shows one podcast episode, local audio file or radio stream on a watch and controls its playback
 * through a MediaBrowserCompat connection to MediaPlayerService. The Intent or a tile click
 * supplies the episode and a playlist id. bindEpisode paints the episode's fixed content, and
 * updateControls rebuilds every control's visibility from the session state; controllerCallback
 * calls back into both as the service reports positions and state changes. A download passes
 * through a chain of dialogs and network checks ending in StartDownloadTask, after which
 * updateRunnable polls the DownloadManager every 500 ms until it succeeds or fails. Ambient mode,
 * the rotary crown, a secondary hardware button, two drawers and several one-time prompts all feed
 * these same methods.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.ViewConfigurationCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.wear.ambient.AmbientLifecycleObserver;
import androidx.wear.ambient.AmbientLifecycleObserverKt;
import androidx.wear.input.WearableButtons;
import androidx.wear.tiles.TileService;
import androidx.wear.widget.CurvedTextView;
import androidx.wear.widget.drawer.WearableActionDrawerView;
import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.EpisodesTileService;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcasts.Settings.SettingsListActivity;
import com.eldetor.wearcasts.Settings.SettingsPlaybackActivity;

import adapters.NavDrawerAdapter;
import adapters.PlaylistAdapter;
import adapters.PlaylistPickerAdapter;

import base.ActivityBase;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Episode;
import q8.Playlist;
import q8.Prefs;
import com.eldetor.wearcastslibrary.ResultCallback;
import common.SystemServices;

import o8.AppActions;
import data.EpisodeDao;
import data.LocalEpisodes;
import data.PlaylistStore;
import data.PodcastQueries;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import loaders.PodcastFetcher;
import loaders.RadioLoader;

import models.NavItem;

import tasks.EpisodeColorsLoader;
import tasks.PlaylistLoader;
import tasks.PodcastEpisodesLoader;
import tasks.RemoveFromPlaylistTask;
import tasks.StartDownloadTask;

import utils.AppUtils;
import utils.ColorUtils;
import utils.EpisodeStateUtils;
import utils.HttpClient;
import app.download.LocalFileUtils;
import utils.MediaStateUtils;
import utils.PrefKeys;
import o8.TimeFormatUtils;

/**
 * Full-screen player activity that also receives clicks on the action drawer's menu items through
 * onMenuItemClick, which onCreate registers as the drawer's listener.
 */
public final class EpisodeActivity extends ActivityBase
        implements MenuItem.OnMenuItemClickListener {

    /**
     * These mode flags are static, so every instance of the activity shares them and a new
     * instance starts with the last values written. bindEpisode, restoreCurrentEpisode,
     * restoreLastEpisode and loadEpisodeFromIntent reassign them, and most code tests them instead
     * of comparing playlistId again.
     */
    private static boolean isRadioPlaylist;
    private static boolean useAltControls;
    /**
     * True while the user drags the playback seek bar, set only 200 ms after the drag starts;
     * onExtrasChanged returns early during that time so position ticks from the service do not
     * pull the thumb back.
     */
    private static boolean seekTracking;
    private static boolean isLocalFile;
    /**
     * Read once from pref_display_show_seekbar in onCreate. True shows position on seekBar with
     * position and remaining-time texts; false shows it on the ring around the play button
     * (playPauseProgress) instead.
     */
    private static boolean showSeekBar;
    /**
     * Whether the media session currently holds this screen's episode; recomputed in onStart and
     * at the top of every updateControls call.
     */
    private static boolean episodePlaying;

    /**
     * Static list behind the navigation drawer, rebuilt by buildNavItems. onNavItemClick indexes
     * it with the adapter position, so its order (previous, play on phone, next) must match what
     * the adapter shows.
     */
    private static final List<NavItem> navItems = new ArrayList<>();

    /**
     * Created on the first handled key press and reused; it carries the delayed single-press
     * action so that a second press can cancel it.
     */
    private Handler keyHandler;
    private NavDrawerAdapter navAdapter;
    private RecyclerView playlistView;
    private CircularProgressIndicator playlistProgress;
    private CurvedTextView ambientBottomInfo;
    private TextView titleText;
    private TextView skipBackText;
    private TextView skipForwardText;
    private TextView durationText;
    private TextView positionText;
    private TextView playbackSpeedText;
    private TextView descriptionText;
    private TextView batteryText;
    private TextView downloadSpeedText;
    private ImageView weatherAlertImage;
    private ImageView batteryImage;
    private ImageView playPauseImage;
    private ImageView downloadImage;
    private ImageView markPlayedImage;
    private ImageView skipBackImage;
    private ImageView skipForwardImage;
    private ImageView shuffleImage;
    private ImageView repeatImage;
    private ImageView volumeUpImage;
    private ImageView volumeDownImage;
    private ImageView addPlaylistImage;
    private LinearProgressIndicator connectingProgress;
    private CircularProgressIndicator ambientProgress;
    private CircularProgressIndicator playPauseProgress;
    private CircularProgressIndicator downloadProgress;
    private SeekBar seekBar;
    private ImageView ambientPlayPauseImage;
    private SeekBar volumeSeekBar;
    private ConstraintLayout episodeLayout;
    /**
     * Created and connected in onStart, disconnected in onDestroy or when the session is
     * destroyed. mediaController remains null until mediaBrowserCallback.onConnected runs for the
     * first time.
     */
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private TextView podcastTitleText;
    private TextClock topClock;
    private TextClock ambientClock;
    /**
     * Hosts the download polling loop. It is replaced through AppUtils.resetHandler before each
     * new loop, and all its posts are removed when a download succeeds, is deleted or cancelled,
     * or the activity stops while downloading.
     */
    private Handler mainHandler;
    /**
     * Schedules the hide of the volume bar 3000 ms after the last volume change.
     */
    private Handler volumeHandler;
    /**
     * Playlist context of the episode, compared against the playlist_local, playlist_radio and
     * playlist_episodes resource integers to choose the mode and the upcoming-items loader.
     */
    private int playlistId;
    private Episode episode;
    /**
     * Rotary events swallowed since the last rotary action; compared with rotarySensitivity in
     * handleRotaryInput and reset to 0 after each action.
     */
    private int rotaryCount;
    /**
     * Loaded in onStart only when pref_playback_rotary_input exists. Value 2 makes the crown
     * change volume, 3 makes it skip, and any other value, including the initial 0, scrolls.
     */
    private int rotaryInputMode;
    private int rotarySensitivity;
    private int themeId;
    /**
     * Colour derived from the episode by ColorUtils.getEpisodeColor in bindEpisode; updateControls
     * and the skip handlers reuse it for tints and the play ring.
     */
    private int episodeColor;
    /**
     * Holds the playlist picker opened by onAddPlaylistClick, so that dismissAlert can close it
     * later.
     */
    private AlertDialog alertDialog = null;
    private WearableActionDrawerView actionDrawer;
    private WearableNavigationDrawerView navDrawer;
    private NestedScrollView scrollView;
    /**
     * Number of secondary-button presses in the current 500 ms window: 0 means the next press
     * opens a window, 1 means a press is waiting for a possible second one.
     */
    private int secondaryPressCount;
    /**
     * Kept in a field so that onStop, the countdown in checkDownloadNetwork and the callback
     * itself can release the high-bandwidth network request.
     */
    private ConnectivityManager.NetworkCallback networkCallback;
    private Resources resources;
    private AmbientLifecycleObserver ambientObserver;
    /**
     * All six launchers are registered in onCreate, before the activity reaches STARTED, as the
     * Activity Result API requires; each forwards its result to one on...Result method.
     * bluetoothPermissionLauncher is also the launcher checkDownloadNetwork uses to open the Wi-Fi
     * add-network screen.
     */
    private ActivityResultLauncher<Intent> bluetoothPermissionLauncher;
    private ActivityResultLauncher<Intent> sleepTimerLauncher;
    private ActivityResultLauncher<Intent> bandwidthLauncher;
    private ActivityResultLauncher<Intent> playbackSettingsLauncher;
    private ActivityResultLauncher<Intent> playbackSpeedLauncher;
    private ActivityResultLauncher<IntentSenderRequest> deleteRequestLauncher;
    /**
     * Alias for this activity, captured by the anonymous callbacks and lambdas below.
     */
    private final Context context = this;

    /**
     * Bridges browser and controller. Once connected, it builds mediaController from the session
     * token, subscribes controllerCallback, then refreshes the controls and applies the auto-start
     * rules; this order matters because both of the last two read the controller.
     */
    private final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            // If the browser still reports not connected, the user only gets a toast and a
            // vibration; no controller is created and controls stay as bindEpisode left them.
            if (mediaBrowser.isConnected()) {
                mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                mediaController.registerCallback(controllerCallback);

                updateControls();
                autoStartPlayback();
            }
            else {
                AppUtils.showToast(context, getString(R.string.alert_error_media_service_connect));
                AppUtils.vibrate(context);
            }
        }
    };

    // Polls the download manager and mirrors the download state in the UI
    private final Runnable updateRunnable = new Runnable() {
        @Override
        public void run() {
            // Both lookups use the DownloadManager id stored on the episode. progress pairs bytes
            // received with total bytes, or is null when no figures exist.
            Pair<Integer, Integer> progress = EpisodeStateUtils.getDownloadProgress(context, episode.getDownloadId());
            int downloadStatus = EpisodeStateUtils.getDownloadStatus(context, episode.getDownloadId());

            // The maximum is set to total bytes so that setProgress below can take the received
            // byte count directly.
            if (progress != null)
                downloadProgress.setMax(progress.second);

            // Integer percentage, or 0 when either figure is missing. Example: 3,000,000 of
            // 12,000,000 bytes gives 3,000,000 * 100 / 12,000,000 = 25. The product is computed in
            // long, so byte counts above about 21,474,836 do not overflow int when multiplied by
            // 100.
            long percentage = progress != null && progress.first > 0 && progress.second > 0 ?
                    progress.first * 100L / progress.second : 0;
            // Running, pending and paused downloads redraw the cancel state, schedule another pass
            // 500 ms later and return. In ambient mode they break out to the code after the switch
            // instead, which hides the download UI but keeps polling.
            switch (downloadStatus) {
                case DownloadManager.STATUS_RUNNING:
                    if (!ambientObserver.isAmbient()) {
                        if (progress != null && progress.first > 0 && progress.second > 0) {
                            // A running download under 1 percent shows 1 rather than 0: 50,000 of
                            // 12,000,000 bytes computes 0 and is displayed as 1.
                            downloadSpeedText.setText(getString(R.string.percentage, percentage == 0 ? 1L : percentage));
                            downloadSpeedText.setVisibility(View.VISIBLE);
                            downloadProgress.setProgress(progress.first, true);
                            downloadProgress.setVisibility(View.VISIBLE);
                            downloadProgress.setIndeterminate(false);
                        } else {
                            downloadSpeedText.setVisibility(View.GONE);
                            downloadProgress.setIndeterminate(true);
                            downloadProgress.setVisibility(View.VISIBLE);
                        }
                        playPauseProgress.setVisibility(View.GONE);
                        playPauseImage.setVisibility(View.INVISIBLE);
                        downloadImage.setVisibility(View.VISIBLE);
                        markPlayedImage.setVisibility(View.GONE);
                        // While a download is active the download button becomes a cancel button
                        // whose click opens the cancel confirmation dialog.
                        downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_cancel));
                        downloadImage.setContentDescription(context.getString(R.string.accessibility_cancel_download, episode.getTitle()));
                        downloadImage.setOnClickListener(this::onCancelPrimary);
                        // The screen is held on while the download runs; the flag is cleared on
                        // success, in deleteEpisode and in onStop.
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mainHandler.postDelayed(updateRunnable, 500);
                        return;
                    }
                    break;
                // For pending and paused downloads the bar stays indeterminate; a percentage
                // appears only once some bytes have arrived, and the text is hidden otherwise.
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_PAUSED:
                    if (!ambientObserver.isAmbient()) {
                        if (progress != null && progress.first > 0) {
                            downloadSpeedText.setText(getString(R.string.percentage, percentage == 0 ? 1L : percentage));
                            downloadSpeedText.setVisibility(View.VISIBLE);
                        } else
                            downloadSpeedText.setVisibility(View.GONE);
                        downloadProgress.setIndeterminate(true);
                        downloadProgress.setVisibility(View.VISIBLE);
                        downloadImage.setVisibility(View.VISIBLE);
                        markPlayedImage.setVisibility(View.GONE);
                        playPauseImage.setVisibility(View.INVISIBLE);
                        playPauseProgress.setVisibility(View.GONE);
                        downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_cancel));
                        downloadImage.setContentDescription(context.getString(R.string.accessibility_cancel_download, episode.getTitle()));
                        downloadImage.setOnClickListener(this::onCancelSecondary);
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        mainHandler.postDelayed(updateRunnable, 500);
                        return;
                    }
                    break;
                // Success records the status on the in-memory episode, swaps the download button
                // for the mark-played button, ends the loop by removing every post on mainHandler,
                // rebuilds the menu so download-dependent items change, and lets the screen turn
                // off.
                case DownloadManager.STATUS_SUCCESSFUL:
                    episode.setDownloadStatus(DownloadManager.STATUS_SUCCESSFUL);
                    playPauseImage.setVisibility(!ambientObserver.isAmbient() ? View.VISIBLE : View.GONE);
                    playPauseProgress.setVisibility(!showSeekBar && !ambientObserver.isAmbient() ? View.VISIBLE : View.GONE);
                    downloadProgress.setVisibility(View.INVISIBLE);
                    downloadSpeedText.setVisibility(View.INVISIBLE);
                    downloadImage.setVisibility(View.GONE);
                    markPlayedImage.setVisibility(View.VISIBLE);
                    mainHandler.removeCallbacksAndMessages(null);
                    refreshMenuAsync();
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    return;
                // Any other status, including failure or a value the switch does not list, ends
                // the download. cancelDownload resets the icon and status to not-downloaded, so
                // the error icon and the failed status must be applied after it, in memory and in
                // the episode row.
                default:
                    cancelDownload();
                    downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_error));
                    downloadImage.clearColorFilter();
                    episode.setDownloadStatus(DownloadManager.STATUS_FAILED);
                    EpisodeDao.updateField(context, episode, "download_status", DownloadManager.STATUS_FAILED);
                    return;
            }

            // Reached only in ambient mode with an active download: the download controls are
            // hidden while dimmed and the poll continues every 500 ms, so the cases above redraw
            // them once ambient mode ends.
            downloadSpeedText.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.GONE);
            downloadImage.setVisibility(View.GONE);
            markPlayedImage.setVisibility(View.VISIBLE);
            playPauseImage.setVisibility(View.GONE);
            playPauseProgress.setVisibility(View.GONE);
            mainHandler.postDelayed(updateRunnable, 500);
        }
        // Both handlers open the same cancel confirmation; the first is installed for running
        // downloads, the second for pending or paused ones.
        private void onCancelPrimary(View view) {
            showCancelDownloadDialog();
        }
        private void onCancelSecondary(View view) {
            showCancelDownloadDialog();
        }
    };

    /**
     * Handles ambient transitions from the observer created in onCreate. Each transition adjusts
     * colours, background or margins and then calls updateControls, which reads isAmbient to
     * choose between the dim and the full layout.
     */
    final AmbientLifecycleObserver.AmbientLifecycleCallback ambientCallback = new AmbientLifecycleObserver.AmbientLifecycleCallback() {
        @Override
        public void onEnterAmbient(AmbientLifecycleObserver.AmbientDetails ambientDetails) {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onEnterAmbient(ambientDetails);
            // Passes null to the colour loader on entering ambient mode, while bindEpisode passes
            // the episode; applyColors receives the loader's result in both cases.
            loadEpisodeColors(null);
            applyBackground();
            // Scrolls to the top, closes both drawers and removes the layout margins so that the
            // dim layout starts at the screen edge.
            scrollView.fullScroll(View.FOCUS_UP);
            closeDrawers();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) episodeLayout.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            episodeLayout.setLayoutParams(params);

            updateControls();
        }
        @Override
        public void onExitAmbient() {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onExitAmbient();
            // While the screen was dim the episode may have gone: a downloaded episode whose row
            // no longer exists, or a local file missing from disk, closes the screen instead of
            // redrawing it.
            if ((episode.getEpisodeId() > 0 && EpisodeStateUtils.isDownloaded(episode) &&
                    !EpisodeDao.exists(context, episode.getEpisodeId())) || isLocalFile && !new File(episode.getLocalFile()).exists()) {
                finish();
            }
            else {
                applyBackground();
                // Restores the normal margins that onEnterAmbient set to zero; bindEpisode applies
                // the same four dimensions.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) episodeLayout.getLayoutParams();
                params.setMargins(resources.getDimensionPixelSize(R.dimen.episode_layout_margin_start),
                        resources.getDimensionPixelSize(R.dimen.episode_layout_margin_top),
                        resources.getDimensionPixelSize(R.dimen.episode_layout_margin_end),
                        resources.getDimensionPixelSize(R.dimen.episode_layout_margin_bottom));
                episodeLayout.setLayoutParams(params);
                updateControls();
                // Focus returns to the scroll view so that rotary events reach handleRotaryInput
                // again.
                scrollView.requestFocus();
            }
        }
        @Override
        public void onUpdateAmbient() {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onUpdateAmbient();
            AppActions.updateAmbientInfo(context, ambientBottomInfo);
            AppActions.updateBatteryInfo(context, batteryText, batteryImage);
            AppActions.updateWeatherAlert(context, weatherAlertImage);
        }
    };

    /**
     * Receives updates from the player session: position ticks arrive as extras, and state changes
     * either redraw the controls or switch the episode shown.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);

            if (seekTracking)
                return;

            // The service publishes the position in milliseconds under the key formed by the
            // package name plus ".position"; it feeds the ambient ring, the seek bar with its
            // texts, or the play-button ring.
            int position = extras.getInt(getPackageName().concat(".position"));
            if (ambientObserver.isAmbient())
                ambientProgress.setProgress(position, true);

            if (showSeekBar) {
                // Remaining time is duration minus position with a leading minus sign. Example:
                // duration 3,600,000 and position 600,000 display "-" followed by the formatted
                // 3,000,000.
                durationText.setText("-".concat(DateUtils.formatTime(episode.getDuration() - position)));
                seekBar.setProgress(position);
                positionText.setText(DateUtils.formatTime(position));
            }
            else if (episodePlaying)
                playPauseProgress.setProgress(position);

            // bindEpisode and updateControls read episode.getPosition(), so the latest tick is
            // kept on the in-memory episode.
            episode.setPosition(position);
        }
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            if (state == null)
                return;

            switch (state.getState()) {
                // When the session is empty and does not hold this screen's episode,
                // restoreCurrentEpisode switches the screen to whatever the session reports.
                case PlaybackStateCompat.STATE_NONE:
                    if (!MediaStateUtils.isCurrentEpisode(context, episode, mediaController))
                        restoreCurrentEpisode();
                    return;
                case PlaybackStateCompat.STATE_STOPPED:
                case PlaybackStateCompat.STATE_PAUSED:
                case PlaybackStateCompat.STATE_PLAYING:
                case PlaybackStateCompat.STATE_FAST_FORWARDING:
                case PlaybackStateCompat.STATE_REWINDING:
                    updateControls();
                    // With continuous skip enabled, a playing session holds the screen on only
                    // while one of the two continuous-skip flags is set; with both off the keep-on
                    // flag is cleared.
                    if (state.getState() == PlaybackStateCompat.STATE_PLAYING && Prefs.getBoolean(context, "pref_playback_continuous_skip")) {
                        if (!Prefs.getBoolean(context, "continuous_skip_rr_enabled") &&
                                !Prefs.getBoolean(context, "continuous_skip_ff_enabled")) {
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            return;
                        }
                        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    return;
                // An "ioexception" message is shown as the downloaded-file error and marks the
                // in-memory episode not downloaded; other messages are shown as given, and an
                // empty one shows the general error. The case breaks, so updateControls runs after
                // the switch.
                case PlaybackStateCompat.STATE_ERROR:
                    if (!TextUtils.isEmpty(state.getErrorMessage())) {
                        AppActions.showError(context, state.getErrorMessage().equals("ioexception") ?
                                getString(R.string.downloaded_file_error) : String.valueOf(state.getErrorMessage()));
                        if (state.getErrorMessage().equals("ioexception"))
                            episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));
                    }
                    else
                        AppActions.showError(context, getString(R.string.general_error));
                    break;
                // Connecting to a finished episode clears its finished flag in the database and in
                // memory and rebinds, which removes the dimmed colours bindEpisode applies to
                // finished episodes.
                case PlaybackStateCompat.STATE_CONNECTING:
                    if (episode.isFinished()) {
                        EpisodeDao.updateField(context, episode, "finished", 0);
                        episode.setFinished(false);
                        bindEpisode();
                    }
                    break;
                // The service puts the next episode and its playlist id in the state extras; this
                // screen adopts them and rebinds, hiding the ambient ring. Controls are redrawn by
                // the next state callback, not here.
                case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT: {
                    Bundle bundle = state.getExtras();

                    episode = (Episode) bundle.getSerializable("episode");
                    playlistId = bundle.getInt("playlistid");
                    ambientProgress.setVisibility(View.GONE);
                    bindEpisode();
                    return;
                }
                default:
                    return;
            }
            updateControls();
        }
        @Override
        public void onSessionDestroyed() {
            if (mediaController != null)
                mediaController.unregisterCallback(controllerCallback);
            if (mediaBrowser != null)
                mediaBrowser.disconnect();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resources and the ambient observer are set up before setContentView; the observer joins
        // the lifecycle only when pref_display_ambient_enable is true, its default.
        resources = getResources();
        ambientObserver = AmbientLifecycleObserverKt.AmbientLifecycleObserver(this, ambientCallback);

        if (Prefs.getBoolean(context, "pref_display_ambient_enable", true))
            getLifecycle().addObserver(ambientObserver);

        setContentView(R.layout.activity_episode);

        themeId = AppActions.getThemeId(context);
        scrollView = findViewById(R.id.episode_scroll_view);
        episodeLayout = findViewById(R.id.episode_layout);

        titleText = findViewById(R.id.episode_title);
        descriptionText = findViewById(R.id.episode_description);
        podcastTitleText = findViewById(R.id.episode_podcast_title);

        connectingProgress = findViewById(R.id.episode_connecting_progress);
        downloadProgress = findViewById(R.id.episode_download_progress);
        ambientProgress = findViewById(R.id.episode_ambient_progress);
        playPauseProgress = findViewById(R.id.episode_play_pause_progress);

        downloadImage = findViewById(R.id.episode_download_image);
        markPlayedImage = findViewById(R.id.episode_mark_played);
        addPlaylistImage = findViewById(R.id.episode_add_playlist);
        topClock = findViewById(R.id.episode_top_clock);
        ambientBottomInfo = findViewById(R.id.podcast_episode_ambient_bottom_info);
        ambientClock = findViewById(R.id.episode_top_clock_ambient);
        weatherAlertImage = findViewById(R.id.episode_ambient_weather_alert);
        batteryText = findViewById(R.id.episode_ambient_battery_level_text);
        batteryImage = findViewById(R.id.episode_ambient_battery_level_image);

        seekBar = findViewById(R.id.episode_seekbar);
        volumeSeekBar = findViewById(R.id.episode_volume_seekbar);

        playPauseImage = findViewById(R.id.episode_play_pause);
        ambientPlayPauseImage = findViewById(R.id.episode_ambient_play_pause);
        skipBackImage = findViewById(R.id.episode_skip_back_image);
        skipForwardImage = findViewById(R.id.episode_skip_forward_image);
        downloadSpeedText = findViewById(R.id.episode_download_speed);
        volumeDownImage = findViewById(R.id.episode_volume_down);
        shuffleImage = findViewById(R.id.episode_shuffle);
        playbackSpeedText = findViewById(R.id.episode_playback_speed);
        repeatImage = findViewById(R.id.episode_repeat);
        volumeUpImage = findViewById(R.id.episode_volume_up);
        durationText = findViewById(R.id.episode_duration);
        positionText = findViewById(R.id.episode_position);
        actionDrawer = findViewById(R.id.drawer_action_episode);
        navDrawer = findViewById(R.id.drawer_nav_episode);
        skipBackText = findViewById(R.id.episode_skip_back_text);
        skipForwardText = findViewById(R.id.episode_skip_forward_text);
        playlistProgress = findViewById(R.id.episode_playlist_progress);
        playlistView = findViewById(R.id.episode_playlist);
        // The upcoming-items list uses a vertical list layout; its adapter is set later by one of
        // the show...Playlist methods.
        playlistView.setLayoutManager(new LinearLayoutManager(context));

        // The scroll view takes focus so that rotary events reach its generic motion listener
        // below.
        scrollView.requestFocus();
        actionDrawer.setOnMenuItemClickListener(this);
        showSeekBar = Prefs.getBoolean(context, "pref_display_show_seekbar");
        // Rotary crown events go through handleRotaryInput, which scrolls, changes volume or skips
        // depending on the playback state and rotaryInputMode.
        scrollView.setOnGenericMotionListener((v, e) -> handleRotaryInput(v, e));
        volumeDownImage.setOnClickListener(this::onVolumeDownClick);
        volumeUpImage.setOnClickListener(this::onVolumeUpClick);
        // Receives both user drags on the volume bar and the progress the volume buttons set
        // before showing the bar.
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

                // Premium users get a one-time offer to store the volume level, for local files or
                // podcast episodes, while pref_playback_save_volume_level has never been set and
                // the offer has not been shown. The offer is flagged as shown as soon as it opens,
                // whatever the answer.
                if ((isLocalFile || episode.getPodcastId() > 0) && AppUtils.isPremium(context) &&
                        !Prefs.contains(context, "pref_playback_save_volume_level") &&
                        !Prefs.getBoolean(context, "volume_save_alert_shown")) {
                    View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
                    Dialog dialog = new Dialog(EpisodeActivity.this);

                    TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
                    titleTextView.setText(context.getString(isLocalFile ? R.string.confirm_save_volume_level_local : R.string.confirm_save_volume_level));

                    view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dialog.dismiss());

                    view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> {
                        // Yes stores the level under a per-title key for local files, or on the
                        // podcast row, then sets pref_playback_save_volume_level so the offer
                        // never returns.
                        if (isLocalFile) {
                            Prefs.save(context, PrefKeys.getVolumeKey(episode.getTitle()), progress);
                        }
                        else {
                            if (episode.getPodcastId() > 0)
                                PodcastQueries.updateField(context, episode.getPodcastId(), "volume_level", progress);
                            else
                                EpisodeDao.updateField(context, episode, "volume_level", progress);
                        }
                        Prefs.save(context, "pref_playback_save_volume_level", true);
                        AppActions.showConfirmation(context, getString(R.string.saved));
                        dialog.dismiss();
                    });

                    dialog.setContentView(view);
                    dialog.show();
                    AppUtils.vibrate(context);
                    Prefs.save(context, "volume_save_alert_shown", true);
                }
                else
                    AppUtils.vibrate(context);

                // The stream volume is written only while the bar is visible; the button handlers
                // write the volume themselves and set the progress before making the bar visible,
                // so the first update from a button does not write it again.
                if (AppUtils.isVisible(volumeSeekBar))
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                // The down button shows the mute icon when the stream volume reads 0 after this
                // change, and the plain down icon otherwise.
                volumeDownImage.setImageDrawable(AppUtils.getDrawable(context, mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 ?
                        R.drawable.ic_action_episode_volume_mute :
                        R.drawable.ic_action_episode_volume_down));

                // Every change restarts the 3000 ms countdown that hides the bar and clears
                // volumeHandler.
                volumeHandler = AppUtils.resetHandler(volumeHandler);
                volumeHandler.postDelayed(() -> {
                            volumeSeekBar.setVisibility(View.GONE);
                            volumeHandler = null;
                            },
                        3000);
            }
            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                AppUtils.vibrate(context);
            }
            @Override public void onStopTrackingTouch(SeekBar seekBar) {  }
        });

        playbackSpeedText.setOnClickListener(this::onPlaybackSpeedClick);
        downloadImage.setOnClickListener(this::onDownloadRetryClick);
        addPlaylistImage.setOnClickListener(this::onAddPlaylistClick);
        markPlayedImage.setOnClickListener(this::onMarkPlayedClick);
        skipBackImage.setOnClickListener(this::onSkipBackClick);
        skipForwardImage.setOnClickListener(this::onSkipForwardClick);
        playPauseImage.setOnClickListener(this::onPlayPauseClick);
        playPauseImage.setOnLongClickListener(this::onPlayLongClick);

        // Seek bar listener that shows a top-aligned overlay with the dragged position while the
        // user drags, and seeks only on release.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            private final Handler seekHandler = AppUtils.getMainHandler();
            private final Dialog overlayDialog = new Dialog(EpisodeActivity.this);
            private TextView overlayText;

            @Override public void onStartTrackingTouch(SeekBar seekBar) {
                // seekTracking is set only after 200 ms, so a brief touch neither shows the
                // overlay nor blocks position ticks; the volume bar is hidden at once.
                seekHandler.postDelayed(() -> seekTracking = true, 200);
                volumeSeekBar.setVisibility(View.GONE);
                AppUtils.vibrate(context);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The overlay is built once per drag, on the first progress change after
                // seekTracking turns on, and afterwards only its text changes.
                if (seekTracking) {
                    if (!overlayDialog.isShowing()) {
                        View view = View.inflate(context, R.layout.overlay_playback_position, null);
                        overlayText = view.findViewById(R.id.overlay_playback_position_text);
                        overlayDialog.setContentView(view);

                        // The overlay window sits at the top, sizes to its content and has a
                        // transparent background, so only the time text covers the screen.
                        Window window = overlayDialog.getWindow();
                        WindowManager.LayoutParams wlp = window.getAttributes();
                        wlp.gravity = Gravity.TOP;
                        window.setAttributes(wlp);
                        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
                        window.setBackgroundDrawable(new ColorDrawable(ColorUtils.getColor(context, R.color.wc_transparent)));
                        overlayDialog.show();
                    }
                    if (overlayText != null)
                        overlayText.setText(DateUtils.formatTime(progress));
                }
            }

            // Release clears the flag, removes pending posts on seekHandler (including a flag set
            // still waiting for drags shorter than 200 ms), closes the overlay, seeks the player
            // to the released progress and closes the drawers.
            @Override public void onStopTrackingTouch(SeekBar seekBar) {
                seekTracking = false;
                seekHandler.removeCallbacksAndMessages(null);
                overlayDialog.dismiss();
                mediaController.getTransportControls().seekTo(seekBar.getProgress());

                closeDrawers();
            }
        });

        // The playlist context is taken from the extras before loadEpisodeFromIntent runs, because
        // for tile clicks that method may overwrite playlistId and isLocalFile.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            playlistId = extras.getInt("playlistid");
            isLocalFile = playlistId == resources.getInteger(R.integer.playlist_local);
            isRadioPlaylist = playlistId == resources.getInteger(R.integer.playlist_radio);
            loadEpisodeFromIntent(getIntent());

            // An episode carrying the no-podcast-id value and not saved locally lacks podcast
            // details. Without a thumbnail URL the podcast is refreshed through AppActions; with
            // one, PodcastFetcher runs in the background and the UI is redrawn 2000 ms after it
            // finishes.
            if (episode != null && episode.getPodcastId() == resources.getInteger(R.integer.episode_with_no_podcast_id)
                    && !LocalFileUtils.isSaved(context, episode)) {
                if (episode.getPodcast().getThumbnailUrl() == null) {
                    AppActions.refreshPodcast(context, episode.getPodcast(), 0, episode.getEpisodeId());
                }
                else {
                    AppUtils.runAsync(new PodcastFetcher(context, episode), v -> refreshAfterDelay(v));
                }
            }
        }

        playbackSettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPlaybackSettingsResult(result));
        playbackSpeedLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onPlaybackSpeedResult(result));
        deleteRequestLauncher = registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> onDeleteResult(result));
        bluetoothPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onBluetoothPermissionResult(result));
        sleepTimerLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onSleepTimerResult(result));
        bandwidthLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onDownloadBandwidthResult(result));

        // Shown at most once and only while auto-start is off; Yes turns auto-start on through
        // onAutoStartConfirm, No just closes.
        if (!Prefs.getBoolean(context, "auto_start_playback_alert_shown") && !Prefs.getBoolean(context, "pref_playback_auto_start")) {
            View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
            Dialog dialog = new Dialog(this);

            TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
            titleTextView.setText(context.getString(R.string.confirm_auto_start_playback));
            view.findViewById(R.id.alert_dialog_no).setOnClickListener( v -> dialog.dismiss() );
            view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onAutoStartConfirm( dialog, v ));
            dialog.setContentView(view);
            dialog.show();
            AppUtils.vibrate(context);
            Prefs.save(context, "auto_start_playback_alert_shown", true);
        }
        AppActions.trackUsage(context);

        // A one-time hint about expanding the description appears once the visit count is above 5,
        // then is flagged as shown.
        if (!Prefs.getBoolean(context, "description_expand_alert_shown") && Prefs.getVisitCount(context) > 5) {
            AppUtils.showToast(context, getString(R.string.alert_episode_desc_expand));
            Prefs.save(context, "description_expand_alert_shown", true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaBrowser != null)
            mediaBrowser.disconnect();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (AppUtils.isPremium(context) && event.getKeyCode() != KeyEvent.KEYCODE_NAVIGATE_NEXT && event.getKeyCode() != KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            int secondaryButton = Prefs.getStringAsInt(context, "pref_playback_secondary_button");
            int secondaryButtonDouble = Prefs.getStringAsInt(context, "pref_playback_secondary_button_double");

            // Nothing happens unless a single-press or double-press action is configured, meaning
            // a value above 0.
            if (secondaryButton > 0 || secondaryButtonDouble > 0) {
                if (keyHandler == null)
                    keyHandler = AppUtils.getMainHandler();

                // Only the first event of a press counts; auto-repeat events from a held button
                // are ignored.
                if (event.getRepeatCount() == 0) {
                    WearableButtons.ButtonInfo stem1 = WearableButtons.getButtonInfo(context, KeyEvent.KEYCODE_STEM_1);
                    WearableButtons.ButtonInfo stem2 = WearableButtons.getButtonInfo(context, KeyEvent.KEYCODE_STEM_2);
                    WearableButtons.ButtonInfo stem3 = WearableButtons.getButtonInfo(context, KeyEvent.KEYCODE_STEM_3);

                    // The press is handled as the secondary button when any of the three stem
                    // buttons reports the label "bottom right".
                    boolean isBottomRightButton = stem1 != null && WearableButtons.getButtonLabel(context, stem1.getKeycode()).toString().equalsIgnoreCase("bottom right") ||
                            stem2 != null && WearableButtons.getButtonLabel(context, stem2.getKeycode()).toString().equalsIgnoreCase("bottom right") ||
                            stem3 != null && WearableButtons.getButtonLabel(context, stem3.getKeycode()).toString().equalsIgnoreCase("bottom right");

                    // Actions run only while the session has something loaded, meaning an episode
                    // id other than 0.
                    if (isBottomRightButton && MediaStateUtils.getEpisodeId(mediaController) != 0) {
                        Runnable onKeyRunnable = () -> handleSecondaryButton(secondaryButton);

                        // The first press schedules the single-press action 500 ms later; a second
                        // press inside that time cancels it and runs the double-press action
                        // instead. Example: two presses 300 ms apart run only the double action,
                        // while a lone press runs handleSecondaryButton after 500 ms.
                        if (secondaryPressCount == 0)
                            keyHandler.postDelayed(onKeyRunnable, 500);

                        if (secondaryPressCount == 1) {
                            secondaryPressCount = 0;
                            keyHandler.removeCallbacksAndMessages(null);

                            // Double-press values: 1 toggles play and pause, 2 skips to the next
                            // item with alternative controls and fast-forwards otherwise, 3 does
                            // the opposite of 2, 5 rewinds, and 4 raises the volume.
                            if (secondaryButtonDouble == 1) {
                                int state = MediaStateUtils.getState(mediaController);
                                if (state == PlaybackStateCompat.STATE_PLAYING)
                                    mediaController.getTransportControls().pause();
                                else if ( state == PlaybackStateCompat.STATE_PAUSED)
                                    mediaController.getTransportControls().play();
                            }
                            else if (secondaryButtonDouble == 2) {
                                if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                                    mediaController.getTransportControls().skipToNext();
                                else
                                    skipForward();
                            }
                            else if (secondaryButtonDouble == 3) {
                                if (!Prefs.getBoolean(context, "pref_playback_alt_controls"))
                                    mediaController.getTransportControls().skipToNext();
                                else
                                    skipForward();
                            }
                            else if (secondaryButtonDouble == 5) {
                                skipBackward();
                            }
                            else if (secondaryButtonDouble == 4) {
                                AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                                if (null != mAudioManager) {
                                    int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                                    int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                                    // The volume rises in steps of 2 and wraps to 1 at the
                                    // maximum: with a maximum of 15, a volume of 6 becomes 8 and a
                                    // volume of 15 becomes 1.
                                    if (streamVolume != maxVolume)
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + 2, 0);
                                    else
                                        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
                                }
                            }
                        }
                        else
                            secondaryPressCount++;
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Intent intent;
        int id = menuItem.getItemId();

        if (id == R.id.menu_open_playback_settings) {
            // The settings result, handled in onPlaybackSettingsResult, resumes playback if the
            // session is paused.
            playbackSettingsLauncher.launch(new Intent(context, SettingsPlaybackActivity.class));
        }
        else if (id == R.id.menu_mark_played) {
            showMarkPlayedDialog();
        }
        else if (id == R.id.menu_open_download_manager) {
            intent = new Intent(context, DownloadManagerActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_listen_rewards_stats) {
            intent = new Intent(context, ListenRewardsActivity.class);
            startActivity(intent);
        }
        else if (id == R.id.menu_open_top_menu) {
            navDrawer.getController().closeDrawer();
        }
        else if (id == R.id.menu_delete_local_file){
            deleteEpisodeAction();
        }
        else if (id == R.id.menu_set_start_time) {
            // Stores a per-podcast start time in whole seconds from whichever position control is
            // in use: a progress of 95,500 saves "95". Non-premium users get the locked message
            // instead.
            if (AppUtils.isPremium(context)) {
                Prefs.save(context, "pref_" + episode.getPodcastId() + "_skip_start_time",
                        String.valueOf((showSeekBar ? seekBar : playPauseProgress).getProgress() / 1000));
                AppActions.showMessage(context, getString(R.string.alert_skip_time_confirm,
                        DateUtils.formatTime((showSeekBar ? seekBar : playPauseProgress).getProgress())), 2500);
            }
            else
                AppUtils.showToast(context, getString(R.string.premium_locked));
        }
        else if (id == R.id.menu_open_bluetooth) {
            // The first time, a dialog explains Bluetooth settings before opening them; afterwards
            // the settings open directly.
            if (!Prefs.getBoolean(context, "bluetooth_settings_alert_shown")) {
                View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
                Dialog dialog = new Dialog(this);
                TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
                titleTextView.setText(getString(R.string.confirm_bluetooth_settings));
                view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onBluetoothSettingsOpen(dialog, v));
                view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> onBluetoothSettingsSkip(dialog, v));
                dialog.setContentView(view);
                dialog.show();
                Prefs.save(context, "bluetooth_settings_alert_shown", true);
            }
            else
                AppActions.openBluetoothSettings(context);
        }
        else if (id == R.id.menu_sleep_timer_start || id == R.id.menu_sleep_timer_stop) {
            // With no timer running, a list picker of timer values opens and its result goes to
            // onSleepTimerResult. With one running, it is stopped through a custom action, and the
            // menu is rebuilt again 2000 ms later to pick up the changed running flag.
            if (!Prefs.getBoolean(context, "sleep_timer_running")) {
                intent = new Intent(context, SettingsListActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("key", "pref_sleep_timer");
                bundle.putStringArray("options_values", resources.getStringArray(R.array.sleep_timer_values));
                bundle.putStringArray("options_text", resources.getStringArray(R.array.sleep_timer_text));
                bundle.putBoolean("generic_list", true);
                bundle.putString("default", String.valueOf(resources.getInteger(R.integer.default_sleep_timer)));
                intent.putExtras(bundle);
                sleepTimerLauncher.launch(intent);
            }
            else {
                mediaController.getTransportControls().sendCustomAction("sleep_timer_stop", null);
                AppUtils.showToast(context, context.getString(R.string.sleep_timer_stopped));
                AppUtils.getMainHandler().postDelayed(() -> refreshMenuAsync(), 2000);
            }
            // The menu is also rebuilt right away in both cases.
            refreshMenuAsync();
        }
        closeDrawers();
        AppUtils.vibrate(context);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent comes first because loadEpisodeFromIntent and autoStartPlayback read
        // getIntent(). The screen is then scrolled up, the seek bar hidden until updateControls
        // decides, the new episode bound, and auto-start rules applied again.
        super.onNewIntent(intent);
        setIntent(intent);
        loadEpisodeFromIntent(intent);

        if (episode != null) {
            scrollView.fullScroll(View.FOCUS_UP);
            seekBar.setVisibility(View.GONE);
            bindEpisode();
            updateControls();
            autoStartPlayback();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Request code 1 with the first permission granted continues the download flow by opening
        // Bluetooth settings.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            openBluetoothSettings();
    }

    @Override
    public void onStart() {
        super.onStart();

        // If the session holds something else and this episode is not downloading, the screen
        // switches to the session's episode; otherwise this episode is bound and the media browser
        // is connected or reused.
        episodePlaying = MediaStateUtils.isCurrentEpisode(context, episode, mediaController);
        if (episode != null) {
            if (!EpisodeStateUtils.isDownloading(episode) &&
                    MediaStateUtils.getMetadata(mediaController) != null && !episodePlaying) {
                restoreCurrentEpisode();
            }
            else {
                bindEpisode();

                // The browser is created once and reused. When it is already connected, the
                // callback removed in onStop is registered again and the controls are refreshed.
                // MediaBrowserCompat.connect throws IllegalStateException unless disconnected; it
                // is caught and ignored.
                try {
                    if (mediaBrowser == null) {
                        mediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                                new ComponentName(context, MediaPlayerService.class),
                                mediaBrowserCallback,
                                null);
                        mediaBrowser.connect();
                    }
                    else if (mediaBrowser.isConnected()) {
                        mediaController.registerCallback(controllerCallback);
                        updateControls();
                    }
                    else
                        mediaBrowser.connect();
                }
                catch (IllegalStateException ignored) {
                }

                // Rotary settings are loaded only when the rotary preference exists; otherwise the
                // fields keep earlier values, and the initial mode 0 scrolls.
                if (Prefs.contains(context, "pref_playback_rotary_input")) {
                    rotaryCount = 0;
                    rotaryInputMode = Prefs.getStringAsInt(context, "pref_playback_rotary_input",
                            resources.getInteger(R.integer.default_rotary_input));
                    rotarySensitivity = Prefs.getStringAsInt(context, "pref_playback_rotary_input_sensitivity",
                            resources.getInteger(R.integer.default_rotary_input_sensitivity));
                }
            }
        }
        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    public void onStop() {
        // Unsubscribes from the session, ends download polling if a download is active, releases
        // any pending network request and lets the screen turn off.
        super.onStop();

        if (mediaController != null)
            mediaController.unregisterCallback(controllerCallback);
        if (EpisodeStateUtils.isDownloading(episode)) {
            if (mainHandler != null)
                mainHandler.removeCallbacksAndMessages(null);
        }
        AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    public void deleteEpisodeAction() {
        // When the activity is finishing, only AppUtils.handleFinishing runs.
        if (isFinishing()){
            AppUtils.handleFinishing(context);
            return;
        }
        // On Android 11 and later, a local file the app does not own is removed through a
        // MediaStore delete request, which the system asks the user to confirm; onDeleteResult
        // closes the screen on success. All other cases use the app's own yes/no dialog.
        if (isLocalFile && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                !PrefKeys.isOwnedFile( context, episode.getLocalFile())) {
            List<Uri> uris = new ArrayList<>();
            // The content URI combines the external audio collection with the file's MediaStore
            // id.
            uris.add(ContentUris.withAppendedId(MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL), MediaStateUtils.getMediaStoreId(context, episode.getLocalFile())));
            try {
                deleteRequestLauncher.launch(new IntentSenderRequest.Builder(
                        MediaStore.createDeleteRequest(context.getContentResolver(), uris).getIntentSender()).build());
            } catch (Exception e) {
                AppUtils.showToast(context, context.getString(R.string.general_error));
                e.printStackTrace();
            }
        }
        else {
            View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
            Dialog dialog = new Dialog(this);
            TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
            titleTextView.setText(getString(isLocalFile ? R.string.confirm_remove_local :
                    R.string.confirm_delete_episode_download));

            view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onDeleteConfirmClick(dialog, v));
            view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(view);
            dialog.show();
            AppUtils.vibrate(context);
        }
    }

    private void startPlayback() {
        // Play-button logic: refuses streaming without a network, then either toggles the episode
        // already in the session or starts this one.
        int state = MediaStateUtils.getState(mediaController);

        // Refused when the episode is not downloaded, not a local file, not already playing and no
        // network is connected. The player is stopped and the playing and buffering flags are
        // cleared on every episode row.
        if (!EpisodeStateUtils.isDownloaded(episode) && !isLocalFile && state != PlaybackStateCompat.STATE_PLAYING && !HttpClient.isConnected(context)) {
            AppActions.showError(context, getString(R.string.alert_no_network));
            if (mediaController != null)
                mediaController.getTransportControls().stop();
            ContentValues values = new ContentValues();
            values.put("playing", 0);
            values.put("buffering", 0);
            EpisodeDao.updateAll(context, values);
            return;
        }

        // Nothing starts while the episode is downloading, or for a non-local episode without a
        // media URL.
        if (!EpisodeStateUtils.isDownloading(episode) && (isLocalFile || episode.getMediaUrl() != null)) {
            closeDrawers();

            // For the episode already in the session the button toggles: connecting stops, playing
            // pauses, any other state plays.
            if (episodePlaying) {
                if (state == PlaybackStateCompat.STATE_CONNECTING)
                    mediaController.getTransportControls().stop();
                else if (state == PlaybackStateCompat.STATE_PLAYING)
                    mediaController.getTransportControls().pause();
                else
                    mediaController.getTransportControls().play();
            } else {
                // For a different episode, anything not stopped is stopped, the seek bar jumps to
                // the saved position, and the service receives "update_episodes" and then
                // "start_playback", both carrying the episode and playlist id.
                if (state != PlaybackStateCompat.STATE_STOPPED)
                    mediaController.getTransportControls().stop();

                if (showSeekBar)
                    seekBar.setProgress(episode.getPosition());

                Bundle bundle = new Bundle();
                bundle.putSerializable("play_episode", episode);
                bundle.putInt("playlistid", playlistId);
                if (mediaController != null)
                    mediaController.getTransportControls().sendCustomAction("update_episodes", bundle);
                if (mediaController != null)
                    mediaController.getTransportControls().sendCustomAction("start_playback", bundle);
            }
            refreshMenuAsync();
        }
    }

    private void autoStartPlayback() {
        // Decides whether to start playback without a tap, after the controller connects, after a
        // new intent, or from the auto-start prompt.
        int nowPlayingEpisodeId = MediaStateUtils.getEpisodeId(mediaController);
        // If this episode is downloading while the session holds it, the player is stopped instead
        // of started.
        if (EpisodeStateUtils.isDownloading(episode) && mediaController != null && nowPlayingEpisodeId == episode.getEpisodeId()) {
            if (MediaStateUtils.getState(mediaController) != PlaybackStateCompat.STATE_STOPPED)
                mediaController.getTransportControls().stop();
            return;
        }

        // A launch from a tile, shown by the clickable id extra or the tile_media extra, decides
        // only by the intent's toggle_playback extra.
        boolean startFromTile = getIntent().getStringExtra("androidx.wear.tiles.extra.CLICKABLE_ID") != null ||
                (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("tile_media"));
        boolean downloadedOnly = Prefs.getBoolean(context, "pref_playback_auto_start_downloaded");
        boolean autoStartEnabled;

        if (startFromTile) {
            autoStartEnabled = getIntent().getExtras().getBoolean("toggle_playback");
        } else if (!Prefs.getBoolean(context, "pref_playback_auto_start")) {
            autoStartEnabled = false;
        } else if (MediaStateUtils.getMetadata(mediaController) != null) {
            if (isLocalFile) {
                autoStartEnabled = MediaStateUtils.isIdle(mediaController) ||
                        !episode.getTitle().contentEquals(MediaStateUtils.getTitle(mediaController)) ||
                        (isRadioPlaylist && episode.getMediaUrl().toString().equalsIgnoreCase(MediaStateUtils.getMediaUrl(mediaController)));
            } else {
                autoStartEnabled = (MediaStateUtils.isIdle(mediaController) ||
                        episode.getEpisodeId() != nowPlayingEpisodeId ||
                        (isRadioPlaylist && !episode.getMediaUrl().toString().equalsIgnoreCase(MediaStateUtils.getMediaUrl(mediaController)))) &&
                        (!downloadedOnly || downloadedOnly && (isRadioPlaylist || isLocalFile || EpisodeStateUtils.isDownloaded(episode)));
            }
        } else {
            // With nothing loaded only the downloaded-only preference applies. Example: with it
            // on, an episode that is not downloaded does not start, while radio and local files
            // do.
            autoStartEnabled = !downloadedOnly || downloadedOnly && (isRadioPlaylist || isLocalFile || EpisodeStateUtils.isDownloaded(episode));
        }

        if (autoStartEnabled)
            startPlayback();
    }

    private void applyBackground() {
        // The AMOLED background is used in ambient mode and while the visit count is under 5.
        // Afterwards the default theme uses the episode background colour adjusted by 0.84, the
        // dark theme a fixed dark colour, and other themes AMOLED.
        if (ambientObserver.isAmbient() || Prefs.getVisitCount(context) < 5)
            scrollView.setBackgroundColor(ColorUtils.getColor(context, R.color.wc_background_amoled));
        else {
            if (themeId == resources.getInteger(R.integer.theme_default)) {
                int baseColor = ColorUtils.getBackgroundColor(context, episode);
                int finalColor = ColorUtils.adjustColor(context, baseColor, 0.84F);
                scrollView.setBackgroundColor(finalColor);
            } else if (themeId == resources.getInteger(R.integer.theme_dark))
                scrollView.setBackgroundColor(ColorUtils.getColor(context, R.color.wc_background_dark2));
            else
                scrollView.setBackgroundColor(ColorUtils.getColor(context, R.color.wc_background_amoled));
        }
    }

    /**
     * Last step of the download chain: clears the finished flag on the UI thread, runs
     * StartDownloadTask in the background, and onDownloadStarted then switches to the downloading
     * UI.
     */
    private void refreshDownloadState() {
        runOnUiThread(this::clearFinishedState);
        AppUtils.runAsync(new StartDownloadTask(context, episode), v -> onDownloadStarted(v));
    }

    private void clearFinishedState() {
        // A finished episode that is downloaded again loses its finished flag in the database and
        // in memory, and is rebound so it no longer shows dimmed.
        if (episode.isFinished()) {
            EpisodeDao.updateField(context, episode, "finished", 0);
            episode.setFinished(false);
            bindEpisode();
        }
    }

    private void refreshUi() {
        bindEpisode();
        updateControls();
    }

    /**
     * Replaces the screen's episode with whatever the session holds. Progress controls are zeroed
     * and episode set to null first, so a lookup that finds nothing leaves null and shows the
     * error toast.
     */
    private void restoreCurrentEpisode() {
        seekBar.setProgress(0);
        ambientProgress.setProgress(0);
        playPauseProgress.setProgress(0);
        episode = null;
        // The playlist context comes from last_playlist_played, since the session only reports the
        // episode id.
        playlistId = Prefs.getInt(context, "last_playlist_played");

        int nowPlayingEpisodeId = MediaStateUtils.getEpisodeId(mediaController);
        // The radio id loads the station list in the background and restoreLastEpisode picks the
        // station; radio flags are set there.
        if (nowPlayingEpisodeId == resources.getInteger(R.integer.radio_episode_id)) {
            AppUtils.runAsync(new RadioLoader(context, false), value -> restoreLastEpisode(value));
            return;
        }

        isRadioPlaylist = false;
        // The local id loads the last local file played; its position comes from the saved
        // per-title key when pref_local_save_position is true (the default), and is 0 otherwise.
        if (nowPlayingEpisodeId == resources.getInteger(R.integer.local_episode_id)) {
            if (Prefs.contains(context, "last_local_file_played")) {
                episode = LocalEpisodes.getEpisode(context, Prefs.getString(context, "last_local_file_played"));

                if (episode != null) {
                    isLocalFile = true;
                    episode.setPosition(Prefs.getBoolean(context, "pref_local_save_position", true) ?
                            Prefs.getInt(context, PrefKeys.getPositionKey(episode.getTitle()), 0) : 0);
                }
            }
        }
        else {
            // Any other id is looked up in the episode table.
            episode = EpisodeDao.getEpisode(context, nowPlayingEpisodeId);
            isLocalFile = false;
        }

        if (episode != null) {
            bindEpisode();
            updateControls();
        }
        else {
            AppUtils.showToast(context, getString(R.string.general_error));
            AppUtils.vibrate(context);
        }
    }

    /**
     * Matches the radio list against last_mediaurl_played, ignoring case, and takes the first
     * match. episode was cleared by restoreCurrentEpisode, so null here means no station matched.
     */
    private void restoreLastEpisode(List<Episode> episodes) {
        String lastEpisodePlayed = Prefs.getString(context, "last_mediaurl_played");

        for (Episode e : episodes) {
            if (e.getMediaUrl().toString().equalsIgnoreCase(lastEpisodePlayed)) {
                episode = e;
                break;
            }
        }
        if (episode != null) {
            isLocalFile = false;
            isRadioPlaylist = true;
            bindEpisode();
            updateControls();
        }
        else {
            AppUtils.showToast(context, getString(R.string.general_error));
            AppUtils.vibrate(context);
        }
    }

    /**
     * Recomputes every playback control from scratch: all optional views are hidden first and then
     * only those the mode and state need are shown, so it can be called after any change. The
     * session state is read once at the start.
     */
    private void updateControls() {
        volumeDownImage.setVisibility(View.GONE);
        volumeUpImage.setVisibility(View.GONE);
        volumeSeekBar.setVisibility(View.GONE);
        connectingProgress.setVisibility(View.GONE);
        durationText.setVisibility(View.GONE);
        positionText.setVisibility(View.GONE);
        skipForwardImage.setVisibility(View.GONE);
        skipBackImage.setVisibility(View.GONE);
        shuffleImage.setVisibility(View.GONE);
        playbackSpeedText.setVisibility(View.GONE);
        seekBar.setVisibility(View.GONE);
        topClock.setVisibility(View.GONE);
        podcastTitleText.setVisibility(View.GONE);
        batteryText.setVisibility(View.GONE);
        batteryImage.setVisibility(View.GONE);
        weatherAlertImage.setVisibility(View.GONE);
        ambientBottomInfo.setVisibility(View.GONE);
        ambientClock.setVisibility(View.GONE);
        skipForwardText.setVisibility(View.GONE);
        skipBackText.setVisibility(View.GONE);
        playlistView.setVisibility(View.GONE);
        repeatImage.setVisibility(View.GONE);
        ambientProgress.setVisibility(View.GONE);
        ambientPlayPauseImage.setVisibility(View.GONE);
        downloadSpeedText.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.GONE);
        playPauseImage.setVisibility(View.GONE);
        playPauseProgress.setVisibility(View.GONE);
        playPauseProgress.setIndeterminate(false);
        markPlayedImage.setVisibility(View.GONE);

        int status = MediaStateUtils.getState(mediaController);
        episodePlaying = MediaStateUtils.isCurrentEpisode(context, episode, mediaController);

        // Ambient layout: text, download and playlist buttons are hidden and only the clock,
        // progress ring, info line and a dim play/pause icon remain.
        if (ambientObserver.isAmbient()) {
            descriptionText.setVisibility(View.GONE);
            downloadImage.setVisibility(View.GONE);
            titleText.setVisibility(View.GONE);
            addPlaylistImage.setVisibility(View.GONE);
            if (Prefs.getBoolean(context, "pref_display_ambient_clock", true))
                ambientClock.setVisibility(View.VISIBLE);

            // The ambient ring shows while connecting (indeterminate) or skipping (determinate),
            // or while a non-radio episode that is not downloading is paused.
            if (Prefs.getBoolean(context, "pref_display_ambient_progress", true)) {
                ambientProgress.setMax(episode.getDuration());
                if (status == PlaybackStateCompat.STATE_CONNECTING || status == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                    ambientProgress.setIndeterminate(status == PlaybackStateCompat.STATE_CONNECTING);
                    ambientProgress.setVisibility(View.VISIBLE);
                } else if (!isRadioPlaylist && !EpisodeStateUtils.isDownloading(episode) && MediaStateUtils.isPaused(mediaController)) {
                    ambientProgress.setVisibility(View.VISIBLE);
                }
                ConstraintLayout.LayoutParams weatherAlertLayoutParams = (ConstraintLayout.LayoutParams) weatherAlertImage.getLayoutParams();
                ConstraintLayout.LayoutParams batteryImageLayoutParams = (ConstraintLayout.LayoutParams) batteryImage.getLayoutParams();

                // The weather alert and battery icons are anchored to the play/pause icon for
                // radio or when paused, stopped or in error, and to the ring otherwise.
                if (isRadioPlaylist || status == PlaybackStateCompat.STATE_PAUSED || status == PlaybackStateCompat.STATE_STOPPED || status == PlaybackStateCompat.STATE_ERROR) {
                    weatherAlertLayoutParams.endToStart = ambientPlayPauseImage.getId();
                    batteryImageLayoutParams.startToEnd = ambientPlayPauseImage.getId();
                } else {
                    weatherAlertLayoutParams.endToStart = ambientProgress.getId();
                    batteryImageLayoutParams.startToEnd = ambientProgress.getId();
                }
                weatherAlertImage.setLayoutParams(weatherAlertLayoutParams);
                batteryImage.setLayoutParams(batteryImageLayoutParams);
            }
            AppActions.updateAmbientInfo(context, ambientBottomInfo);
            AppActions.updateBatteryInfo(context, batteryText, batteryImage);
            AppActions.updateWeatherAlert(context, weatherAlertImage);

            // The dim play/pause icon is hidden while downloading and shows pause while playing or
            // connecting.
            if (!EpisodeStateUtils.isDownloading(episode))
                ambientPlayPauseImage.setVisibility(View.VISIBLE);

            if (status == PlaybackStateCompat.STATE_PLAYING || status == PlaybackStateCompat.STATE_CONNECTING)
                ambientPlayPauseImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_pause_outline_dim));
            else
                ambientPlayPauseImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_play_outline_dim));
        }
        else {
            // Full layout: the description shows only for episodes with a positive id, and the
            // play button is made invisible rather than gone while downloading so the layout keeps
            // its space.
            descriptionText.setVisibility(episode.getEpisodeId() > 0 ? View.VISIBLE : View.GONE);
            playPauseImage.setVisibility(EpisodeStateUtils.isDownloading(episode) ? View.INVISIBLE : View.VISIBLE);
            topClock.setVisibility(View.VISIBLE);
            titleText.setVisibility(View.VISIBLE);

            // The upcoming-items list shows only once an adapter with rows has been set.
            if (playlistView.getAdapter() != null && playlistView.getAdapter().getItemCount() > 0)
                playlistView.setVisibility(View.VISIBLE);
            // The pause icon and the volume and skip buttons appear while this episode plays, or
            // while a local or downloaded item is loading.
            if ((status == PlaybackStateCompat.STATE_PLAYING && episodePlaying) ||
                    ((isLocalFile || EpisodeStateUtils.isDownloaded(episode)) && MediaStateUtils.isLoading(status))) {
                playPauseImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_pause));
                volumeUpImage.setVisibility(View.VISIBLE);
                volumeDownImage.setVisibility(View.VISIBLE);
                skipForwardImage.setVisibility(View.VISIBLE);
                skipBackImage.setVisibility(View.VISIBLE);
            }
            else
                playPauseImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_play));

            // The podcast title shows for podcast episodes except in the playlist_episodes
            // context.
            if (episode.getEpisodeId() > 0 && playlistId != resources.getInteger(R.integer.playlist_episodes))
                podcastTitleText.setVisibility(View.VISIBLE);
        }

        // For items with a negative id the list gets a top margin when playing, local or radio,
        // and none otherwise.
        if (episode.getEpisodeId() < 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playlistView.getLayoutParams();
            if (status == PlaybackStateCompat.STATE_PLAYING || isLocalFile || isRadioPlaylist)
                params.setMargins(0, resources.getDimensionPixelSize(R.dimen.episode_layout_playlist_episodes_margin_top), 0, 0);
            else
                params.setMargins(0, 0, 0, 0);
            playlistView.setLayoutParams(params);
        }

        // Radio controls appear only for the station in the session and outside ambient mode; the
        // play ring shows only while connecting, indeterminate with a pause icon.
        if (isRadioPlaylist) {
            if (ambientObserver.isAmbient() || !episodePlaying)
                return;

            if (status == PlaybackStateCompat.STATE_PLAYING || status == PlaybackStateCompat.STATE_CONNECTING) {
                playPauseProgress.setTrackColor(ColorUtils.adjustColor(context, episodeColor, 0.54F));
                playPauseProgress.setIndicatorColor(episodeColor);
            }
            if (status != PlaybackStateCompat.STATE_CONNECTING) {
                playPauseProgress.setVisibility(View.GONE);
                return;
            }
            playPauseImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_pause));
            playPauseProgress.setIndeterminate(true);
            playPauseProgress.setVisibility(View.VISIBLE);
            return;
        }

        // The play ring shows in ring mode outside ambient mode unless a download runs.
        playPauseProgress.setVisibility((!showSeekBar && !ambientObserver.isAmbient() && !EpisodeStateUtils.isDownloading(episode) ? View.VISIBLE : View.GONE));
        // For podcast episodes: add-to-playlist hides while connecting or playing; an active
        // download restarts the poll loop on a fresh handler; while connecting or playing neither
        // download nor mark-played shows; otherwise a missing download shows the download button
        // and an unfinished downloaded episode shows mark-played.
        if (episode.getEpisodeId() > 0) {
            addPlaylistImage.setVisibility(status != PlaybackStateCompat.STATE_CONNECTING && status != PlaybackStateCompat.STATE_PLAYING ? View.VISIBLE : View.GONE);

            if (EpisodeStateUtils.isDownloading(episode)) {
                mainHandler = AppUtils.resetHandler(mainHandler);
                downloadImage.setVisibility(View.VISIBLE);
                markPlayedImage.setVisibility(View.GONE);
                mainHandler.post(updateRunnable);
            }
            else if (status == PlaybackStateCompat.STATE_CONNECTING || (status == PlaybackStateCompat.STATE_PLAYING && episodePlaying)) {
                downloadImage.setVisibility(View.GONE);
                markPlayedImage.setVisibility(View.GONE);
            } else {
                if (!EpisodeStateUtils.isDownloaded(episode))
                    downloadImage.setVisibility(View.VISIBLE);
                else if (!episode.isFinished())
                    markPlayedImage.setVisibility(View.VISIBLE);
            }
        }
        // Everything below applies only when the session holds this screen's episode.
        if (!episodePlaying)
            return;

        if (!showSeekBar && (status == PlaybackStateCompat.STATE_PLAYING || status == PlaybackStateCompat.STATE_CONNECTING)) {
            playPauseProgress.setTrackColor(ColorUtils.adjustColor(context, episodeColor, 0.54F));
            playPauseProgress.setIndicatorColor(episodeColor);
        }
        boolean playingLocalOrDownloaded = (isLocalFile || EpisodeStateUtils.isDownloaded(episode)) && MediaStateUtils.isLoading(status);

        if (status == PlaybackStateCompat.STATE_PLAYING || playingLocalOrDownloaded) {
            // A missing duration (0 or less) is taken from the session and stored on the episode.
            // Example: episode duration 0 with a session duration of 1,800,000 makes 1,800,000 the
            // maximum of the ambient ring and of the seek bar or play ring.
            int duration = episode.getDuration() <= 0 ? MediaStateUtils.getDuration(mediaController) : episode.getDuration();
            episode.setDuration(duration);
            ambientProgress.setMax(duration);
            ambientProgress.setIndeterminate(false);
            (showSeekBar ? seekBar : playPauseProgress).setMax(duration);
            durationText.setText("-".concat(DateUtils.formatTime(duration - episode.getPosition())));
            positionText.setText(DateUtils.formatTime(episode.getPosition()));

            // Full-layout extras while playing: repeat and shuffle for local files, skip amount
            // texts unless alternative controls are on, the speed text for non-radio items
            // (invisible, not gone, without premium or unlock), and the seek bar with its texts
            // when enabled.
            if (!ambientObserver.isAmbient()) {
                if (isLocalFile) {
                    repeatImage.setVisibility(View.VISIBLE);
                    shuffleImage.setVisibility(View.VISIBLE);
                }
                if (!useAltControls) {
                    skipBackText.setVisibility(View.VISIBLE);
                    skipForwardText.setVisibility(View.VISIBLE);
                }
                if (!isRadioPlaylist) {
                    playbackSpeedText.setVisibility(AppUtils.isPremium(context) || AppUtils.isUnlocked(context) ? View.VISIBLE : View.INVISIBLE);
                }
                if (showSeekBar) {
                    seekBar.setVisibility(View.VISIBLE);
                    positionText.setVisibility(View.VISIBLE);
                    durationText.setVisibility(View.VISIBLE);
                }
                else
                    seekBar.setVisibility(View.GONE);
                // With continuous skip, a direction whose flag is set is tinted with
                // continuous_skip_enabled; otherwise it takes the episode colour when dynamic text
                // colours are on, or loses its filter with white text.
                if (!useAltControls && Prefs.getBoolean(context, "pref_playback_continuous_skip")) {
                    if (Prefs.getBoolean(context, "continuous_skip_ff_enabled")) {
                        ColorUtils.setTint(skipForwardImage, ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                        skipForwardText.setTextColor(ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                    } else if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                        ColorUtils.setTint(skipForwardImage, episodeColor);
                        skipForwardText.setTextColor(episodeColor);
                    } else {
                        skipForwardImage.clearColorFilter();
                        skipForwardText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
                    }
                    if (Prefs.getBoolean(context, "continuous_skip_rr_enabled")) {
                        ColorUtils.setTint(skipBackImage, ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                        skipBackText.setTextColor(ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                    } else if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                        ColorUtils.setTint(skipBackImage, episodeColor);
                        skipBackText.setTextColor(episodeColor);
                    } else {
                        skipBackImage.clearColorFilter();
                        skipBackText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
                    }
                }
            }
            return;
        }

        // Neither playing nor loading: a stopped session resets all three progress controls to 0
        // and nothing more is shown.
        if (!MediaStateUtils.isLoading(status)) {
            if (status == PlaybackStateCompat.STATE_STOPPED) {
                ambientProgress.setProgress(0);
                seekBar.setProgress(0);
                playPauseProgress.setProgress(0);
            }
            return;
        }

        // Loading outside ambient mode: the pause icon shows, and either the play ring turns
        // indeterminate or, with the seek bar, an indeterminate connecting bar replaces the seek
        // bar.
        if (ambientObserver.isAmbient())
            return;

        playPauseImage.setImageDrawable(AppUtils.getDrawable( context, R.drawable.ic_action_episode_pause ));

        if (!showSeekBar)
            playPauseProgress.setIndeterminate(true);
        else {
            seekBar.setVisibility(View.INVISIBLE);
            connectingProgress.setIndeterminate(true);
            connectingProgress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paints the episode's fixed content: title, description, colours, paddings, icons, drawers
     * and menu. It runs on start, on new intents, after playlist and download changes and when the
     * session moves to another episode; updateControls is called separately where state matters.
     */
    private void bindEpisode() {
        // The mode flags are recomputed from playlistId on every bind.
        isLocalFile = playlistId == resources.getInteger(R.integer.playlist_local);
        isRadioPlaylist = playlistId == resources.getInteger(R.integer.playlist_radio);

        if (!isRadioPlaylist) {
            // Non-radio items need an episode and, for local files, an existing file; otherwise an
            // error shows and the activity finishes.
            if (episode == null || (isLocalFile && !PrefKeys.fileExists(episode.getLocalFile() ))) {
                AppActions.showError(context, getString(isLocalFile ? R.string.local_file_error :  R.string.alert_error_episode_null));
                finish();
                return;
            }
            // All progress controls start from the saved position until the session reports one.
            ambientProgress.setProgress(episode.getPosition());
            if (showSeekBar)
                seekBar.setProgress(episode.getPosition());
            else
                playPauseProgress.setProgress(episode.getPosition());
        }
        // The alternative-controls preference is read on each bind; buildNavItems, updateControls
        // and the skip handlers use the stored value.
        useAltControls = Prefs.getBoolean(context, "pref_playback_alt_controls");

        if (episode.getEpisodeId() < 0) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) playlistView.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            playlistView.setLayoutParams(params);
        }

        if (!ambientObserver.isAmbient()) {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) episodeLayout.getLayoutParams();
            params.setMargins(resources.getDimensionPixelSize(R.dimen.episode_layout_margin_start),
                    resources.getDimensionPixelSize(R.dimen.episode_layout_margin_top),
                    resources.getDimensionPixelSize(R.dimen.episode_layout_margin_end),
                    resources.getDimensionPixelSize(R.dimen.episode_layout_margin_bottom));
            episodeLayout.setLayoutParams(params);

            // The ring's maximum is set before its progress because ProgressBar clamps progress to
            // the current maximum. Example: position 900,000 of 3,600,000 fills a quarter of the
            // ring.
            if (!showSeekBar && episode.getPosition() > 0) {
                playPauseProgress.setMax(episode.getDuration());
                playPauseProgress.setProgress(episode.getPosition());
            }
            if (EpisodeStateUtils.isDownloading(episode)) {
                playPauseImage.setVisibility(View.INVISIBLE);
                playPauseProgress.setVisibility(View.GONE);
                downloadImage.setVisibility(View.VISIBLE);
                markPlayedImage.setVisibility(View.GONE);
            }
            else
                downloadImage.setVisibility(View.GONE);
        }

        loadEpisodeColors(episode);

        // For premium users with the list enabled (the default), the upcoming-items list loads
        // immediately for podcast playlists and 1500 ms later for local files and radio.
        if (AppUtils.isPremium(context) && Prefs.getBoolean(context, "pref_display_episode_playlist", true))
            AppUtils.getMainHandler().postDelayed(this::loadPlaylist, !isLocalFile && !isRadioPlaylist ? 0 : 1500);

        // Opening a new episode marks it read and not new, and asks the episodes tile to refresh
        // unless the tile screen preference is at its default.
        if (episode.isNew()) {
            ContentValues values = new ContentValues();
            values.put("read", 1);
            values.put("new", 0);
            EpisodeDao.update(context, episode, values);
            if (Prefs.getStringAsInt(context, "pref_display_tile_screen") != resources.getInteger(R.integer.default_tile_screen))
                TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);
        }

        titleText.setText(episode.getFormattedTitle());
        titleText.setSelected(true);
        playPauseImage.setContentDescription(context.getString(R.string.accessibility_play, episode.getTitle()));
        downloadImage.setContentDescription(context.getString(R.string.accessibility_download, episode.getTitle()));
        markPlayedImage.setContentDescription(context.getString(R.string.accessibility_mark_played, episode.getTitle()));
        episodeColor = ColorUtils.getEpisodeColor(context, episode);

        if (episode.getEpisodeId() > 0) {
            // The description is formatted together with the publication date. The add-playlist
            // icon switches to remove when PlaylistStore returns a playlist with an id above 0.
            descriptionText.setText(TimeFormatUtils.formatDescription(EpisodeDao.getDescription(context, episode.getEpisodeId()),
                    episode.getPubDate()));
            descriptionText.setVisibility(ambientObserver.isAmbient() ? View.GONE : View.VISIBLE);
            addPlaylistImage.setContentDescription(context.getString(
                    AppUtils.isPremium(context) ? R.string.accessibility_add_playlist :
                    R.string.accessibility_add_queue,
                    episode.getTitle()));
            addPlaylistImage.setImageDrawable(AppUtils.getDrawable(context,
                    PlaylistStore.getPlaylistForEpisode(context, episode.getEpisodeId()).getId() > 0 ?
                            R.drawable.ic_action_episode_remove_playlist :
                            R.drawable.ic_action_episode_add_playlist));
            addPlaylistImage.setVisibility(View.VISIBLE);

            if (!ambientObserver.isAmbient()) {
                if (EpisodeStateUtils.isDownloaded(episode) && !EpisodeStateUtils.isDownloading(episode)) {
                    if (!episode.isFinished())
                        markPlayedImage.setVisibility(View.VISIBLE);
                } else
                    downloadImage.setVisibility(View.VISIBLE);
            }
            if (!TextUtils.isEmpty(episode.getPodcast().getTitle())) {
                podcastTitleText.setText(episode.getPodcast().getTitle());
                podcastTitleText.setTextColor(episodeColor);
            }
        }
        else {
            descriptionText.setVisibility(View.GONE);
            downloadImage.setVisibility(View.GONE);
            addPlaylistImage.setVisibility(View.GONE);
            markPlayedImage.setVisibility(View.GONE);
        }

        // color is the episode colour with dynamic text colours on and white otherwise; finished
        // episodes adjust it by 0.3. It tints the secondary controls, while the play button and
        // the bar thumbs keep episodeColor.
        int color = Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor :
                ColorUtils.getColor(context, R.color.wc_white);

        if (episode.isFinished())
            color = ColorUtils.adjustColor(context, color, 0.3F);

        ColorUtils.setTint(playPauseImage, episodeColor);
        ColorUtils.setDrawableTint(volumeSeekBar.getThumb(), episodeColor);
        volumeSeekBar.setProgressTintList(ColorStateList.valueOf(color));
        volumeSeekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ColorUtils.getProgressBackgroundColor(context, color)));

        if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors") || episode.isFinished()) {
            ColorUtils.setTint(skipBackImage, color);
            ColorUtils.setTint(skipForwardImage, color);
            ColorUtils.setTint(volumeUpImage, color);
            ColorUtils.setTint(volumeDownImage, color);
            titleText.setTextColor(color);
        }

        // Radio and ring mode colour the play ring, with the track adjusted by 0.54 once a
        // position exists; seek bar mode colours the seek bar, its thumb and the connecting bar
        // instead.
        if (isRadioPlaylist || !showSeekBar) {
            playPauseProgress.setTrackColor(episode.getPosition() > 0 ? ColorUtils.adjustColor(context, episodeColor, 0.54F) : episodeColor);
            playPauseProgress.setIndicatorColor(episodeColor);
        }
        else {
            ColorUtils.setDrawableTint(connectingProgress.getIndeterminateDrawable(), color);
            ColorUtils.setDrawableTint(seekBar.getThumb(), episodeColor);
            seekBar.setProgressTintList(ColorStateList.valueOf(color));
            seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ColorUtils.getProgressBackgroundColor(context, color)));
        }

        applyBackground();

        // Radio and alternative controls use previous/next icon paddings; otherwise the skip-back
        // and skip-forward paddings apply.
        if (isRadioPlaylist || useAltControls) {
            skipBackImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_skip_previous_padding_start),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_previous_padding_top),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_previous_padding_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_previous_padding_bottom));
            skipForwardImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_skip_next_padding_start),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_next_padding_top),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_next_padding_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_next_padding_bottom));
        }
        else {
            skipBackImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_skip_back_padding_start),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_back_padding_top),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_back_padding_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_back_padding_bottom));
            skipForwardImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_skip_forward_padding_start),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_forward_padding_top),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_forward_padding_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_skip_forward_padding_bottom));
        }

        ConstraintLayout.LayoutParams volumeSeekBarParams = (ConstraintLayout.LayoutParams) volumeSeekBar.getLayoutParams();
        // The volume bar is anchored below the volume-up icon for radio and below the speed text
        // otherwise.
        volumeSeekBarParams.topToBottom = isRadioPlaylist ? volumeUpImage.getId() : playbackSpeedText.getId();
        volumeSeekBar.setLayoutParams(volumeSeekBarParams);

        if (isRadioPlaylist) {
            volumeDownImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_radio_padding_start_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_radio_padding_start_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom));
            volumeUpImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_radio_padding_start_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_radio_padding_start_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom));
            skipBackImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_previous));
            skipForwardImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_next));
            // Radio has no navigation drawer.
            navDrawer.setVisibility(View.GONE);
        }
        else {
            volumeDownImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_episode_playlist_volume_padding_down_start),
                    resources.getDimensionPixelSize(showSeekBar ? R.dimen.episode_controls_local_padding_top_seekbar : R.dimen.episode_controls_padding_top_bottom),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_episode_playlist_volume_padding_down_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom));
            volumeUpImage.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_episode_playlist_volume_padding_up_start),
                    resources.getDimensionPixelSize(showSeekBar ? R.dimen.episode_controls_local_padding_top_seekbar : R.dimen.episode_controls_padding_top_bottom),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_episode_playlist_volume_padding_up_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom));
            playbackSpeedText.setPadding(resources.getDimensionPixelSize(R.dimen.episode_controls_playback_speed_padding_start),
                    resources.getDimensionPixelSize(showSeekBar ? R.dimen.episode_controls_local_padding_top_seekbar : R.dimen.episode_controls_padding_top_bottom),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_playback_speed_padding_end),
                    resources.getDimensionPixelSize(R.dimen.episode_controls_padding_top_bottom));

            // The speed label is the string from AppActions.getPlaybackSpeed followed by "x".
            playbackSpeedText.setText(AppActions.getPlaybackSpeed(context, episode) + "x");

            // Position comes from the session, falling back to the saved position when the session
            // reports 0.
            int position = (int) MediaStateUtils.getPosition(mediaController);
            if (position == 0)
                position = episode.getPosition();

            if (showSeekBar) {
                durationText.setText("-".concat(DateUtils.formatTime(episode.getDuration() - position)));
                positionText.setText(DateUtils.formatTime(position));
                seekBar.setProgress(position);
                seekBar.setMax(episode.getDuration());
            }
            else {
                playPauseProgress.setProgress(position);
                playPauseProgress.setMax(episode.getDuration());
            }
            int nowPlayingEpisodeId = MediaStateUtils.getEpisodeId(mediaController);
            // When the session holds a different episode (a non-zero id), the ambient ring uses
            // the session's duration; otherwise the episode's.
            ambientProgress.setMax(nowPlayingEpisodeId != 0 && episode.getEpisodeId() != nowPlayingEpisodeId ? MediaStateUtils.getDuration(mediaController) : episode.getDuration());

            if (useAltControls) {
                skipBackImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_previous));
                skipForwardImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_next));
            }
            else {
                skipBackImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_skip_back));
                skipForwardImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_skip_forward));

                // The skip buttons show the configured amounts; text size 10 is used below 99 and
                // size 9 otherwise, so 30 uses 10 while 99 and 120 use 9.
                int skipB = Prefs.getStringAsInt(context, "pref_playback_skip_back", resources.getInteger(R.integer.default_playback_skip));
                int skipF = Prefs.getStringAsInt(context, "pref_playback_skip_forward", resources.getInteger(R.integer.default_playback_skip));

                skipBackText.setText(String.valueOf(skipB));
                skipForwardText.setText(String.valueOf(skipF));

                skipBackText.setTextSize(0, resources.getDimension(skipB < 99 ?
                        R.dimen.text_size_10 :
                        R.dimen.text_size_9));
                skipForwardText.setTextSize(0, resources.getDimension(skipF < 99 ?
                        R.dimen.text_size_10 :
                        R.dimen.text_size_9));
            }

            // With dynamic colours or a finished episode, the remaining controls take color; the
            // download icon keeps its own look after a failed download, and shuffle uses the
            // disabled colour while off.
            if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors") || episode.isFinished()) {
                if (!EpisodeStateUtils.isDownloadFailed(episode))
                    ColorUtils.setTint(downloadImage, color);
                if (isLocalFile) {
                    ColorUtils.setTint(shuffleImage, Prefs.getBoolean(context, "pref_" + playlistId + "_shuffle_playback") ?
                            color :
                            ColorUtils.getColor(context, R.color.episode_control_disabled));
                }
                else if(!isRadioPlaylist)
                    playbackSpeedText.setTextColor(color);
                ColorUtils.setTint(addPlaylistImage, color);
                ColorUtils.setTint(markPlayedImage, color);
                skipBackText.setTextColor(color);
                skipForwardText.setTextColor(color);
                positionText.setTextColor(color);
                durationText.setTextColor(color);
                descriptionText.setTextColor(color);
            }

            // The download icon shows the error image after a failure and the plain download image
            // when idle; an active download keeps the cancel icon the poll loop sets.
            if (EpisodeStateUtils.isDownloadFailed(episode))
                downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_error));
            else if (!EpisodeStateUtils.isDownloading(episode))
                downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_circle));

            // color is copied into an effectively final local so the click lambdas can capture it.
            int controlColor = color;
            shuffleImage.setOnClickListener(v -> onShuffleClick(controlColor, v));

            if (isLocalFile) {
                // Repeat mode defaults to 2: 1 shows repeat-one, 2 shows repeat-all, and any other
                // value shows repeat-all in the disabled colour.
                int repeatMode = Prefs.getInt(context, "repeat_playback", 2);

                if (repeatMode == 1) {
                    repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_one));
                    ColorUtils.setTint(repeatImage, color);
                    repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_once));
                }
                else if (repeatMode == 2) {
                    repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_all));
                    ColorUtils.setTint(repeatImage, color);
                    repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_all));
                }
                else {
                    repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_all));
                    ColorUtils.setTint(repeatImage, ColorUtils.getColor(context, R.color.episode_control_disabled));
                    repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_disabled));
                }
                repeatImage.setOnClickListener(v -> cycleRepeatMode(controlColor, v));
            }
        }

        // A non-local item without a media URL cannot play: a toast shows and the controls and
        // both drawers are hidden. Otherwise navigation items and the menu are rebuilt.
        if (!isLocalFile && episode.getMediaUrl() == null) {
            AppUtils.showToast(context, getString(R.string.alert_error_bad_media_url));
            playPauseImage.setVisibility(View.INVISIBLE);
            playPauseProgress.setVisibility(View.GONE);
            downloadImage.setVisibility(View.GONE);
            markPlayedImage.setVisibility(View.GONE);
            addPlaylistImage.setVisibility(View.GONE);
            connectingProgress.setVisibility(View.GONE);
            actionDrawer.setVisibility(View.GONE);
            navDrawer.setVisibility(View.GONE);
        }
        else {
            buildNavItems();
            refreshMenuAsync();
        }
    }

    private void loadEpisodeColors(Episode episode){
        // The colour pair is computed in the background and applied by applyColors when ready.
        AppUtils.runAsync(new EpisodeColorsLoader(context, episode), v -> applyColors(v));
    }

    private void loadPlaylist() {
        // Picks a loader by playlist context and passes its result to the matching show...Playlist
        // method; the spinner stays until that method runs.
        playlistProgress.setVisibility(ambientObserver.isAmbient() ? View.GONE : View.VISIBLE);
        int maxItems = Prefs.getStringAsInt(context, "pref_display_episode_playlist_count",
                resources.getInteger(R.integer.default_episode_playlist_count));
        Callable<List<Episode>> loader;
        ResultCallback<List<Episode>> callback;

        if (playlistId == resources.getInteger(R.integer.playlist_radio)) {
            loader = new RadioLoader(context, false);
            callback = v -> showRadioPlaylist(maxItems, v);
        }
        else if (playlistId == resources.getInteger(R.integer.playlist_episodes)) {
            // One extra row is requested so that up to maxItems remain after the current episode
            // is filtered out: a count of 5 loads 6. The radio loader takes no count.
            loader = new PodcastEpisodesLoader(context, episode.getPodcastId(), maxItems + 1);
            callback = v -> showEpisodePlaylist(maxItems, v);
        }
        else {
            loader = new PlaylistLoader(context, playlistId, maxItems + 1);
            callback = v -> showFilteredPlaylist(maxItems, v);
        }
        AppUtils.runAsync(loader, callback);
    }

    /**
     * Package-level static accessors giving other classes this instance's context and a way into
     * the download flow.
     */
    static Context getContext(EpisodeActivity activity) {
        return activity.context;
    }

    static void checkDownloadNetworkStatic(EpisodeActivity activity) {
        activity.checkDownloadNetwork();
    }

    /**
     * Entry point of the download flow, with three paths: a first-ever explanation dialog, a
     * restart prompt after a failed download, or waiting for a high-bandwidth network before
     * downloading.
     */
    private void checkDownloadNetwork() {
        // On the first download only, a dialog explains high-bandwidth downloading and offers the
        // FAQ; every choice calls this method again after initialDownload has been set to false,
        // so the next call takes the network path.
        if (Prefs.getBoolean(context, "initialDownload", true)) {
            if (isFinishing()){
                AppUtils.handleFinishing(context);
                return;
            }
            View view = View.inflate(context, R.layout.alert_dialog_choices, null);
            Dialog dialog = new Dialog(this);

            TextView titleTextView = view.findViewById(R.id.alert_dialog_choices_title);
            titleTextView.setText(getString(R.string.alert_high_bandwidth_charger_downloading));

            TextView yesTextView = view.findViewById(R.id.alert_dialog_yes_text);
            yesTextView.setText(getString(R.string.alert_high_bandwidth_open_faq));

            view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> onHighBandwidthLaterClick(dialog, v));
            view.findViewById(R.id.alert_dialog_no_text).setOnClickListener(v -> onHighBandwidthDismissClick(dialog, v));
            view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onHighBandwidthFaqClick(dialog, v));
            view.findViewById(R.id.alert_dialog_yes_text).setOnClickListener(v -> onHighBandwidthFaqTextClick(dialog, v));

            dialog.setContentView(view);
            dialog.show();
            AppUtils.vibrate(context);
            AppActions.syncSettings(context);
            Prefs.save(context, "initialDownload", false);
        }
        else if (EpisodeStateUtils.isDownloadFailed(episode)) {
            View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
            Dialog dialog = new Dialog(context);
            TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
            titleTextView.setText(context.getString(R.string.confirm_download_restart_failed));

            view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onDownloadRestartClick(dialog, v));
            view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> onDownloadRestartCancelClick(dialog, v));
            dialog.setContentView(view);
            dialog.show();
            AppUtils.vibrate(context);
        }
        else {
            AppUtils.vibrate(context);
            // Wait for a high bandwidth network before downloading
            CountDownTimer timer = new CountDownTimer(1000L * resources.getInteger(R.integer.network_connection_timout_seconds), 1000) {
                @Override
                public void onTick(long millisUntilFinished) { }
                @Override
                public void onFinish() {
                    // At timeout the request is released. An already connected high-bandwidth
                    // network continues the flow; otherwise a not-found dialog appears, or with
                    // auto-connect on the Wi-Fi add-network screen opens and its result goes to
                    // onBluetoothPermissionResult.
                    AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
                    if (HttpClient.isHighBandwidthConnected(context))
                        openBluetoothSettings();
                    else if (!Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network")) {
                        if (isFinishing()){
                            AppUtils.handleFinishing(context);
                            return;
                        }
                        View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
                        Dialog dialog = new Dialog(EpisodeActivity.this);
                        TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
                        titleTextView.setText(getString(R.string.alert_episode_network_notfound));

                        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onNetworkAlertConfirm(dialog, v));
                        view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> onCloseClick(dialog, v));
                        dialog.setContentView(view);
                        dialog.show();
                        AppUtils.vibrate(context);
                    }
                    else
                        bluetoothPermissionLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                }
                // Yes in the not-found dialog asks once whether to always go straight to Wi-Fi
                // settings; afterwards the settings open directly.
                private void onNetworkAlertConfirm(Dialog dialog, View v) {
                    if (!Prefs.getBoolean(context, "auto_connect_network_alert_shown")) {
                        View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
                        Dialog dialog2 = new Dialog(EpisodeActivity.this);
                        TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
                        titleTextView.setText(getString(R.string.alert_episode_network_notfound_disable_prompt));
                        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v2 -> onWifiSettingsYes(dialog2, v2));
                        view.findViewById(R.id.alert_dialog_no).setOnClickListener(v2 -> onWifiSettingsNo(dialog2, v2));
                        dialog2.setContentView(view);
                        dialog2.show();
                        AppUtils.vibrate(context);
                        Prefs.save(context, "auto_connect_network_alert_shown", true);
                    }
                    else
                        bluetoothPermissionLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                    dialog.dismiss();
                }
                private void onWifiSettingsNo(Dialog dialog, View view) {
                    bluetoothPermissionLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                    dialog.dismiss();
                }
                // Yes stores the auto-connect preference, so later timeouts skip the not-found
                // dialog.
                private void onWifiSettingsYes(Dialog dialog, View view) {
                    AppUtils.vibrate(context);
                    Prefs.save(context, "pref_high_bandwidth_auto_connect_network", true);
                    bluetoothPermissionLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                    dialog.dismiss();
                }
                // No in the not-found dialog abandons the download.
                private void onCloseClick(Dialog dialog, View view) {
                    cancelDownload();
                    dialog.dismiss();
                }
            };
            // The callback is stored in the field before requestNetwork so onStop and the
            // countdown can release it; on availability it releases the request, stops the
            // countdown and continues the flow.
            networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    AppActions.releaseNetwork(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
                    timer.cancel();
                    openBluetoothSettings();
                }
            };
            SystemServices.getInstance().getConnectivityManager(context).requestNetwork(AppActions.getNetworkRequest(context), networkCallback);
            timer.start();
        }
    }

    private void showDownloadingUi() {
        // Initial downloading look shown before the first poll: empty speed text, indeterminate
        // bar, cancel button and hidden play controls. The poll loop then starts on a fresh
        // handler and the menu is rebuilt.
        downloadSpeedText.setText("");
        downloadSpeedText.setVisibility(View.VISIBLE);
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setIndeterminate(true);
        downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_cancel));
        downloadImage.setOnClickListener(this::onDownloadCancelClick);
        playPauseImage.setVisibility(View.INVISIBLE);
        playPauseProgress.setVisibility(View.GONE);

        if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors"))
            ColorUtils.setTint(downloadImage, ColorUtils.getEpisodeColor(context, episode));
        else
            downloadImage.clearColorFilter();

        mainHandler = AppUtils.resetHandler(mainHandler);
        mainHandler.post(updateRunnable);
        refreshMenuAsync();
    }

    private void openBluetoothSettings() {
        // When AppActions.shouldOpenBluetoothSettings allows, Bluetooth settings open and
        // onDownloadBandwidthResult waits for a fast network on return; otherwise the download
        // starts at once.
        if (AppActions.shouldOpenBluetoothSettings(context)) {
            bandwidthLauncher.launch(new Intent("android.settings.BLUETOOTH_SETTINGS"));
            AppUtils.vibrate(context);
        }
        else
            refreshDownloadState();
    }

    private void showFilteredPlaylist(int maxItems, List<Episode> episodes) {
        // Local lists drop rows by title, other playlists by episode id; header rows go in both
        // cases.
        if (playlistId == resources.getInteger(R.integer.playlist_local))
            episodes.removeIf(this::isSameLocalFile);
        else
            episodes.removeIf(this::isSamePlaylistItem);

        if (episodes.size() > 0) {
            if (episodes.size() > maxItems) {
                episodes = episodes.subList(0, maxItems);
            }
            // Rows are capped at maxItems and the list is 100 pixels tall per row, so 4 rows make
            // it 400 pixels. The adapter is set even for an empty list so old rows are replaced,
            // and the spinner hides either way.
            playlistView.getLayoutParams().height = episodes.size() * 100;
            playlistView.setVisibility(ambientObserver.isAmbient() ? View.GONE : View.VISIBLE);
        }
        playlistView.setAdapter(new PlaylistAdapter(context, episodes, playlistId));
        playlistProgress.setVisibility(View.GONE);
    }

    private void showRadioPlaylist(int maxItems, List<Episode> episodes) {
        // Radio lists drop the current station by media URL, then cap and size the list as above.
        episodes.removeIf(this::isSameEpisodeUrl);

        if (episodes.size() > 0) {
            if (episodes.size() > maxItems) {
                episodes = episodes.subList(0, maxItems);
            }
            playlistView.getLayoutParams().height = episodes.size() * 100;
            playlistView.setVisibility(ambientObserver.isAmbient() ? View.GONE : View.VISIBLE);
        }
        playlistView.setAdapter(new PlaylistAdapter(context, episodes, playlistId));
        playlistProgress.setVisibility(View.GONE);
    }

    private void showEpisodePlaylist(int maxItems, List<Episode> episodes) {
        // Podcast lists drop headers and the current episode, then cap and size the list as above.
        episodes.removeIf(this::isSamePodcastItem);

        if (episodes.size() > 0) {
            if (episodes.size() > maxItems) {
                episodes = episodes.subList(0, maxItems);
            }
            playlistView.getLayoutParams().height = episodes.size() * 100;
            playlistView.setVisibility(ambientObserver.isAmbient() ? View.GONE : View.VISIBLE);
        }
        playlistView.setAdapter(new PlaylistAdapter(context, episodes, playlistId));
        playlistProgress.setVisibility(View.GONE);
    }

    private boolean isSamePodcastItem(Episode e) {
        // Removal test for podcast lists: header rows and the row with the current episode's id.
        return e.isHeader() || e.getEpisodeId() == episode.getEpisodeId();
    }

    private boolean isSamePlaylistItem(Episode e) {
        // Removal test for other playlists, with the same rule as isSamePodcastItem.
        return e.isHeader() || e.getEpisodeId() == episode.getEpisodeId();
    }

    private boolean isSameLocalFile(Episode e) {
        // Removal test for local lists: headers, and rows whose non-empty title equals the current
        // title.
        return e.isHeader() || (!TextUtils.isEmpty(e.getTitle()) && e.getTitle().equals(episode.getTitle()));
    }

    private boolean isSameEpisodeUrl(Episode e) {
        // Removal test for radio: only rows whose media URL equals the current one; rows without a
        // URL stay.
        return e.getMediaUrl() != null && e.getMediaUrl().equals(episode.getMediaUrl());
    }

    private void buildNavItems() {
        // Builds the three drawer entries with ids 1 (previous), 2 (play on phone) and 3 (next);
        // labels and icons depend on radio, local file and alternative-controls modes.
        navItems.clear();

        NavItem item = new NavItem();
        item.setId(1);
        int labelResId = useAltControls ? R.string.nav_episode_seek_previous : R.string.nav_episode_skip_previous;
        int iconResId = useAltControls ? R.drawable.ic_nav_skip_back : R.drawable.ic_nav_previous;

        if (isRadioPlaylist) {
            labelResId = R.string.nav_radio_previous;
            iconResId = R.drawable.ic_nav_previous;
        } else if (isLocalFile) {
            labelResId = useAltControls ? R.string.nav_episode_seek_previous : R.string.nav_local_previous;
        }

        item.setTitle(getString(labelResId));
        item.setIcon(iconResId);
        navItems.add(item);

        item = new NavItem();
        item.setTitle(getString(R.string.nav_play_phone));
        item.setIcon(R.drawable.ic_nav_play_on_phone);
        item.setId(2);
        navItems.add(item);

        item = new NavItem();
        item.setId(3);
        labelResId = useAltControls ? R.string.nav_episode_seek_next : R.string.nav_episode_skip_next;
        iconResId = useAltControls ? R.drawable.ic_nav_skip_forward : R.drawable.ic_nav_next;

        if (isRadioPlaylist) {
            labelResId = R.string.nav_radio_next;
            iconResId = R.drawable.ic_nav_next;
        } else if (isLocalFile) {
            labelResId = useAltControls ? R.string.nav_episode_seek_next : R.string.nav_local_next;
        }

        item.setTitle(getString(labelResId));
        item.setIcon(iconResId);
        navItems.add(item);

        // The adapter and its selection listener are created once; later builds copy the new list
        // into adapter.items and notify the adapter.
        if (navDrawer != null) {
            NavDrawerAdapter adapter = navAdapter;
            if (adapter == null) {
                adapter = navAdapter = new NavDrawerAdapter(this, navItems);
                navDrawer.setAdapter(adapter);
                navDrawer.addOnItemSelectedListener(this::onNavItemClick);
            } else {
                adapter.items.clear();
                navAdapter.items.addAll(navItems);
                navAdapter.notifyDataSetChanged();
            }
        }
    }

    private void onNavItemClick(int position) {
        // Each skip first sends "update_episode" with the episode and playlist id, so the service
        // has this screen's context before skipToPrevious or skipToNext runs.
        int navId = navItems.get(position).getId();
        Bundle bundle = new Bundle();
        bundle.putSerializable("play_episode", episode);
        bundle.putInt("playlistid", playlistId);

        if (navId == 1) {
            if (mediaController != null)
                mediaController.getTransportControls().sendCustomAction("update_episode", bundle);
            // With alternative controls the drawer closes 500 ms later through its controller;
            // otherwise both drawers close at once.
            if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                AppUtils.getMainHandler().postDelayed(() -> resetNavDrawer(), 500);
            else
                closeDrawers();
            mediaController.getTransportControls().skipToPrevious();
        }
        else if (navId == 2) {
            AppActions.playOnPhone(context, episode, playlistId);
            closeDrawers();
        }
        else if (navId == 3) {
            if (mediaController != null)
                mediaController.getTransportControls().sendCustomAction("update_episode", bundle);
            if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                AppUtils.getMainHandler().postDelayed(() -> resetNavDrawerDelayed(), 500);
            else
                closeDrawers();
            mediaController.getTransportControls().skipToNext();
        }
        AppUtils.vibrate(context);
    }

    /**
     * Closes the navigation drawer; used after a delayed next skip.
     */
    private void resetNavDrawerDelayed() {
        navDrawer.getController().closeDrawer();
    }

    /**
     * Closes the navigation drawer; used after a delayed previous skip.
     */
    private void resetNavDrawer() {
        navDrawer.getController().closeDrawer();
    }

    /**
     * Rebuilds the action drawer menu from scratch; the order values (1 to 100) fix the item
     * positions.
     */
    private void buildMenu() {
        buildNavItems();
        Menu menu = actionDrawer.getMenu();
        boolean iConnected = AppUtils.isPremium(context);
        menu.clear();

        // The stop-timer item appears at the top while a sleep timer runs, for premium users only.
        if (iConnected && Prefs.getBoolean(context, "sleep_timer_running"))
            menu.add(Menu.NONE, R.id.menu_sleep_timer_stop, 1, context.getString(R.string.menu_episode_title_sleep_timer_stop)).
                    setIcon(R.drawable.ic_action_sleep_timer_stop);

        if (EpisodeStateUtils.hasDownloads(context)) {
            menu.add(Menu.NONE, R.id.menu_open_download_manager, 5, context.getString(R.string.menu_main_title_download_manager)).
                    setIcon(R.drawable.ic_action_menu_main_download_manager);
        }

        MenuItem item;

        // Podcast items get timer, mark played, start time and settings; local files get timer,
        // delete and settings; radio gets only the timer.
        if (!isRadioPlaylist) {
            if (!isLocalFile) {
                if (iConnected && !Prefs.getBoolean(context, "sleep_timer_running")) {
                    item = menu.add(Menu.NONE, R.id.menu_sleep_timer_start, 10, context.getString(R.string.menu_episode_title_sleep_timer_start));
                    item.setIcon(R.drawable.ic_action_sleep_timer_start);
                }

                // Mark played is offered only for unfinished episodes that are not downloaded;
                // downloaded ones use the mark-played button.
                if (!episode.isFinished() && !EpisodeStateUtils.isDownloaded(episode)) {
                    item = menu.add(Menu.NONE, R.id.menu_mark_played, 20, context.getString(R.string.menu_title_mark_played));
                    item.setIcon(R.drawable.ic_menu_markplayed);
                }
                if (iConnected && episode.getPodcastId() > 0) {
                    item = menu.add(Menu.NONE, R.id.menu_set_start_time, 40, context.getString(R.string.menu_episode_title_skip_start_time));
                    item.setIcon(R.drawable.ic_action_skip_start_time);
                }
                if (iConnected || AppUtils.isUnlocked(context)) {
                    item = menu.add(Menu.NONE, R.id.menu_open_playback_settings, 30, context.getString(R.string.menu_main_title_playback_settings));
                    item.setIcon(R.drawable.ic_menu_settings);
                }
            }
            else {
                if (iConnected && !Prefs.getBoolean(context, "sleep_timer_running")) {
                    item = menu.add(Menu.NONE, R.id.menu_sleep_timer_start, 10, context.getString(R.string.menu_episode_title_sleep_timer_start));
                    item.setIcon(R.drawable.ic_action_sleep_timer_start);
                }
                item = menu.add(Menu.NONE, R.id.menu_delete_local_file, 30, context.getString(R.string.menu_title_delete));
                item.setIcon(R.drawable.ic_menu_delete_downloads);

                item = menu.add(Menu.NONE, R.id.menu_open_playback_settings, 40, context.getString(R.string.menu_main_title_playback_settings));
                item.setIcon(R.drawable.ic_menu_settings);
            }
        }
        else {
            if (iConnected && !Prefs.getBoolean(context, "sleep_timer_running")) {
                item = menu.add(Menu.NONE, R.id.menu_sleep_timer_start, 10, context.getString(R.string.menu_episode_title_sleep_timer_start));
                item.setIcon(R.drawable.ic_action_sleep_timer_start);
            }
        }
        if (AppUtils.isBluetoothEnabled(context))
            menu.add(Menu.NONE, R.id.menu_open_bluetooth, 100, context.getString(R.string.menu_drawer_open_bluetooth)).setIcon(R.drawable.ic_action_episode_open_bluetooth);

        // The drawer peeks when EpisodeStateUtils.shouldPeekDrawer allows and closes otherwise.
        if (EpisodeStateUtils.shouldPeekDrawer(context))
            actionDrawer.getController().peekDrawer();
        else
            closeDrawers();
    }

    private void cancelDownload() {
        // Abandons a download without the user's explicit cancel; the confirmed cancel passes true
        // to deleteEpisode instead.
        deleteEpisode(false);
    }

    /**
     * Stops polling, marks the episode not downloaded, hands the cancel flag to EpisodeDao,
     * removes the download, restores the play controls and turns the button back into a download
     * button handled by onDownloadClick.
     */
    private void deleteEpisode(boolean cancelled) {
        if (mainHandler != null)
            mainHandler.removeCallbacksAndMessages(null);

        episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));
        EpisodeDao.cancelDownload(context, episode, cancelled);
        AppActions.deleteDownload(context, episode);

        connectingProgress.setVisibility(View.GONE);
        downloadProgress.setVisibility(View.INVISIBLE);
        downloadProgress.setProgress(0);
        downloadSpeedText.setVisibility(View.INVISIBLE);
        playPauseImage.setVisibility(!ambientObserver.isAmbient() ? View.VISIBLE : View.GONE);
        playPauseProgress.setVisibility(!showSeekBar && !ambientObserver.isAmbient() ? View.VISIBLE : View.GONE);

        downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_circle));
        downloadImage.setContentDescription(context.getString(R.string.accessibility_download, episode.getTitle()));
        downloadImage.setOnClickListener(this::onDownloadClick);

        if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors"))
            ColorUtils.setTint(downloadImage, ColorUtils.getEpisodeColor(context, episode));
        else
            downloadImage.clearColorFilter();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        refreshMenuAsync();
    }

    /**
     * Single-press actions use the same values as the double-press mapping in onKeyDown; the press
     * count is reset at the end so the next press opens a new window.
     */
    private void handleSecondaryButton(int secondaryButton) {
        if (secondaryButton == 1) {
            int state = MediaStateUtils.getState(mediaController);

            if (state == PlaybackStateCompat.STATE_PLAYING)
                mediaController.getTransportControls().pause();
            else if (state == PlaybackStateCompat.STATE_PAUSED)
                mediaController.getTransportControls().play();
        }
        else if (secondaryButton == 2) {
            if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                mediaController.getTransportControls().skipToNext();
            else
                skipForward();
        }
        else if (secondaryButton == 3) {
            if (!Prefs.getBoolean(context, "pref_playback_alt_controls"))
                mediaController.getTransportControls().skipToNext();
            else
                skipForward();
        }
        else if (secondaryButton == 5) {
            skipBackward();
        }
        else if (secondaryButton == 4) {
            AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (null != mAudioManager) {
                int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

                if (streamVolume != maxVolume)
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume + 2, 0);
                else
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 1, 0);
            }
        }
        secondaryPressCount = 0;
    }

    /**
     * Cycles the stored repeat mode 2 to 1 to 0 and back to 2; any other stored value also moves
     * to 2. Settings are synced after each change.
     */
    private void cycleRepeatMode(int color, View v) {
        int repeatMode = Prefs.getInt(context, "repeat_playback", 2);

        if (repeatMode == 2) {
            Prefs.save(context, "repeat_playback", 1);
            repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_one));
            ColorUtils.setTint(repeatImage, color);
            repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_once));
        }
        else if (repeatMode == 1) {
            Prefs.save(context, "repeat_playback", 0);
            repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_all));
            ColorUtils.setTint(repeatImage, ColorUtils.getColor(context, R.color.episode_control_disabled));
            repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_disabled));
        }
        else {
            Prefs.save(context, "repeat_playback", 2);
            repeatImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_episode_repeat_all));
            ColorUtils.setTint(repeatImage, color);
            repeatImage.setContentDescription(context.getString(R.string.accessibility_repeat_all));
        }
        AppActions.syncSettings(context);
        AppUtils.vibrate(context);
        closeDrawers();
    }

    /**
     * Toggles the shuffle preference of this playlist, tints the button from the new value and
     * tells AppActions to update the playlist's shuffle.
     */
    private void onShuffleClick(int color, View v) {
        Prefs.save(context, "pref_" + playlistId + "_shuffle_playback",
                !Prefs.getBoolean(context, "pref_" + playlistId + "_shuffle_playback"));
        ColorUtils.setTint(shuffleImage,  !Prefs.getBoolean(context, "pref_" + playlistId + "_shuffle_playback") ?
                ColorUtils.getColor(context, R.color.episode_control_disabled) : color);
        AppActions.updatePlaylistShuffle(context, playlistId, false);
        closeDrawers();
        AppUtils.vibrate(context);
    }

    /**
     * Confirms marking the episode played; Yes goes to onMarkPlayedConfirm.
     */
    private void showMarkPlayedDialog() {
        Dialog dialog = new Dialog(this);
        View view =  View.inflate(context, R.layout.alert_dialog_yesno, null);
        TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
        titleTextView.setText(getString(R.string.alert_mark_played));
        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onMarkPlayedConfirm(dialog, v));
        view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(view);
        dialog.show();
        AppUtils.vibrate(context);
    }

    /**
     * Confirms cancelling the download; Yes goes to onDownloadCancelConfirmClick.
     */
    private void showCancelDownloadDialog() {
        View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
        Dialog dialog = new Dialog(this);

        TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
        titleTextView.setText(context.getString(R.string.alert_download_manager_cancel));

        view.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onDownloadCancelConfirmClick(dialog, v));
        dialog.setContentView(view);
        dialog.show();
        AppUtils.vibrate(context);
    }

    /**
     * Sends fast-forward. With continuous skip on and normal controls, the back button returns to
     * normal colours and the forward flag is read as it stands when the command is sent: if set,
     * forward returns to normal, otherwise it takes the highlight colour.
     */
    private void skipForward() {
        mediaController.getTransportControls().fastForward();

        if (!useAltControls && Prefs.getBoolean(context, "pref_playback_continuous_skip")) {
            if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                ColorUtils.setTint(skipBackImage, episodeColor);
                skipBackText.setTextColor(episodeColor);
            }
            else {
                skipBackImage.clearColorFilter();
                skipBackText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
            }

            if (Prefs.getBoolean(context, "continuous_skip_ff_enabled")) {
                if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                    ColorUtils.setTint(skipForwardImage, episodeColor);
                    skipForwardText.setTextColor(episodeColor);
                } else {
                    skipForwardImage.clearColorFilter();
                    skipForwardText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
                }
            } else {
                ColorUtils.setTint(skipForwardImage, ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                skipForwardText.setTextColor(ColorUtils.getColor(context, R.color.continuous_skip_enabled));
            }
        }
        closeDrawers();
    }

    /**
     * Sends rewind, with the same colour rules as skipForward applied to the opposite buttons.
     */
    private void skipBackward() {
        mediaController.getTransportControls().rewind();

        if (!useAltControls && Prefs.getBoolean(context, "pref_playback_continuous_skip")) {
            if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                ColorUtils.setTint(skipForwardImage, episodeColor);
                skipForwardText.setTextColor(episodeColor);
            }
            else {
                skipForwardImage.clearColorFilter();
                skipForwardText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
            }

            if (Prefs.getBoolean(context, "continuous_skip_rr_enabled")) {
                if (Prefs.getBoolean(context, "pref_display_dynamic_text_colors")) {
                    ColorUtils.setTint(skipBackImage, episodeColor);
                    skipBackText.setTextColor(episodeColor);
                } else {
                    skipBackImage.clearColorFilter();
                    skipBackText.setTextColor(Prefs.getBoolean(context, "pref_display_dynamic_text_colors") ? episodeColor : ColorUtils.getColor(context, R.color.wc_white));
                }
            } else {
                ColorUtils.setTint(skipBackImage, ColorUtils.getColor(context, R.color.continuous_skip_enabled));
                skipBackText.setTextColor(ColorUtils.getColor(context, R.color.continuous_skip_enabled));
            }
        }
        closeDrawers();
    }

    /**
     * Closes both drawers; called by most controls before acting.
     */
    private void closeDrawers() {
        AppActions.closeDrawer(actionDrawer);
        AppActions.closeDrawer(navDrawer);
    }

    private boolean handleRotaryInput(View view, MotionEvent event) {
        float delta;

        // Only scroll events from the rotary encoder are handled; other events return false so
        // normal handling continues.
        if (event.getAction() != MotionEvent.ACTION_SCROLL || !event.isFromSource(InputDevice.SOURCE_ROTARY_ENCODER))
            return false;

        closeDrawers();
        // delta is the negated scroll axis value times the scaled vertical scroll factor; it is
        // rounded when used as a scroll distance.
        delta = -event.getAxisValue(MotionEvent.AXIS_SCROLL) * ViewConfigurationCompat.getScaledVerticalScrollFactor(ViewConfiguration.get(context), context);
        int status = MediaStateUtils.getState(mediaController);

        // While paused or stopped the crown scrolls in every mode.
        if (status == PlaybackStateCompat.STATE_STOPPED || status == PlaybackStateCompat.STATE_PAUSED) {
            view.scrollBy(0, Math.round(delta));
            return true;
        }

        if (rotaryInputMode == 2) {
            // The first rotarySensitivity events are swallowed. Example: with 3, three events only
            // count up and the fourth acts and resets the count; a negative sensitivity never
            // swallows.
            if (rotarySensitivity >= 0 && rotaryCount < rotarySensitivity) {
                rotaryCount = rotaryCount + 1;
                return true;
            }
            AudioManager mAudioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
            int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            streamVolume = delta > 0 ? streamVolume + 1 : streamVolume - 1;

            // The new volume is applied only inside 0 to the maximum: turning down at 0 gives -1
            // and nothing changes.
            if (streamVolume >= 0 && streamVolume <= mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC))
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        } else if (rotaryInputMode == 3) {
            if (rotarySensitivity >= 0 && rotaryCount < rotarySensitivity) {
                rotaryCount = rotaryCount + 1;
                return true;
            }

            // Clockwise skips next or fast-forwards, anticlockwise skips previous or rewinds,
            // depending on alternative controls.
            if (delta > 0) {
                if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                    mediaController.getTransportControls().skipToNext();
                else
                    mediaController.getTransportControls().fastForward();
            }
            else {
                if (Prefs.getBoolean(context, "pref_playback_alt_controls"))
                    mediaController.getTransportControls().skipToPrevious();
                else
                    mediaController.getTransportControls().rewind();
            }
        } else {
            // Any other mode scrolls the view.
            view.scrollBy(0, Math.round(delta));
            return true;
        }
        rotaryCount = 0;
        return true;
    }

    /**
     * Hides the volume bar; scheduled by onVolumeDownClick.
     */
    private void hideVolumeSeekBar() {
        volumeSeekBar.setVisibility(View.GONE);
    }

    /**
     * Hides the volume bar; scheduled by onVolumeUpClick.
     */
    private void hideVolumeSeekBarAfterDelay() {
        volumeSeekBar.setVisibility(View.GONE);
    }

    private void onSkipBackClick(View view) {
        skipBackward();
        AppUtils.vibrate(context);
    }

    private void onSkipForwardClick(View view) {
        skipForward();
        AppUtils.vibrate(context);
    }

    private void onPlayPauseClick(View view) {
        startPlayback();
    }

    /**
     * A long press on play sends the episode to the phone and consumes the event.
     */
    private boolean onPlayLongClick(View view) {
        AppActions.playOnPhone(context, episode, playlistId);
        return true;
    }

    private void onMarkPlayedClick(View view) {
        showMarkPlayedDialog();
        closeDrawers();
    }

    private void onVolumeUpClick(View view) {
        // Raises the stream volume by one up to the maximum, shows the bar at the new level and
        // schedules its hide after 3000 ms. Example: maximum 15 and volume 7 give 8.
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeHandler = AppUtils.resetHandler(volumeHandler);

        int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int maxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        // The bar's range is reset to the stream's range on every click.
        volumeSeekBar.setMin(0);
        volumeSeekBar.setMax(maxVolume);

        if (streamVolume < maxVolume) {
            streamVolume++;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        }

        volumeSeekBar.setProgress(streamVolume);
        volumeSeekBar.setVisibility(View.VISIBLE);

        closeDrawers();
        volumeHandler.postDelayed(this::hideVolumeSeekBarAfterDelay, 3000);
    }

    private void onVolumeDownClick(View view) {
        // Lowers the stream volume by one down to 0, shows the bar and schedules its hide after
        // 3000 ms.
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        volumeHandler = AppUtils.resetHandler(volumeHandler);
        int streamVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        volumeSeekBar.setMin(0);
        volumeSeekBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));

        if (streamVolume > 0) {
            streamVolume--;
            mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, streamVolume, 0);
        }

        volumeSeekBar.setProgress(streamVolume);
        volumeSeekBar.setVisibility(View.VISIBLE);

        closeDrawers();
        volumeHandler.postDelayed(() -> hideVolumeSeekBar(), 3000);
    }

    private void onPlaybackSpeedClick(View view) {
        String playbackSpeed;
        // The current speed is looked up in order: per-title key for local files, local default,
        // per-episode key for episodes without a podcast id, per-podcast key, then the resource
        // default. It becomes the picker's default.
        if (isLocalFile && Prefs.contains(context, PrefKeys.getPlaybackSpeedKey( episode.getTitle() )))
            playbackSpeed = Prefs.getString(context, PrefKeys.getPlaybackSpeedKey( episode.getTitle() ));
        else if (isLocalFile && Prefs.contains(context, "pref_local_playback_speed"))
            playbackSpeed = Prefs.getString(context, "pref_local_playback_speed");
        else if (episode.getPodcastId() == resources.getInteger(R.integer.episode_with_no_podcast_id) && Prefs.contains(context, "pref_" + episode.getEpisodeId() + "_playback_speed"))
            playbackSpeed = Prefs.getString(context, "pref_" + episode.getEpisodeId() + "_playback_speed");
        else if (Prefs.contains(context, "pref_" + episode.getPodcastId() + "_playback_speed"))
            playbackSpeed = Prefs.getString(context, "pref_" + episode.getPodcastId() + "_playback_speed");
        else
            playbackSpeed = String.valueOf(resources.getInteger(R.integer.default_podcast_playback_speed));

        Intent intent = new Intent(context, SettingsListActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("item", episode);
        bundle.putStringArray("options_values", resources.getStringArray(R.array.playback_speed_podcast_values));
        bundle.putStringArray("options_text", resources.getStringArray(R.array.playback_speed_podcast_text));
        bundle.putString("default", playbackSpeed);
        bundle.putString("title", getString(R.string.settings_podcast_title_playback_speed));
        bundle.putBoolean("numeric", true);
        intent.putExtras(bundle);
        playbackSpeedLauncher.launch(intent);
        closeDrawers();
    }

    private void onAddPlaylistClick(View view) {
        // An episode already in a playlist (id above 0) gets a removal confirmation.
        Playlist playlist = PlaylistStore.getPlaylistForEpisode(context, episode.getEpisodeId());

        if (playlist.getId() > 0) {
            Dialog dialog = new Dialog(this);
            View confirmView = View.inflate(context, R.layout.alert_dialog_yesno, null);
            TextView titleTextView = confirmView.findViewById(R.id.alert_dialog_yesno_title);
            titleTextView.setText(getString(R.string.confirm_remove_playlist, playlist.getName()));

            confirmView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onRemovePlaylistConfirm(playlist, dialog, v));
            confirmView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dialog.dismiss());
            dialog.setContentView(confirmView);
            dialog.show();
            AppUtils.vibrate(context);
        } else {
            List<Playlist> playlists = PlaylistStore.getPlaylists(context);
            // With more than one playlist a picker dialog opens and is kept in alertDialog;
            // otherwise the episode goes straight into the first playlist.
            if (playlists.size() > 1) {
                View playlistView = View.inflate(context, R.layout.episodes_add_playlist, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.CustomAlertDialog);
                builder.setView(playlistView);

                RecyclerView listView = playlistView.findViewById(R.id.episodes_add_playlist_list);
                listView.setLayoutManager(new LinearLayoutManager(context));
                listView.setAdapter(new PlaylistPickerAdapter(context, episode));

                alertDialog = builder.show();
            } else {
                PlaylistStore.addEpisode(context, playlists.get(0).getId(), episode);
                // The episodes tile refreshes when it shows the playlist just changed.
                if (playlists.get(0).getId() == Prefs.getStringAsInt(context, "pref_display_tile_screen"))
                    TileService.getUpdater(context).requestUpdate(EpisodesTileService.class);

                AppActions.showMessage(context, resources.getQuantityString(R.plurals.alert_episode_playlist_added, 1, 1, playlists.get(0).getName()), 1000);
                bindEpisode();
            }
        }
        closeDrawers();
    }

    private void onPlaybackSettingsResult(ActivityResult result) {
        // After playback settings close, whether saved or cancelled, a paused session resumes.
        if ((result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED)
                && MediaStateUtils.isPaused(mediaController))
            mediaController.getTransportControls().play();
    }

    private void onPlaybackSpeedResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK || result.getResultCode() == Activity.RESULT_CANCELED) {
            // The chosen speed goes with the episode, and to the player when it holds this episode.
            episode.setPlaybackSpeed(Float.parseFloat(AppActions.getPlaybackSpeed(context, episode)));
            if (episodePlaying) {
                Bundle bundle = new Bundle();
                bundle.putFloat("speed", episode.getZoom());
                mediaController.getTransportControls().sendCustomAction("playback_speed", bundle);
            }
            // A paused session resumes after the picker closes.
            if (MediaStateUtils.isPaused(mediaController))
                mediaController.getTransportControls().play();

            // At most one hint shows per result, checked in order: local per-title speed,
            // per-episode speed for negative ids, per-podcast speed; each shows only once.
            if (isLocalFile && !Prefs.getBoolean(context, "playback_speed_local_alert_shown") &&
                    Prefs.contains(context, PrefKeys.getPlaybackSpeedKey(episode.getTitle()))) {
                AppActions.showMessage(context, resources.getString(R.string.alert_playback_speed_local), 5000);
                Prefs.save(context, "playback_speed_local_alert_shown", true);
            }
            else if (episode.getEpisodeId() < 0 && !Prefs.getBoolean(context, "playback_speed_episode_alert_shown") &&
                    Prefs.contains(context, "pref_" + episode.getEpisodeId() + "_playback_speed")) {
                AppActions.showMessage(context, resources.getString(R.string.alert_playback_speed_episode), 5000);
                Prefs.save(context, "playback_speed_episode_alert_shown", true);
            }
            else if (!Prefs.getBoolean(context, "playback_speed_alert_podcast_shown") &&
                    Prefs.contains(context, "pref_" + episode.getPodcastId() + "_playback_speed")) {
                AppActions.showMessage(context, resources.getString(R.string.alert_playback_speed_podcast), 5000);
                Prefs.save(context, "playback_speed_alert_podcast_shown", true);
            }
        }
    }

    private void onBluetoothPermissionResult(ActivityResult result) {
        // OK from the Wi-Fi screen continues the download flow; any other result cancels the
        // download.
        if (result.getResultCode() == Activity.RESULT_OK)
            openBluetoothSettings();
        else
            cancelDownload();
    }

    private void onSleepTimerResult(ActivityResult result) {
        // Acts only when the picker left sleep_timer_option_selected set; the flag is removed so a
        // later result does not start another timer, and the menu rebuilds 2000 ms later.
        if (Prefs.getBoolean(context, "sleep_timer_option_selected")) {
            mediaController.getTransportControls().sendCustomAction("sleep_timer_start", null);
            AppUtils.showToast(context, context.getString(R.string.sleep_timer_started));
            Prefs.remove(context, "sleep_timer_option_selected");
            AppUtils.getMainHandler().postDelayed(() -> refreshMenuAsync(), 2000);
        }
    }

    private void onDownloadBandwidthResult(ActivityResult result) {
        // Polls every 200 ms for a high-bandwidth network and starts the download when one
        // appears. The counter is a one-element array so the inner Runnable can change it.
        Handler handler = AppUtils.getMainHandler();
        int[] connectionAttempts = { 0 };
        int waitTimeMs = 200;
        int timeOutSeconds = resources.getInteger(R.integer.high_bandwidth_timeout_seconds);

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The old counter value times 200 is compared in whole seconds: with a 10 second
                // timeout, values 0 to 49 give 0 to 9 and poll again, and 50 gives 10, which
                // cancels the download after 50 checks.
                if ((connectionAttempts[0]++ * waitTimeMs) / 1000 < timeOutSeconds) {
                    if (HttpClient.isHighBandwidthConnected(context)) {
                        handler.removeCallbacks(this);
                        refreshDownloadState();
                    } else {
                        handler.postDelayed(this, waitTimeMs);
                    }
                } else {
                    handler.removeCallbacks(this);
                    cancelDownload();
                }
            }
        });
    }

    private void onDeleteResult(ActivityResult result) {
        // Only a confirmed system delete closes the screen.
        if (result.getResultCode() == Activity.RESULT_OK)
            finish();
    }

    private void refreshMenuAsync() {
        // Builds the menu on the UI thread; runOnUiThread runs it at once when already there, so
        // background callbacks can call this too.
        runOnUiThread(this::buildMenu);
    }

    /**
     * Redraws the screen 2000 ms after the podcast fetch completes.
     */
    private void refreshAfterDelay(Void v) {
        AppUtils.getMainHandler().postDelayed(this::refreshUi, 2000);
    }

    private void loadEpisodeFromIntent(Intent intent) {
        Bundle bundle = intent.getExtras();

        // Without a tile clickable id or tile_media flag, the serialized episode extra is used.
        if (TextUtils.isEmpty(getIntent().getStringExtra("androidx.wear.tiles.extra.CLICKABLE_ID")) && !bundle.getBoolean("tile_media"))
            episode = (Episode) intent.getExtras().getSerializable("episode");
        else {
            String clickableId = bundle.getBoolean("tile_media") ? "tile_media" : getIntent().getStringExtra("androidx.wear.tiles.extra.CLICKABLE_ID");

            // tile_media loads a database episode with the last playlist (default
            // playlist_episodes) when local_file is empty, otherwise the local file in the local
            // playlist.
            if (clickableId.equals("tile_media")) {
                int episodeId = bundle.getInt("episodeid");
                String file = bundle.getString("local_file");
                if (TextUtils.isEmpty(file)) {
                    episode = EpisodeDao.getEpisode(context, episodeId);
                    playlistId = Prefs.getInt(context, "last_playlist_played", resources.getInteger(R.integer.playlist_episodes));
                } else {
                    isLocalFile = true;
                    playlistId = getResources().getInteger(R.integer.playlist_local);
                    episode = LocalEpisodes.getEpisode(context, file);
                }
            } else if (clickableId.contains("tile_episode"))
                episode = EpisodeDao.getEpisode(context, bundle.getInt("episodeid"));
            else if (clickableId.contains("tile_local"))
                episode = LocalEpisodes.getEpisode(context, bundle.getString("local"));
        }
    }

    private void applyColors(Pair<Integer, Integer> colors) {
        // The first colour tints the ambient text and icon, the second the ambient ring, with the
        // track adjusted by 0.6.
        ambientClock.setTextColor(colors.first);
        ambientBottomInfo.setTextColor(colors.first);
        ColorUtils.setTint(ambientPlayPauseImage, colors.first);
        ambientProgress.setIndicatorColor(colors.second);
        ambientProgress.setTrackColor(ColorUtils.adjustColor(context, colors.second, 0.6F));
    }

    private void onPlaylistRemoved(Void v) {
        // Rebinding after removal swaps the button back to the add-to-playlist icon.
        AppActions.showConfirmation(context, getString(R.string.alert_episode_playlist_removed));
        bindEpisode();
    }

    private void onDownloadStarted(Void value) {
        runOnUiThread(this::showDownloadingUi);
    }

    private void onAutoStartConfirm(Dialog dialog, View v) {
        // Saving auto-start starts playback now unless a download runs, in which case only a
        // confirmation shows.
        Prefs.save(context, "pref_playback_auto_start", true);

        if (!EpisodeStateUtils.isDownloading(episode))
            autoStartPlayback();
        else {
            AppActions.showConfirmation(context, getString(R.string.saved));
            AppUtils.vibrate(context);
        }
        dialog.dismiss();
    }

    private void onRemovePlaylistConfirm(Playlist playlist, Dialog dialog, View v) {
        // Removal runs in the background; onPlaylistRemoved confirms and rebinds.
        AppUtils.runAsync(new RemoveFromPlaylistTask(context, episode, playlist.getId()), value -> onPlaylistRemoved(value));
        dialog.dismiss();
    }

    private void onMarkPlayedConfirm(Dialog dialog, View v) {
        // Marks the episode played, stops the player unless already stopped, and closes the screen
        // 1300 ms later.
        EpisodeDao.markPlayed(context, episode, true);
        if (!MediaStateUtils.isStopped(mediaController))
            mediaController.getTransportControls().stop();
        dialog.dismiss();
        AppUtils.getMainHandler().postDelayed(this::finish, 1300);
    }

    /**
     * Opens Bluetooth settings without saving the preference that Open stores.
     */
    private void onBluetoothSettingsSkip(Dialog dialog, View v) {
        AppActions.openBluetoothSettings(context);
        dialog.dismiss();
    }

    /**
     * Stores pref_download_open_bluetooth_settings before opening Bluetooth settings.
     */
    private void onBluetoothSettingsOpen(Dialog dialog, View v) {
        Prefs.save(context, "pref_download_open_bluetooth_settings", true);
        AppActions.openBluetoothSettings(context);
        dialog.dismiss();
    }

    /**
     * Same as onBluetoothSettingsOpen, for the prompt raised when restarting a failed download.
     */
    private void onRestartBluetoothSettingsOpen(Dialog dialog, View v) {
        Prefs.save(context, "pref_download_open_bluetooth_settings", true);
        AppActions.openBluetoothSettings(context);
        dialog.dismiss();
    }

    private void onDeleteConfirmClick(Dialog dialog, View v) {
        // A local file is deleted and the screen closes; a download is removed and the button is
        // reset to start a new one through onDownloadDialogClick.
        if (isLocalFile) {
            AppActions.deleteLocalFile(context, episode.getLocalFile());
            finish();
        } else {
            AppActions.deleteDownload(context, episode);
            downloadImage.setImageDrawable(AppUtils.getDrawable(context, R.drawable.ic_action_episode_download_circle));
            downloadImage.setOnClickListener(this::onDownloadDialogClick);
            episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));
            bindEpisode();
            refreshMenuAsync();
        }
        dialog.dismiss();
    }

    /**
     * Listener that deleteEpisode installs on the download button; starts the download flow again.
     */
    private void onDownloadClick(View v) {
        checkDownloadNetwork();
    }

    /**
     * Both Later and the text option re-enter checkDownloadNetwork, which with initialDownload now
     * false goes straight to the network path.
     */
    private void onHighBandwidthLaterClick(Dialog dialog, View view) {
        checkDownloadNetwork();
        dialog.dismiss();
    }

    private void onHighBandwidthDismissClick(Dialog dialog, View v) {
        checkDownloadNetwork();
        dialog.dismiss();
    }

    /**
     * The FAQ opens and the download flow resumes 2000 ms later.
     */
    private void onHighBandwidthFaqClick(Dialog dialog, View v) {
        AppActions.openUrl(context, getString(R.string.faq_url));
        AppUtils.getMainHandler().postDelayed(this::checkDownloadNetwork, 2000);
        dialog.dismiss();
    }

    private void onHighBandwidthFaqTextClick(Dialog dialog, View v) {
        AppActions.openUrl(context, getString(R.string.faq_url));
        AppUtils.getMainHandler().postDelayed(this::checkDownloadNetwork, 2000);
        dialog.dismiss();
    }

    private void onDownloadCancelClick(View v) {
        showCancelDownloadDialog();
    }

    private void onDownloadCancelConfirmClick(Dialog dialog, View v) {
        deleteEpisode(true);
        dialog.dismiss();
    }

    private void onDownloadRestartCancelClick(Dialog dialog, View v) {
        // Declining a restart persists not-downloaded and rebinds, so the plain download button
        // returns.
        episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));
        EpisodeDao.updateField(context, episode, "download_status", resources.getInteger(R.integer.download_status_not_downloaded));
        bindEpisode();
        dialog.dismiss();
    }

    private void onDownloadRestartClick(Dialog dialog, View v) {
        // A one-time Bluetooth prompt may open on top; meanwhile the status is reset to
        // not-downloaded, so checkDownloadNetwork no longer takes the failed-download path.
        if (AppUtils.isBluetoothEnabled(context) && !Prefs.getBoolean(context, "bluetooth_settings_alert_shown")) {
            View view = View.inflate(context, R.layout.alert_dialog_yesno, null);
            Dialog dialog2 = new Dialog(context);
            TextView titleTextView = view.findViewById(R.id.alert_dialog_yesno_title);
            titleTextView.setText(context.getString(R.string.confirm_bluetooth_settings));

            view.findViewById(R.id.alert_dialog_yes).setOnClickListener(v2 -> onRestartBluetoothSettingsOpen(dialog2, v2));
            view.findViewById(R.id.alert_dialog_no).setOnClickListener(v2 -> dialog2.dismiss());
            dialog2.setContentView(view);
            dialog2.show();
            AppUtils.vibrate(context);
            Prefs.save(context, "bluetooth_settings_alert_shown", true);
        }
        episode.setDownloadStatus(resources.getInteger(R.integer.download_status_not_downloaded));
        EpisodeDao.updateField(context, episode, "download_status", resources.getInteger(R.integer.download_status_not_downloaded));
        checkDownloadNetwork();
        dialog.dismiss();
    }

    /**
     * First listener set on the download button in onCreate.
     */
    private void onDownloadRetryClick(View v) {
        closeDrawers();
        checkDownloadNetwork();
    }

    private void onDownloadDialogClick(View v) { checkDownloadNetwork(); }

    /**
     * Public hook that rebinds the episode and closes the picker kept in alertDialog; alertDialog
     * is assigned only when onAddPlaylistClick opens the picker.
     */
    public void dismissAlert() {
        bindEpisode();
        alertDialog.dismiss();
    }
}
