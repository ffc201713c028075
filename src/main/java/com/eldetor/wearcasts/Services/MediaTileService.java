/*
 * Serves a Wear OS media tile that shows the last played episode with playback, volume and
 * play-on-phone controls, or else a placeholder or premium-lock screen. On each tile request,
 * onTileRequest picks the layout and copies the id of the element the user tapped from the request
 * state into tileAction. It hands that id to handleTileAction once a MediaBrowserCompat connection
 * to MediaPlayerService has produced a controller. Most controls use empty LoadAction clicks, so a
 * tap produces a fresh tile request carrying the tapped id: volume taps are applied inside
 * onTileRequest, while transport taps go through the controller. The episode and tileAction fields
 * are shared between onTileRequest, the connection callback and the layout builders, and every
 * image id used in a layout resolves through the map in onResourcesRequest.
 */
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

import androidx.wear.tiles.ColorBuilders.ColorProp;
import androidx.wear.tiles.DimensionBuilders;
import androidx.wear.tiles.TileService;
import androidx.wear.tiles.LayoutElementBuilders.ColorFilter;
import androidx.wear.tiles.TileBuilders.Tile;
import androidx.wear.tiles.LayoutElementBuilders.Column;
import androidx.wear.tiles.TimelineBuilders.Timeline;
import androidx.wear.tiles.LayoutElementBuilders.FontStyle;
import androidx.wear.tiles.TimelineBuilders.TimelineEntry;
import androidx.wear.tiles.LayoutElementBuilders.Image;
import androidx.wear.tiles.LayoutElementBuilders.Layout;
import androidx.wear.tiles.LayoutElementBuilders.LayoutElement;
import androidx.wear.tiles.LayoutElementBuilders.Row;
import androidx.wear.tiles.LayoutElementBuilders.Text;
import androidx.wear.tiles.ModifiersBuilders.Clickable;
import androidx.wear.tiles.ModifiersBuilders.Modifiers;
import androidx.wear.tiles.ModifiersBuilders.Padding;
import androidx.wear.tiles.ModifiersBuilders.Semantics;
import androidx.wear.tiles.RequestBuilders.ResourcesRequest;
import androidx.wear.tiles.RequestBuilders.TileRequest;
import androidx.wear.tiles.ResourceBuilders.AndroidImageResourceByResId;
import androidx.wear.tiles.ResourceBuilders.ImageResource;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.ActionBuilders;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import o8.AppActions;
import data.EpisodeDao;
import data.LocalEpisodeDao;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Episode;
import q8.Prefs;

import utils.AppUtils;
import utils.ColorUtils;
import utils.MediaStateUtils;

/**
 * Instance fields carry state across tile requests. onCreate must run first to fill context,
 * resources and the padding values, and onDestroy releases the browser connection that
 * onTileRequest opens on demand.
 */
public class MediaTileService extends TileService {

    /**
     * Application context taken in onCreate; it is used for prefs, strings, DAO lookups, toasts
     * and as the context of the media controller.
     */
    private Context context;
    /**
     * Created on the first premium, non-radio tile request and reused after that; it stays null
     * until then, which is why onDestroy checks it before disconnecting.
     */
    private MediaBrowserCompat mediaBrowser;
    /**
     * Set only inside onConnected when the browser reports it is connected; while it is null,
     * handleTileAction returns without doing anything.
     */
    private MediaControllerCompat mediaController;
    /**
     * Clickable id from the latest tile request's state, or null when the request carries none.
     * handleTileAction may read it later from the connection callback, after onTileRequest has
     * returned.
     */
    private String tileAction;
    /**
     * Read for the radio playlist and local episode integers that onTileRequest compares against
     * the stored prefs.
     */
    private Resources resources;
    /**
     * Padding values in dp: cornerRadius and edgeRadius are 10 on a round screen and 0 otherwise,
     * and basePadding is set to 0 in onCreate and not changed anywhere else.
     */
    private float cornerRadius, basePadding, edgeRadius;
    /**
     * Screen shape from the configuration; besides the paddings, it picks 20 dp rather than 10 dp
     * side padding around the episode title.
     */
    boolean isRound;

    /**
     * Loaded from prefs on each premium, non-radio tile request. buildPlaybackTile reads it
     * without a null check, so onTileRequest calls that builder only after confirming the episode
     * is non-null with a nonzero id.
     */
    private Episode episode;



    /**
     * If mediaBrowser.isConnected() holds after connecting, a controller is built and the pending tileAction
     * is run. Otherwise an error toast is shown and tiles are refreshed.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    super.onConnected();
                    if (mediaBrowser.isConnected()){
                        // The controller is built from the session token the service exposes. It
                        // must exist before onBrowserConnected runs, because handleTileAction
                        // returns early when the controller is null.
                        mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
                        onBrowserConnected();
                    }
                    else{
                        // After the toast, the tiles are refreshed. A later onTileRequest that
                        // finds the browser disconnected calls connect again.
                        AppUtils.showToast(context, getString(R.string.alert_error_media_service_connect), 1);
                        AppUtils.refreshTiles(context);
                    }

                }
            };



    /**
     * Turns the tapped id into a media command; both a controller and a non-empty action are
     * required, otherwise nothing happens. It reads the episode field as it is at call time. When
     * the browser is already connected, onTileRequest calls this before reloading episode, so it
     * sees the previous request's episode; from the callback it sees whatever the field holds
     * then. Ids with no case, such as volume_up or tile_media, pass through the switch with no
     * effect.
     */
    private void handleTileAction(){
        if (mediaController == null || TextUtils.isEmpty(tileAction))
            return;


        // Read once up front because both the play_phone path and the start_playback path pass it
        // along.
        int last_playlist_played = Prefs.getInt(context, "last_playlist_played");

        switch(tileAction){
            case "play_phone":

                // Hands the current episode and playlist to AppActions; nothing in this case
                // checks episode for null.
                AppActions.playOnPhone(context, episode, last_playlist_played);
                break;

            // Both ids share one path: the controller's current playback state, not the icon the
            // user saw, decides whether to start, pause or resume.
            case "tile_play":
            case "tile_pause":

                // In state 1 with a known episode, a start_playback custom action is sent with the
                // playlist id and the episode in a bundle. With no episode, EpisodeActivity is
                // opened instead, with the last played id and local file, so that screen can find
                // the episode and toggle playback.
                if (MediaStateUtils.getPlaybackState(mediaController) == 1){
                    HashMap<String, Object> params = new HashMap<>();
                    if (episode != null) {
                        params.put("playlistid", last_playlist_played);
                        params.put("play_episode", episode);
                        mediaController.getTransportControls().sendCustomAction("start_playback", AppUtils.toBundle(params));
                    }
                    else{
                        params.put("tile_media", true);
                        params.put("toggle_playback", true);
                        params.put("episodeid", Prefs.getInt(context, "last_episode_played"));
                        params.put("local_file", Prefs.getString(context, "last_local_file_played"));

                        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a
                        // service rather than from an activity.
                        startActivity(AppUtils.createIntent(context, EpisodeActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK, params));
                    }
                }
                else if (MediaStateUtils.getPlaybackState(mediaController) == 3) {
                    Prefs.removePref(context, "audio_playing");
                    mediaController.getTransportControls().pause();
                }
                else {
                    // Any other state resumes playback and sets audio_playing, so the next tile
                    // shows the pause icon and the tile_pause click id.
                    Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                    mediaController.getTransportControls().play();
                }
                break;


            // Each seek and skip case sets audio_playing first, since it keeps or starts playback,
            // then refreshes the tiles so the icons follow. The outer buttons in buildPlaybackTile
            // send the ids rewind and fast_forward in both control modes.
            case "rewind":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.getTransportControls().rewind();
                AppUtils.refreshTiles(context);
                break;

            case "skip_back":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.getTransportControls().skipToPrevious();
                AppUtils.refreshTiles(context);
                break;

            case "fast_forward":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.getTransportControls().fastForward();
                AppUtils.refreshTiles(context);
                break;

            case "skip_next":
                Prefs.setPref(context, "audio_playing", Boolean.TRUE);
                mediaController.getTransportControls().skipToNext();
                AppUtils.refreshTiles(context);
                break;
        }
    }

    /**
     * Runs only after the connection callback has built the controller, and simply forwards to
     * handleTileAction.
     */
    private void onBrowserConnected() {
        handleTileAction();


    }

    /**
     * Shown when the last playlist is the radio one or no playable episode is found: a bold clock,
     * a one-line prompt and the logo. Both the prompt and the logo launch MainActivity directly
     * instead of reloading the tile.
     */
    private LayoutElement buildPlaceholderTile(){
        Column.Builder builder = new Column.Builder();

        builder.setModifiers(new Modifiers.Builder().setPadding(
            new Padding.Builder().setTop(DimensionBuilders.dp(1)).setEnd(DimensionBuilders.dp(edgeRadius)).setStart(DimensionBuilders.dp(cornerRadius)).build()
        ).build());


        // The chain changes builder in place, and the returned element comes from builder.build()
        // afterwards. The clock text is fixed when the layout is built and only changes when a
        // later tile request builds a new layout.
        builder.addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
            .setVerticalAlignment(1)
            .addContent(new Text.Builder().setText(DateUtils.getCurrentTime())
                .setFontStyle(new FontStyle.Builder().setWeight(700)
                    .setColor(new ColorProp.Builder().setArgb(ColorUtils.getColor(context, R.color.top_clock)).build())
                    .setSize(DimensionBuilders.sp(13))
                    .build()
            )
                .build()
            )
            .build()
        )

        .setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.expand())
        .setHorizontalAlignment(2)
            .addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
               .setVerticalAlignment(1)
                .setModifiers(new Modifiers.Builder().setPadding(
                    new Padding.Builder().setTop(DimensionBuilders.dp(30)).setBottom(DimensionBuilders.dp(15)).setEnd(DimensionBuilders.dp(edgeRadius)).setStart(DimensionBuilders.dp(cornerRadius)).build()
                ).build())
                .addContent(new Text.Builder().setText("Play Something").setMaxLines(1).setOverflow(2)
                    .setFontStyle(new FontStyle.Builder().setSize(DimensionBuilders.sp(15)).build())
                    .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setOnClick(
                        new ActionBuilders.LaunchAction.Builder().setAndroidActivity(
                            new ActionBuilders.AndroidActivity.Builder().setClassName(MainActivity.class.getName()).setPackageName(getPackageName()).build()
                        ).build()
                    ).build()).build())
                    .build()
                )
                .build()
            )
            .addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
            .setVerticalAlignment(1)
                .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setOnClick(
                    new ActionBuilders.LaunchAction.Builder().setAndroidActivity(
                        new ActionBuilders.AndroidActivity.Builder().setClassName(MainActivity.class.getName()).setPackageName(getPackageName()).build()
                    ).build()
                ).build()).build())
                .addContent(new Image.Builder().setResourceId("logo").setWidth(DimensionBuilders.dp(45)).setHeight(DimensionBuilders.dp(45)).build())
                .build()
            )
            .build();

        // The logo's resource id "logo" must match an entry in onResourcesRequest, or the image
        // cannot be resolved.
        return builder.build();
    }

    /**
     * Used for non-premium users in place of every other layout. It has no clickable, so tapping
     * it starts no action, and its top padding is basePadding, which is 0.
     */
    private LayoutElement buildLockedTile(){
        Column.Builder builder = new Column.Builder();

        builder.setModifiers(new Modifiers.Builder().setPadding(
            new Padding.Builder().setTop(DimensionBuilders.dp(basePadding)).setBottom(DimensionBuilders.dp(15)).setEnd(DimensionBuilders.dp(edgeRadius)).setStart(DimensionBuilders.dp(cornerRadius)).build()
        ).build());


        builder.setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
            .setHorizontalAlignment(2)
            .addContent(new Text.Builder().setText(context.getString(R.string.premium_locked_tile)).setFontStyle(new FontStyle.Builder().setSize(DimensionBuilders.sp(14)).build()).build())
            .build();

        return builder.build();
    }


    /**
     * Builds the main media layout for the episode field, which the caller has checked is
     * non-null; playIcon is the resource id for the centre image. Every control except the title
     * uses an empty LoadAction, so a tap triggers a new onTileRequest whose state carries that
     * control's id. The title instead launches EpisodeActivity with toggle_playback false and the
     * episode id and local file, using an empty string when no local file is set.
     */
    private LayoutElement buildPlaybackTile(String playIcon){
        // When true, the outer buttons show 36 dp skip-previous and skip-next icons; otherwise
        // they show 40 dp rewind and fast-forward icons.
        boolean alt_controls = Prefs.getBoolean(context, "pref_playback_alt_controls");

        // Per-episode colour used for the title text and as the tint of every control icon.
        int background_color = ColorUtils.getEpisodeColor(context, episode);


    /*
     *  main tile set up; wrap around the playback controls
     */
        Column.Builder main_tile =  new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand())
            .setModifiers(new Modifiers.Builder().setPadding(
                new Padding.Builder().setTop(DimensionBuilders.dp(1)).setEnd(DimensionBuilders.dp(edgeRadius)).setStart(DimensionBuilders.dp(cornerRadius)).build()
            ).build())

            .addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
                .setVerticalAlignment(1)
                .addContent(new Text.Builder().setText(DateUtils.getCurrentTime())
                        .setFontStyle(new FontStyle.Builder().setWeight(700)
                                .setColor(new ColorProp.Builder().setArgb(ColorUtils.getColor(context, R.color.top_clock)).build())
                                .setSize(DimensionBuilders.sp(13))
                                .build()
                        )
                        .build()
                )
                .build()
            )

            .addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
                .setModifiers(new Modifiers.Builder().setPadding(
                    new Padding.Builder().setTop(DimensionBuilders.dp(15)).setEnd(DimensionBuilders.dp(isRound ? 20 : 10)).setStart(DimensionBuilders.dp(!isRound ? 10 : 20)).setBottom(DimensionBuilders.dp(15))
                    .build()).build()
                )
                .setVerticalAlignment(1)
                .addContent(new Text.Builder().setText(episode.getEpisodeId() == 0 ? context.getString(R.string.app_name) : episode.getTitle())
                    .setMaxLines(1).setOverflow(2)
                        .setFontStyle(new FontStyle.Builder().setWeight(700).setColor(new ColorProp.Builder().setArgb(background_color).build()).setSize(DimensionBuilders.sp(14)).build()

                        )

                    .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("tile_media").setOnClick(
                        new ActionBuilders.LaunchAction.Builder().setAndroidActivity(
                            new ActionBuilders.AndroidActivity.Builder().setClassName(EpisodeActivity.class.getName())
                                .addKeyToExtraMapping("toggle_playback", ActionBuilders.booleanExtra(false))
                                .addKeyToExtraMapping("episodeid", ActionBuilders.intExtra(episode.getEpisodeId()))
                                .addKeyToExtraMapping("local_file", ActionBuilders.stringExtra(!TextUtils.isEmpty(episode.getLocalFile()) ? episode.getLocalFile() : ""))
                                .setPackageName(getPackageName()).build()
                        ).build()
                    ).build()).build())
                    .build()
                )
                .build()
            )
        ;


    /*
        margin around the control rows
    */
        Column.Builder round_margin = new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand()).setModifiers(new Modifiers.Builder().setPadding(new Padding.Builder().setBottom(DimensionBuilders.dp(10)).build()).build());


    /*
    controls row
    */
        Row.Builder controls_row = new Row.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.expand())
            .addContent(
                new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                    .setHorizontalAlignment(4)
                    .addContent(new Image.Builder().setResourceId(alt_controls ? "ic_action_tile_media_skip_back" : "ic_action_tile_media_rewind")
                        .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("rewind").setOnClick(
                                new ActionBuilders.LoadAction.Builder().build()
                            ).build()).setSemantics(new Semantics.Builder().setContentDescription(context.getString(alt_controls ? R.string.accessibility_skip_previous : R.string.accessibility_rewind)).build())
                            .setPadding(new Padding.Builder().setStart(DimensionBuilders.dp(15)).setTop(DimensionBuilders.dp(10)).setBottom(DimensionBuilders.dp(10)).build()).build())
                        .setColorFilter(new ColorFilter.Builder().setTint
                            (new ColorProp.Builder().setArgb(background_color).build()).build())
                        .setWidth(DimensionBuilders.dp(alt_controls ? 36 : 40)).setHeight(DimensionBuilders.dp(alt_controls ? 36 : 40))
                        .build())
                    .build());

        // The centre button's click id comes from audio_playing: tile_pause while the pref is set,
        // tile_play otherwise. onTileRequest reads that id back to choose the next icon. Its
        // content description formats the episode's display name into the play or pause string.
        // The empty row added after the right button only adds padding.
        controls_row.addContent(new Column.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
            .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId(Prefs.getBoolean(this.context, "audio_playing") ? "tile_pause" : "tile_play").setOnClick(
                new ActionBuilders.LoadAction.Builder().build()).build()).setSemantics(new Semantics.Builder().setContentDescription(context.getString(Prefs.getBoolean(this.context, "audio_playing") ? R.string.accessibility_pause : R.string.accessibility_play, episode.getDisplayName())).build())
            .build())
            .addContent(new Image.Builder().setResourceId(playIcon).setColorFilter(new ColorFilter.Builder().setTint(new ColorProp.Builder().setArgb(background_color).build()).build())
                .setWidth(DimensionBuilders.dp(alt_controls ? 36 : 40)).setHeight(DimensionBuilders.dp(alt_controls ? 36 : 40))
                .build())
            .build())

            .addContent(
                new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                .setHorizontalAlignment(5)
                .addContent(new Image.Builder()
                    .setColorFilter(new ColorFilter.Builder().setTint(new ColorProp.Builder().setArgb(background_color).build()).build())
                    .setResourceId(alt_controls ? "ic_action_tile_media_skip_next" : "ic_action_tile_media_fast_forward")
                    .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("fast_forward").setOnClick(
                            new ActionBuilders.LoadAction.Builder().build()
                        ).build()).setSemantics(new Semantics.Builder().setContentDescription(context.getString(alt_controls ? R.string.accessibility_skip_next : R.string.accessibility_fast_forward)).build())
                    .setPadding(new Padding.Builder().setEnd(DimensionBuilders.dp(15)).setTop(DimensionBuilders.dp(10)).setBottom(DimensionBuilders.dp(10)).build()).build())
                    .setWidth(DimensionBuilders.dp(alt_controls ? 36 : 40)).setHeight(DimensionBuilders.dp(alt_controls ? 36 : 40))
                    .build())
                .build()
            )

            .addContent(new Row.Builder().setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.wrap())
                .setModifiers(new Modifiers.Builder().setPadding(
                    new Padding.Builder().setTop(DimensionBuilders.dp(15)).setEnd(DimensionBuilders.dp(edgeRadius)).setStart(DimensionBuilders.dp(cornerRadius)).build()).build()
                )
                .build()
            );


        // The controls go first, then the volume row and then the play-on-phone row, stacked in
        // that order inside a column with 10 dp bottom padding.
        round_margin.addContent(controls_row.build());


        // The volume buttons change nothing themselves. Their ids come back in the next tile
        // request, where onTileRequest moves the music stream volume by one step. The click sits
        // on the expanding column, so the whole half of the row is the touch target, not just the
        // 28 dp icon.
        round_margin.addContent(
                new Row.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                    .setModifiers(new Modifiers.Builder().setPadding(
                        new Padding.Builder().setTop(DimensionBuilders.dp(5)).setEnd(DimensionBuilders.dp(15)).setStart(DimensionBuilders.dp(15)).build()).build()
                    )


                    .addContent(new Column.Builder().
                        setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                        .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("volume_down")
                            .setOnClick(new ActionBuilders.LoadAction.Builder().build()).build()).build())
                        .addContent(new Image.Builder().setResourceId("volume_down").setColorFilter(new ColorFilter.Builder().setTint(new ColorProp.Builder().setArgb(background_color).build()).build())
                            .setWidth(DimensionBuilders.dp(28)).setHeight(DimensionBuilders.dp(28))
                            .setModifiers(new Modifiers.Builder().setSemantics(new Semantics.Builder().setContentDescription(context.getString(R.string.accessibility_volume_down)).build()).setPadding(new Padding.Builder().setStart(DimensionBuilders.dp(5)).setTop(DimensionBuilders.dp(5)).setBottom(DimensionBuilders.dp(5)).setEnd(DimensionBuilders.dp(5)).build()).build())
                            .build()
                        )
                        .build()
                    )
                    .addContent(new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                        .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("volume_up")
                            .setOnClick(new ActionBuilders.LoadAction.Builder().build()).build()).build())
                        .addContent(new Image.Builder()
                            .setResourceId("volume_up").setColorFilter(new ColorFilter.Builder().setTint(new ColorProp.Builder().setArgb(background_color).build()).build())
                            .setWidth(DimensionBuilders.dp(28)).setHeight(DimensionBuilders.dp(28))
                            .setModifiers(new Modifiers.Builder().setSemantics(new Semantics.Builder().setContentDescription(context.getString(R.string.accessibility_volume_up)).build()).setPadding(new Padding.Builder().setStart(DimensionBuilders.dp(5)).setTop(DimensionBuilders.dp(5)).setBottom(DimensionBuilders.dp(5)).setEnd(DimensionBuilders.dp(5)).build()).build())
                            .build())
                        .build())
                    .build()
        );


        // The play_phone id is acted on by handleTileAction through AppActions.playOnPhone, once a
        // controller exists.
        round_margin.addContent(
            new Row.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                .addContent(new Column.Builder().setWidth(DimensionBuilders.expand()).setHeight(DimensionBuilders.wrap())
                    .addContent(new Image.Builder().setResourceId("play_phone").setColorFilter(new ColorFilter.Builder().setTint(new ColorProp.Builder().setArgb(background_color).build()).build()).setWidth(DimensionBuilders.dp(38)).setHeight(DimensionBuilders.dp(38))
                        .setModifiers(new Modifiers.Builder().setClickable(new Clickable.Builder().setId("play_phone").setOnClick(
                            new ActionBuilders.LoadAction.Builder().build()
                        ).build()).setSemantics(new Semantics.Builder().setContentDescription(context.getString(R.string.accessibility_play_on_phone, episode.getDisplayName())).build())
                        .setPadding(new Padding.Builder().setBottom(DimensionBuilders.dp(10)).setStart(DimensionBuilders.dp(10)).setTop(DimensionBuilders.dp(10)).setEnd(DimensionBuilders.dp(10)).build()).build())
                        .build())
                    .build())
                .build());

        // round_margin is added last, under the clock and title rows.
        main_tile.addContent(round_margin.build());

        return main_tile.build();

    }


    /**
     * Picks one of three layouts and wraps it in a single-entry timeline: the locked layout for
     * non-premium users, the placeholder for the radio playlist or when no usable episode is
     * found, and the playback layout otherwise. All the work, including volume changes and prefs
     * reads, runs within this call, and the result is returned as an already completed future.
     */
    @Override
    protected ListenableFuture<Tile> onTileRequest(TileRequest requestParams) {

        Timeline.Builder timelineBuilder = new Timeline.Builder();
        LayoutElement my_tile;

        // The premium check comes first, so non-premium users never reach the media browser code.
        if (!AppUtils.isPremium(context))
            my_tile = buildLockedTile();
        else if (Prefs.getInt(context, "last_playlist_played") == resources.getInteger(R.integer.playlist_radio)) // radio playlist
            my_tile = buildPlaceholderTile();
        else {
            // A missing or empty last clickable id becomes null. handleTileAction then skips it,
            // and the icon logic below treats the request as a plain refresh. For example, a tap
            // on the centre button while audio_playing is set arrives here as tile_pause.
            tileAction = requestParams.getState() != null && !TextUtils.isEmpty(requestParams.getState().getLastClickableId()) ? requestParams.getState().getLastClickableId() : null;

            // The browser is created once, with the application context and a component for
            // MediaPlayerService, and the connection callback then runs the action. When a browser
            // already exists, the action runs at once if it is connected, or after the reconnect
            // otherwise. An IllegalStateException from these calls is ignored, so a tile is still
            // returned.
            try{
                if (mediaBrowser == null) {
                    mediaBrowser = new MediaBrowserCompat(getApplicationContext(),
                            new ComponentName(context, MediaPlayerService.class),
                            connectionCallback,
                            null);

                    mediaBrowser.connect();
                }
                else {
                    if (mediaBrowser.isConnected())
                        handleTileAction();
                    else
                        mediaBrowser.connect();
                }
            }catch (IllegalStateException ex){}


            // A last episode id equal to the local_episode_id resource marks a local file, which
            // is looked up by its stored path instead of by id.
            episode = Prefs.getInt(context, "last_episode_played") == resources.getInteger(R.integer.local_episode_id)
                    ? LocalEpisodeDao.getEpisode(context, Prefs.getString(context, "last_local_file_played"))
                    : EpisodeDao.getEpisode(context, Prefs.getInt(context, "last_episode_played"));


            // A null episode or an id of 0 falls back to the placeholder, which keeps
            // buildPlaybackTile from reading a null episode.
            if (episode == null || episode.getEpisodeId() == 0)
                my_tile = buildPlaceholderTile();
            else {
                // The pause icon is the default, and the branches below switch to the play icon
                // only when the tap or the audio_playing pref shows playback is stopped. For
                // example, tile_play keeps the pause icon, tile_pause gives the play icon, and any
                // other id or none follows the pref.
                String playIcon = "ic_action_tile_media_pause";

                // For the play and pause ids the icon follows the tap rather than the pref,
                // because on a new connection the command runs only from the callback, possibly
                // after this layout has been built.
                if (Objects.equals(tileAction, "tile_play") || Objects.equals(tileAction, "tile_pause")) {
                    if (!Objects.equals(tileAction, "tile_play")) { //pause
                        playIcon = "ic_action_tile_media_play";
                    }
                } else {
                    if (Objects.equals(tileAction, "volume_up")) {
                        // Volume moves one step on the music stream with flags 0, so the system
                        // volume UI is not shown. Example: at 7 of a maximum 15 it becomes 8; at
                        // 15 it stays put and the Max message appears.
                        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                        int current_system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        if (current_system_volume < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                            current_system_volume++;
                            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current_system_volume, 0);
                        } else
                            AppUtils.showMessage(context, "Max");

                        AppUtils.refreshTiles(context);

                        // After a volume tap, the play/pause icon still follows audio_playing, as
                        // it does for a plain refresh.
                        if (!Prefs.getBoolean(context, "audio_playing"))
                            playIcon = "ic_action_tile_media_play";
                    } else if (Objects.equals(tileAction, "volume_down")) {
                        AudioManager audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
                        int current_system_volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                        // At 0 the level stays and the Mute message appears instead. Example: 1
                        // becomes 0, and the next tap shows Mute.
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


        // The timeline has exactly one entry with no validity period set, so the displayed layout
        // changes only when a new tile request builds another.
        timelineBuilder.addTimelineEntry(new TimelineEntry.Builder().setLayout(new Layout.Builder().setRoot(my_tile).build()).build());

        // This "1" is paired with the "1" set in onResourcesRequest(). Change both together.
        Tile tile = new Tile.Builder()
                    .setResourcesVersion("1")
                    .setTimeline(timelineBuilder.build())
                    .build();

        // Everything above is built synchronously, so the future is already complete when it is
        // returned.
        return Futures.immediateFuture(tile);

    }


    /**
     * Maps each image id the layout builders use to a drawable: the play and pause pair, the four
     * seek and skip variants, the logo, and the two volume icons and the play-on-phone icon. Each
     * key must match the setResourceId string in the layouts exactly, or that image cannot be
     * resolved.
     */
    @Override
    protected ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(ResourcesRequest requestParams) {

        // The ids that alt_controls chooses between map to different drawables: rewind and
        // fast_forward use the skip-back and skip-forward drawables, while skip_back and skip_next
        // use the previous and next drawables.
        ResourceBuilders.Resources imageResources = new ResourceBuilders.Resources.Builder()
                .setVersion("1")
                .addIdToImageMapping("ic_action_tile_media_play", new ImageResource.Builder()
                            .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_play).build()
                            )
                            .build())
                .addIdToImageMapping("ic_action_tile_media_fast_forward", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_skip_forward).build()
                        )
                        .build())
                .addIdToImageMapping("ic_action_tile_media_rewind", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_skip_back).build()
                        ).build())
                .addIdToImageMapping("ic_action_tile_media_skip_back", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_previous).build()
                        ).build())
                .addIdToImageMapping("ic_action_tile_media_skip_next", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_next).build()
                        ).build())
                .addIdToImageMapping("ic_action_tile_media_pause", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_pause).build()
                        ).build())
                .addIdToImageMapping("logo", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_logo_placeholder_round).build()
                        ).build())
                .addIdToImageMapping("volume_up", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_volume).build()
                        )
                        .build())
                .addIdToImageMapping("volume_down", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_episode_volume_down).build()
                        )
                        .build())
                .addIdToImageMapping("play_phone", new ImageResource.Builder()
                        .setAndroidResourceByResId(new AndroidImageResourceByResId.Builder()
                                .setResourceId(R.drawable.ic_action_tile_play_on_phone).build()
                        )
                        .build())
                .build();

        // Nothing here depends on the request parameters, so the same map is returned every time,
        // as an already completed future.
        return Futures.immediateFuture(imageResources);

    }

    /**
     * Fills the fields that the builders and onTileRequest read. The dp paddings depend only on
     * screen shape: for example, a round watch gets 10 dp start and end insets, and a square one
     * gets 0.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        context = getApplicationContext();

        resources = getResources();


        isRound = resources.getConfiguration().isScreenRound();

        basePadding =  0;
        cornerRadius = isRound ? 10 : 0;
        edgeRadius = isRound ? 10 : 0;



    }

    /**
     * Disconnects the browser if one was created, so the connection to MediaPlayerService does not
     * outlive the service; the controller field is left unchanged.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mediaBrowser != null)
            mediaBrowser.disconnect();
    }

}
