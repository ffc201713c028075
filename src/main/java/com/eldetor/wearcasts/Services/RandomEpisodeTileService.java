package com.eldetor.wearcasts.Services;

import android.content.ComponentName;
import android.content.Context;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.eldetor.wearcasts.R;

import java.util.HashMap;
import java.util.List;

import m3.d_2;
import m3.f1_2;
import m3.i_2;
import m3.j0_2;
import m3.j_2;
import m3.k1_2;
import m3.k_2;
import m3.l1_2;
import m3.l_2;
import m3.m_2;
import m3.n_2;
import m3.o_2;
import m3.p_2;
import m3.q_2;
import m3.r_2;
import m3.s_2;
import m3.v_2;
import m3.w_2;
import m3.x_2;
import m3.y_2;
import m3.z_2;

import helpers.AppActions;
import helpers.EpisodeDao;

import core.Episode;

import utils.AppUtils;
import utils.ColorUtils;
import utils.EpisodeStateUtils;

/**
 * Tile service that tries to play a random episode on every tile request and returns a layout
 * chosen by premium status. The playback attempt runs even for non-premium users; only the layout
 * differs.
 */
public class RandomEpisodeTileService extends f1_2 {
    private Context appContext;
    private float cornerRadius;
    private MediaBrowserCompat browser;
    private MediaControllerCompat controller;
    /**
     * Reset on every g() call and left null when the request carries none, so playRandomEpisode
     * never reuses an id from an earlier request.
     */
    private String sourceId;

    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void a() {
            super.a();
            if (browser.d()) {
                // The controller must exist before playRandomEpisode runs, because that method
                // returns early while it is null.
                controller = new MediaControllerCompat(appContext, browser.c());
                controller.e(controllerCallback);
                playRandomEpisode();
            } else {
                AppUtils.showToast(appContext, getString(R.string.alert_error_media_service_connect), Toast.LENGTH_LONG);
                AppUtils.finishAction(appContext);
            }
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Only error states produce a message. The text "ioexception" maps to the
            // downloaded-file error, other non-empty text is shown as is, and empty text falls
            // back to the general error.
            if (state.i() == PlaybackStateCompat.STATE_ERROR) {
                if (!TextUtils.isEmpty(state.c())) {
                    AppActions.showErrorMessage(appContext, state.c().equals("ioexception") ? getString(R.string.downloaded_file_error) : String.valueOf(state.c()));
                } else {
                    AppActions.showErrorMessage(appContext, getString(R.string.general_error));
                }
            }
        }

        @Override
        public void i() {
            // Both fields are null-checked because the controller is assigned only inside the
            // connection callback.
            if (controller != null) {
                controller.g(controllerCallback);
            }
            if (browser != null) {
                browser.b();
            }
        }
    };

    private void playRandomEpisode() {

        // On this early return nothing plays and finishAction is not called either.
        if (controller == null || TextUtils.isEmpty(sourceId))
            return;

        controller.d().i();

        List<Episode> episodes = EpisodeDao.getPlayableEpisodes(appContext);

        if (episodes.size() > 0) {

            // get() throws unless the index lies in 0..size-1. For example, 3 episodes allow 0, 1
            // or 2.
            Episode episode = episodes.get(AppUtils.randomNumber(0, episodes.size()));

            // Episodes that are not downloaded still play; the user is only warned that it will
            // stream.
            if (!EpisodeStateUtils.isDownloaded(episode)) {
                AppUtils.showMessage(appContext, appContext.getString(R.string.alert_streaming));
            }

            HashMap<String, Object> extras = new HashMap<>();
            // These keys and the "start_playback" command name form the contract with the playback
            // side, so renaming any of them breaks the handoff.
            extras.put("play_episode", episode);
            extras.put("random", true);

            controller.d().f("start_playback", AppUtils.toBundle(extras));

        } else {
            AppUtils.showMessage(appContext, appContext.getString(R.string.alert_tile_random_no_episodes));
        }

        // Runs whether or not an episode was found.
        AppUtils.finishAction(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Round screens get 30, all others 5. The value is read only by buildPlayLayout.
        cornerRadius = getResources().getConfiguration().isScreenRound() ? 30f : 5f;

        // The callbacks and layout builders dereference appContext, so they rely on onCreate
        // having run first.
        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same release as the controller callback's i(), repeated here for when the service is
        // torn down.
        if (controller != null) controller.g(controllerCallback);
        if (browser != null) browser.b();
    }


    @Override
    protected r6.d_2<z_2> b(v_2 resourcesRequest) {

        // "image_play" is the same key buildPlayLayout references; keep the two strings identical.
        z_2 tileResourceBuilder =
                new z_2.a_2()
                        .c("1")
                        .a(
                                "image_play",
                                new y_2.a_2()
                                        .b(
                                                new x_2.a_2()
                                                        .b(R.drawable.ic_action_episode_play)
                                                        .a())
                                        .a())
                        .b();

        return r6.a_2.a(tileResourceBuilder);
    }



    /**
     * Layout for premium users. It uses cornerRadius from onCreate and the "image_play" key
     * registered in b().
     */
    private n_2 buildPlayLayout() {

        return
                new j_2.a_2()
                    .e(new r_2.a_2().c(
                            new s_2.a_2()
                                    .b(d_2.a(cornerRadius))
                                    .a())
                            .a())
                    .f(d_2.d()).c(d_2.b())
                    .d(2)
                    .a(new o_2.a_2()
                            .f(d_2.d()).c(d_2.b())
                            .e(2)
                            .d(new r_2.a_2()
                                    .b(new q_2.a_2()
                                            .b("tile_play")
                                            .c(new m3.a_2.h_2.a_3().a())
                                            .a())
                                    .a())
                            .a(new l_2.a_2()
                                    .e("image_play")
                                    .b(new i_2.a_2()
                                            .b(new m3.b_2.a_2()
                                                    .b(ColorUtils.getColor(appContext, R.color.color_lite_blue))
                                                    .a())
                                            .a())
                                    .f(d_2.a(55f))
                                    .c(d_2.a(55f))
                                    .a())
                            .b())
                    .b();

    }

    /**
     * Layout for non-premium users, with a fixed radius of 10 instead of cornerRadius.
     */
    private n_2 buildPremiumLayout() {

        return
                new j_2.a_2()
                    .e(new r_2.a_2().c(
                            new s_2.a_2()
                                    .b(d_2.a(10f))
                                    .a())
                            .a())
                    .f(d_2.d()).c(d_2.b())
                    .d(2)
                    .a(new o_2.a_2()
                            .f(d_2.d()).c(d_2.b())
                            .e(2)
                            .a(new p_2.a_2()
                                    .f(appContext.getString(R.string.premium_locked_tile))
                                    .b(new k_2.a_2().c(d_2.c(14f)).a())
                                    .a())
                            .b())
                    .b();

    }


    @Override
    protected r6.d_2<j0_2> g(w_2 requestParams) {

        k1_2.a_2 builder = new k1_2.a_2();

        sourceId = requestParams.b() != null && !TextUtils.isEmpty(requestParams.b().b()) ? requestParams.b().b() : null;


        try {
            // First request: create and connect the browser, and play from the connection
            // callback. If browser.d() holds, re-register the callback and play at once.
            // Otherwise, reconnect.
            if (browser == null) {
                browser = new MediaBrowserCompat(getApplicationContext(), new ComponentName(appContext, MediaPlayerService.class), connectionCallback, null);
                browser.a();
            } else if (browser.d()) {
                // Relies on controller having been set by an earlier connection callback.
                controller.e(controllerCallback);
                playRandomEpisode();
            } else {
                browser.a(); // reconnect
            }

        } catch (IllegalStateException ignored) {}

        if (AppUtils.isPremium(appContext)) {
            builder.a(
                    new l1_2.a_2().b(
                            new m_2.a_2()
                                    .b(buildPlayLayout())
                                    .a())
                            .a());
        } else {
            builder.a(
                    new l1_2.a_2().b(
                            new m_2.a_2()
                                .b(buildPremiumLayout())
                                .a())
                            .a());
        }

        return r6.a_2.a(new j0_2.a_2().b("1").c(builder.b()).a());

    }


}
