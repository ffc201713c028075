/*
 * Refreshes every watchlist podcast in one background WorkManager job: it reads each podcast and
 * its stored episode date from the database, parses the feed, writes the newest episode back and
 * counts episodes newer than the stored one. Input flags decide the notifications: import and
 * manual runs show progress per podcast and then a completion notice, and periodic runs announce
 * new episodes. During the same pass it reloads logos after a long gap, collects keyword-matching
 * episodes for a playlist and saves the set of feed URLs. Preference values gathered in a map are
 * written only after the cursor is closed and nothing was thrown.
 */
package com.eldetor.wearcasts.Services;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.eldetor.wearcasts.Activities.ListsActivity;
import com.eldetor.wearcasts.Activities.WatchlistActivity;
import com.eldetor.wearcasts.Receivers.NotificationReceiver;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.EpisodeParser;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import data.Database;
import app.download.DownloadHelper;
import app.download.SubscriptionStore;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.media.util.AppFiles;
import app.media.util.NotificationHelper;
import app.media.util.WearCastsUtils;

/**
 * Worker whose constructor only keeps the context and its resources; all work runs synchronously
 * in doWork on the WorkManager background thread.
 */
public final  class SyncWatchlist extends Worker {
    final Resources resources;
    final Context context;
    public SyncWatchlist (Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
        this.resources = context.getResources();
    }

    @Override
    public ListenableWorker.Result doWork() {
        // Collects preference writes during the run; PrefsHelper.putAll applies them at the end,
        // so a run that throws leaves last_logo_update_date and watchlist_keywords_count
        // unchanged.
        final HashMap<String, Object> params = new HashMap<>();
        // Each flag defaults to false when the caller did not set it; with none set the run still
        // parses and saves, but shows no progress or completion notification.
        final boolean bPeriodicSync = getInputData().getBoolean("periodic_sync_watchlist", false);
        final boolean bImportWatchlist = getInputData().getBoolean("import_watchlist", false);
        final boolean bManualUpdate = getInputData().getBoolean("manual_update", false);
        if (bImportWatchlist || bManualUpdate) {
            NotificationHelper.createChannelWithImportance(context, ".watchlistprocessing", 2131952191, 2);
        }
        // The LEFT JOIN keeps podcasts that have no episode row yet; for them column 4 (pubDate)
        // is null, which marks a first sync below. Columns 0 to 5 are read by position, so the
        // select list order must not change.
        String query = "SELECT tbl_podcasts.id,tbl_podcasts.title,tbl_podcasts.url,tbl_podcasts.thumbnail_url,tbl_podcast_episodes.pubDate,tbl_podcasts.site_url ";
        query += "FROM [tbl_podcasts] ";
        query += "LEFT JOIN [tbl_podcast_episodes] ";
        query += "ON tbl_podcasts.id = tbl_podcast_episodes.pid ";
        query += "ORDER BY tbl_podcasts.title";

        final Cursor c = Database.getInstance(context).getDatabase().rawQuery(query, null);
        try {
        final List<ItemInfo> keywordQueue = new ArrayList<>();
        String _strKeywords = null;
        // Keyword searches need a playlist preference that differs from this resource default.
        final int iKeywordPlaylistIdDefault = resources.getInteger(2131427348);
        final int iKeywordPlaylistId = PrefsHelper.getIntWithDefault(context, "pref_keywords_playlist_id", iKeywordPlaylistIdDefault);

        // The date is saved as Date.toString(), and the pattern below parses that text back.
        String _strLastLogoUpdateDate = PrefsHelper.getString2(context, "last_logo_update_date");
        boolean bReloadLogos = false;

        if (!TextUtils.isEmpty(_strLastLogoUpdateDate)) {
            LocalDateTime dtLastUpdate = DateUtils.parseDateTimeWithPattern(_strLastLogoUpdateDate, "EEE MMM dd H:mm:ss z yyyy");

            // After more than 129600 minutes (90 days), the files in the temp directory are
            // deleted, every podcast logo is downloaded again in the loop, and the saved date is
            // reset to now.
            if (DateUtils.minutesBetween(dtLastUpdate, LocalDateTime.now()) > 129600) {

                File _dir = new File(AppFiles.getTempDirPath(context));
                if (_dir.exists()) {
                    // listFiles returns null when the path is not a readable directory, hence the
                    // check; a failed delete is ignored.
                    if (_dir.listFiles() != null) {
                        for (File _file : _dir.listFiles()) {
                            _file.delete();
                        }
                    }
                }
                bReloadLogos = true;
                params.put("last_logo_update_date", new Date().toString());
            }
        }
        else {
            // On the first run only the date is recorded, so logos are not reloaded until the
            // threshold has passed from now.
            params.put("last_logo_update_date", new Date().toString());
        }

        int totalNewEpisodes = 0;

        // moveToFirst is false for an empty watchlist, which leads to the else branch that removes
        // the stored URL set.
        if (c.moveToFirst()) {
            List<String> feedUrls = new ArrayList<>();
            final boolean requireTitlesOnly = PrefsHelper.getBoolean2(context, "pref_keywords_titles_only");

            //to be used in notification builder
            int i = 1;

            // Keywords are lowercased once and split on commas, and the search text is lowercased
            // too, so both sides are compared in lowercase.
            if (PrefsHelper.hasPreference(context, "pref_keywords"))
                _strKeywords = PrefsHelper.getString2(context, "pref_keywords").toLowerCase();

            // All five conditions must hold, and the result is fixed for the whole run.
            final boolean bEnableKeywordSearches =
                                    WearCastsUtils.isPremium(context) &&
                                    iKeywordPlaylistId != iKeywordPlaylistIdDefault &&
                                    _strKeywords != null &&
                                    PrefsHelper.getBoolean2(context, "pref_keywords_enable") &&
                                    PrefsHelper.getBoolean2(context, "pref_keywords_watchlist");

            final boolean bWholeWordsOnly = PrefsHelper.getBoolean2(context, "pref_keywords_whole_worlds");
            final String[] keywords = _strKeywords != null ?_strKeywords.split(",") : null;

            // One podcast per cursor row; i counts rows from 1 for the progress text, so the third
            // of 12 rows shows (3/12) with progress 3 of 12.
            while (! c.isAfterLast()) {

                final int iPid = c.getInt(0);
                final ItemInfo _itemInfo = new ItemInfo();
                final Feed feed = new Feed();
                feed.setTitle(c.getString(1));
                feed.setFeedUrl(c.getString(2));
                feed.setImageUrl(c.getString(3));
                feed.setLink(c.getString(5));

                _itemInfo.setCallback(feed);

                // A podcast without a feed URL is still parsed but left out of the saved URL set.
                if (feed.getFeedUrl() != null)
                    feedUrls.add(feed.getFeedUrl().toString());

                //prepare last sync from latest episode
                LocalDateTime dtLastSync = DateUtils.parseDateTime(c.getString(4));
                // Every progress update reuses the same notification id, so each replaces the
                // previous one; the completion notice below uses that id too and replaces the last
                // progress entry.
                if (bImportWatchlist || bManualUpdate) {
                    final NotificationCompat.Builder notificationBuilder = NotificationHelper.newDefaultBuilder(context, ".watchlistprocessing");
                    notificationBuilder.extend(new NotificationCompat.WearableExtender().setDismissalId("watchlist_import"));
                    notificationBuilder.setContentTitle(context.getString(bManualUpdate ? 2131951810 : 2131951808));
                    notificationBuilder.setContentText(_itemInfo.getCallback().getTitle() + " (" + i + "/" + c.getCount() + ")");
                    notificationBuilder.setProgress(c.getCount(), i, false);
                    NotificationHelper.showNotification(context, notificationBuilder, resources.getInteger(2131427487));
                }

                //get episodes, newest first
                final List<ItemInfo> _infoList = EpisodeParser.parseEpisodes(_itemInfo, dtLastSync == null ? 0 : 10);

                // The parser gets 0 when no episode is stored and 10 otherwise, and the loop
                // expects its list newest first. bHasNewEpisodes turns true only when a stored
                // date existed, so a podcast's first sync is never flagged as new.
                boolean bHasNewEpisodes = false;

                if (! _infoList.isEmpty()) {

                    //grab the latest episode so we can update the table
                    final ItemInfo latestItemInfo = _infoList.get(0);
                    // Walks from the newest episode and stops at the first one that has no date or
                    // is not newer than the stored date. Example: stored 10:00 and episodes at
                    // 12:00, 11:00 and 10:00 give two new episodes and stop at 10:00. Without a
                    // stored date, every parsed episode is counted.
                    for (ItemInfo item : _infoList) {

                        final LocalDateTime dtEpisodeDate = DateUtils.parseDateTime(item.getImageName());

                       /*
                          Episodes should be newest-to-latest, only save new items
                          Break out of this loop if the lastSync is not null AND
                            1. the date is exactly equal OR
                            2. the date is older
                        */

                        if (dtLastSync != null &&
                                (
                                        dtEpisodeDate == null ||
                                        dtLastSync.equals(dtEpisodeDate) ||
                                        dtEpisodeDate.isBefore(dtLastSync)
                                )
                        ) {
                            break;
                        }

                        totalNewEpisodes++;

                        if (!bHasNewEpisodes)
                            bHasNewEpisodes = dtLastSync != null;

                        // Only episodes newer than the stored date reach this point, so older
                        // episodes are not queued again on later runs.
                        if (bEnableKeywordSearches) {

                            final String strTitle = item.getTitle();
                            String strSearch;

                            // The author is appended after a space unless titles-only is set or
                            // the episode has no author.
                            if (requireTitlesOnly || item.getAuthor() == null)
                                strSearch = strTitle.toLowerCase();
                            else
                                strSearch = strTitle.concat(" ").concat(item.getAuthor()).toLowerCase();

                            //queue matching episodes that are not stored yet
                            if (WearCastsUtils.containsAny(keywords, strSearch, bWholeWordsOnly)) {

                                // Episodes without a media URL, or already in the subscription
                                // store, are not queued.
                                if (item.getImageUrl() != null && !SubscriptionStore.episodeExists(context, item.getImageUrl().toString())) {
                                    keywordQueue.add(item);
                                }
                            }
                        }
                    }

                    // this should always be the first episode from the latest item...
                    if (latestItemInfo.getImageUrl() != null) {
                        // Saves the newest parsed episode even when nothing was new, storing
                        // getImageUrl as mediaurl and getImageName as pubDate; that pubDate
                        // becomes the stored date for the next run.
                        final ContentValues values = new ContentValues();
                        values.put("pid", c.getInt(0));
                        values.put("title", latestItemInfo.getTitle());
                        values.put("mediaurl", latestItemInfo.getImageUrl().toString());
                        values.put("pubDate", latestItemInfo.getImageName());

                        // Imports set new to 0. Otherwise new is set to 1 only when new episodes
                        // arrived and the podcast is not already marked; in every other case the
                        // field is left out of the values.
                        if (bImportWatchlist)
                            values.put("new", 0); //imports are not marked as new
                        else if (bHasNewEpisodes) {
                            //only set if the subscription isn't already "new"
                            if (SubscriptionStore.getPodcastIntField(context, iPid, "new") == 0)
                                values.put("new", 1);
                        }

                        //no episode stored yet
                        if (dtLastSync == null)
                            Database.getInstance(context).insertEpisode(values);

                        else
                            Database.getInstance(context)
                                    .updateEpisode(values, iPid);
                    }
                }

                //refresh the podcast logo
                if (bReloadLogos)
                    DownloadHelper.loadPodcastThumb(context, feed, iPid);

                // Counter and cursor advance together; isAfterLast ends the loop after the last
                // row.
                i++;
                c.moveToNext();
            }

            // The URL set is rebuilt from this run's rows, so removed podcasts drop out; the
            // HashSet also merges duplicate URLs, for example when the join returns several rows
            // for one podcast.
            final SharedPreferences watchlistPrefs = context.getSharedPreferences("watchlist", Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = watchlistPrefs.edit();
            editor.remove("watchlist_rss_urls");
            editor.putStringSet("watchlist_rss_urls", new HashSet<>(feedUrls));
            editor.apply();

        }
        else {
            // No podcasts are left, so the stored set is cleared.
            context.getSharedPreferences("watchlist", Context.MODE_PRIVATE).edit().remove("watchlist_rss_urls").apply();
        }

        // Only periodic runs with at least one counted episode and the preference on (default
        // true) get this notice. totalNewEpisodes also counts episodes of first-synced podcasts.
        // Because of the else, a periodic run that is also flagged as import or manual gets no
        // completion notice.
        if (bPeriodicSync && totalNewEpisodes > 0 && PrefsHelper.getBooleanWithDefault(context, "pref_watchlist_notification", true)) {

            NotificationHelper.createChannel(context, ".watchlistnotification", 2131952192);

            final NotificationCompat.Builder notificationBuilder = NotificationHelper.newDefaultBuilder(context, ".watchlistnotification");
            notificationBuilder.extend(new NotificationCompat.WearableExtender().setDismissalId("watchlist_newepisodes"));
            notificationBuilder.setContentTitle(context.getString(2131951816));
            // totalNewEpisodes is passed twice: once to pick the plural form and once as the
            // format argument.
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(resources.getQuantityString(2131820549, totalNewEpisodes, totalNewEpisodes)));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, WatchlistActivity.class),  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationHelper.showNotification(context, notificationBuilder, resources.getInteger(2131427369));
        }
        else if (bImportWatchlist || bManualUpdate) {
            NotificationHelper.createChannel(context, ".watchlistcomplete", 2131952190);

            final NotificationCompat.Builder notificationBuilder = NotificationHelper.newDefaultBuilder(context, ".watchlistcomplete");

            notificationBuilder.extend(new NotificationCompat.WearableExtender().setDismissalId("watchlist_import"));
            notificationBuilder.setContentTitle(context.getString(bManualUpdate ? 2131951818 : 2131951807));
            notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, new Intent(context, WatchlistActivity.class),  PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            NotificationHelper.showNotification(context, notificationBuilder, resources.getInteger(2131427487));
        }


        // The keyword count adds to the stored total, so 3 earlier plus 2 now gives 5; both the
        // saved preference and the notification text use that total.
        if (!keywordQueue.isEmpty()) {

            int iTotalQueuItems = PrefsHelper.getInt2(context, "watchlist_keywords_count") + keywordQueue.size();
            params.put("watchlist_keywords_count", iTotalQueuItems);
            // Queued episodes are auto-downloaded when the chosen playlist equals this resource
            // value or the auto-download preference is on.
            final boolean bAutoDownload = iKeywordPlaylistId == resources.getInteger(2131427446) || PrefsHelper.getBoolean2(context, "pref_keywords_auto_download");

            DownloadHelper.dispatchEpisodesWithFlag(context, keywordQueue, iKeywordPlaylistId, bAutoDownload);

            if (PrefsHelper.getBooleanWithDefault(context,"pref_keywords_show_notification", true)) {
                //notification with the total count of queued keyword episodes
                NotificationHelper.createChannel(context, ".podcastkeywords", 2131952185);

                final NotificationCompat.Builder notificationBuilder = NotificationHelper.newDefaultBuilder(context, ".podcastkeywords");

                final Intent intent = new Intent(context, ListsActivity.class);
                final Bundle bNotificationExtra = new Bundle();
                bNotificationExtra.putBoolean("keywords_notification", true);
                intent.putExtras(bNotificationExtra);

                final NotificationCompat.InboxStyle notificationStyle = new NotificationCompat.InboxStyle();
                final String notificationContent = resources.getQuantityString(2131820560, iTotalQueuItems, iTotalQueuItems);
                notificationStyle.addLine(notificationContent);

                // Dismissing the notification broadcasts the reset_watchlist_keywords_count action
                // to NotificationReceiver.
                final Intent intentDelete = new Intent(context, NotificationReceiver.class);
                intentDelete.setAction("reset_watchlist_keywords_count");

                notificationBuilder.extend(new NotificationCompat.WearableExtender().setDismissalId("watchlist_keywords"));
                notificationBuilder.setContentTitle(context.getString(2131952197));
                notificationBuilder.setStyle(notificationStyle);
                notificationBuilder.setDeleteIntent(PendingIntent.getBroadcast(context, 0, intentDelete, PendingIntent.FLAG_IMMUTABLE));
                notificationBuilder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));

                //build, notify
                NotificationHelper.showNotification(context, notificationBuilder, resources.getInteger(2131427488));
            }

        }

        } finally {
            // The cursor stays open through all the network parsing above and is closed here,
            // also when an error is thrown.
            c.close();
        }
        // Reached only when the cursor closed without an exception; a thrown error skips this
        // write and WorkManager marks the work failed instead of successful.
        PrefsHelper.putAll(context, params);
        return ListenableWorker.Result.success();


    }
}
