/*
 * Provides a Wear OS tile that shows premium users a tinted play button and, on a tile request
 * caused by tapping it, asks MediaPlayerService to play a randomly chosen playable episode.
 * onTileRequest stores the request's last clickable id in sourceId, then either creates and
 * connects a MediaBrowserCompat or plays at once if it is already connected. After the first
 * connection, playback starts from connectionCallback.onConnected, where the controller is built
 * from the session token. playRandomEpisode needs both a controller and a non-empty sourceId, so a
 * request without a tap only connects. Users without premium get a text-only locked layout; the
 * controller callback turns error states into messages and releases the browser when the session
 * ends.
 */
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
import androidx.wear.tiles.RequestBuilders.ResourcesRequest;
import androidx.wear.tiles.RequestBuilders.TileRequest;
import androidx.wear.tiles.ResourceBuilders.AndroidImageResourceByResId;
import androidx.wear.tiles.ResourceBuilders.ImageResource;
import androidx.wear.tiles.ResourceBuilders;
import androidx.wear.tiles.ActionBuilders;
import androidx.wear.tiles.ColorBuilders.ColorProp;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import o8.AppActions;
import data.EpisodeDao;

import q8.Episode;

import utils.AppUtils;
import utils.ColorUtils;
import utils.EpisodeStateUtils;

public class RandomEpisodeTileService extends TileService {
    /**
     * Application context captured in onCreate and used by the callbacks, the layouts and
     * playRandomEpisode.
     */
    private Context appContext;
    /**
     * Padding in dp for the play layout, set once in onCreate from the screen shape.
     */
    private float cornerRadius;
    /**
     * Created by the first onTileRequest and kept across later requests; null before that.
     */
    private MediaBrowserCompat browser;
    /**
     * Built in onConnected from the browser's session token, so it stays null until the first
     * successful connection, which playRandomEpisode checks for.
     */
    private MediaControllerCompat controller;
    /**
     * Reset on every onTileRequest() call and left null when the request carries none, so playRandomEpisode
     * never reuses an id from an earlier request.
     */
    private String sourceId;

    /**
     * Runs after browser.connect(); the session token, and so the controller, is only available
     * once the browser is connected.
     */
    final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        @Override
        public void onConnected() {
            super.onConnected();
            if (browser.isConnected()) {
                controller = new MediaControllerCompat(appContext, browser.getSessionToken());
                // Registered before playback starts so an error state raised by the start_playback
                // action reaches controllerCallback.
                controller.registerCallback(controllerCallback);
                playRandomEpisode();
            } else {
                // If the browser reports no connection, the user sees a long error toast and the
                // action is finished without playing.
                AppUtils.showToast(appContext, getString(R.string.alert_error_media_service_connect), Toast.LENGTH_LONG);
                AppUtils.finishAction(appContext);
            }
        }
    };

    private final MediaControllerCompat.Callback controllerCallback = new MediaControllerCompat.Callback() {

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            super.onPlaybackStateChanged(state);
            // Only STATE_ERROR is handled; every other playback state is ignored here.
            if (state.getState() == PlaybackStateCompat.STATE_ERROR) {
                if (!TextUtils.isEmpty(state.getErrorMessage())) {
                    // The literal message "ioexception" is mapped to the downloaded-file error
                    // string; any other non-empty message is shown as is.
                    AppActions.showErrorMessage(appContext, state.getErrorMessage().equals("ioexception") ? getString(R.string.downloaded_file_error) : String.valueOf(state.getErrorMessage()));
                } else {
                    AppActions.showErrorMessage(appContext, getString(R.string.general_error));
                }
            }
        }

        @Override
        public void onSessionDestroyed() {
            // Both checks guard against a session ending before the browser or controller were
            // created.
            if (controller != null) {
                controller.unregisterCallback(controllerCallback);
            }
            if (browser != null) {
                browser.disconnect();
            }
        }
    };

    private void playRandomEpisode() {

        // controller is null until the first connection, and sourceId is null unless the request
        // came from a tap, so a plain tile refresh connects without starting playback.
        if (controller == null || TextUtils.isEmpty(sourceId))
            return;

        // Stops whatever is playing before a new episode is picked.
        controller.getTransportControls().stop();

        List<Episode> episodes = EpisodeDao.getPlayableEpisodes(appContext);

        // With no playable episodes, the user is told and nothing is sent to the service.
        if (episodes.size() > 0) {

            // The index comes from AppUtils.randomNumber, given 0 and the list size as bounds.
            Episode episode = episodes.get(AppUtils.randomNumber(0, episodes.size()));

            // An episode that is not downloaded will stream, so the user is warned before playback
            // is requested.
            if (!EpisodeStateUtils.isDownloaded(episode)) {
                AppUtils.showMessage(appContext, appContext.getString(R.string.alert_streaming));
            }

            // The service receives the chosen episode under "play_episode" and the "random" flag,
            // bundled by AppUtils.toBundle and sent through the "start_playback" custom action.
            HashMap<String, Object> extras = new HashMap<>();
            extras.put("play_episode", episode);
            extras.put("random", true);

            controller.getTransportControls().sendCustomAction("start_playback", AppUtils.toBundle(extras));

        } else {
            AppUtils.showMessage(appContext, appContext.getString(R.string.alert_tile_random_no_episodes));
        }

        // Reached on both branches, so the action finishes whether or not playback was requested.
        AppUtils.finishAction(appContext);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Example: a round watch gets 30 dp of padding around the play button, a square one 5 dp.
        cornerRadius = getResources().getConfiguration().isScreenRound() ? 30f : 5f;

        appContext = getApplicationContext();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Same release as the controller callback's onSessionDestroyed(), repeated here for when the service is
        // torn down.
        if (controller != null) controller.unregisterCallback(controllerCallback);
        if (browser != null) browser.disconnect();
    }


    @Override
    protected ListenableFuture<ResourceBuilders.Resources> onResourcesRequest(ResourcesRequest resourcesRequest) {

        // Maps the drawable to the key "image_play" under resources version "1"; onTileRequest
        // declares the same version so the host resolves the image from this mapping.
        ResourceBuilders.Resources tileResourceBuilder =
                new ResourceBuilders.Resources.Builder()
                        .setVersion("1")
                        .addIdToImageMapping(
                                "image_play",
                                new ImageResource.Builder()
                                        .setAndroidResourceByResId(
                                                new AndroidImageResourceByResId.Builder()
                                                        .setResourceId(R.drawable.ic_action_episode_play)
                                                        .build())
                                        .build())
                        .build();

        return Futures.immediateFuture(tileResourceBuilder);
    }



    /**
     * Layout for premium users. It uses cornerRadius from onCreate and the "image_play" key
     * registered in onResourcesRequest().
     */
    private LayoutElement buildPlayLayout() {

        // Tapping the row fires a LoadAction, which makes the host send a new tile request whose
        // state carries "tile_play" as the last clickable id; onTileRequest stores that in
        // sourceId, which is what lets playRandomEpisode proceed.
        return
                new Column.Builder()
                    .setModifiers(new Modifiers.Builder().setPadding(
                            new Padding.Builder()
                                    .setAll(DimensionBuilders.dp(cornerRadius))
                                    .build())
                            .build())
                    .setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.expand())
                    .setHorizontalAlignment(2)
                    .addContent(new Row.Builder()
                            .setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.expand())
                            .setVerticalAlignment(2)
                            .setModifiers(new Modifiers.Builder()
                                    .setClickable(new Clickable.Builder()
                                            .setId("tile_play")
                                            .setOnClick(new ActionBuilders.LoadAction.Builder().build())
                                            .build())
                                    .build())
                            .addContent(new Image.Builder()
                                    .setResourceId("image_play")
                                    .setColorFilter(new ColorFilter.Builder()
                                            .setTint(new ColorProp.Builder()
                                                    .setArgb(ColorUtils.getColor(appContext, R.color.color_lite_blue))
                                                    .build())
                                            .build())
                                    .setWidth(DimensionBuilders.dp(55f))
                                    .setHeight(DimensionBuilders.dp(55f))
                                    .build())
                            .build())
                    .build();

    }

    /**
     * Layout for users without premium: one 14 sp line with the locked message inside 10 dp of
     * padding, with no clickable, so a tap on it sets no clickable id and never starts playback.
     */
    private LayoutElement buildPremiumLayout() {

        return
                new Column.Builder()
                    .setModifiers(new Modifiers.Builder().setPadding(
                            new Padding.Builder()
                                    .setAll(DimensionBuilders.dp(10f))
                                    .build())
                            .build())
                    .setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.expand())
                    .setHorizontalAlignment(2)
                    .addContent(new Row.Builder()
                            .setWidth(DimensionBuilders.wrap()).setHeight(DimensionBuilders.expand())
                            .setVerticalAlignment(2)
                            .addContent(new Text.Builder()
                                    .setText(appContext.getString(R.string.premium_locked_tile))
                                    .setFontStyle(new FontStyle.Builder().setSize(DimensionBuilders.sp(14f)).build())
                                    .build())
                            .build())
                    .build();

    }


    @Override
    protected ListenableFuture<Tile> onTileRequest(TileRequest requestParams) {

        Timeline.Builder builder = new Timeline.Builder();

        // The id is kept only when the request state exists and the id is non-empty; otherwise
        // sourceId becomes null, so only a request caused by a tap on "tile_play" can start
        // playback.
        sourceId = requestParams.getState() != null && !TextUtils.isEmpty(requestParams.getState().getLastClickableId()) ? requestParams.getState().getLastClickableId() : null;


        // An IllegalStateException thrown while connecting or registering is swallowed, so the
        // layout below is still built and returned.
        try {
            // First request: create and connect the browser, and play from the connection
            // callback. If browser.isConnected() holds, re-register the callback and play at once.
            // Otherwise, reconnect.
            if (browser == null) {
                // Uses appContext for the ComponentName, so onCreate must have run before the
                // first request.
                browser = new MediaBrowserCompat(getApplicationContext(), new ComponentName(appContext, MediaPlayerService.class), connectionCallback, null);
                browser.connect();
            } else if (browser.isConnected()) {
                controller.registerCallback(controllerCallback);
                playRandomEpisode();
            } else {
                browser.connect(); // reconnect
            }

        } catch (IllegalStateException ignored) {}

        // The layout is chosen after the playback step above and does not change it.
        if (AppUtils.isPremium(appContext)) {
            builder.addTimelineEntry(
                    new TimelineEntry.Builder().setLayout(
                            new Layout.Builder()
                                    .setRoot(buildPlayLayout())
                                    .build())
                            .build());
        } else {
            builder.addTimelineEntry(
                    new TimelineEntry.Builder().setLayout(
                            new Layout.Builder()
                                .setRoot(buildPremiumLayout())
                                .build())
                            .build());
        }

        // Resources version "1" must match the version set in onResourcesRequest for "image_play"
        // to resolve.
        return Futures.immediateFuture(new Tile.Builder().setResourcesVersion("1").setTimeline(builder.build()).build());

    }


}
