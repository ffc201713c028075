/*
 * Serves a Wear OS tile listing up to five entries on a round screen or seven otherwise, taken
 * from whichever source the tile preference names: the podcast list from PodcastQueries, local
 * files, or a stored playlist. onTileRequest picks the source and trims the list, then hands it to
 * buildPodcastTiles or buildEpisodeTiles. It passes a short text to buildMessageTile instead when
 * AppUtils.isPremium is false or the list is empty. Each builder returns one column whose text
 * launches an app activity when tapped. onCreate fills the context, resources and margin fields
 * that every builder reads.
 */
package com.eldetor.wearcasts.Services;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

import com.eldetor.wearcasts.Activities.EpisodeActivity;
import com.eldetor.wearcasts.Activities.EpisodeListActivity;
import com.eldetor.wearcasts.Activities.MainActivity;
import com.eldetor.wearcasts.R;

import java.util.List;

import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.DimensionBuilders;
import androidx.wear.tiles.TileService;
import androidx.wear.tiles.TileBuilders.Tile;
import androidx.wear.tiles.LayoutElementBuilders.Column;
import androidx.wear.tiles.TimelineBuilders.Timeline;
import androidx.wear.tiles.LayoutElementBuilders.FontStyle;
import androidx.wear.tiles.TimelineBuilders.TimelineEntry;
import androidx.wear.tiles.LayoutElementBuilders.Layout;
import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.LayoutElementBuilders.Row;
import androidx.wear.tiles.LayoutElementBuilders.Text;
import androidx.wear.tiles.ModifiersBuilders.Clickable;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;
import androidx.wear.tiles.ModifiersBuilders.Padding;
import androidx.wear.tiles.RequestBuilders.ResourcesRequest;
import androidx.wear.tiles.RequestBuilders.TileRequest;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.ActionBuilders;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import database.LocalFileQueries;
import data.PlaylistStore;
import data.PodcastQueries;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Episode;
import q8.Prefs;

import utils.AppUtils;
import utils.ColorUtils;
import utils.StringUtils;

public class EpisodesTileService extends TileService {

    /**
     * Set in onCreate and read by every builder, so tile requests rely on onCreate having run
     * first.
     */
    private Context context;
    private Resources resources;
    /**
     * Padding in dp: the message tile's top and bottom gap and each list row's start and end gap;
     * 30 on round screens, 5 otherwise.
     */
    private float margin;

    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();
        resources = this.getResources();
        margin = resources.getConfiguration().isScreenRound() ? 30 : 5;
    }

    /**
     * Returns the literal "1", the same value passed to tileBuilder.setResourcesVersion on both return paths of onTileRequest;
     * keep them equal.
     */
    @Override
    protected ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(ResourcesRequest request) {
        return Futures.immediateFuture(new ResourceBuilders.Resources.Builder().setVersion("1").build());
    }

    @Override
    protected ListenableFuture<Tile> onTileRequest(TileRequest request) {
        // Each return path nests these builders the same way: Tile around Timeline around one
        // TimelineEntry around a Layout with a single root element.
        Tile.Builder tileBuilder = new Tile.Builder();
        Timeline.Builder layoutBuilder = new Timeline.Builder();
        Layout.Builder stateBuilder = new Layout.Builder();
        TimelineEntry.Builder row;
        LayoutElement episodeTiles;

        // Without premium, a single message tile is returned at once, before the tip toast or any
        // query runs.
        if(!AppUtils.isPremium(context)) {
            row = new TimelineEntry.Builder();
            episodeTiles = buildMessageTile(getString(R.string.premium_locked_tile));
            return Futures.immediateFuture(tileBuilder.setResourcesVersion("1").setTimeline(layoutBuilder.addTimelineEntry(row.setLayout(stateBuilder.setRoot(episodeTiles).build()).build()).build()).build());
        }

        // Shown once: the flag is stored right after the toast, so later tile requests skip it.
        if(Prefs.getBoolean(context, "tile_tip_1_shown")  == false) {
            AppUtils.showToast(context, getString(R.string.tiles_tip_1), Toast.LENGTH_LONG);
            Prefs.setValue(context, "tile_tip_1_shown", true);
        }

        // The stored value selects the source: the default tile screen value means podcasts, the
        // playlist_local value means local files, and anything else is passed to PlaylistStore as
        // a playlist. When unset it falls back to the default, so podcasts are shown.
        int playlist = Prefs.getInt(context, "pref_display_tile_screen", getResources().getInteger(R.integer.default_tile_screen));
        // round screens have room for fewer rows
        int maxEpisodeCount = resources.getConfiguration().isScreenRound()? 5:7;
        List<Episode> episodes;
        // Every branch below assigns row, so it is set by the time addTimelineEntry runs. A
        // non-empty list is cut with subList; for example, 9 podcasts on a round screen show the
        // first 5. An empty list shows a message instead.
        if(playlist == resources.getInteger(R.integer.default_tile_screen)) {
            episodes = PodcastQueries.getPodcasts(context);
            if(episodes.size() > 0) {
                row = new TimelineEntry.Builder();
                // Podcasts use buildPodcastTiles, which labels each row by channel title and opens
                // that podcast's episode list.
                episodeTiles = buildPodcastTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                row.setLayout(stateBuilder.setRoot(episodeTiles).build());
            }
            else {
                row = new TimelineEntry.Builder();
                episodeTiles = buildMessageTile(getString(R.string.text_no_podcasts));
                row.setLayout(stateBuilder.setRoot(episodeTiles).build());
            }
        }
        else {
            if(playlist == resources.getInteger(R.integer.playlist_local)) {
                // Local files share the row builder with playlist episodes, so each entry opens
                // EpisodeActivity.
                episodes = LocalFileQueries.getFiles(context, false);

                if(episodes.size() > 0) {
                    row = new TimelineEntry.Builder();
                    episodeTiles = buildEpisodeTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                    row.setLayout(stateBuilder.setRoot(episodeTiles).build());
                }
                else {
                    row = new TimelineEntry.Builder();
                    episodeTiles = buildMessageTile(getString(R.string.text_no_files));
                    row.setLayout(stateBuilder.setRoot(episodeTiles).build());
                }
            }
            else {
                episodes = PlaylistStore.getEpisodes(context, playlist, false);
                // Excluded episodes are removed before the size check, so a playlist holding only
                // excluded episodes shows the no-episodes message.
                episodes.removeIf(Episode::isExcluded);

                if(episodes.size() > 0) {
                    row = new TimelineEntry.Builder();
                    episodeTiles = buildEpisodeTiles(episodes.size() > maxEpisodeCount?episodes.subList(0, maxEpisodeCount):episodes);
                    row.setLayout(stateBuilder.setRoot(episodeTiles).build());
                }
                else {
                    row = new TimelineEntry.Builder();
                    episodeTiles = buildMessageTile(getString(R.string.text_no_episodes));
                    row.setLayout(stateBuilder.setRoot(episodeTiles).build());
                }
            }
        }

        // A single timeline entry carries the whole layout chosen above.
        layoutBuilder.addTimelineEntry(row.build());
        return Futures.immediateFuture(tileBuilder.setResourcesVersion("1").setTimeline(layoutBuilder.build()).build());
    }

    /**
     * Builds a full-width column holding one 14sp line of text that opens MainActivity when
     * tapped. Its top and bottom padding use margin, and its sides use a fixed 10dp.
     */
    private LayoutElement buildMessageTile(String message) {
        Column.Builder listBuilder = new Column.Builder();

        ActionBuilders.AndroidActivity playlistClickable;
        Modifiers.Builder clickable;
        Padding.Builder padding;

        clickable = new Modifiers.Builder();
        padding = new Padding.Builder();

        padding
                .setTop(DimensionBuilders.dp(margin))
                .setBottom(DimensionBuilders.dp(margin))
                .setEnd(DimensionBuilders.dp(10))
                .setStart(DimensionBuilders.dp(10));

        // The padding modifiers belong to the column, while the click action sits on the text
        // element alone, so the padded area around the text is not tied to the launch.
        clickable.setPadding(padding.build());
        listBuilder.setModifiers(clickable.build());

        // No extras are attached to this launch.
        playlistClickable = new ActionBuilders.AndroidActivity.Builder()
                .setPackageName(getPackageName())
                .setClassName(MainActivity.class.getName())
                .build();

        // Width expands to the tile and height wraps the text, so the message sits in a band
        // padded by margin above and below.
        listBuilder
                .setWidth(DimensionBuilders.expand())
                .setHeight(DimensionBuilders.wrap())
                .setHorizontalAlignment(2)
                .addContent(
                        new Text.Builder()
                                .setText(message)
                                .setFontStyle(
                                        new FontStyle.Builder()
                                                .setSize(DimensionBuilders.sp(14f))
                                                .build())
                                .setModifiers(
                                        new Modifiers.Builder()
                                                .setClickable(
                                                        new Clickable.Builder()
                                                                .setOnClick(
                                                                        new ActionBuilders.LaunchAction.Builder()
                                                                                .setAndroidActivity(playlistClickable)
                                                                                .build()
                                                                ).build()
                                                ).build()
                                ).build()
                )
                .build();

        return listBuilder.build();
    }

    /**
     * Builds a column topped by a bold 13sp clock row showing the current time, followed by one
     * row per episode showing its channel title. Tapping a row opens EpisodeListActivity for that
     * episode's podcast. onTileRequest only calls it with a non-empty list of at most
     * maxEpisodeCount items.
     */
    private LayoutElement buildPodcastTiles(List<Episode> episodes) {
        Column.Builder listBuilder = new Column.Builder();
        Row episodeTile;
        Text textContent;
        FontStyle textProps;
        int count = 0;
        Padding.Builder padding;

        ActionBuilders.AndroidActivity playlistClickable;
        Modifiers.Builder clickable;

        Text title;
        FontStyle titleText;

        // At this point clickable only carries the clock row's padding, 1dp top and 10dp bottom;
        // the same variable is reassigned later for each row's click modifiers.
        clickable = new Modifiers.Builder();
        padding = new Padding.Builder();

        clickable
                .setPadding(
                        padding
                                .setBottom(DimensionBuilders.dp(10))
                                .setTop(DimensionBuilders.dp(1))
                                .build());

        listBuilder
                .setWidth(DimensionBuilders.expand())
                .setHeight(DimensionBuilders.expand());

        titleText = new FontStyle.Builder()
                .setColor(
                        new ColorProp.Builder()
                                .setArgb(ColorUtils.getColor(context, R.color.top_clock))
                                .build()
                )
                .setWeight(700)
                .setSize(DimensionBuilders.sp(13f))
                .build();

        // The time text is fixed when the layout is built, so it reflects the moment of the last
        // tile request.
        title = new Text.Builder()
                .setText(DateUtils.getCurrentTime())
                .setFontStyle(titleText)
                .build();

        listBuilder.addContent(
                new Row.Builder()
                        .setWidth(DimensionBuilders.wrap())
                        .setHeight(DimensionBuilders.wrap())
                        .setModifiers(clickable.build())
                        .setVerticalAlignment(1)
                        .addContent(title)
                        .build()
        );

        for (Episode episode : episodes) {
            // playlistid always carries the playlist_episodes resource value here, whatever the
            // tile preference holds.
            playlistClickable = new ActionBuilders.AndroidActivity.Builder()
                    .addKeyToExtraMapping("podcastId", ActionBuilders.intExtra(episode.getPodcastId()))
                    .addKeyToExtraMapping("playlistid", ActionBuilders.intExtra(getResources().getInteger(R.integer.playlist_episodes)))
                    .setPackageName(getPackageName())
                    .setClassName(EpisodeListActivity.class.getName())
                    .build();

            // A fresh builder per row keeps each row's click action apart from the clock row's
            // padding and from earlier rows.
            clickable = new Modifiers.Builder();

            clickable.setClickable(
                    new Clickable.Builder()
                            .setId("tile_podcast")
                            .setOnClick(
                                    new ActionBuilders.LaunchAction.Builder()
                                            .setAndroidActivity(playlistClickable)
                                            .build()
                            )
                            .build()
            );

            textProps = new FontStyle.Builder()
                    .setSize(DimensionBuilders.sp(15f))
                    .build();

            textContent = new Text.Builder()
                    .setText(StringUtils.truncate(episode.getChannel().getTitle(), resources.getConfiguration().isScreenRound()? 14:20))
                    .setMaxLines(1)
                    .setOverflow(2)
                    .setFontStyle(textProps)
                    .setModifiers(clickable.build())
                    .build();

            episodeTile = new Row.Builder()
                    .setWidth(DimensionBuilders.wrap())
                    .setHeight(DimensionBuilders.wrap())
                    .setVerticalAlignment(1)
                    .addContent(textContent)
                    .setModifiers(
                            new Modifiers.Builder()
                                    .setPadding(
                                            new Padding.Builder()
                                                    .setBottom(DimensionBuilders.dp(count == episodes.size() - 1 ? 0:10))
                                                    .setEnd(DimensionBuilders.dp(margin))
                                                    .setStart(DimensionBuilders.dp(margin))
                                                    .build()
                                    )
                                    .build()
                    )
                    .build();

            listBuilder.addContent(episodeTile).build();
            count++;
        }

        return listBuilder.build();
    }

    /**
     * Builds the same clock-topped column as buildPodcastTiles, but each row shows an episode
     * title and opens EpisodeActivity for that episode.
     */
    private LayoutElement buildEpisodeTiles(List<Episode> episodes) {
        Column.Builder listBuilder = new Column.Builder();
        Row episodeTile;
        Text textContent;
        FontStyle textProps;
        int count = 0;

        ActionBuilders.AndroidActivity playlistClickable;
        Modifiers.Builder clickable;

        Text title;
        FontStyle titleText;

        // The clock row's padding matches buildPodcastTiles: 1dp top, 10dp bottom.
        clickable = new Modifiers.Builder();
        clickable.setPadding(
                new Padding.Builder().setBottom(DimensionBuilders.dp(10)).setTop(DimensionBuilders.dp(1)).build()
        );

        listBuilder.setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand());

        titleText = new FontStyle.Builder()
                .setColor(
                        new ColorProp.Builder()
                                .setArgb(ColorUtils.getColor(context, R.color.top_clock))
                                .build()
                )
                .setWeight(700)
                .setSize(DimensionBuilders.sp(13f))
                .build();

        title = new Text.Builder()
                .setText(DateUtils.getCurrentTime())
                .setFontStyle(titleText)
                .build();

        listBuilder.addContent(
                new Row.Builder()
                        .setWidth(DimensionBuilders.wrap())
                        .setHeight(DimensionBuilders.wrap())
                        .setModifiers(clickable.build())
                        .setVerticalAlignment(1)
                        .addContent(title)
                        .build()
        );

        for (Episode episode : episodes) {
            playlistClickable = new ActionBuilders.AndroidActivity.Builder()
                    .setPackageName(getPackageName())
                    .setClassName(EpisodeActivity.class.getName())
                    .addKeyToExtraMapping("episodeid", ActionBuilders.intExtra(episode.getEpisodeId()))
                    .addKeyToExtraMapping("playlistid", ActionBuilders.intExtra(Prefs.getInt(context, "pref_display_tile_screen", getResources().getInteger(R.integer.playlist_episodes))))
                    .addKeyToExtraMapping("local", ActionBuilders.stringExtra(episode.getIsLocal() ? episode.getLocalFile() : ""))
                    .build();

            clickable = new Modifiers.Builder();

            clickable.setClickable(
                    new Clickable.Builder()
                            .setId(episode.getIsLocal()?"tile_local":"tile_episode")
                            .setOnClick(
                                    new ActionBuilders.LaunchAction.Builder()
                                            .setAndroidActivity(playlistClickable)
                                            .build()
                            )
                            .build()
            );

            textProps = new FontStyle.Builder()
                    .setSize(DimensionBuilders.sp(15f))
                    .build();

            textContent = new Text.Builder()
                    .setText(StringUtils.truncate(episode.getTitle(), resources.getConfiguration().isScreenRound()? 14:20))
                    .setMaxLines(1)
                    .setOverflow(2)
                    .setFontStyle(textProps)
                    .setModifiers(clickable.build())
                    .build();

            episodeTile = new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap()).setVerticalAlignment(1).addContent(textContent)
                    .setModifiers(
                            new Modifiers.Builder()
                                    .setPadding(
                                            new Padding.Builder()
                                                    .setBottom(DimensionBuilders.dp(count == episodes.size() - 1 ? 0:10))
                                                    .setEnd(DimensionBuilders.dp(margin))
                                                    .setStart(DimensionBuilders.dp(margin))
                                                    .build()
                                    )
                                    .build()
                    )
                    .build();
            listBuilder.addContent(episodeTile).build();
            count++;
        }

        return listBuilder.build();
    }
}
