/*
 * Shows and controls the playback of MediaPlayerService's media session from a now-playing screen.
 * onStart connects a MediaBrowserCompat, and once it connects a MediaControllerCompat is built and
 * controllerCallback is registered. Session state changes then flow through onPlaybackStateChanged
 * into updateUi, updateProgress, updateArtwork, updateSpeedState and updateSkipButtons. The
 * isLocal, isStream and isPodcast flags are recomputed from the session's media id and are read by
 * the update and click handlers alike. Button handlers send transport commands or custom actions
 * to the session, and some of them also send a settings map to the phone through
 * DownloadHelper.sendToPhone. One dialog field holds whichever speed, sleep-timer or skip dialog
 * is showing.
 */
package app.player;

import app.ui.adapters.RadioOptionAdapter;

import android.app.Activity;
import android.content.ComponentName;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.dialog.AlertBuilder;

import app.task.BackgroundTask;
import app.task.LoadBitmapTask;

import app.download.DownloadHelper;
import app.download.SubscriptionStore;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.PlaybackStates;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import app.viewmodel.PlaybackViewModel;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Now-playing screen: playback controls, seek bar, artwork, playback speed and sleep timer dialogs.
 */
public final class PlayerFragment extends Fragment {

    /**
     * Obtained from the activity's ViewModelProvider in onViewCreated, so it is scoped to the
     * activity rather than to this fragment's view; it is used to clear or refresh now-playing
     * data.
     */
    PlaybackViewModel viewModel;
    /**
     * Set in onCreate, which the fragment lifecycle runs before onCreateView; every preference,
     * resource and drawable lookup goes through it.
     */
    Activity activity;
    ConstraintLayout rootLayout;
    ImageView artworkView;
    ImageView rewindButton;
    ImageView playPauseButton;
    ImageView fastForwardButton;
    TextView titleView;
    TextView speedText;
    ImageView sleepTimerButton;
    SeekBar seekBar;
    LinearProgressIndicator progressIndicator;
    /**
     * Holds the most recently shown dialog. Every close, OK and item handler dismisses this
     * reference, so opening a new dialog replaces what it points to.
     */
    androidx.appcompat.app.AlertDialog dialog = null;
    /**
     * These three flags compare the session's media id with resource integers. They are set in
     * updateUi and in the STATE_NONE branch, and are read by artwork, speed, long-press and skip
     * handling.
     */
    boolean isLocal;
    boolean isStream;
    boolean isPodcast;
    /**
     * Cached copy of the last_played_podcast_id preference, read again each time playback reaches
     * STATE_PLAYING. onSpeedSelected uses it to decide which target the new speed is sent for.
     */
    int lastPodcastId;
    /**
     * Stays null until browserCallback.onConnected runs. The click and seek handlers call
     * getTransportControls() on it without a null check, so they expect a connection to exist.
     */
    MediaControllerCompat controller;
    Resources resources;
    /**
     * Created on the first onStart and kept across stop and start. It is disconnected in onDestroy
     * or when the session is destroyed.
     */
    MediaBrowserCompat browser;

    /**
     * Registered in onConnected and in onStart, and unregistered in onStop and onSessionDestroyed,
     * so it updates the views only while the fragment is started and connected.
     */
    final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onExtrasChanged(Bundle extras) {
            super.onExtrasChanged(extras);
            // The position arrives in the session extras under a key prefixed with the package
            // name; Bundle.getInt returns 0 when that key is absent, which moves the seek bar to
            // the start.
            int position = extras.getInt(activity.getPackageName() + ".position");
            seekBar.setProgress(position);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);

            if (state == null) {
                return;
            }

            switch (state.getState()) {
                case PlaybackStateCompat.STATE_PLAYING -> {
                    playPauseButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_pause_filled_32dp));
                    playPauseButton.setContentDescription(activity.getString(R.string.action_pause_episode, PlaybackStates.getDisplayTitle(controller)));
                    // Read again on every play so that onSpeedSelected works with the podcast id
                    // stored most recently.
                    lastPodcastId = PrefsHelper.getInt2(activity, "last_played_podcast_id");
                    progressIndicator.setVisibility(View.GONE);

                    // For a stream, progress and skip tints are left alone and the seek bar is
                    // hidden instead.
                    if (!isStream) {
                        updateProgress();
                        updateSkipButtons();
                    } else {
                        seekBar.setVisibility(View.INVISIBLE);
                    }

                    updateSpeedState();
                }
                case PlaybackStateCompat.STATE_STOPPED,
                        PlaybackStateCompat.STATE_PAUSED,
                        PlaybackStateCompat.STATE_ERROR -> {

                    playPauseButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_play_filled_32dp));
                    playPauseButton.setContentDescription(activity.getString(R.string.action_play_episode, PlaybackStates.getDisplayTitle(controller)));
                    progressIndicator.setVisibility(View.GONE);

                    if (!isStream) {
                        // Skip button tints are refreshed only when the controller reports paused,
                        // not when it reports stopped or error.
                        if (PlaybackStates.isControllerPaused(controller)) {
                            updateSkipButtons();
                        }
                    } else {
                        seekBar.setVisibility(View.INVISIBLE);
                    }

                    // A "clear" flag in the state extras tells the screen to drop its now-playing
                    // data along with the stop.
                    if (state.getExtras() != null && state.getExtras().getBoolean("clear")) {
                        viewModel.clearNowPlaying();
                    }
                }
                // STATE_NONE is handled as a fresh item. The type flags are recomputed first
                // because updateArtwork branches on them. Then progress, the full UI, the artwork
                // and the timer icon are rebuilt.
                case PlaybackStateCompat.STATE_NONE -> {
                    int mediaId = PlaybackStates.getMediaId(controller);
                    isLocal = mediaId == resources.getInteger(R.integer.local_playback_id);
                    isStream = mediaId == resources.getInteger(R.integer.stream_playback_id);
                    isPodcast = mediaId == resources.getInteger(R.integer.podcast_playback_id);

                    updateProgress();
                    updateUi();
                    updateArtwork();
                    updateSleepTimerIcon();
                    // INVISIBLE keeps the indicator's layout space, whereas the playing and paused
                    // branches use GONE.
                    progressIndicator.setVisibility(View.INVISIBLE);
                }
                case PlaybackStateCompat.STATE_CONNECTING -> {
                    // While connecting, the button shows the pause icon. onPlayPauseClick decides
                    // what a tap does from the controller's state, not from this icon.
                    playPauseButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_pause_filled_32dp));

                    if (!isStream) {
                        // An item whose metadata does not report it as downloaded shows the
                        // indeterminate progress bar in place of the seek bar; a downloaded item
                        // shows the seek bar at once.
                        if (PlaybackStates.getMetadata(controller).getLong(MediaMetadataCompat.METADATA_KEY_DOWNLOAD_STATUS) != MediaDescriptionCompat.STATUS_DOWNLOADED) {
                            progressIndicator.setVisibility(View.VISIBLE);
                            seekBar.setVisibility(View.INVISIBLE);
                        } else {
                            seekBar.setVisibility(View.VISIBLE);
                            progressIndicator.setVisibility(View.INVISIBLE);
                        }
                    } else {
                        seekBar.setVisibility(View.INVISIBLE);
                        progressIndicator.setVisibility(View.VISIBLE);
                    }

                    playPauseButton.setContentDescription(activity.getString(R.string.action_pause_episode,
                            PlaybackStates.getDisplayTitle(controller)));
                }
            }
        }

        // Releases this fragment's hold on the session. The browser object is kept, so the next
        // onStart takes its "not connected" branch and calls connect on it.
        @Override
        public void onSessionDestroyed() {
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }

            if (browser != null && browser.isConnected()) {
                browser.disconnect();
            }
        }
    };

    final MediaBrowserCompat.ConnectionCallback browserCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            // Guards against a callback that arrives after onSessionDestroyed or onDestroy has
            // already disconnected the browser.
            if (browser != null && browser.isConnected()) {
                controller = new MediaControllerCompat(activity, browser.getSessionToken());
                controller.registerCallback(controllerCallback);

                // A media id of 0 is treated throughout as "nothing loaded": it clears the view
                // model here, and updateUi skips progress and refresh for it.
                if (PlaybackStates.getMediaId(controller) == 0) {
                    viewModel.clearNowPlaying();
                } else {
                    updateUi();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated through WearCastsUtils with the activity rather than with the
        // supplied inflater and container.
        View view = WearCastsUtils.inflateView(activity, R.layout.fragment_player);

        rewindButton = view.findViewById(R.id.rewindButton);
        playPauseButton = view.findViewById(R.id.playButton);
        fastForwardButton = view.findViewById(R.id.fastForwardButton);
        seekBar = view.findViewById(R.id.seekBar);
        titleView = view.findViewById(R.id.textView);
        progressIndicator = view.findViewById(R.id.progressBar);
        speedText = view.findViewById(R.id.speedText);
        sleepTimerButton = view.findViewById(R.id.sleepTimerButton);
        rootLayout = view.findViewById(R.id.mainLayout);
        artworkView = view.findViewById(R.id.logo);
        // Seeds lastPodcastId before any playback callback arrives, because onSpeedSelected can
        // run before STATE_PLAYING is seen.
        lastPodcastId = PrefsHelper.getInt2(activity, "last_played_podcast_id");

        // Tapping the artwork opens the last played site URL, if one is stored.
        artworkView.setOnClickListener(this::openSite);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean fromTouch) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The seek is sent once, when the finger lifts, rather than on every progress change
            // while dragging.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                controller.getTransportControls().seekTo(seekBar.getProgress());
            }
        });

        // The long-press listener returns true, so a long press does not also fire the play/pause
        // click.
        playPauseButton.setOnLongClickListener(this::onPlayLongClick);
        fastForwardButton.setOnClickListener(this::onFastForwardClick);
        rewindButton.setOnClickListener(this::onRewindClick);
        speedText.setOnClickListener(this::requestSpeedDialog);
        sleepTimerButton.setOnClickListener(this::onSleepTimerClick);
        playPauseButton.setOnClickListener(this::onPlayPauseClick);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // requireActivity() scopes the view model to the host activity.
        viewModel = new ViewModelProvider(requireActivity()).get(PlaybackViewModel.class);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = getActivity();
        resources = activity.getResources();
    }

    @Override
    public void onStart() {
        super.onStart();

        // onStart handles four cases: no browser yet, a browser that dropped its connection, a
        // connected browser with a controller (returning from onStop), and a connected browser
        // without a controller.
        try {
            if (browser == null) {
                // The application context is used, so the browser does not hold this activity.
                // Setup continues asynchronously in browserCallback.onConnected.
                browser = new MediaBrowserCompat(activity.getApplicationContext(), new ComponentName(activity, MediaPlayerService.class), browserCallback, null);
                browser.connect();
            } else if (!browser.isConnected()) {
                browser.connect();
            } else if (controller != null) {
                // Re-registers the callback that onStop removed and refreshes the screen, because
                // state changes made while stopped were not delivered.
                controller.registerCallback(controllerCallback);

                if (PlaybackStates.getMediaId(controller) == 0) {
                    viewModel.clearNowPlaying();
                } else {
                    updateUi();
                }
            } else {
                // Connected but without a controller: the browser is dropped so that the next
                // onStart builds a new one.
                if (browser.isConnected()) {
                    browser.disconnect();
                }

                browser = null;
            }
        } catch (Exception e) {
            // On any failure during connection, the browser is discarded so that the next onStart
            // starts from scratch.
            if (browser != null) {
                browser.disconnect();
            }
            browser = null;
        }

        // While this screen is in front, the hardware volume keys adjust music volume.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        updateSleepTimerIcon();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only the callback is removed here; the browser stays connected until onDestroy, so the
        // controller is still usable on the next onStart.
        if (controller != null) {
            controller.unregisterCallback(controllerCallback);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (browser != null && browser.isConnected()) {
            browser.disconnect();
        }
    }

    /**
     * Rebuilds the whole screen from the controller. It sets the speed label, the type flags, the
     * skip icons, the title, the play/pause icon and the seek bar, then updates the speed state
     * and artwork, and finally refreshes the view model when something is loaded.
     */
    void updateUi() {
        float pickedSpeed = getPlaybackSpeed();
        // Uses Java's float-to-string conversion, for example 1.5f gives "1.5x" and 1.0f gives
        // "1.0x".
        speedText.setText(pickedSpeed + "x");

        int mediaId = PlaybackStates.getMediaId(controller);
        int state = PlaybackStates.getState(controller);

        isLocal = mediaId == resources.getInteger(R.integer.local_playback_id);
        isStream = mediaId == resources.getInteger(R.integer.stream_playback_id);
        isPodcast = mediaId == resources.getInteger(R.integer.podcast_playback_id);

        // Streams and the alternative-controls preference both use skip-to-start and skip-to-end
        // icons, matching onRewindClick and onFastForwardClick, which show confirmation dialogs
        // only in the non-stream alternative mode.
        if (isStream || PrefsHelper.getBoolean2(activity, "pref_playback_alt_controls")) {
            rewindButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_skip_to_start_32dp));
            fastForwardButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_skip_to_end_32dp));
        } else {
            rewindButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_rewind_fast_filled_32dp));
            fastForwardButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_fast_forward_filled_32dp));
        }

        String displayTitle = PlaybackStates.getDisplayTitle(controller);

        // An empty title leaves the previous text and content description in place.
        if (!TextUtils.isEmpty(displayTitle)) {
            titleView.setText(displayTitle);
            // Selecting the TextView is what lets a marquee ellipsize scroll, if the layout
            // enables it.
            titleView.setSelected(true);
            playPauseButton.setContentDescription(activity.getString(PlaybackStates.isPlayingState(state) ? R.string.action_pause_episode : R.string.action_play_episode, displayTitle));
        }

        // A skipping state shows the pause icon too, and onPlayPauseClick sends stop for that
        // state.
        playPauseButton.setImageDrawable(WearCastsUtils.getDrawable(activity, PlaybackStates.isPlayingState(state) || PlaybackStates.isSkippingState(state) ? R.drawable.ic_pause_filled_32dp : R.drawable.ic_play_filled_32dp));

        if (isStream) {
            seekBar.setVisibility(View.INVISIBLE);
        } else if (mediaId != 0) {
            updateProgress();
            seekBar.setVisibility(View.VISIBLE);
        }

        updateSpeedState();
        updateArtwork();

        if (mediaId != 0) {
            viewModel.refreshNowPlaying();
        }
    }

    /**
     * Tints the skip buttons. When continuous skip is on and alternative controls are off, each
     * button is drawn semi-transparent while its own continuous_skip_*_enabled flag is set; in all
     * other cases both are white.
     */
    void updateSkipButtons() {
        if (PrefsHelper.getBoolean2(activity, "pref_playback_continuous_skip") && !PrefsHelper.getBoolean2(activity, "pref_playback_alt_controls")) {
            ThemeColors.tintImageView(rewindButton, ThemeColors.getColorRes(activity, PrefsHelper.getBoolean2(activity, "continuous_skip_rr_enabled") ? R.color.colorWhiteTransparent : R.color.colorWhite));
            ThemeColors.tintImageView(fastForwardButton, ThemeColors.getColorRes(activity, PrefsHelper.getBoolean2(activity, "continuous_skip_ff_enabled") ? R.color.colorWhiteTransparent : R.color.colorWhite));
        } else {
            ThemeColors.tintImageView(fastForwardButton, ThemeColors.getColorRes(activity, R.color.colorWhite));
            ThemeColors.tintImageView(rewindButton, ThemeColors.getColorRes(activity, R.color.colorWhite));
        }
    }

    /**
     * Picks a bitmap by media type and falls back to the default artwork. It then derives one
     * palette color and tints the background, play button, progress indicator and seek bar from
     * it.
     */
    void updateArtwork() {
        Bitmap bitmap;
        final int mediaId = PlaybackStates.getMediaId(controller);

        if (isStream) {
            // For a stream with a stored logo name, the logo file is resolved under the download
            // path; otherwise the default artwork is used.
            if (!TextUtils.isEmpty(PrefsHelper.getString2(activity, "last_played_logo"))) {
                bitmap = ArtworkLoader.loadFileBitmap(activity, AppFiles.resolveDownloadPath(activity, PrefsHelper.getString2(activity, "last_played_logo")));
            } else {
                bitmap = ArtworkLoader.loadDefaultBitmap(activity, R.drawable.default_artwork_podcasts);
            }
        } else if (isPodcast) {
            // For a podcast, the subscription logo is looked up by the stored last podcast id.
            bitmap = ArtworkLoader.loadFileBitmap(activity, SubscriptionStore.getPodcastLogoPath(activity, PrefsHelper.getInt2(activity, "last_played_podcast_id")));
        } else if (!isLocal) {
            if (mediaId > 0) {
                // For a positive episode id, the episode logo file for the stored podcast id is
                // used, or the default artwork if that file cannot be loaded.
                bitmap = ArtworkLoader.loadFileBitmapOrDefault(
                        activity,
                        AppFiles.getLogoPath(activity, PrefsHelper.getInt2(activity, "last_played_podcast_id"), mediaId),
                        R.drawable.default_artwork_podcasts
                );
            } else {
                // The logo is loaded in the background; its colors are applied once it arrives
                bitmap = null;
                // Until the task finishes, bitmap stays null, so the default artwork and its
                // colors are shown below; applyPalette later replaces both the image and the
                // tints.
                WearCastsUtils.runAsync(
                        new LoadBitmapTask(
                                activity,
                                PrefsHelper.getString2(activity, "last_played_logo"),
                                R.drawable.default_artwork_podcasts,
                                100),
                        result -> applyPalette((Bitmap) result)
                );
            }
        } else {
            // For a local file, the art embedded in the last played file is loaded.
            bitmap = ArtworkLoader.loadAudioArt(activity, PrefsHelper.getString2(activity, "last_local_file_played"));
        }

        // Any branch can yield null, for example a missing logo file, so the default artwork
        // always backs the view.
        if (bitmap == null) {
            bitmap = ArtworkLoader.loadDefaultBitmap(activity, R.drawable.default_artwork_podcasts);
        }

        artworkView.setImageBitmap(bitmap);

        // A one-element array is used because LinearProgressIndicator.setIndicatorColor takes an
        // int array.
        int[] colors = new int[1];
        int dominantColor = ThemeColors.getFallbackPaletteColor(activity, bitmap);
        colors[0] = dominantColor;

        // Unlike applyPalette, the background here is derived from getFallbackPaletteColor rather
        // than getDominantColor, blended at 0.85.
        rootLayout.setBackgroundColor(ThemeColors.blendColor(activity, ThemeColors.getFallbackPaletteColor(activity, bitmap), 0.85f));
        ThemeColors.tintImageView(playPauseButton, colors[0]);
        progressIndicator.setIndicatorColor(colors);
        // The track, seek bar thumb, progress and progress background all reuse the same color,
        // and the track and progress background are blended versions at 0.7 and 0.5.
        progressIndicator.setTrackColor(ThemeColors.blendColor(activity, colors[0], 0.7f));
        ThemeColors.tintDrawable(seekBar.getThumb(), colors[0]);
        seekBar.setProgressTintList(ColorStateList.valueOf(colors[0]));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.blendColor(activity, colors[0], 0.5f)));
    }

    /**
     * Sets the seek bar's maximum to the duration in milliseconds and its progress to the
     * controller position clamped at 0. For example, a position of -1 becomes 0.
     */
    void updateProgress() {
        seekBar.setMax(PlaybackStates.getDurationMs(controller));
        seekBar.setProgress(Math.max((int) PlaybackStates.getPosition(controller), 0));

        // When the controller reports 0, the saved current_position preference is used instead, so
        // a reopened item does not jump to the start. SeekBar clamps that value to the maximum
        // just set.
        if (seekBar.getProgress() == 0 && PrefsHelper.hasPreference(activity, "current_position")) {
            seekBar.setProgress(PrefsHelper.getInt2(activity, "current_position"));
        }

        // The seek bar is always shown here, which is why stream handling hides it after calling
        // this; in STATE_NONE, for example, updateUi runs afterwards and hides it.
        seekBar.setVisibility(View.VISIBLE);
    }

    void updateSleepTimerIcon() {
        // The icon follows the sleep_timer_running preference rather than asking the session.
        if (PrefsHelper.getBoolean2(activity, "sleep_timer_running")) {
            sleepTimerButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_sleep_timer_filled_32dp));
            sleepTimerButton.setContentDescription(activity.getString(R.string.pref_stop_sleep_timer_title));
        } else {
            sleepTimerButton.setImageDrawable(WearCastsUtils.getDrawable(activity, R.drawable.ic_sleep_timer_outline_32dp));
            sleepTimerButton.setContentDescription(activity.getString(R.string.action_sleep_timer));
        }
    }

    /**
     * For a stream, the speed label is fixed at a disabled "1.0x". For other items it is disabled
     * when the media id matches the podcast or episode id, or when the user is neither premium nor
     * has premium selected. The sleep timer button is shown only to premium users.
     */
    void updateSpeedState() {
        if (isStream) {
            speedText.setText("1.0x");
            speedText.setEnabled(false);
            speedText.setTextColor(ThemeColors.getColorRes(activity, R.color.colorWhiteDisabled));
        } else {
            int episodeId = PlaybackStates.getMediaId(controller);

            // && binds tighter than ||, so the premium test forms one alternative on its own.
            if (episodeId == resources.getInteger(R.integer.podcast_playback_id) ||
                    episodeId == resources.getInteger(R.integer.episode_playback_id) ||
                    !WearCastsUtils.isPremium(activity) && !WearCastsUtils.isPremiumSelected(activity)) {
                speedText.setEnabled(false);
                speedText.setTextColor(ThemeColors.getColorRes(activity, R.color.colorWhiteDisabled));
            } else {
                speedText.setEnabled(true);
                speedText.setTextColor(ThemeColors.getColorRes(activity, R.color.colorWhite));
            }
        }

        sleepTimerButton.setVisibility(WearCastsUtils.isPremium(activity) ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Uses the session's current speed when a playback state exists, and otherwise the saved
     * pref_playback_speed. A reported speed of 0 also falls back to the preference; for example,
     * no state, or a state with speed 0, returns the saved value.
     */
    float getPlaybackSpeed() {
        float pickedSpeed;

        if (controller != null && controller.getPlaybackState() != null) {
            pickedSpeed = controller.getPlaybackState().getPlaybackSpeed();
        } else {
            pickedSpeed = PrefsHelper.getFloat2(activity, "pref_playback_speed");
        }

        if (pickedSpeed == 0.0f) {
            pickedSpeed = PrefsHelper.getFloat2(activity, "pref_playback_speed");
        }

        return pickedSpeed;
    }

    private void openSite(View view) {
        if (PrefsHelper.hasPreference(activity, "last_played_site_url")) {
            WearCastsUtils.openUrl(activity, PrefsHelper.getString2(activity, "last_played_site_url"));
        }
    }

    /**
     * When the long-press preference is on, hands playback to the phone. Playback on this device
     * is stopped first unless it is already stopped, then a start request is sent with the episode
     * and playlist ids.
     */
    private boolean onPlayLongClick(View view) {
        if (PrefsHelper.getBoolean2(activity, "pref_long_press_playback")) {
            if (!PlaybackStates.isControllerStopped(controller)) {
                controller.getTransportControls().stop();
            }

            // Streams and local files add one more key (media_url or local_file), so they size the
            // map for four entries.
            int initialCapacity = isStream || isLocal ? 4 : 3;
            HashMap<String, Object> map = new HashMap<>(initialCapacity);
            map.put("_start_playback", true);
            map.put("episodeid", PlaybackStates.getMediaId(controller));
            map.put("playlistid", PrefsHelper.getInt2(activity, "last_played_playlistid"));

            if (isStream) {
                map.put("media_url", PrefsHelper.getString2(activity, "last_played_url"));
            } else if (isLocal) {
                map.put("local_file", PrefsHelper.getString2(activity, "last_local_file_played"));
            }

            DownloadHelper.sendToPhone(activity, map);
            WearCastsUtils.showToast(activity, activity.getString(R.string.text_open_on_phone));
        }

        return true;
    }

    private void requestSpeedDialog(View view) {
        // Non-premium users without premium selected get an upgrade toast. Otherwise a
        // BackgroundTask runs asynchronously, and its Boolean result decides in showSpeedDialog
        // whether the dialog opens.
        if (!WearCastsUtils.isPremium(activity) && !WearCastsUtils.isPremiumSelected(activity)) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.text_upgrade_premium));
        } else {
            WearCastsUtils.runAsync(new BackgroundTask(activity), result -> showSpeedDialog((Boolean) result));
        }
    }

    private void showSpeedDialog(Boolean result) {
        // A false result shows the "upgrade phone" toast instead of the dialog.
        if (result) {
            View dialogView = WearCastsUtils.inflateView(activity, R.layout.fragment_dialog_list);
            dialogView.findViewById(R.id.btnClose).setOnClickListener(this::dismissSpeedDialog);

            AlertBuilder dialogBuilder = new AlertBuilder(activity);
            dialogBuilder.setView(dialogView);

            ((TextView) dialogView.findViewById(R.id.headingText)).setText(activity.getString(R.string.dialog_title_playback_speeds));
            dialogView.findViewById(R.id.headingText).setVisibility(View.VISIBLE);
            dialogView.findViewById(R.id.divider).setVisibility(View.VISIBLE);

            List<String> speedValues = Arrays.asList(resources.getStringArray(R.array.playback_speeds));
            List<String> speedLabels = Arrays.asList(resources.getStringArray(R.array.playback_speed_labels));

            // The saved speed is formatted with an "f" suffix, for example 1.0f becomes "1.0f", to
            // match entries in the playback_speeds array.
            WearCastsUtils.markSelectedByName(speedLabels, speedValues, PrefsHelper.getFloat2(activity, "pref_playback_speed") + "f");

            float pickedSpeed = getPlaybackSpeed();
            ListView speedListView = dialogView.findViewById(R.id.dialogList);

            // The adapter's selected value is "0" when the current speed equals the saved default,
            // and otherwise the speed with an "f" suffix, for example "1.5f". The "0" entry
            // therefore stands for the saved default.
            speedListView.setAdapter(new RadioOptionAdapter(activity,
                    pickedSpeed == PrefsHelper.getFloat2(activity, "pref_playback_speed") ? "0" : pickedSpeed + "f",
                    speedValues,
                    speedLabels));

            if (Float.valueOf(pickedSpeed).equals(PrefsHelper.getFloat2(activity, "pref_playback_speed"))) {
                // The default speed scrolls to the top. Any other speed scrolls to one row above
                // its match, for example a match at index 3 calls setSelection(2).
                speedListView.setSelection(0);
            } else {
                speedListView.setSelection(speedValues.indexOf(pickedSpeed + "f") - 1);
            }

            speedListView.setOnItemClickListener(
                    (parent, view, position, id)
                            -> this.onSpeedSelected(speedListView, parent, view, position, id));

            // Kept in dialog so that the close button and onSpeedSelected can dismiss it.
            dialog = dialogBuilder.show();
        } else {
            WearCastsUtils.showToast(activity, activity.getString(R.string.text_upgrade_phone));
        }
    }

    private void dismissSpeedDialog(View view) {
        dialog.dismiss();
    }

    private void onSpeedSelected(ListView speedListView, AdapterView<?> parent, View view, int position, long id) {
        // Float.parseFloat accepts the trailing "f" in list values, so "1.5f" parses to 1.5 and
        // "0" parses to 0.
        float pickedSpeed = Float.parseFloat((String) speedListView.getItemAtPosition(position));

        // A picked 0 means "default", so the label shows the saved pref_playback_speed instead of
        // "0.0x".
        speedText.setText((pickedSpeed == 0 ? PrefsHelper.getFloat2(activity, "pref_playback_speed") : pickedSpeed) + "x");

        // Tells the phone about the new speed. The target is a local file by its title, or the
        // episode when lastPodcastId equals the episode id, or otherwise the podcast when
        // lastPodcastId is positive.
        HashMap<String, Object> settingsMap = new HashMap<>(4);
        settingsMap.put("_settings_phone", true);
        settingsMap.put("playback_speed", pickedSpeed);

        if (isLocal) {
            settingsMap.put("local_file", PlaybackStates.getTitle(controller));
        } else if (lastPodcastId == resources.getInteger(R.integer.episode_playback_id)) {
            settingsMap.put("episodeid", PlaybackStates.getMediaId(controller));
        } else if (lastPodcastId > 0) {
            settingsMap.put("podcastid", lastPodcastId);
        }

        settingsMap.put("playlistid", PrefsHelper.getInt2(activity, "last_played_playlistid"));

        DownloadHelper.sendToPhone(activity, settingsMap);

        HashMap<String, Object> controllerMap = new HashMap<>(1);
        controllerMap.put("speed", pickedSpeed);
        // The session gets the raw picked value, including 0, through the playback_speed custom
        // action.
        controller.getTransportControls().sendCustomAction("playback_speed", WearCastsUtils.toBundle(controllerMap));

        // Each of the three hint toasts is shown at most once, and its preference flag is set when
        // shown. The branches are tested in order, so at most one toast appears per selection.
        if (!isLocal && lastPodcastId > 0 && !PrefsHelper.getBoolean2(activity, "playback_speed_alert_shown")) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.toast_speed_alert));
            PrefsHelper.putValue(activity, "playback_speed_alert_shown", true);
        } else if (!isLocal && lastPodcastId == resources.getInteger(R.integer.episode_playback_id) && !PrefsHelper.getBoolean2(activity, "playback_speed_alert_shown_2")) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.toast_speed_alert_episode));
            PrefsHelper.putValue(activity, "playback_speed_alert_shown_2", true);
        } else if (isLocal && !PrefsHelper.getBoolean2(activity, "playback_speed_local_alert_shown")) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.toast_speed_alert_local));
            PrefsHelper.putValue(activity, "playback_speed_local_alert_shown", true);
        }

        dialog.dismiss();
    }

    private void onSleepTimerClick(View view) {
        // The sleep timer is premium only, which matches the button being hidden for other users
        // in updateSpeedState.
        if (!WearCastsUtils.isPremium(activity)) {
            WearCastsUtils.showToast(activity, activity.getString(R.string.text_upgrade_premium));
            return;
        }

        // Tapping while a timer is running stops it. The preference is removed here so the icon
        // flips right away without waiting for the session.
        if (PrefsHelper.getBoolean2(activity, "sleep_timer_running")) {
            controller.getTransportControls().sendCustomAction("sleep_timer_stop", null);
            PrefsHelper.remove(activity, "sleep_timer_running");
            updateSleepTimerIcon();
            return;
        }

        // Otherwise a list of durations is shown, and picking one starts the timer in
        // onSleepTimerSelected.
        View dialogView = WearCastsUtils.inflateView(activity, R.layout.fragment_dialog_list);
        dialogView.findViewById(R.id.btnClose).setOnClickListener(this::dismissSleepDialog);

        AlertBuilder sleepDialogBuilder = new AlertBuilder(activity);
        sleepDialogBuilder.setView(dialogView);

        dialogView.findViewById(R.id.headingText).setVisibility(View.VISIBLE);
        ((TextView) dialogView.findViewById(R.id.headingText)).setText(activity.getString(R.string.dialog_title_sleep_timer));

        ListView listView = dialogView.findViewById(R.id.dialogList);
        listView.setAdapter(new RadioOptionAdapter(activity,
                Arrays.asList(resources.getStringArray(R.array.sleep_timer_values)),
                Arrays.asList(resources.getStringArray(R.array.sleep_timer_labels))));
        listView.setOnItemClickListener((parent, view1, position, id) -> onSleepTimerSelected(listView, parent, view1, position, id));

        dialog = sleepDialogBuilder.show();
    }

    private void dismissSleepDialog(View view) {
        dialog.dismiss();
    }

    private void onSleepTimerSelected(ListView listView, AdapterView<?> parent, View view, int position, long id) {
        // List values are parsed as integers; how the session interprets the unit is not stated
        // here.
        int sleepDuration = Integer.parseInt((String) listView.getItemAtPosition(position));

        // The start action is sent with null extras, so the duration is written to preferences
        // before the action is sent.
        PrefsHelper.putValue(activity, "sleep_timer_time", sleepDuration);
        controller.getTransportControls().sendCustomAction("sleep_timer_start", null);
        dialog.dismiss();
    }

    private void onPlayPauseClick(View view) {
        // Playing goes to pause, a skipping state goes to stop, and every other state, including
        // none or error, goes to play.
        int currentState = PlaybackStates.getState(controller);

        if (PlaybackStates.isPlayingState(currentState)) {
            controller.getTransportControls().pause();
        } else if (PlaybackStates.isSkippingState(currentState)) {
            controller.getTransportControls().stop();
        } else {
            controller.getTransportControls().play();
        }
    }

    private void onRewindClick(View view) {
        // Confirmation applies only outside streams, with alternative controls on and
        // player_confirm_skip left at its default of true. Within that path, skip_to_start (also
        // default true) rewinds at once; only when it is false is the confirmation dialog shown.
        if (!isStream && PrefsHelper.getBoolean2(activity, "pref_playback_alt_controls") &&
                PrefsHelper.getBooleanWithDefault(activity, "player_confirm_skip", true)) {
            if (PrefsHelper.getBooleanWithDefault(activity, "skip_to_start", true)) {
                controller.getTransportControls().rewind();
            } else {
                View dialogView = WearCastsUtils.inflateView(activity, R.layout.fragment_dialog_skip_confirm);
                AlertBuilder rewindDialogBuilder = new AlertBuilder(activity);
                rewindDialogBuilder.setView(dialogView);

                ((TextView) dialogView.findViewById(R.id.confirmText)).setText(activity.getString(isLocal ? R.string.text_skip_to_start_local : R.string.text_skip_to_start));

                // Ticking this box turns off future confirmations through
                // onSkipToEndConfirmChecked.
                MaterialCheckBox skipCheckbox = dialogView.findViewById(R.id.skipCheckbox);
                skipCheckbox.setText(activity.getString(R.string.dialog_title_skip_confirm));
                skipCheckbox.setOnCheckedChangeListener(this::onSkipToEndConfirmChecked);

                dialogView.findViewById(R.id.btnOk).setOnClickListener(this::onSkipToEndConfirmed);
                dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::dismissSkipToEndDialog);

                dialog = rewindDialogBuilder.show();
            }
        } else {
            // Streams, normal controls, or disabled confirmation rewind without asking.
            controller.getTransportControls().rewind();
        }
    }

    private void onFastForwardClick(View view) {
        // Same gate as onRewindClick, but without the skip_to_start shortcut, so in this mode
        // fast-forward always asks first.
        if (!isStream && PrefsHelper.getBoolean2(activity, "pref_playback_alt_controls") &&
                PrefsHelper.getBooleanWithDefault(activity, "player_confirm_skip", true)) {
            View dialogView = WearCastsUtils.inflateView(activity, R.layout.fragment_dialog_skip_confirm);
            AlertBuilder fastForwardDialogBuilder = new AlertBuilder(activity);
            fastForwardDialogBuilder.setView(dialogView);

            ((TextView) dialogView.findViewById(R.id.confirmText)).setText(isLocal ? R.string.text_fast_forward_local : R.string.text_fast_forward);

            // The checkbox text asks whether to skip confirming; its handler stores the opposite
            // value.
            MaterialCheckBox skipCheckbox = dialogView.findViewById(R.id.skipCheckbox);
            skipCheckbox.setText(activity.getString(R.string.dialog_title_skip_confirm));
            skipCheckbox.setOnCheckedChangeListener(this::onSkipConfirmChecked);

            dialogView.findViewById(R.id.btnOk).setOnClickListener(this::onSkipConfirmed);
            dialogView.findViewById(R.id.btnCancel).setOnClickListener(this::dismissSkipDialog);

            dialog = fastForwardDialogBuilder.show();
        } else {
            controller.getTransportControls().fastForward();
        }
    }

    private void onSkipConfirmChecked(CompoundButton button, boolean checked) {
        // The preference holds the inverse of the checkbox: ticking it stores false, which later
        // skips the dialog in both skip handlers.
        PrefsHelper.putValue(activity, "player_confirm_skip", !checked);
    }

    private void onSkipConfirmed(View view) {
        // Sends the command before closing the dialog, using the controller that was set when the
        // browser connected.
        controller.getTransportControls().fastForward();
        dialog.dismiss();
    }

    private void dismissSkipDialog(View view) {
        dialog.dismiss();
    }

    private void onSkipToEndConfirmChecked(CompoundButton button, boolean checked) {
        // Writes the same player_confirm_skip preference as the forward dialog, so ticking either
        // box disables confirmation for both buttons.
        PrefsHelper.putValue(activity, "player_confirm_skip", !checked);
    }

    private void onSkipToEndConfirmed(View view) {
        // Confirms skip-to-start, which is sent as a rewind, the command that the
        // alternative-controls icon stands for.
        controller.getTransportControls().rewind();
        dialog.dismiss();
    }

    private void dismissSkipToEndDialog(View view) {
        dialog.dismiss();
    }

    /**
     * Runs as the callback of the asynchronous logo load in updateArtwork. It repeats that
     * method's tinting for the loaded bitmap and then replaces the placeholder artwork.
     */
    private void applyPalette(Bitmap bitmap) {
        int[] colors = new int[1];
        int dominantColor = ThemeColors.getFallbackPaletteColor(activity, bitmap);
        colors[0] = dominantColor;

        ThemeColors.tintImageView(playPauseButton, colors[0]);
        progressIndicator.setIndicatorColor(colors);
        progressIndicator.setTrackColor(ThemeColors.blendColor(activity, colors[0], 0.7f));
        ThemeColors.tintDrawable(seekBar.getThumb(), colors[0]);
        seekBar.setProgressTintList(ColorStateList.valueOf(colors[0]));
        seekBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemeColors.blendColor(activity, colors[0], 0.5f)));
        // The background uses getDominantColor, blended at 0.85, while the other tints use the
        // fallback palette color.
        rootLayout.setBackgroundColor(ThemeColors.blendColor(activity, ThemeColors.getDominantColor(activity, bitmap), 0.85f));
        artworkView.setImageBitmap(bitmap);
    }
}
