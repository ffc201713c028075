package com.eldetor.wearcasts.Services;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;

import java.util.List;

import m3.b_2;
import m3.d_2;
import m3.f1_2;
import m3.j0_2;
import m3.j_2;
import m3.k1_2;
import m3.k_2;
import m3.l1_2;
import m3.m_2;
import m3.n_2;
import m3.o_2;
import m3.p_2;
import m3.q_2;
import m3.r_2;
import m3.s_2;
import m3.v_2;
import m3.w_2;
import m3.z_2;

import database.LocalFileQueries;
import database.PlaylistStore;
import database.PodcastQueries;

import common.DateUtils;
import common.Episode;
import common.Prefs;

import utils.AppUtils;
import utils.ColorUtils;
import utils.StringUtils;

/**
 * Tile content: a premium gate, then up to 5 (round) or 7 (square) rows from podcasts, local files
 * or a playlist picked in preferences.
 */
public class EpisodesTileService extends f1_2 {

    private Context context;
    private Resources resources;
    private float margin;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        resources = this.getResources();
        // Horizontal inset is 30 on round screens and 5 on square ones; every list row and the
        // message tile reuse it.
        margin = resources.getConfiguration().isScreenRound() ? 30 : 5;
    }

    /**
     * Returns the literal "1", the same value passed to tileBuilder.b on both return paths of g;
     * keep them equal.
     */
    @Override
    protected r6.d_2<z_2> b(v_2 request) {
        return r6.a_2.a(new z_2.a_2().c("1").b());
    }

    /**
     * The pref_display_tile_screen value picks the source: default_tile_screen lists podcasts,
     * playlist_local lists local files, and any other value is treated as a playlist id.
     */
    @Override
    protected r6.d_2<j0_2> g(w_2 request) {
        j0_2.a_2 tileBuilder = new j0_2.a_2();
        k1_2.a_2 layoutBuilder = new k1_2.a_2();
        m_2.a_2 stateBuilder = new m_2.a_2();
        l1_2.a_2 row;
        n_2 episodeTiles;

        // Non-premium users get one message row and return here, before the tip toast or any query
        // runs.
        if(!AppUtils.isPremium(context)) {
            row = new l1_2.a_2();
            episodeTiles = buildMessageTile(getString(R.string.premium_locked_tile));
            return r6.a_2.a(tileBuilder.b("1").c(layoutBuilder.a(row.b(stateBuilder.b(episodeTiles).a()).a()).b()).a());
        }

        // The tip shows only once, because the flag is stored right after the toast.
        if(Prefs.getBoolean(context, "tile_tip_1_shown")  == false) {
            AppUtils.showToast(context, getString(R.string.tiles_tip_1), Toast.LENGTH_LONG);
            Prefs.setValue(context, "tile_tip_1_shown", true);
        }

        int playlist = Prefs.getInt(context, "pref_display_tile_screen", getResources().getInteger(R.integer.default_tile_screen));
        // round screens have room for fewer rows
        int maxEpisodeCount = resources.getConfiguration().isScreenRound()? 5:7;
        List<Episode> episodes;
        // The pref falls back to default_tile_screen, so an unset preference lists podcasts.
        if(playlist == resources.getInteger(R.integer.default_tile_screen)) {
            episodes = PodcastQueries.getPodcasts(context);
            if(episodes.size() > 0) {
                row = new l1_2.a_2();
                // subList keeps the first maxEpisodeCount items; for example, 9 podcasts on a
                // round screen show the first 5. It is a view over the returned list.
                episodeTiles = buildPodcastTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                row.b(stateBuilder.b(episodeTiles).a());
            }
            else {
                row = new l1_2.a_2();
                episodeTiles = buildMessageTile(getString(R.string.text_no_podcasts));
                row.b(stateBuilder.b(episodeTiles).a());
            }
        }
        else {
            if(playlist == resources.getInteger(R.integer.playlist_local)) {
                episodes = LocalFileQueries.getFiles(context, false);

                if(episodes.size() > 0) {
                    row = new l1_2.a_2();
                    episodeTiles = buildEpisodeTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                    row.b(stateBuilder.b(episodeTiles).a());
                }
                else {
                    row = new l1_2.a_2();
                    episodeTiles = buildMessageTile(getString(R.string.text_no_files));
                    row.b(stateBuilder.b(episodeTiles).a());
                }
            }
            else {
                episodes = PlaylistStore.getEpisodes(context, playlist, false);
                // removeIf needs a modifiable list from getEpisodes. Excluded episodes are dropped
                // before the size check, so a playlist holding only excluded episodes shows the
                // empty message.
                episodes.removeIf(Episode::isExcluded);

                if(episodes.size() > 0) {
                    row = new l1_2.a_2();
                    episodeTiles = buildEpisodeTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                    row.b(stateBuilder.b(episodeTiles).a());
                }
                else {
                    row = new l1_2.a_2();
                    episodeTiles = buildMessageTile(getString(R.string.text_no_episodes));
                    row.b(stateBuilder.b(episodeTiles).a());
                }
            }
        }

        // Every branch above assigns row, so it is always set here.
        layoutBuilder.a(row.a());
        return r6.a_2.a(tileBuilder.b("1").c(layoutBuilder.b()).a());
    }

    /**
     * One line of text, 14 sp. Its click target names MainActivity in this app's package.
     */
    private n_2 buildMessageTile(String message) {
        j_2.a_2 listBuilder = new j_2.a_2();

        m3.a_2.b_2 playlistClickable;
        r_2.a_2 clickable;
        s_2.a_2 padding;

        clickable = new r_2.a_2();
        padding = new s_2.a_2();

        padding
                .f(d_2.a(margin))
                .c(d_2.a(margin))
                .d(d_2.a(10))
                .e(d_2.a(10));

        clickable.c(padding.a());
        listBuilder.e(clickable.a());

        playlistClickable = new m3.a_2.b_2.a_3()
                .d(getPackageName())
                .c(MainActivity.class.getName())
                .b();

        listBuilder
                .f(d_2.b())
                .c(d_2.d())
                .d(2)
                .a(
                        new p_2.a_2()
                                .f(message)
                                .b(
                                        new k_2.a_2()
                                                .c(d_2.c(14f))
                                                .a())
                                .d(
                                        new r_2.a_2()
                                                .b(
                                                        new q_2.a_2()
                                                                .c(
                                                                        new m3.a_2.g_2.a_3()
                                                                                .b(playlistClickable)
                                                                                .a()
                                                                ).a()
                                                ).a()
                                ).a()
                )
                .b();

        return listBuilder.b();
    }

    /**
     * A header row holds the current time. After it comes one row per podcast showing its channel
     * title, targeting EpisodeListActivity with podcastId.
     */
    private n_2 buildPodcastTiles(List<Episode> episodes) {
        j_2.a_2 listBuilder = new j_2.a_2();
        o_2 episodeTile;
        p_2 textContent;
        k_2 textProps;
        int count = 0;
        s_2.a_2 padding;

        m3.a_2.b_2 playlistClickable;
        r_2.a_2 clickable;

        p_2 title;
        k_2 titleText;

        clickable = new r_2.a_2();
        padding = new s_2.a_2();

        clickable
                .c(
                        padding
                                .c(d_2.a(10))
                                .f(d_2.a(1))
                                .a());

        listBuilder
                .f(d_2.b())
                .c(d_2.b());

        titleText = new k_2.a_2()
                .b(
                        new b_2.a_2()
                                .b(ColorUtils.getColor(context, R.color.top_clock))
                                .a()
                )
                .d(700)
                .c(d_2.c(13f))
                .a();

        // The time string is captured when the layout is built, so it reflects the last render
        // rather than updating on its own.
        title = new p_2.a_2()
                .f(DateUtils.getCurrentTime())
                .b(titleText)
                .a();

        listBuilder.a(
                new o_2.a_2()
                        .f(d_2.d())
                        .c(d_2.d())
                        .d(clickable.a())
                        .e(1)
                        .a(title)
                        .b()
        );

        for (Episode episode : episodes) {
            playlistClickable = new m3.a_2.b_2.a_3()
                    .a("podcastId", m3.a_2.b(episode.getPodcastId()))
                    .d(getPackageName())
                    .c(EpisodeListActivity.class.getName())
                    .b();

            clickable = new r_2.a_2();

            clickable.b(
                    new q_2.a_2()
                            .b("tile_podcast")
                            .c(
                                    new m3.a_2.g_2.a_3()
                                            .b(playlistClickable)
                                            .a()
                            )
                            .a()
            );

            textProps = new k_2.a_2()
                    .c(d_2.c(15f))
                    .a();

            textContent = new p_2.a_2()
                    .f(StringUtils.truncate(episode.getChannel().getTitle(), resources.getConfiguration().isScreenRound()? 14:20))
                    .c(1)
                    .e(2)
                    .b(textProps)
                    .d(clickable.a())
                    .a();

            episodeTile = new o_2.a_2()
                    .f(d_2.d())
                    .c(d_2.d())
                    .e(1)
                    .a(textContent)
                    .d(
                            new r_2.a_2()
                                    .c(
                                            new s_2.a_2()
                                                    .c(d_2.a(count == episodes.size() - 1 ? 0:10))
                                                    .d(d_2.a(margin))
                                                    .e(d_2.a(margin))
                                                    .a()
                                    )
                                    .a()
                    )
                    .b();

            listBuilder.a(episodeTile).b();
            count++;
        }

        return listBuilder.b();
    }

    /**
     * Same layout as buildPodcastTiles, but each row shows an episode title and targets
     * EpisodeActivity.
     */
    private n_2 buildEpisodeTiles(List<Episode> episodes) {
        j_2.a_2 listBuilder = new j_2.a_2();
        o_2 episodeTile;
        p_2 textContent;
        k_2 textProps;
        int count = 0;

        m3.a_2.b_2 playlistClickable;
        r_2.a_2 clickable;

        p_2 title;
        k_2 titleText;

        clickable = new r_2.a_2();
        clickable.c(
                new s_2.a_2().c(d_2.a(10)).f(d_2.a(1)).a()
        );

        listBuilder.f(d_2.b()).c(d_2.b());

        titleText = new k_2.a_2()
                .b(
                        new b_2.a_2()
                                .b(ColorUtils.getColor(context, R.color.top_clock))
                                .a()
                )
                .d(700)
                .c(d_2.c(13f))
                .a();

        title = new p_2.a_2()
                .f(DateUtils.getCurrentTime())
                .b(titleText)
                .a();

        listBuilder.a(
                new o_2.a_2()
                        .f(d_2.d())
                        .c(d_2.d())
                        .d(clickable.a())
                        .e(1)
                        .a(title)
                        .b()
        );

        for (Episode episode : episodes) {
            playlistClickable = new m3.a_2.b_2.a_3()
                    .d(getPackageName())
                    .c(EpisodeActivity.class.getName())
                    .a("episodeid", m3.a_2.b(episode.getEpisodeId()))
                    .a("playlistid", m3.a_2.b(Prefs.getInt(context, "pref_display_tile_screen", getResources().getInteger(R.integer.playlist_episodes))))
                    .a("local", m3.a_2.c(episode.getIsLocal() ? episode.getLocalFile() : ""))
                    .b();

            clickable = new r_2.a_2();

            clickable.b(
                    new q_2.a_2()
                            .b(episode.getIsLocal()?"tile_local":"tile_episode")
                            .c(
                                    new m3.a_2.g_2.a_3()
                                            .b(playlistClickable)
                                            .a()
                            )
                            .a()
            );

            textProps = new k_2.a_2()
                    .c(d_2.c(15f))
                    .a();

            textContent = new p_2.a_2()
                    .f(StringUtils.truncate(episode.getTitle(), resources.getConfiguration().isScreenRound()? 14:20))
                    .c(1)
                    .e(2)
                    .b(textProps)
                    .d(clickable.a())
                    .a();

            episodeTile = new o_2.a_2().f(d_2.d()).c(d_2.d()).e(1).a(textContent)
                    .d(
                            new r_2.a_2()
                                    .c(
                                            new s_2.a_2()
                                                    .c(d_2.a(count == episodes.size() - 1 ? 0:10))
                                                    .d(d_2.a(margin))
                                                    .e(d_2.a(margin))
                                                    .a()
                                    )
                                    .a()
                    )
                    .b();
            listBuilder.a(episodeTile).b();
            count++;
        }

        return listBuilder.b();
    }
}
