/*
 * Builds and sends the watch's replies to the phone, and hands its other actions on to AppActions,
 * HttpUtils and NotificationHelper. Each reply is a HashMap with one flag key naming its kind,
 * such as "_sendsubscriptions", plus parallel lists in which index i of every list describes the
 * same podcast or episode. All replies leave through sendToPhone. The sync methods chain these
 * steps: podcasts, then playlists, then the refresh request, then an optional "_message" map.
 * Lists passed as null are read first from PodcastQueries, PlaylistStore or EpisodeDao.
 */
package data;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import app.media.util.HttpUtils;
import app.media.util.NotificationHelper;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Feed;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import o8.AppActions;
import q8.Episode;
import q8.Playlist;
import q8.Prefs;

/**
 * What ImportService answers the phone with (the watch's podcasts, playlists and new episodes as the data items
 * the phone's screens read) and its other actions, handed on to o8.AppActions where that has them.
 */
public abstract class ActionUtils {
    /**
     * This is the single exit for every map built below. The phone tells replies apart by the flag
     * key each map carries.
     */
    public static void sendToPhone(Context context, HashMap<String, Object> data) {
        AppActions.sendToPhone(context, data);
    }

    public static void syncSettings(Context context) {
        AppActions.syncSettings(context);
    }

    /** The phone reloads its pages ("_refresh_vp"). */
    public static void refreshPlaylists(Context context) {
        AppActions.refreshPlaylists(context);
    }

    /** Settings the phone changed: the screens reload and the tiles redraw with them. */
    public static void applySettings(Context context) {
        AppActions.refresh(context);
        AppActions.updatePlayback(context);
    }

    public static void clearDownloadNotification(Context context) {
        // The notification id comes from the integer resource notification_download, not from a
        // constant in code.
        NotificationHelper.cancel(context, context.getResources().getInteger(R.integer.notification_download));
    }

    /**
     * Built without a Context. The download variant below passes one to
     * AppActions.getNetworkRequest.
     */
    public static NetworkRequest getNetworkRequest() {
        return AppActions.buildNetworkRequest();
    }

    public static NetworkRequest getDownloadNetworkRequest(Context context) {
        return AppActions.getNetworkRequest(context);
    }

    public static void unregisterNetworkCallback(ConnectivityManager connectivityManager, ConnectivityManager.NetworkCallback callback) {
        AppActions.unregisterNetworkCallback(connectivityManager, callback);
    }

    /** Downloads wait for Wi-Fi: the user asked for it and Bluetooth (the phone's proxy) is on. */
    public static boolean requiresHighBandwidth(Context context) {
        return AppActions.shouldOpenBluetoothSettings(context);
    }

    /** The watch's network is the phone's Bluetooth proxy. */
    public static boolean isOnBluetooth(Context context) {
        // Asks HttpUtils whether the network has TRANSPORT_BLUETOOTH among its transports.
        return HttpUtils.hasNetworkTransport(context, NetworkCapabilities.TRANSPORT_BLUETOOTH);
    }

    public static void deleteEpisode(Context context, Episode episode, boolean markNotDownloaded) {
        AppActions.deleteEpisodeFile(context, episode, markNotDownloaded);
    }

    public static void syncDeletedEpisodes(Context context, List<Episode> episodes) {
        AppActions.reportDeletedEpisodes(context, episodes);
    }

    /** Deletes the files sent from the phone, with what was kept for each. */
    public static void deleteLocalFiles(Context context, List<File> files) {
        // Deletes by path, one file at a time. An empty list deletes nothing, and a null list
        // throws NullPointerException at the loop.
        for (File file : files)
            AppActions.deleteLocalFile(context, file.getPath());
    }

    /** Fetches the podcast's (or the episode's) artwork again. */
    public static void saveThumbnail(Context context, Feed podcast, int podcastId, int episodeId) {
        AppActions.updatePodcastInfo(context, podcast, podcastId, episodeId);
    }

    /** The podcasts ("_sendsubscriptions", or "_sendsubscriptions_auto" for the player's automatic load): ids, titles, thumbnails, feed and site URLs, new-episode counts. */
    public static void sendSubscriptions(Context context, List<Episode> podcasts, boolean auto) {
        // With null, the podcasts are read from PodcastQueries.getPodcasts instead.
        if (podcasts == null)
            podcasts = PodcastQueries.getPodcasts(context, true);
        // These are six parallel lists: entry i of each describes podcasts.get(i). Every iteration
        // must therefore add exactly one value to each list.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> counts = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> thumbs = new ArrayList<>();
        ArrayList<String> rssUrls = new ArrayList<>();
        ArrayList<String> siteUrls = new ArrayList<>();
        for (Episode podcast : podcasts) {
            // A podcast without a channel uses a fresh Feed. It still adds one entry to each list,
            // so the lists stay aligned.
            Feed feed = podcast.getChannel() != null ? podcast.getChannel() : new Feed();
            ids.add(podcast.getPodcastId());
            counts.add(podcast.getCount());
            // text keeps nulls out of the string lists. For example, a feed with no site URL sends
            // "" at that index.
            titles.add(text(feed.getTitle()));
            thumbs.add(text(feed.getThumbnailUrl()));
            rssUrls.add(text(feed.getRssUrl()));
            siteUrls.add(text(feed.getSiteUrl()));
        }
        HashMap<String, Object> data = new HashMap<>();
        // Only the flag key differs: auto=true sends "_sendsubscriptions_auto" and auto=false
        // sends "_sendsubscriptions". The list keys are the same either way.
        data.put(auto ? "_sendsubscriptions_auto" : "_sendsubscriptions", true);
        data.put("podcasts_ids", ids);
        data.put("podcasts_counts", counts);
        data.put("podcasts_titles", titles);
        data.put("podcasts_thumbs", thumbs);
        data.put("podcasts_rss_urls", rssUrls);
        data.put("podcasts_site_urls", siteUrls);
        sendToPhone(context, data);
    }

    /**
     * Same as sendSubscriptions with a null list and auto false: the full podcast list, read
     * fresh, sent as a non-automatic reply.
     */
    public static void sendPodcasts(Context context) {
        sendSubscriptions(context, null, false);
    }

    /** The watch's pages ("_sendplaylists", or "_sendplaylists_auto"): ids and names. */
    public static void sendPlaylists(Context context, List<Playlist> playlists, boolean auto) {
        // With null, the pages come from PlaylistStore.getPages.
        if (playlists == null)
            playlists = PlaylistStore.getPages(context);
        // Two parallel lists: a playlist at index i has its id and its name at index i.
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        for (Playlist playlist : playlists) {
            ids.add(playlist.getId());
            names.add(text(playlist.getName()));
        }
        HashMap<String, Object> data = new HashMap<>();
        // As with subscriptions, auto only changes the flag key.
        data.put(auto ? "_sendplaylists_auto" : "_sendplaylists", true);
        data.put("playlist_ids", ids);
        data.put("playlist_names", names);
        sendToPhone(context, data);
    }

    /** The phone shows the watch's podcasts and playlists again. */
    public static void syncPodcasts(Context context) {
        // refreshPlaylists runs after both sends, so its request is issued once the podcast and
        // playlist maps have already been handed to sendToPhone.
        sendSubscriptions(context, null, false);
        sendPlaylists(context, null, false);
        refreshPlaylists(context);
    }

    /** As syncPodcasts, with the message shown on the phone ("_message"). */
    public static void syncPodcastsWithMessage(Context context, String message) {
        syncPodcasts(context);
        // The message goes out as its own map after the sync. sendMessage drops a null or empty
        // one.
        sendMessage(context, message);
    }

    /** The new episodes, as the new-episodes page of the phone reads a playlist ("_sendplaylistepisodes"), with the message. */
    public static void syncNewEpisodes(Context context, String message) {
        // New episodes come newest first by id. The list order here is the order the phone
        // receives.
        List<Episode> episodes = EpisodeDao.getNewEpisodes(context);
        ArrayList<Integer> ids = new ArrayList<>();
        ArrayList<Integer> podcastIds = new ArrayList<>();
        ArrayList<Integer> positions = new ArrayList<>();
        ArrayList<Integer> durations = new ArrayList<>();
        // finished is read from getSelected and isNew from getPurchased. Both are sent as 1 or 0
        // because these lists hold Integers, not booleans.
        ArrayList<Integer> finished = new ArrayList<>();
        ArrayList<Integer> isNew = new ArrayList<>();
        ArrayList<Integer> statuses = new ArrayList<>();
        ArrayList<String> titles = new ArrayList<>();
        ArrayList<String> mediaUrls = new ArrayList<>();
        ArrayList<String> dates = new ArrayList<>();
        ArrayList<String> podcastTitles = new ArrayList<>();
        ArrayList<String> thumbs = new ArrayList<>();
        ArrayList<String> rssUrls = new ArrayList<>();
        ArrayList<String> siteUrls = new ArrayList<>();
        for (Episode episode : episodes) {
            // As in sendSubscriptions, a missing channel still yields one entry per list, so all
            // fourteen lists keep the same length.
            Feed feed = episode.getChannel() != null ? episode.getChannel() : new Feed();
            ids.add(episode.getEpisodeId());
            podcastIds.add(episode.getPodcastId());
            positions.add(episode.getPosition());
            durations.add(episode.getDuration());
            finished.add(episode.getSelected() ? 1 : 0);
            isNew.add(episode.getPurchased() ? 1 : 0);
            statuses.add(episode.getDownloadStatus());
            titles.add(text(episode.getTitle()));
            mediaUrls.add(text(episode.getMediaUrl()));
            dates.add(text(episode.getPubDate()));
            podcastTitles.add(text(feed.getTitle()));
            thumbs.add(text(feed.getThumbnailUrl()));
            rssUrls.add(text(feed.getRssUrl()));
            siteUrls.add(text(feed.getSiteUrl()));
        }
        HashMap<String, Object> data = new HashMap<>();
        data.put("_sendplaylistepisodes", true);
        // The page id comes from the playlist_new_episodes integer resource, so the phone files
        // these episodes under that page as it would a playlist's episodes.
        data.put("playlistid", context.getResources().getInteger(R.integer.playlist_new_episodes));
        data.put("episodes_ids", ids);
        // These are the key names the phone reads for playlist episodes. Here they are podcast_ids
        // and podcast_titles, not the podcasts_ prefix used by sendSubscriptions.
        data.put("podcast_ids", podcastIds);
        data.put("episodes_positions", positions);
        data.put("episodes_durations", durations);
        data.put("episodes_finished", finished);
        data.put("episodes_new", isNew);
        data.put("episodes_download_status", statuses);
        data.put("episodes_titles", titles);
        data.put("episodes_mediaurls", mediaUrls);
        data.put("episodes_dates", dates);
        data.put("podcast_titles", podcastTitles);
        data.put("episodes_thumbs", thumbs);
        data.put("episodes_rss_urls", rssUrls);
        data.put("podcast_site_urls", siteUrls);
        sendToPhone(context, data);
        // With no new episodes the map is still sent, holding empty lists. The message follows it.
        sendMessage(context, message);
    }

    private static void sendMessage(Context context, String message) {
        // Null and "" both send nothing, so callers can pass no message without a separate check.
        if (message == null || message.isEmpty())
            return;
        HashMap<String, Object> data = new HashMap<>();
        data.put("_message", true);
        data.put("message", message);
        sendToPhone(context, data);
    }

    /** Empty text for none, as the phone's lists take it. */
    private static String text(Object value) {
        // toString lets any value through, and null becomes "", so no string list ever holds a
        // null.
        return value == null ? "" : value.toString();
    }
}
