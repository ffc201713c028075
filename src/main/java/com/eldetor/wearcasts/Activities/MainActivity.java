/*
 * Runs the watch's main screen: a horizontal pager whose first page is the podcasts home and whose
 * other pages each show one stored playlist, plus an ambient-mode layout with a clock, battery
 * level, info text, play/pause icon and progress ring. Playlists load off the main thread through
 * PlaylistDao into the static playlists list and playlistCount. populatePlaylists then builds the
 * pager adapter from that list, picks the starting page and runs StartupTask, whose completion
 * shows at most one startup alert and handles voice-assistant extras. onStart connects a
 * MediaBrowserCompat to MediaPlayerService and onStop disconnects it, while the controller
 * callback keeps the ambient widgets in step with playback. Hardware button presses are turned
 * into single- or double-press media actions through a delayed handler and a shared press counter.
 */
package com.eldetor.wearcasts.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextClock;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.wear.ambient.AmbientLifecycleObserver;
import androidx.wear.ambient.AmbientLifecycleObserverKt;
import androidx.wear.input.WearableButtons;
import androidx.wear.widget.CurvedTextView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;

import utils.EpisodeStateUtils;
import g8.PlaylistDao;
import g8.StartupTask;

import j8.HomeFragment;
import j8.PlaylistFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import o8.AppActions;
import data.EpisodeDao;
import o8.TimeFormatUtils;

import q8.Episode;
import q8.Playlist;
import q8.Prefs;

import r8.AlertCheckTask;
import r8.RadioEpisodesTask;

import utils.AppUtils;
import utils.ColorUtils;
import utils.MediaStateUtils;
import app.media.util.NotificationHelper;

public final class MainActivity extends base.BaseActivity {
    /**
     * Shared with PlaylistPagerAdapter, which reads it by position. Index 0 is always the home
     * entry that populatePlaylists inserts, and the remaining entries come from PlaylistDao in the
     * order it returns them.
     */
    public static final List<Playlist> playlists = new ArrayList<>();
    private AmbientLifecycleObserver ambientObserver;
    private ImageView playPauseImage;
    private TextClock ambientClock;
    /**
     * Cached size of playlists and the adapter's item count. It is set only in populatePlaylists,
     * so the list and this count must be filled before an adapter is attached.
     */
    private static int playlistCount;
    private ConstraintLayout mainLayout;
    /**
     * Created lazily on the first qualifying key press and reused so that pending single-press
     * actions can be cancelled.
     */
    private Handler keyHandler;
    private final Activity activity = this;
    private Resources resources;
    private static ViewPager2 pager;
    private MediaControllerCompat mediaController;
    private MediaBrowserCompat mediaBrowser;
    private ActivityResultLauncher<String[]> launchPermission;
    private static com.google.android.material.tabs.TabLayout tabLayout;
    private TabLayoutMediator tabLayoutMediator;
    /**
     * Hides the page-dot indicator one second after a page change. It is recreated in each
     * onCreate.
     */
    private static CountDownTimer countDownTimer;
    private CircularProgressIndicator progressIndicatorAmbient;
    private CurvedTextView ambientCurvedTextView;
    private ImageView ambientImageViewWeatherAlert;
    private TextView textViewLevel;
    private ImageView imageViewLevel;
    /**
     * Counts button presses inside the 500 ms double-press window. 0 means nothing is pending and
     * 1 means a single-press action is queued. A second press or the queued action resets it to 0.
     */
    private static int mediaButtonCount;

    /**
     * Page 0 is always HomeFragment. Every other position becomes a PlaylistFragment for the id at
     * that index of playlists, so the list must not change while this adapter is attached without
     * rebuilding it.
     */
    private static class PlaylistPagerAdapter extends FragmentStateAdapter {
        PlaylistPagerAdapter(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }
        @NonNull @Override
        public Fragment createFragment(int position) {
            if (position == 0)
                return HomeFragment.newInstance();
            else
                return PlaylistFragment.newInstance(playlists.get(position).getId());
        }
        @Override
        public int getItemCount() {
            return playlistCount;
        }
    }

    /**
     * Called once the browser finishes connecting. It builds a controller from the session token
     * and registers controllerCallback so ambient updates start flowing. If the browser is not
     * connected at that point, the user gets a toast and a vibration instead.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            if (mediaBrowser.isConnected()) {
                mediaController = new MediaControllerCompat(activity, mediaBrowser.getSessionToken());
                mediaController.registerCallback(controllerCallback);
            } else {
                AppUtils.showToast(activity, getString(R.string.alert_error_media_service_connect));
                AppUtils.vibrate(activity);
            }
        }
    };

    /**
     * Drives the ambient widgets from the media session. The playback position arrives in the
     * session extras under the package name plus ".position" and is shown on the progress ring.
     */
    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            progressIndicatorAmbient.setProgress(extras.getInt(getPackageName() + ".position"), true);
        }
        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // A connecting state may mean a different episode is loading, so the ring and text
            // colours are recomputed.
            if (state.getState() == PlaybackStateCompat.STATE_CONNECTING) {
                loadThemeColors();
            }
            updateAmbientLayout();
            // This runs after updateAmbientLayout, so on a skip the ring stays hidden and is reset
            // to the new episode's saved position even if the layout pass just showed it.
            if (state.getState() == PlaybackStateCompat.STATE_SKIPPING_TO_NEXT) {
                progressIndicatorAmbient.setVisibility(View.GONE);
                progressIndicatorAmbient.setIndeterminate(false);
                progressIndicatorAmbient.setProgress(((Episode) state.getExtras().getSerializable("episode")).getPosition());
                loadThemeColors();
            }
        }
        // Releases both ends when the service's session goes away, so a later onStart builds a
        // fresh connection.
        @Override
        public void onSessionDestroyed() {
            if (mediaBrowser != null) {
                mediaBrowser.disconnect();
            }
            if (mediaController != null) {
                mediaController.unregisterCallback(controllerCallback);
            }
        }
    };

    /**
     * Entering ambient refreshes the info text, battery level, weather alert and colours, shows
     * the clock unless pref_display_ambient_clock is off (default on), paints the AMOLED
     * background and hides the pager.
     */
    final AmbientLifecycleObserver.AmbientLifecycleCallback ambientCallback = new AmbientLifecycleObserver.AmbientLifecycleCallback() {
        @Override public void onEnterAmbient(@NonNull AmbientLifecycleObserver.AmbientDetails ambientDetails) {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onEnterAmbient(ambientDetails);
            AppActions.updateAmbientInfo(activity, ambientCurvedTextView);
            AppActions.updateBatteryLevel(activity, textViewLevel, imageViewLevel);
            AppActions.updateWeatherAlert(activity, ambientImageViewWeatherAlert);
            loadThemeColors();
            ambientClock.setVisibility(Prefs.getBoolean(activity, "pref_display_ambient_clock", true) ? View.VISIBLE : View.GONE);
            mainLayout.setBackgroundColor(ColorUtils.getColor(activity, R.color.wc_background_amoled));
            pager.setVisibility(View.GONE);
            updateAmbientLayout();
            // With pref_playlist_center_playing set and playback active, the hidden pager is moved
            // to the last played playlist so that page is showing when ambient ends. If no
            // playlist has that id, the page is left unchanged.
            if (Prefs.getBoolean(activity, "pref_playlist_center_playing") && MediaStateUtils.isActive(mediaController)) {
                final int playlistId = Prefs.getInt(activity,"last_playlist_played");
                for (int i=0; i<playlistCount; i++) {
                    if (playlists.get(i).getId() == playlistId) {
                        pager.setCurrentItem(i);
                        break;
                    }
                }
            }
        }

        // Periodic ambient tick. It refreshes the same indicators as entering ambient and also
        // refreshes whichever playlist or home fragment is visible.
        @Override
        public void onUpdateAmbient() {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onUpdateAmbient();
            AppActions.updateAmbientInfo(activity, ambientCurvedTextView);
            AppActions.updateBatteryLevel(activity, textViewLevel, imageViewLevel);
            AppActions.updateWeatherAlert(activity, ambientImageViewWeatherAlert);
            refreshVisibleFragments();
        }

        @Override
        public void onExitAmbient() {
            AmbientLifecycleObserver.AmbientLifecycleCallback.super.onExitAmbient();
            // The weather alert is re-anchored to the play/pause image because updateAmbientLayout
            // may have anchored it to the progress ring.
            final ConstraintLayout.LayoutParams alertParams = (ConstraintLayout.LayoutParams) ambientImageViewWeatherAlert.getLayoutParams();
            alertParams.endToStart = playPauseImage.getId();
            ambientImageViewWeatherAlert.setLayoutParams(alertParams);
            mainLayout.getBackground().clearColorFilter();
            mainLayout.setBackgroundColor(ColorUtils.getColor(activity, R.color.wc_transparent));
            ambientImageViewWeatherAlert.setVisibility(View.GONE);
            ambientClock.setVisibility(View.GONE);
            pager.setVisibility(View.VISIBLE);
            ambientCurvedTextView.setVisibility(View.GONE);
            playPauseImage.setVisibility(View.GONE);
            progressIndicatorAmbient.setVisibility(View.GONE);
            textViewLevel.setVisibility(View.GONE);
            imageViewLevel.setVisibility(View.GONE);
            // Outside ambient this call takes the branch of updateAmbientLayout that hides the
            // icon and ring and resets the ring to determinate.
            updateAmbientLayout();
            // refresh_vp is a one-shot flag. It is cleared before the reload so the rebuild runs
            // once, and the reload goes through populatePlaylists, which replaces the adapter.
            if (Prefs.getBoolean(activity, "refresh_vp")) {
                AppActions.refreshPlaylists(activity);
                Prefs.remove(activity, "refresh_vp");
                AppUtils.executeAsync(new PlaylistDao(activity), this::populatePlaylists);
            } else {
                refreshVisibleFragments();
            }
        }

        // Needed because, inside this anonymous class, the method reference
        // this::populatePlaylists resolves here, so it forwards to the activity's method.
        private void populatePlaylists(List<Playlist> playlistList) {
            MainActivity.this.populatePlaylists(playlistList);
        }
    };

    private static void dismissAlert(Dialog noticeDialog, View v) {
        noticeDialog.dismiss();
    }

    /**
     * Any exception while starting the store link, for example when no app can handle it, is
     * answered with an open-on-phone hint and an error message. The dialog closes either way.
     */
    private void openPlayStore(Dialog noticeDialog, View v) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.google_play_url))));
        } catch (Exception e) {
            AppActions.showOpenOnPhone(activity);
            AppUtils.showPlayStoreError(activity);
        }
        noticeDialog.dismiss();
    }

    /**
     * EpisodeStateUtils runs off the main thread and returns a colour pair that applyThemeColors
     * applies when the task completes.
     */
    private void loadThemeColors() {
        AppUtils.executeAsync(new EpisodeStateUtils(activity), result -> applyThemeColors(result));
    }

    /**
     * Vibrates once if at least one requested permission was granted. If all were denied, or the
     * map is empty, nothing happens.
     */
    private void handlePermissionResults(Map<String, Boolean> result) {
        for (Map.Entry<String, Boolean> entry : result.entrySet()) {
            if (entry.getValue()) {
                AppUtils.vibrate(activity);
                break;
            }
        }
    }

    /**
     * Action codes: 1 pauses when playing and plays when paused, and does nothing in other states.
     * 2 skips to the next item when pref_playback_alt_controls is on and fast-forwards otherwise.
     * 3 does the reverse. 5 rewinds. 4 raises music volume by two steps. Any other code sends no
     * command.
     */
    private void handleMediaAction(int action) {
        if (action == 1) {
            int state = MediaStateUtils.getState(mediaController);
            if (state == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.getTransportControls().pause();
            } else if (state== PlaybackStateCompat.STATE_PAUSED) {
                mediaController.getTransportControls().play();
            }
        } else if (action == 2) {
            if (Prefs.getBoolean(activity, "pref_playback_alt_controls")) {
                mediaController.getTransportControls().skipToNext();
            } else {
                mediaController.getTransportControls().fastForward();
            }
        } else if (action == 3) {
            if (!Prefs.getBoolean(activity, "pref_playback_alt_controls")) {
                mediaController.getTransportControls().skipToNext();
            } else {
                mediaController.getTransportControls().fastForward();
            }
        } else if (action == 5) {
            mediaController.getTransportControls().rewind();
        } else if (action == 4) {
            final AudioManager audioManager = (android.media.AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int volume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                // Volume wraps instead of stopping at the top. With a maximum of 15, volume 15
                // goes to 1 and volume 7 goes to 9.
                if (volume == audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)) {
                    audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
                } else {
                    audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume + 2, 0);
                }
            }
        }
        if (!ambientObserver.isAmbient())
            refreshVisibleFragments();
        // Clearing the counter ends the double-press window, so the next press starts a new one.
        mediaButtonCount = 0;
    }

    /**
     * Opens EpisodeActivity with the first episode whose media URL matches last_mediaurl_played,
     * ignoring case. Episodes without a URL are skipped, and if none match, nothing opens.
     */
    private void openEpisodeFromList(Bundle args, Intent intent, List<Episode> episodes) {
        final String lastMediaUrl = Prefs.getString(activity, "last_mediaurl_played");
        for (Episode episode : episodes) {
            if (episode.getMediaUrl() != null && episode.getMediaUrl().toString().equalsIgnoreCase(lastMediaUrl)) {
                args.putSerializable("episode", episode);
                intent.putExtras(args);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Restores the screen the user left, but only when no home_id is pending (populatePlaylists
     * consumes that) and pref_display_home_screen selects either the playing screen or the last
     * opened podcast.
     */
    private void openLastOpenedScreen() {
        final int homeScreen = Prefs.getIntFromString(activity, "pref_display_home_screen", resources.getInteger(R.integer.default_home_screen));
        if (!Prefs.contains(activity, "home_id") && (homeScreen == resources.getInteger(R.integer.home_screen_option_playing_Screen) || homeScreen == resources.getInteger(R.integer.home_screen_option_last_opened_podcast))) {
            final int podcastId = Prefs.getInt(activity, "last_opened_podcast");
            if (homeScreen == resources.getInteger(R.integer.home_screen_option_last_opened_podcast)) {
                // Ids of 0 or below count as "no podcast remembered", so the main screen stays in
                // front.
                if (podcastId > 0) {
                    final Intent intent = new Intent(activity, EpisodeListActivity.class);
                    final Bundle args = new Bundle();
                    args.putSerializable("podcast", data.PodcastQueries.getPodcast(activity, podcastId));
                    intent.putExtras(args);
                    activity.startActivity(intent);
                }
            } else {
                final int playlistId = Prefs.getInt(activity, "last_playlist_played", resources.getInteger(R.integer.playlist_episodes));
                final int mediaId = Prefs.getInt(activity,"last_episode_played");
                final String localFile = Prefs.getString(activity, "last_local_file_played");
                // Resuming needs one of the following: a stored episode id whose finished column
                // is 0, a remembered local file, or the radio episode id.
                if ((mediaId > 0 && EpisodeDao.getColumnInt(activity, mediaId, "finished") == 0) || localFile != null || mediaId == resources.getInteger(R.integer.radio_episode_id)) {
                    final Intent intent = new Intent(activity, EpisodeActivity.class);
                    final Bundle args = new Bundle();
                    args.putInt("playlistid", playlistId);
                    if (mediaId == resources.getInteger(R.integer.radio_episode_id)) {
                        // Radio episodes are fetched asynchronously and matched by the remembered
                        // media URL, because the stored id alone does not identify a radio item.
                        AppUtils.executeAsync(new RadioEpisodesTask(activity), episodes -> openEpisodeFromList(args, intent, episodes));
                    } else if (playlistId == resources.getInteger(R.integer.playlist_episodes)) {
                        final Episode episode = EpisodeDao.getEpisode(activity, mediaId);
                        // For the main episode list, only a started and unfinished episode
                        // redirects. The podcast's episode list opens with redirect_last_played
                        // set, rather than opening the player directly.
                        if (episode.getProgress() > 0 && !episode.isFinished()) {
                            Intent intentEpisodes = new Intent(activity, EpisodeListActivity.class);
                            Bundle bundleEpisodes = new Bundle();
                            bundleEpisodes.putSerializable("podcast", data.PodcastQueries.getPodcast(activity, episode.getPodcastId()));
                            bundleEpisodes.putSerializable("episode", episode);
                            bundleEpisodes.putBoolean("redirect_last_played", true);
                            intentEpisodes.putExtras(bundleEpisodes);
                            startActivity(intentEpisodes);
                        }
                    } else {
                        // Other playlists open the player directly. The local playlist builds its
                        // episode from the stored file path, and all others load the episode from
                        // the database by id.
                        args.putSerializable("episode", playlistId == resources.getInteger(R.integer.playlist_local) ? TimeFormatUtils.getLocalEpisode(activity, localFile) : EpisodeDao.getEpisode(activity, mediaId));
                        intent.putExtras(args);
                        startActivity(intent);
                    }
                }
            }
        }
    }

    /**
     * Only the first visible PlaylistFragment or HomeFragment in the fragment manager's list is
     * refreshed. The loop stops after one refresh.
     */
    private void refreshVisibleFragments() {
        final List<Fragment> frags = getSupportFragmentManager().getFragments();
        for (final Fragment f : frags) {
            if (f.isVisible() && f instanceof PlaylistFragment) {
                ((PlaylistFragment) f).refresh();
                break;
            } else if (f.isVisible() && f instanceof HomeFragment) {
                ((HomeFragment) f).refresh();
                break;
            }
        }
    }

    /**
     * In ambient mode this positions the weather alert and the battery icon next to either the
     * progress ring or the play/pause icon, depending on what is showing. Outside ambient it only
     * hides the icon and ring.
     */
    private void updateAmbientLayout() {
        if (ambientObserver.isAmbient()) {
            final int mediaId = MediaStateUtils.getMediaId(mediaController);
            final int state = MediaStateUtils.getState(mediaController);
            final boolean isExtra = mediaId == resources.getInteger(R.integer.radio_episode_id);
            final ConstraintLayout.LayoutParams imageParams = (ConstraintLayout.LayoutParams) ambientImageViewWeatherAlert.getLayoutParams();
            final ConstraintLayout.LayoutParams textParams = (ConstraintLayout.LayoutParams) imageViewLevel.getLayoutParams();

            // A media id of 0 means the session has nothing loaded.
            if (mediaId != 0) {
                // While buffering, the ring spins indeterminately with a pause icon, and both side
                // views anchor to the ring because it is visible.
                if (MediaStateUtils.isBuffering(state)) {
                    progressIndicatorAmbient.setProgress(0);
                    progressIndicatorAmbient.setIndeterminate(true);
                    progressIndicatorAmbient.setVisibility(View.VISIBLE);
                    playPauseImage.setImageDrawable(AppUtils.getDrawable(activity, R.drawable.ic_action_episode_pause_outline_dim));
                    playPauseImage.setVisibility(View.VISIBLE);
                    imageParams.endToStart = progressIndicatorAmbient.getId();
                    textParams.startToEnd = progressIndicatorAmbient.getId();
                } else {
                    final boolean isPlaying = MediaStateUtils.getState(mediaController) == PlaybackStateCompat.STATE_PLAYING;
                    playPauseImage.setImageDrawable(AppUtils.getDrawable(activity, isPlaying ? R.drawable.ic_action_episode_pause_outline_dim : R.drawable.ic_action_episode_play_outline_dim));
                    playPauseImage.setVisibility(View.VISIBLE);
                    imageParams.endToStart = isPlaying ? progressIndicatorAmbient.getId() : playPauseImage.getId();
                    textParams.startToEnd = isPlaying ? progressIndicatorAmbient.getId() : playPauseImage.getId();
                    progressIndicatorAmbient.setMax(MediaStateUtils.getDuration(mediaController));
                    // The ring's maximum is the session duration, so the position from
                    // onExtrasChanged shares its units. The ring shows only when
                    // pref_display_ambient_progress is on (default on), playback is active, and
                    // the item is not radio.
                    progressIndicatorAmbient.setVisibility(Prefs.getBoolean(activity, "pref_display_ambient_progress", true) && isPlaying && mediaId != resources.getInteger(R.integer.radio_episode_id) ? View.VISIBLE : View.GONE);
                    progressIndicatorAmbient.setIndeterminate(false);
                }
            } else {
                // With nothing loaded, the icon switches to play only in the stopped state. Other
                // states keep whichever drawable was last set.
                if (state == PlaybackStateCompat.STATE_STOPPED)
                    playPauseImage.setImageDrawable(AppUtils.getDrawable(activity, R.drawable.ic_action_episode_play_outline_dim));
                imageParams.endToStart = playPauseImage.getId();
                textParams.startToEnd = playPauseImage.getId();
                playPauseImage.setVisibility(View.VISIBLE);
                progressIndicatorAmbient.setVisibility(View.GONE);
                progressIndicatorAmbient.setIndeterminate(false);
            }
            // Radio never shows the ring, so its neighbours always anchor to the play/pause icon,
            // overriding the choices made above.
            if (isExtra) {
                imageParams.endToStart = playPauseImage.getId();
                textParams.startToEnd = playPauseImage.getId();
            }
            ambientImageViewWeatherAlert.setLayoutParams(imageParams);
            imageViewLevel.setLayoutParams(textParams);
        } else {
            playPauseImage.setVisibility(View.GONE);
            progressIndicatorAmbient.setVisibility(View.GONE);
            progressIndicatorAmbient.setIndeterminate(false);
        }
    }

    /**
     * The first value tints the clock, info text and play/pause icon. The second colours the ring,
     * and its track uses the same colour at 0.6 alpha.
     */
    private void applyThemeColors(final Pair<Integer, Integer> result) {
        ambientClock.setTextColor(result.first);
        ambientCurvedTextView.setTextColor(result.first);
        ColorUtils.setTint(playPauseImage, result.first);
        progressIndicatorAmbient.setIndicatorColor(result.second);
        progressIndicatorAmbient.setTrackColor(ColorUtils.getColorWithAlpha(activity, result.second, 0.6f));
    }

    private static void dismissNoticeAlert(Dialog noticeDialog, View v) {
        noticeDialog.dismiss();
    }

    /**
     * Runs after StartupTask and after every populatePlaylists call, including rebuilds. Unless
     * the activity is finishing, it shows at most one alert. Priority order: the notification
     * permission request (API 33 and later, when not granted), the battery optimisation notice, a
     * stored server alert, the Samsung notice, and finally the review prompt.
     */
    private void showStartupAlerts(final Void nothing) {
        // The open count is read before this run increments it at the end, so each threshold
        // compares against earlier opens.
        final int openCount = Prefs.getOpenCount(activity);

        if (!isFinishing()) {
            final List<String> permissionArray = new ArrayList<>();
            if (Build.VERSION.SDK_INT > 32 && ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
                permissionArray.add(Manifest.permission.POST_NOTIFICATIONS);

            if (permissionArray.size() > 0) {
                launchPermission.launch(permissionArray.toArray(new String[0]));
            } else if (!Prefs.getBoolean(activity, "battery_optimize_alert_shown") && openCount > 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !((PowerManager) getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(getPackageName())) {
                final View v = View.inflate(activity, R.layout.alert_dialog_ok, null);
                final Dialog noticeDialog = new Dialog(this);

                ((TextView) v.findViewById(R.id.alert_dialog_ok_title)).setText(getString(R.string.alert_battery_optimizations));
                v.findViewById(R.id.alert_dialog_ok).setOnClickListener(v2 -> dismissAlert(noticeDialog, v2));
                noticeDialog.setContentView(v);
                noticeDialog.show();

                AppUtils.vibrate(activity);
                Prefs.put(activity, "battery_optimize_alert_shown", true);
            } else if ((Prefs.contains(activity, "alert_text") && !Prefs.getBoolean(activity, "alert_premium") && !Prefs.getBoolean(activity, "alert_premium_plus")) || (Prefs.getBoolean(activity, "alert_premium") && AppUtils.isPremium(activity)) || (Prefs.getBoolean(activity, "alert_premium_plus") && Prefs.getBoolean(activity, "premium_plus"))) {
                final String url = Prefs.getString(activity, "alert_url");
                final Dialog noticeDialog = new Dialog(this);
                // An alert without a URL is shown once as a plain OK dialog, and all four alert
                // keys are removed. An alert with a URL waits for AlertCheckTask, and
                // showAlertDialog decides whether to show it.
                if (TextUtils.isEmpty(url)) {
                    final View v = View.inflate(activity, R.layout.alert_dialog_ok, null);
                    ((TextView) v.findViewById(R.id.alert_dialog_ok_title)).setText(Prefs.getString(activity, "alert_text"));
                    v.findViewById(R.id.alert_dialog_ok).setOnClickListener(v2 -> dismissNoticeAlert(noticeDialog, v2));
                    noticeDialog.setContentView(v);
                    noticeDialog.show();
                    AppUtils.vibrate(activity);
                    final List<String> keysToRemove = new ArrayList<>();
                    keysToRemove.add("alert_text");
                    keysToRemove.add("alert_url");
                    keysToRemove.add("alert_premium");
                    keysToRemove.add("alert_premium_plus");
                    Prefs.removeAll(activity, keysToRemove);
                } else {
                    AppUtils.executeAsync(new AlertCheckTask(activity), result -> showAlertDialog(url, noticeDialog, result));
                }
            } else if (openCount == 4 && AppUtils.isSamsung() && !Prefs.getBoolean(activity, "samsung_notification_alert_shown")) {
                final Dialog noticeDialog = new Dialog(this);
                final View v = View.inflate(activity, R.layout.alert_dialog_ok, null);

                ((TextView) v.findViewById(R.id.alert_dialog_ok_title)).setText(getString(R.string.alert_samsung_notifications));
                v.findViewById(R.id.alert_dialog_ok).setOnClickListener(v2 -> dismissNoticeAlert(noticeDialog, v2));
                noticeDialog.setContentView(v);
                noticeDialog.show();

                AppUtils.vibrate(activity);
                Prefs.put(activity, "samsung_notification_alert_shown", true);
            } else if (openCount > 40 && !Prefs.getBoolean(activity, "review_app_shown")) {
                final Dialog noticeDialog = new Dialog(this);
                final View v = View.inflate(activity, R.layout.alert_dialog_yesno, null);

                ((TextView) v.findViewById(R.id.alert_dialog_yesno_title)).setText(getString(R.string.alert_review_app));
                v.findViewById(R.id.alert_dialog_yes).setOnClickListener(v2 -> openPlayStore(noticeDialog, v2));
                v.findViewById(R.id.alert_dialog_no).setOnClickListener(v2 -> dismissReviewAlert(noticeDialog, v2));
                noticeDialog.setContentView(v);
                noticeDialog.show();

                AppUtils.vibrate(activity);
                Prefs.put(activity, "review_app_shown", true);
            }
        }

        // Voice-assistant extras are handled whether or not an alert was shown. They are removed
        // afterwards so a later populatePlaylists run does not act on them again.
        final Intent intent = getIntent();
        if (intent.getExtras() != null) {
            Intent intentGA;
            if (intent.getExtras().get("ga_podcast_search") != null) {
                intentGA = new Intent(activity, SearchDirectoryActivity.class);
                intentGA.setAction("search_podcasts");
                Bundle bundleGA = new Bundle();
                bundleGA.putString("query", (String) intent.getExtras().get("ga_podcast_search"));
                intentGA.putExtras(bundleGA);
                startActivity(intentGA);
            } else if (intent.getExtras().get("ga_play_episode") != null) {
                Episode episode = EpisodeDao.findEpisode(activity, (String) intent.getExtras().get("ga_play_episode"));
                // A lookup that yields no media URL is treated as "episode not found", and a toast
                // is shown instead of opening the player.
                if (episode.getMediaUrl() == null) {
                    AppUtils.showToast(activity, activity.getString(R.string.error_playback_no_episode));
                } else {
                    intentGA = new Intent(activity, EpisodeActivity.class);
                    Bundle bundleGA = new Bundle();
                    bundleGA.putSerializable("episode", episode);
                    intentGA.putExtras(bundleGA);
                    startActivity(intentGA);
                }
            }
            intent.removeExtra("ga_podcast_search");
            intent.removeExtra("ga_play_episode");
        }
        // The count stops at 100. That still clears the largest threshold (more than 40) and keeps
        // the stored value bounded.
        if (Prefs.getOpenCount(activity) < 100 )
            Prefs.setOpenCount(activity, Prefs.getOpenCount(activity) + 1);
    }

    private static void dismissReviewAlert(Dialog noticeDialog, View v) {
        noticeDialog.dismiss();
    }

    /**
     * When the check returns false, nothing is shown and the alert keys remain stored, so the next
     * startup can check again. When it returns true, a yes/no dialog opens and the keys are
     * removed so it shows only once.
     */
    private void showAlertDialog(String url, Dialog noticeDialog, Boolean result) {
        if (result) {
            final View v = View.inflate(activity, R.layout.alert_dialog_yesno, null);
            ((TextView) v.findViewById(R.id.alert_dialog_yesno_title)).setText(Prefs.getString(activity, "alert_text"));
            v.findViewById(R.id.alert_dialog_yes).setOnClickListener(v2 -> markAlertDismissed(url, noticeDialog, v2));
            v.findViewById(R.id.alert_dialog_no).setOnClickListener(v2 -> dismissAlertFromCheckTask(noticeDialog, v2));
            noticeDialog.setContentView(v);
            noticeDialog.show();

            AppUtils.vibrate(activity);
            final List<String> keysToRemove = new ArrayList<>();
            keysToRemove.add("alert_text");
            keysToRemove.add("alert_url");
            keysToRemove.add("alert_premium");
            keysToRemove.add("alert_premium_plus");
            Prefs.removeAll(activity, keysToRemove);
        }
    }

    /**
     * Tabs serve only as page dots: they have no text and cannot be clicked, so paging happens
     * only by swiping.
     */
    private static void configureTab(com.google.android.material.tabs.TabLayout.Tab tab, int position) {
        tab.setText(null);
        tab.view.setClickable(false);
    }

    /**
     * The Yes button hands the alert's URL to the phone with the _alert_message flag, shows the
     * open-on-phone hint, and closes the dialog.
     */
    private void markAlertDismissed(String url, Dialog noticeDialog, View v) {
        AppActions.showOpenOnPhone(activity);
        final HashMap<String, Object> settings = new HashMap<>();
        settings.put("_alert_message", true);
        settings.put("alert_url", url);
        AppActions.sendToPhone(activity, settings);
        noticeDialog.dismiss();
    }

    private static void dismissAlertFromCheckTask(Dialog noticeDialog, View v) {
        noticeDialog.dismiss();
    }

    @Override protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        resources = getResources();
        // The observer is always created so that isAmbient can be queried, but it is attached to
        // the lifecycle only when pref_display_ambient_enable is on (default on).
        ambientObserver = AmbientLifecycleObserverKt.AmbientLifecycleObserver(this, ambientCallback);
        if (Prefs.getBoolean(activity, "pref_display_ambient_enable", true))
            getLifecycle().addObserver(ambientObserver);
        playPauseImage = findViewById(R.id.main_playpause);
        progressIndicatorAmbient = findViewById(R.id.main_progress_ambient);
        pager = findViewById(R.id.main_pager);
        tabLayout = findViewById(R.id.main_pager_dots);
        mainLayout = findViewById(R.id.main_layout);
        ambientClock = findViewById(R.id.main_ambient_clock);
        ambientCurvedTextView = findViewById(R.id.main_ambient_bottom_info);
        ambientImageViewWeatherAlert = findViewById(R.id.main_ambient_weather_alert);
        textViewLevel = findViewById(R.id.main_ambient_battery_level_text);
        imageViewLevel = findViewById(R.id.main_ambient_battery_level_image);

        // On each page change outside ambient, the dots appear and the one-second timer restarts
        // to hide them again. When pref_paging_indicator is set, this path is skipped, matching
        // the hidden indicator set in populatePlaylists.
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override public void onPageSelected(final int position) {
                if (!ambientObserver.isAmbient() && !Prefs.getBoolean(activity, "pref_paging_indicator")) {
                    tabLayout.setVisibility(View.VISIBLE);
                    if (countDownTimer != null)
                        countDownTimer.start();
                }
            }
        });

        pager.setVisibility(View.VISIBLE);
        tabLayout.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);
        // A single one-second interval, so onTick does no work and only onFinish hides the dots.
        countDownTimer = new CountDownTimer(1000, 1000) {
            @Override public void onTick(long millisUntilFinished) { }
            @Override public void onFinish() {
                tabLayout.setVisibility(View.GONE);
            }
        };

        // The pager stays empty until this load completes. populatePlaylists then attaches the
        // adapter and triggers startup alerts.
        AppUtils.executeAsync(new PlaylistDao(activity), result -> populatePlaylists(result));

        final HashMap<String, Object> settings = new HashMap<>();
        // Asks the phone to dismiss its notifications each time this screen is created.
        settings.put("_dismiss_phone_notifications", true);
        AppActions.sendToPhone(activity, settings);
        openLastOpenedScreen();
        loadThemeColors();

        AppActions.cleanUp(activity);
        NotificationHelper.init(activity);
        AppActions.initialize(activity);
        AppActions.schedule(activity);

        // Registered during onCreate, because the Activity Result API requires launchers to be
        // registered before the activity is started. showStartupAlerts uses it later.
        launchPermission = registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(), this::handlePermissionResults);
    }

    @Override public void onDestroy() {
        super.onDestroy();
        // The remembered playlist is dropped here and in onStop, so a fresh populatePlaylists
        // falls back to pref_display_home_screen unless another source chooses a page.
        Prefs.remove(activity, "last_viewed_playlist");
    }

    @Override public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Only premium users with a secondary-button action configured get custom handling, and
        // the navigate next and previous keys are left alone. super.onKeyDown always runs, so
        // default key handling still happens.
        if (AppUtils.isPremium(activity) && event.getKeyCode() != KeyEvent.KEYCODE_NAVIGATE_NEXT && event.getKeyCode() != KeyEvent.KEYCODE_NAVIGATE_PREVIOUS) {
            final int secondaryButton = Prefs.getIntFromString(activity, "pref_playback_secondary_button");
            final int secondaryButtonDouble = Prefs.getIntFromString(activity, "pref_playback_secondary_button_double");
            if (secondaryButton > 0 || secondaryButtonDouble > 0) {
                if (keyHandler == null)
                    keyHandler = AppUtils.createHandler();
                // Only the initial key-down is counted, not auto-repeats from a held button. A
                // device stem button must report the "bottom right" label, and media must be
                // loaded.
                if (event.getRepeatCount() == 0) {
                    final WearableButtons.ButtonInfo stem1 = WearableButtons.getButtonInfo(activity, KeyEvent.KEYCODE_STEM_1);
                    final WearableButtons.ButtonInfo stem2 = WearableButtons.getButtonInfo(activity, KeyEvent.KEYCODE_STEM_2);
                    final WearableButtons.ButtonInfo stem3 = WearableButtons.getButtonInfo(activity, KeyEvent.KEYCODE_STEM_3);
                    final boolean isBottomRightButton = (stem1 != null && WearableButtons.getButtonLabel(activity, stem1.getKeycode()).toString().equalsIgnoreCase("bottom right")) || (stem2 != null && WearableButtons.getButtonLabel(activity, stem2.getKeycode()).toString().equalsIgnoreCase("bottom right")) || (stem3 != null && WearableButtons.getButtonLabel(activity, stem3.getKeycode()).toString().equalsIgnoreCase("bottom right"));
                    if (isBottomRightButton && MediaStateUtils.getMediaId(mediaController) != 0) {
                        // a single press runs after 500 ms unless a second press arrives first
                        final Runnable action = () -> handleMediaAction(secondaryButton);
                        // Trace: a press at 0 ms queues the single action for 500 ms and raises
                        // the count to 1. A press at 300 ms finds count 1, cancels everything
                        // queued on the handler, and runs the double action. If no second press
                        // comes, the queued action runs at 500 ms and resets the count. When
                        // secondaryButton is 0, the queued single action sends no command.
                        if (mediaButtonCount == 0)
                            keyHandler.postDelayed(action, 500);
                        if (mediaButtonCount == 1) {
                            mediaButtonCount = 0;
                            keyHandler.removeCallbacksAndMessages(null);

                            // secondaryButtonDouble uses the same codes as handleMediaAction: 1 toggles between
                            // playing and paused, 2 and 3 swap meaning with
                            // pref_playback_alt_controls, 4 steps the music volume, and 5 sends
                            // one fixed control.
                            if (secondaryButtonDouble == 1) {
                                int state = MediaStateUtils.getState(mediaController);
                                if (state == PlaybackStateCompat.STATE_PLAYING) {
                                    mediaController.getTransportControls().pause();
                                } else if (state== PlaybackStateCompat.STATE_PAUSED) {
                                    mediaController.getTransportControls().play();
                                }
                            } else if (secondaryButtonDouble == 2) {
                                if (Prefs.getBoolean(activity, "pref_playback_alt_controls")) {
                                    mediaController.getTransportControls().skipToNext();
                                } else {
                                    mediaController.getTransportControls().fastForward();
                                }
                            } else if (secondaryButtonDouble == 3) {
                                if (!Prefs.getBoolean(activity, "pref_playback_alt_controls")) {
                                    mediaController.getTransportControls().skipToNext();
                                } else {
                                    mediaController.getTransportControls().fastForward();
                                }
                            } else if (secondaryButtonDouble == 5) {
                                mediaController.getTransportControls().rewind();
                            } else if (secondaryButtonDouble == 4) {
                                final AudioManager audioManager = (android.media.AudioManager) getSystemService(AUDIO_SERVICE);
                                if (audioManager != null) {
                                    int volume = audioManager.getStreamVolume(android.media.AudioManager.STREAM_MUSIC);
                                    if (volume == audioManager.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC)) {
                                        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, 1, 0);
                                    } else {
                                        audioManager.setStreamVolume(android.media.AudioManager.STREAM_MUSIC, volume + 2, 0);
                                    }
                                }
                            }
                            if (!ambientObserver.isAmbient())
                                refreshVisibleFragments();
                        } else {
                            mediaButtonCount++;
                        }
                    }
                }
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent lets populatePlaylists and showStartupAlerts read its extras
        // through getIntent().
        setIntent(intent);
    }

    @Override public void onStart() {
        super.onStart();
        try {
            // On first start, a browser is created on the application context for
            // MediaPlayerService and connected. A browser that is still connected only needs the
            // callback re-registered, because onStop unregistered it. Otherwise it reconnects.
            if (mediaBrowser == null) {
                mediaBrowser = new MediaBrowserCompat(getApplicationContext(), new ComponentName(activity, MediaPlayerService.class), connectionCallback, null);
                mediaBrowser.connect();
            } else if (mediaBrowser.isConnected()) {
                mediaController.registerCallback(controllerCallback);
            } else {
                mediaBrowser.connect();
            }
        } catch (IllegalStateException ignored) { }
        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(android.media.AudioManager.STREAM_MUSIC);
        // The flag is cleared before restarting so the restart does not loop.
        if (Prefs.getBoolean(activity, "restart_app")) {
            Prefs.remove(activity, "restart_app");
            AppUtils.restartApp(this);
        }
        // A pending refresh_vp tells the phone to refresh, clears the flag, and rebuilds the pager
        // from fresh playlists.
        if (Prefs.getBoolean(activity, "refresh_vp")) {
            final HashMap<String, Object> refreshMap = new HashMap<>();
            refreshMap.put("_refresh_vp", true);
            AppActions.sendToPhone(activity, refreshMap);
            Prefs.remove(activity, "refresh_vp");
            AppUtils.executeAsync(new PlaylistDao(activity), result -> populatePlaylists(result));
        }
    }

    /**
     * Mirrors onStart: the callback is unregistered and the browser disconnected, so no ambient
     * updates arrive while stopped.
     */
    @Override public void onStop() {
        super.onStop();
        if (mediaController != null)
            mediaController.unregisterCallback(controllerCallback);
        if (mediaBrowser != null)
            mediaBrowser.disconnect();
        Prefs.remove(activity, "last_viewed_playlist");
    }

    /**
     * Replaces the shared list with fresh results and puts the podcasts home entry first, using
     * the playlist_episodes id.
     */
    private void populatePlaylists(List<Playlist> result) {
        playlists.clear();
        playlists.addAll(result);
        {
            // the first page always shows the podcasts list
            Playlist homePlaylist = new Playlist();
            homePlaylist.setId(resources.getInteger(R.integer.playlist_episodes));
            homePlaylist.setName(getString(R.string.podcasts));
            homePlaylist.setSortOrder(0);
            playlists.add(0, homePlaylist);
        }
        int newPlaylistId;
        playlistCount = playlists.size();

        // Starting page priority: the downloads_finished extra opens downloads, and the
        // keywords_notification extra opens the configured keywords playlist (downloads by
        // default). Next comes a one-shot home_id, then a nonzero last_viewed_playlist, and
        // finally pref_display_home_screen.
        int defaultPlaylistId = Prefs.getIntFromString(activity, "pref_display_home_screen", resources.getInteger(R.integer.default_home_screen));
        if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("downloads_finished")) {
            newPlaylistId = resources.getInteger(R.integer.playlist_downloads);
            getIntent().removeExtra("downloads_finished");
        } else if (getIntent().getExtras() != null && getIntent().getExtras().getBoolean("keywords_notification")) {
            newPlaylistId = Prefs.getInt(activity, "pref_keywords_playlist_id", resources.getInteger(R.integer.playlist_downloads));
            getIntent().removeExtra("keywords_notification");
        } else if (Prefs.contains(activity, "home_id")) {
            newPlaylistId = Prefs.getInt(activity, "home_id");
            // A message saved with home_id is shown once and removed along with home_id.
            if (Prefs.contains(activity, "refresh_message")) {
                AppActions.showMessage(activity, Prefs.getString(activity, "refresh_message"));
                Prefs.remove(activity, "refresh_message");
            }
            Prefs.remove(activity, "home_id");
        } else {
            if (Prefs.getInt(activity, "last_viewed_playlist") != 0) {
                newPlaylistId = Prefs.getInt(activity, "last_viewed_playlist");
            } else {
                newPlaylistId = defaultPlaylistId;
            }
        }

        // Finds the page whose playlist id matches. Given ids [home, 7, 9], target 9 gives page 2,
        // and a target of 12 matches nothing, so the pager falls back to page 0.
        int i = 0;
        for (; i<playlistCount; i++) {
            if (playlists.get(i).getId() == newPlaylistId) {
                break;
            }
        }
        if (i >= playlistCount)
            i = 0;

        try {
            // Detaching the old adapter first makes ViewPager2 drop the old fragments before the
            // new adapter is set. Any exception from that is ignored.
            if (pager.getAdapter() != null) {
                pager.setAdapter(null);
            }
        } catch (Exception ignored) { }
        pager.setAdapter(new PlaylistPagerAdapter(this));
        // The new_episodes extra forces the home page and is not removed here. The jump happens
        // without animation.
        pager.setCurrentItem(getIntent().getExtras() != null && getIntent().getExtras().getBoolean("new_episodes") ? 0 : i, false);
        pager.setVisibility(View.VISIBLE);

        if (!Prefs.getBoolean(activity, "pref_paging_indicator")) {
            // Each new adapter needs a new mediator, and the previous one is detached first so it
            // stops tracking the pager.
            if (tabLayoutMediator != null)
                tabLayoutMediator.detach();
            tabLayoutMediator = new TabLayoutMediator(tabLayout, pager, (tab, position) -> configureTab(tab, position));
            tabLayoutMediator.attach();
            tabLayout.setVisibility(View.VISIBLE);
        } else {
            tabLayout.setVisibility(View.GONE);
        }

        final android.view.ViewGroup.MarginLayoutParams params = (android.view.ViewGroup.MarginLayoutParams) tabLayout.getLayoutParams();
        // Round screens with more than 20 pages use the larger bottom margin for the dots. Square
        // screens always use their own margin.
        if (resources.getConfiguration().isScreenRound()) {
            params.setMargins(0, 0, 0, playlistCount > 20 ? resources.getDimensionPixelSize(R.dimen.main_tabs_round_large_margin_bottom) : resources.getDimensionPixelSize(R.dimen.main_tabs_round_margin_bottom));
        } else {
            params.setMargins(0, 0, 0, resources.getDimensionPixelSize(R.dimen.main_tabs_square_margin_bottom));
        }
        tabLayout.setLayoutParams(params);

        // After every rebuild, StartupTask runs and then showStartupAlerts, which also raises the
        // open count.
        AppUtils.executeAsync(new StartupTask(activity), this::showStartupAlerts);
    }
}
