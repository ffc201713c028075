package com.eldetor.wearcasts.Services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;

import java.util.HashMap;
import java.util.Objects;

import m3.b_2;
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
import m3.t_2;
import m3.v_2;
import m3.w_2;
import m3.x_2;
import m3.y_2;
import m3.z_2;

import data.AppActions;
import data.EpisodeDao;
import data.LocalEpisodeDao;

import common.DateUtils;
import common.Episode;
import common.Prefs;

import utils.AppUtils;
import utils.ColorUtils;
import utils.MediaStateUtils;

public class MediaTileService extends f1_2 {

    private Context context;
    private MediaBrowserCompat mediaBrowser;
    private MediaControllerCompat mediaController;
    private String tileAction;
    private Resources resources;
    private float cornerRadius, basePadding, edgeRadius;
    boolean isRound;

    private Episode episode;



    /**
     * If mediaBrowser.d() holds after connecting, a controller is built and the pending tileAction
     * is run. Otherwise an error toast is shown and tiles are refreshed.
     */
    final MediaBrowserCompat.c_2 connectionCallback =
            new MediaBrowserCompat.c_2() {
                @Override
                public void a() {
                    super.a();
                    if (mediaBrowser.d()){
                        mediaController = new MediaControllerCompat(context, mediaBrowser.c());
                        onBrowserConnected();
                    }
                    else{
                        AppUtils.showToast(context, getString(R.string.alert_error_media_service_connect), 1);
                        AppUtils.refreshTiles(context);
                    }

                }
            };



    /**
     * Needs a controller and a non-empty tileAction; without them nothing happens. Unknown action
     * strings fall through the switch untouched.
     */
    private void handleTileAction(){
        if (mediaController == null || TextUtils.isEmpty(tileAction))
            return;


        int last_playlist_played = Prefs.getInt(context, "last_playlist_played");

        switch(tileAction){
            case "play_phone":

                AppActions.playOnPhone(context, episode, last_playlist_played);
                break;

            case "tile_play":
            case "tile_pause":

                // In state 1, playback is started again. With a loaded episode this uses the
                // "start_playback" command with playlist and episode. Without one it opens
                // EpisodeActivity with the last episode id and local file.
                if (MediaStateUtils.getPlaybackState(mediaController) == 1){
                    HashMap<String, Object> params = new HashMap<>();
                    if (episode != null) {
                        params.put("playlistid", last_playlist_played);
                        params.put("play_episode", episode);
                        mediaController.d().f("start_playback", AppUtils.toBundle(params));
                    }
                    else{
                        params.put("tile_media", true);
                        params.put("toggle_playback", true);
                        params.put("episodeid", Prefs.getInt(context, "last_episode_played"));
                        params.put("local_file", Prefs.getString(context, "last_local_file_played"));

                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // a service context, not an activity.
                        startActivity(AppUtils.createIntent(context, EpisodeActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, params));
                    }
                }
                else if (MediaStateUtils.getPlaybackState(mediaController) == 3) {
                    Prefs.removePref(context, "audio_playing");
                    mediaController.d().b();
                }
                else {
                    Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                    mediaController.d().c();
                }
                break;


            case "rewind":
                // Each seek or skip marks audio as playing and refreshes the tiles, so the
                // play/pause icon updates.
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.d().d();
                AppUtils.refreshTiles(context);
                break;

            case "skip_back":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.d().h();
                AppUtils.refreshTiles(context);
                break;

            case "fast_forward":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.d().a();
                AppUtils.refreshTiles(context);
                break;

            case "skip_next":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.d().g();
                AppUtils.refreshTiles(context);
                break;
        }
    }

    private void onBrowserConnected() {
        handleTileAction();


    }

    /**
     * Shown when nothing can be controlled. It has a clock, a "Play Something" text and the logo,
     * and both the text and the logo open MainActivity.
     */
    private n_2 buildPlaceholderTile(){
        j_2.a_2 builder = new j_2.a_2();

        builder.e(new r_2.a_2().c(
            new s_2.a_2().f(d_2.a(1)).d(d_2.a(edgeRadius)).e(d_2.a(cornerRadius)).a()
        ).a());


        builder.a(new o_2.a_2().f(d_2.d()).c(d_2.d())
            .e(1)
            .a(new p_2.a_2().f(DateUtils.getCurrentTime())
                .b(new k_2.a_2().d(700)
                    .b(new b_2.a_2().b(ColorUtils.getColor(context, R.color.top_clock)).a())
                    .c(d_2.c(13))
                    .a()
            )
                .a()
            )
            .b()
        )

        .f(d_2.d()).c(d_2.b())
        .d(2)
            .a(new o_2.a_2().f(d_2.d()).c(d_2.d())
               .e(1)
                .d(new r_2.a_2().c(
                    new s_2.a_2().f(d_2.a(30)).c(d_2.a(15)).d(d_2.a(edgeRadius)).e(d_2.a(cornerRadius)).a()
                ).a())
                .a(new p_2.a_2().f("Play Something").c(1).e(2)
                    .b(new k_2.a_2().c(d_2.c(15)).a())
                    .d(new r_2.a_2().b(new q_2.a_2().c(
                        new m3.a_2.g_2.a_3().b(
                            new m3.a_2.b_2.a_3().c(MainActivity.class.getName()).d(getPackageName()).b()
                        ).a()
                    ).a()).a())
                    .a()
                )
                .b()
            )
            .a(new o_2.a_2().f(d_2.d()).c(d_2.d())
            .e(1)
                .d(new r_2.a_2().b(new q_2.a_2().c(
                    new m3.a_2.g_2.a_3().b(
                        new m3.a_2.b_2.a_3().c(MainActivity.class.getName()).d(getPackageName()).b()
                    ).a()
                ).a()).a())
                .a(new l_2.a_2().e("logo").f(d_2.a(45)).c(d_2.a(45)).a())
                .b()
            )
            .b();

        return builder.b();
    }

    /**
     * Shown without premium. It holds only the locked message.
     */
    private n_2 buildLockedTile(){
        j_2.a_2 builder = new j_2.a_2();

        builder.e(new r_2.a_2().c(
            new s_2.a_2().f(d_2.a(basePadding)).c(d_2.a(15)).d(d_2.a(edgeRadius)).e(d_2.a(cornerRadius)).a()
        ).a());


        builder.f(d_2.d()).c(d_2.d())
            .d(2)
            .a(new p_2.a_2().f(context.getString(R.string.premium_locked_tile)).b(new k_2.a_2().c(d_2.c(14)).a()).a())
            .b();

        return builder.b();
    }


    private n_2 buildPlaybackTile(String playIcon){
        // alt_controls swaps rewind/fast-forward for previous/next icons and labels, and shrinks
        // the three control icons from 40 to 36.
        boolean alt_controls = Prefs.getBoolean(context, "pref_playback_alt_controls");

        // This one color tints the title and every icon on the tile.
        int background_color = ColorUtils.getEpisodeColor(context, episode);


    /*
     *  main tile set up; wrap around the playback controls
     */
        j_2.a_2 main_tile =  new j_2.a_2().f(d_2.b()).c(d_2.b())
            .e(new r_2.a_2().c(
                new s_2.a_2().f(d_2.a(1)).d(d_2.a(edgeRadius)).e(d_2.a(cornerRadius)).a()
            ).a())

            .a(new o_2.a_2().f(d_2.d()).c(d_2.d())
                .e(1)
                .a(new p_2.a_2().f(DateUtils.getCurrentTime())
                        .b(new k_2.a_2().d(700)
                                .b(new b_2.a_2().b(ColorUtils.getColor(context, R.color.top_clock)).a())
                                .c(d_2.c(13))
                                .a()
                        )
                        .a()
                )
                .b()
            )

            .a(new o_2.a_2().f(d_2.d()).c(d_2.d())
                .d(new r_2.a_2().c(
                    new s_2.a_2().f(d_2.a(15)).d(d_2.a(isRound ? 20 : 10)).e(d_2.a(!isRound ? 10 : 20)).c(d_2.a(15))
                    .a()).a()
                )
                .e(1)
                .a(new p_2.a_2().f(episode.getEpisodeId() == 0 ? context.getString(R.string.app_name) : episode.getTitle())
                    .c(1).e(2)
                        .b(new k_2.a_2().d(700).b(new b_2.a_2().b(background_color).a()).c(d_2.c(14)).a()

                        )

                    .d(new r_2.a_2().b(new q_2.a_2().b("tile_media").c(
                        new m3.a_2.g_2.a_3().b(
                            new m3.a_2.b_2.a_3().c(EpisodeActivity.class.getName())
                                .a("toggle_playback", m3.a_2.a(false))
                                .a("episodeid", m3.a_2.b(episode.getEpisodeId()))
                                .a("local_file", m3.a_2.c(!TextUtils.isEmpty(episode.getLocalFile()) ? episode.getLocalFile() : ""))
                                .d(getPackageName()).b()
                        ).a()
                    ).a()).a())
                    .a()
                )
                .b()
            )
        ;


    /*
        margin around the control rows
    */
        j_2.a_2 round_margin = new j_2.a_2().f(d_2.b()).c(d_2.b()).e(new r_2.a_2().c(new s_2.a_2().c(d_2.a(10)).a()).a());


    /*
    controls row
    */
        o_2.a_2 controls_row = new o_2.a_2().f(d_2.b()).c(d_2.b())
            .a(
                new j_2.a_2().f(d_2.b()).c(d_2.d())
                    .d(4)
                    .a(new l_2.a_2().e(alt_controls ? "ic_action_tile_media_skip_back" : "ic_action_tile_media_rewind")
                        .d(new r_2.a_2().b(new q_2.a_2().b("rewind").c(
                                new m3.a_2.h_2.a_3().a()
                            ).a()).d(new t_2.a_2().b(context.getString(alt_controls ? R.string.accessibility_skip_previous : R.string.accessibility_rewind)).a())
                            .c(new s_2.a_2().e(d_2.a(15)).f(d_2.a(10)).c(d_2.a(10)).a()).a())
                        .b(new i_2.a_2().b
                            (new b_2.a_2().b(background_color).a()).a())
                        .f(d_2.a(alt_controls ? 36 : 40)).c(d_2.a(alt_controls ? 36 : 40))
                        .a())
                    .b());

        // The play button's click id and spoken label follow the audio_playing pref. The label
        // includes the episode display name.
        controls_row.a(new j_2.a_2().f(d_2.d()).c(d_2.d())
            .e(new r_2.a_2().b(new q_2.a_2().b(Prefs.getBoolean(this.context, "audio_playing") ? "tile_pause" : "tile_play").c(
                new m3.a_2.h_2.a_3().a()).a()).d(new t_2.a_2().b(context.getString(Prefs.getBoolean(this.context, "audio_playing") ? R.string.accessibility_pause : R.string.accessibility_play, episode.getDisplayName())).a())
            .a())
            .a(new l_2.a_2().e(playIcon).b(new i_2.a_2().b(new b_2.a_2().b(background_color).a()).a())
                .f(d_2.a(alt_controls ? 36 : 40)).c(d_2.a(alt_controls ? 36 : 40))
                .a())
            .b())

            .a(
                new j_2.a_2().f(d_2.b()).c(d_2.d())
                .d(5)
                .a(new l_2.a_2()
                    .b(new i_2.a_2().b(new b_2.a_2().b(background_color).a()).a())
                    .e(alt_controls ? "ic_action_tile_media_skip_next" : "ic_action_tile_media_fast_forward")
                    .d(new r_2.a_2().b(new q_2.a_2().b("fast_forward").c(
                            new m3.a_2.h_2.a_3().a()
                        ).a()).d(new t_2.a_2().b(context.getString(alt_controls ? R.string.accessibility_skip_next : R.string.accessibility_fast_forward)).a())
                    .c(new s_2.a_2().d(d_2.a(15)).f(d_2.a(10)).c(d_2.a(10)).a()).a())
                    .f(d_2.a(alt_controls ? 36 : 40)).c(d_2.a(alt_controls ? 36 : 40))
                    .a())
                .b()
            )

            .a(new o_2.a_2().f(d_2.d()).c(d_2.d())
                .d(new r_2.a_2().c(
                    new s_2.a_2().f(d_2.a(15)).d(d_2.a(edgeRadius)).e(d_2.a(cornerRadius)).a()).a()
                )
                .b()
            );


        // Rows go into round_margin in this order: controls, volume, then play-on-phone.
        round_margin.a(controls_row.b());


        round_margin.a(
                new o_2.a_2().f(d_2.b()).c(d_2.d())
                    .d(new r_2.a_2().c(
                        new s_2.a_2().f(d_2.a(5)).d(d_2.a(15)).e(d_2.a(15)).a()).a()
                    )


                    .a(new j_2.a_2().
                        f(d_2.b()).c(d_2.d())
                        .e(new r_2.a_2().b(new q_2.a_2().b("volume_down")
                            .c(new m3.a_2.h_2.a_3().a()).a()).a())
                        .a(new l_2.a_2().e("volume_down").b(new i_2.a_2().b(new b_2.a_2().b(background_color).a()).a())
                            .f(d_2.a(28)).c(d_2.a(28))
                            .d(new r_2.a_2().d(new t_2.a_2().b(context.getString(R.string.accessibility_volume_down)).a()).c(new s_2.a_2().e(d_2.a(5)).f(d_2.a(5)).c(d_2.a(5)).d(d_2.a(5)).a()).a())
                            .a()
                        )
                        .b()
                    )
                    .a(new j_2.a_2().f(d_2.b()).c(d_2.d())
                        .e(new r_2.a_2().b(new q_2.a_2().b("volume_up")
                            .c(new m3.a_2.h_2.a_3().a()).a()).a())
                        .a(new l_2.a_2()
                            .e("volume_up").b(new i_2.a_2().b(new b_2.a_2().b(background_color).a()).a())
                            .f(d_2.a(28)).c(d_2.a(28))
                            .d(new r_2.a_2().d(new t_2.a_2().b(context.getString(R.string.accessibility_volume_up)).a()).c(new s_2.a_2().e(d_2.a(5)).f(d_2.a(5)).c(d_2.a(5)).d(d_2.a(5)).a()).a())
                            .a())
                        .b())
                    .b()
        );


        round_margin.a(
            new o_2.a_2().f(d_2.b()).c(d_2.d())
                .a(new j_2.a_2().f(d_2.b()).c(d_2.d())
                    .a(new l_2.a_2().e("play_phone").b(new i_2.a_2().b(new b_2.a_2().b(background_color).a()).a()).f(d_2.a(38)).c(d_2.a(38))
                        .d(new r_2.a_2().b(new q_2.a_2().b("play_phone").c(
                            new m3.a_2.h_2.a_3().a()
                        ).a()).d(new t_2.a_2().b(context.getString(R.string.accessibility_play_on_phone, episode.getDisplayName())).a())
                        .c(new s_2.a_2().c(d_2.a(10)).e(d_2.a(10)).f(d_2.a(10)).d(d_2.a(10)).a()).a())
                        .a())
                    .b())
                .b());

        main_tile.a(round_margin.b());

        return main_tile.b();

    }


    /**
     * Builds the tile for each request. Checks run in this order: premium first, then the radio
     * playlist, and only then is the click handled and the episode loaded. The locked and radio
     * tiles never touch the media browser.
     */
    @Override
    protected r6.d_2<j0_2> g(w_2 requestParams) {

        k1_2.a_2 timelineBuilder = new k1_2.a_2();
        n_2 my_tile;

        if (!AppUtils.isPremium(context))
            my_tile = buildLockedTile();
        else if (Prefs.getInt(context, "last_playlist_played") == resources.getInteger(R.integer.playlist_radio)) // radio playlist
            my_tile = buildPlaceholderTile();
        else {
            // When the request carries no click id, tileAction becomes null and handleTileAction
            // returns at once.
            tileAction = requestParams.b() != null && !TextUtils.isEmpty(requestParams.b().b()) ? requestParams.b().b() : null;

            try{
                // The browser is created once and kept for later requests. After that, only
                // onDestroy touches it.
                if (mediaBrowser == null) {
                    mediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                            new ComponentName(context, MediaPlayerService.class),
                            connectionCallback,
                            null);

                    mediaBrowser.a();
                }
                else {
                    // When already connected, the click is handled now. Otherwise
                    // connectionCallback handles it after connecting, using the tileAction saved
                    // above.
                    if (mediaBrowser.d())
                        handleTileAction();
                    else
                        mediaBrowser.a();
                }
            }catch (IllegalStateException ex){}


            // A last_episode_played equal to the local_episode_id resource selects the lookup by
            // saved file path instead of by id.
            episode = Prefs.getInt(context, "last_episode_played") == resources.getInteger(R.integer.local_episode_id)
                    ? LocalEpisodeDao.getEpisode(context, Prefs.getString(context, "last_local_file_played"))
                    : EpisodeDao.getEpisode(context, Prefs.getInt(context, "last_episode_played"));


            // A missing episode or an id of 0 falls back to the placeholder, so buildPlaybackTile
            // always gets an episode with a nonzero id.
            if (episode == null || episode.getEpisodeId() == 0)
                my_tile = buildPlaceholderTile();
            else {
                String playIcon = "ic_action_tile_media_pause";

                // The icon shows the next action after the tap: "tile_play" keeps the pause icon
                // and "tile_pause" shows play.
                if (Objects.equals(tileAction, "tile_play") || Objects.equals(tileAction, "tile_pause")) {
                    if (!Objects.equals(tileAction, "tile_play")) { //pause
                        playIcon = "ic_action_tile_media_play";
                    }
                } else {
                    if (Objects.equals(tileAction, "volume_up")) {
                        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                        int current_system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // Volume stays within 0..max. For example, at 15 of a max of 15 it stays
                        // 15 and "Max" is shown.
                        if (current_system_volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                            current_system_volume++;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_system_volume, 0);
                        } else
                            AppUtils.showMessage(context, "Max");

                        AppUtils.refreshTiles(context);

                        // After a volume tap, the play/pause icon still follows the audio_playing
                        // pref.
                        if (!Prefs.getBoolean(context, "audio_playing"))
                            playIcon = "ic_action_tile_media_play";
                    } else if (Objects.equals(tileAction, "volume_down")) {
                        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                        int current_system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // At 0 the volume stays 0 and "Mute" is shown.
                        if (current_system_volume > 0) {
                            current_system_volume--;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_system_volume, 0);
                        } else
                            AppUtils.showMessage(context, "Mute");

                        AppUtils.refreshTiles(context);

                        if (!Prefs.getBoolean(context, "audio_playing"))
                            playIcon = "ic_action_tile_media_play";
                    } else if (!Prefs.getBoolean(context, "audio_playing"))
                        playIcon = "ic_action_tile_media_play";
                }

                my_tile = buildPlaybackTile(playIcon);
            }
        }


        timelineBuilder.a(new l1_2.a_2().b(new m_2.a_2().b(my_tile).a()).a());

        // This "1" is paired with the "1" set in b(). Change both together.
        j0_2 tile = new j0_2.a_2()
                    .b("1")
                    .c(timelineBuilder.b())
                    .a();

        return r6.a_2.a(tile);

    }


    @Override
    protected r6.d_2<z_2> b(v_2 requestParams) {

        // Every image id used by a layout above must be listed here, or that image has no
        // drawable.
        z_2 imageResources = new z_2.a_2()
                .c("1")
                .a("ic_action_tile_media_play", new y_2.a_2()
                            .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_play).a()
                            )
                            .a())
                .a("ic_action_tile_media_fast_forward", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_skip_forward).a()
                        )
                        .a())
                .a("ic_action_tile_media_rewind", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_skip_back).a()
                        ).a())
                .a("ic_action_tile_media_skip_back", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_previous).a()
                        ).a())
                .a("ic_action_tile_media_skip_next", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_next).a()
                        ).a())
                .a("ic_action_tile_media_pause", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_pause).a()
                        ).a())
                .a("logo", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_logo_placeholder_round).a()
                        ).a())
                .a("volume_up", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_volume).a()
                        )
                        .a())
                .a("volume_down", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_episode_volume_down).a()
                        )
                        .a())
                .a("play_phone", new y_2.a_2()
                        .b(new x_2.a_2()
                                .b(R.drawable.ic_action_tile_play_on_phone).a()
                        )
                        .a())
                .b();

        return r6.a_2.a(imageResources);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        resources = getResources();


        isRound = resources.getConfiguration().isScreenRound();

        basePadding =  0;
        // Round screens get radius 10 and square screens 0. basePadding is 0 on both.
        cornerRadius = isRound ? 10 : 0;
        edgeRadius = isRound ? 10 : 0;



    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The browser exists only after a premium, non-radio request, so it can still be null
        // here.
        if (mediaBrowser != null)
            mediaBrowser.b();
    }

}
