/*
 * Gathers static helpers used across screens. It turns Wearable DataMap snapshots into ItemInfo,
 * Feed and Category lists, packs episode, podcast and settings requests into maps sent through
 * sendToPhone, queues media with the system DownloadManager, and schedules WorkManager jobs. The
 * single-item entry points wrap their argument in a one-element list and end up in
 * dispatchEpisodes or importPodcasts, which also change flags on the passed ItemInfo objects.
 * Several helpers read the shared pref_header_color preference to choose tints, text colours and
 * dialog themes. The inset helpers register listeners that copy system-bar insets into view
 * margins.
 */
package app.download;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.work.Data;

import com.google.android.material.appbar.MaterialToolbar;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.ExternalKeywords;
import com.eldetor.wearcasts.Services.SyncWatchlist;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.task.DownloadImageTask;
import app.task.LoadStationTask;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.DownloadUtils;
import app.media.util.NotificationHelper;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import androidx.work.WorkManager;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;

/**
 * Declared abstract and holding only static members, so it acts as a namespace and is never
 * instantiated directly.
 */
public abstract class DownloadHelper {

	/**
	 * Removes the given DownloadManager entry; the int id is widened to the long id
	 * DownloadManager takes.
	 */
	public static void removeDownload(Context context, int mediaId) {
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		downloadManager.remove(mediaId);
	}

	/** Deletes the phone's copy of an unsubscribed podcast's picture. */
	public static void removePodcast(Context context, int podcastId) {
		// File.delete simply returns false when the file is missing and the result is ignored, so
		// a repeated call is harmless.
		new java.io.File(SubscriptionStore.getPodcastLogoPath(context, podcastId)).delete();
	}

	/**
	 * Only cancels the notification whose id comes from R.integer.ongoing_notification; no
	 * DownloadManager entry is changed here.
	 */
	public static void restartDownloads(Context context) {
		NotificationHelper.cancelNotification(context, context.getResources().getInteger(R.integer.ongoing_notification));
	}

	/**
	 * Scans the system download queue for an entry whose title equals the episode title and
	 * returns its id, or 0 when nothing matches. Matching is by title alone, so with two queued
	 * entries of the same title the first row in cursor order wins.
	 */
	public static int findDownloadId(Context context, ItemInfo item) {
		int downloadId = 0;
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Query query = new DownloadManager.Query();
		// Status flags are OR-ed, so only pending, running or paused entries are seen; finished
		// and failed downloads never match.
		query.setFilterByStatus(DownloadManager.STATUS_PENDING | DownloadManager.STATUS_RUNNING | DownloadManager.STATUS_PAUSED);
		Cursor cursor = downloadManager.query(query);
		if (cursor.moveToFirst()) {
			while(!cursor.isAfterLast()) {
				String title = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
				// Objects.equals also treats two null titles as equal, so an item with no title
				// can match a row with no title.
				if (Objects.equals(item.getTitle(), title)) {
					downloadId = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
					break;
				}
				cursor.moveToNext();
			}
		}
		// The cursor is closed on both the found and not-found paths, since the loop exits with
		// break rather than return.
		cursor.close();
		return downloadId;
	}

	/**
	 * Splits the header-colour preference into two groups: values 2, 4, 6, 8 and 13 to 19 get the
	 * dark tint list; 1, 3, 5, 7, 9 to 12 and any other value fall to the light tint list.
	 * getHeaderColor and getDialogTheme use the same split, so a new preference value must be
	 * added to all three switches.
	 */
	public static ColorStateList getHeaderColorStateList(Context context) {
		int color = PrefsHelper.getIntLenient(context, "pref_header_color", context.getResources().getInteger(R.integer.pref_header_color));
		switch(color) {
			case 2:case 4:case 6:case 8:case 13:case 14:case 15:case 16:case 17:case 18:case 19:return ContextCompat.getColorStateList(context, R.color.tint_dark);
			case 1:case 3:case 5:case 7:case 9:case 10:case 11:case 12:default:return ContextCompat.getColorStateList(context, R.color.tint_light);
		}
	}

	/**
	 * Same grouping as getHeaderColorStateList, but returns a resolved colour int: actionbar_black
	 * for the dark group, tint_light otherwise.
	 */
	public static int getHeaderColor(Context context) {
		int color = PrefsHelper.getIntLenient(context, "pref_header_color", context.getResources().getInteger(R.integer.pref_header_color));
		switch(color) {
			case 2:case 4:case 6:case 8:case 13:case 14:case 15:case 16:case 17:case 18:case 19:return ThemeColors.getColorRes(context, R.color.actionbar_black);
			case 1:case 3:case 5:case 7:case 9:case 10:case 11:case 12:default:return ThemeColors.getColorRes(context, R.color.tint_light);
		}
	}

	public static int getHeaderTextColor(Context context) {
		return getThemedHeaderTextColor(context, false);
	}

	/**
	 * Picks a per-value text colour for the header; when black is true every dark-group value
	 * resolves to header_text_black instead of its own accent. Example: preference 13 gives
	 * purple_dark with black false and header_text_black with black true, while 3 gives gray_dim
	 * or gray_dim_light.
	 */
	public static int getThemedHeaderTextColor(Context context, boolean black) {
		int color = PrefsHelper.getIntLenient(context, "pref_header_color", context.getResources().getInteger(R.integer.pref_header_color));
		switch(color) {
			case 4:return ThemeColors.getColorRes(context, black ? R.color.header_text_black : R.color.orange_dark);
			case 6:case 14:case 8:return ThemeColors.getColorRes(context, black ? R.color.header_text_black : R.color.red_dark);
			case 13:case 17:return ThemeColors.getColorRes(context, black ? R.color.header_text_black : R.color.purple_dark);
			case 2:case 15:case 16:case 18:case 19:return ThemeColors.getColorRes(context, black ? R.color.header_text_black : R.color.blue_dark);
			case 1:case 3:case 5:case 7:case 9:case 10:case 11:case 12:default:return ThemeColors.getColorRes(context, black ? R.color.gray_dim_light : R.color.gray_dim);
		}
	}

	/**
	 * Builds the path by string concatenation of the app's external files directory, the
	 * folder_separator string and the file name, then wraps it in a File.
	 */
	public static File getExternalFile(Context context, String filename) {
		String filePath = context.getExternalFilesDir(null) + context.getString(R.string.folder_separator) + filename;
		filePath = filePath.replace("file://", "");
		return new File(filePath);
	}

	/**
	 * Rebuilds episodes from parallel arrays in a DataMap, where index i of every array describes
	 * the same episode. Only episodes_ids is required; each other array may be absent, in which
	 * case a fixed fallback is used, but when present it must be at least as long as the id list
	 * or get(i) throws.
	 */
	public static List<ItemInfo> episodesFromState(Context context, com.google.android.gms.wearable.DataMap dataMap) {
		// This list sets the episode count; a DataMap without episodes_ids fails at the size call
		// below.
		ArrayList<Integer> episodeIds = dataMap.getIntegerArrayList("episodes_ids");
		List<ItemInfo> returnList = new ArrayList<>(episodeIds.size());
		ArrayList<Integer> podcastIds = dataMap.getIntegerArrayList("podcast_ids");
		ArrayList<Integer> positions = dataMap.getIntegerArrayList("episodes_positions");
		ArrayList<Integer> startPositions = dataMap.getIntegerArrayList("episodes_start_positions");
		ArrayList<Integer> durations = dataMap.getIntegerArrayList("episodes_durations");
		ArrayList<Integer> isFinished = dataMap.getIntegerArrayList("episodes_finished");
		ArrayList<Integer> isLocked = dataMap.getIntegerArrayList("episodes_expanded");
		ArrayList<Integer> isPurchased = dataMap.getIntegerArrayList("episodes_new");
		float[] playbackSpeeds = dataMap.getFloatArray("episodes_playback_speeds");
		float[] progress = dataMap.getFloatArray("episodes_percentage_played");
		ArrayList<Integer> playlistCounts = dataMap.getIntegerArrayList("episodes_playlist_count");
		ArrayList<Integer> downloadStatus = dataMap.getIntegerArrayList("episodes_download_status");
		ArrayList<Integer> bonusValues = dataMap.getIntegerArrayList("episodes_volume_levels");
		ArrayList<String> description = dataMap.getStringArrayList("episodes_descriptions");
		ArrayList<String> dates = dataMap.getStringArrayList("episodes_dates");
		ArrayList<String> episodeThumb = dataMap.getStringArrayList("episodes_thumbs");
		ArrayList<String> titles = dataMap.getStringArrayList("episodes_titles");
		ArrayList<String> urls = dataMap.getStringArrayList("podcast_site_urls");
		ArrayList<String> pageUrl = dataMap.getStringArrayList("episodes_episode_urls");
		ArrayList<String> mediaUrls = dataMap.getStringArrayList("episodes_mediaurls");
		ArrayList<String> playbackRefreshDate = dataMap.getStringArrayList("episodes_playback_refresh_dates");
		ArrayList<String> feedUrls = dataMap.getStringArrayList("episodes_rss_urls");
		ArrayList<String> feedTitles = dataMap.getStringArrayList("podcast_titles");
		ArrayList<String> filePaths = dataMap.getStringArrayList("episodes_file_paths");
		ArrayList<String> podcastTitles = dataMap.getStringArrayList("episodes_display_titles");
		// Fallback download status for entries whose status array or element is missing.
		int limitValue = context.getResources().getInteger(R.integer.default_limit_value);
		int zeroId = context.getResources().getInteger(R.integer.zero_id);
		float defaultPlaybackSpeed = PrefsHelper.getFloat2(context, "pref_playback_speed");
		int lastEpisodeId = PrefsHelper.getInt2(context, "last_played_episodeid");
		boolean audioPlaying = PrefsHelper.getBoolean2(context, "audio_playing");
		String lastLocallyPlayed = PrefsHelper.getString2(context, "last_local_file_played");
		// The loop runs from 0 to size - 1 inclusive; an empty id list returns an empty list.
		int j = episodeIds.size();
		for (int i = 0; i <= j - 1; i++) {
			ItemInfo dataObject = new ItemInfo();
			dataObject.setWidth(episodeIds.get(i));
			dataObject.setPages(podcastIds != null ? podcastIds.get(i) : 0);
			dataObject.setHeight(positions != null ? positions.get(i) : 0);
			dataObject.setCount(startPositions != null ? startPositions.get(i) : 0);
			dataObject.setDuration(durations != null ? durations.get(i) : 0);
			dataObject.setPrice(playlistCounts != null ? playlistCounts.get(i) : 0);
			// The integer flag arrays count only the value 1 as true; 0 or any other value, or a
			// missing array, gives false.
			dataObject.setSelected(isFinished != null && isFinished.get(i) == 1);
			dataObject.setLocked(isLocked != null && isLocked.get(i) == 1);
			dataObject.setPurchased(isPurchased != null && isPurchased.get(i) == 1);
			// A missing speed array falls back to the pref_playback_speed preference, not to zero.
			dataObject.setZoom(playbackSpeeds != null ? playbackSpeeds[i] : defaultPlaybackSpeed);
			dataObject.setSpeed(progress != null ? progress[i] : 0);
			// Empty strings are turned into null for this and every text field below, so callers
			// only need null checks.
			dataObject.setNotes(playbackRefreshDate != null && !TextUtils.isEmpty(playbackRefreshDate.get(i)) ? playbackRefreshDate.get(i) : null);
			dataObject.setBonus(bonusValues != null ? bonusValues.get(i) : 0);
			// Unlike the other integer arrays, a null element is tolerated here and replaced by
			// limitValue.
			dataObject.setLimit(downloadStatus != null && downloadStatus.get(i) != null ? downloadStatus.get(i) : limitValue);
			dataObject.setTitle(titles != null && !TextUtils.isEmpty(titles.get(i)) ? titles.get(i) : null);
			dataObject.setImageUrl(mediaUrls != null && !TextUtils.isEmpty(mediaUrls.get(i)) ? mediaUrls.get(i) : null);
			dataObject.setImageName(dates != null && !TextUtils.isEmpty(dates.get(i)) ? dates.get(i) : null);
			dataObject.setAuthor(description != null && !TextUtils.isEmpty(description.get(i)) ? description.get(i) : null);
			dataObject.setPageUrl(pageUrl != null && !TextUtils.isEmpty(pageUrl.get(i)) ? pageUrl.get(i) : null);
			dataObject.setSummary(filePaths != null && !TextUtils.isEmpty(filePaths.get(i)) ? filePaths.get(i) : null);
			dataObject.setDescription(podcastTitles != null && !TextUtils.isEmpty(podcastTitles.get(i)) ? podcastTitles.get(i) : null);
			// The active flag is set only while audio_playing is true; otherwise setActive is not
			// called. When the last played id equals zero_id the match is made on the local file
			// path in summary, otherwise on the episode id held in width.
			if (audioPlaying) {
				if (lastEpisodeId == zeroId) {
					dataObject.setActive(Objects.equals(lastLocallyPlayed, dataObject.getSummary()));
				} else {
					dataObject.setActive(lastEpisodeId == dataObject.getWidth());
				}
			}
			// Each episode gets its own Feed carrying the podcast thumbnail, title, site link and
			// feed URL from the same index.
			Feed podcast = new Feed();
			podcast.setImageUrl(episodeThumb != null && !TextUtils.isEmpty(episodeThumb.get(i)) ? episodeThumb.get(i) : null);
			podcast.setTitle(feedTitles != null && !TextUtils.isEmpty(feedTitles.get(i)) ? feedTitles.get(i) : null);
			podcast.setLink(urls != null && !TextUtils.isEmpty(urls.get(i)) ? urls.get(i) : null);
			podcast.setFeedUrl(feedUrls != null && !TextUtils.isEmpty(feedUrls.get(i)) ? feedUrls.get(i) : null);
			dataObject.setCallback(podcast);
			returnList.add(dataObject);
		}
		return returnList;
	}

	public static List<Category> readPlaylists(com.google.android.gms.wearable.DataMap dataMap) {
		return readPlaylistsFiltered(dataMap, true);
	}

	/**
	 * Rebuilds playlists from the parallel playlist_ids and playlist_names arrays, storing the id
	 * as the sort order. With includeUnfiltered false only ids above zero are kept: ids [0, 3, -1]
	 * yield a single playlist with id 3.
	 */
	public static List<Category> readPlaylistsFiltered(com.google.android.gms.wearable.DataMap dataMap, boolean includeUnfiltered) {
		ArrayList<Integer> playlistIds = dataMap.getIntegerArrayList("playlist_ids");
		ArrayList<String> playlistNames = dataMap.getStringArrayList("playlist_names");
		int j = playlistIds.size();
		List<Category> returnList = new ArrayList<>(j);
		for (int i = 0; i <= j - 1; i++) {
			if (includeUnfiltered || playlistIds.get(i) > 0) {
				Category coordinatesMap = new Category();
				coordinatesMap.setSortOrder(playlistIds.get(i));
				// Names are optional; without the array every playlist gets a null name, and with
				// it the array must be at least as long as the id list.
				coordinatesMap.setName(playlistNames != null ? playlistNames.get(i) : null);
				returnList.add(coordinatesMap);
			}
		}
		return returnList;
	}

	/**
	 * Returns DialogDark for the same preference values that give the dark header in
	 * getHeaderColorStateList, and DialogLight for the rest.
	 */
	public static int getDialogTheme(Context context) {
		int theme = PrefsHelper.getIntLenient(context, "pref_header_color", context.getResources().getInteger(R.integer.pref_header_color));
		switch(theme) {
			case 2:case 4:case 6:case 8:case 13:case 14:case 15:case 16:case 17:case 18:case 19:return R.style.DialogDark;
			case 1:case 3:case 5:case 7:case 9:case 10:case 11:case 12:default:return R.style.DialogLight;
		}
	}

	/**
	 * Completion callback for runAsync when the task result is not needed.
	 */
	private static void ignoreResult(Void foo) { }

	/**
	 * Runs as the callback after the feed has loaded: records the feed image URL under the
	 * episode's thumbnail_url value, then downloads the image in the background to the episode's
	 * thumbnail path. A feed without an image URL leaves both untouched.
	 */
	private static void fetchThumbnail(Context context, int episodeId, Feed feedItem) {
		if (feedItem.getImageUrl() != null) {
			SubscriptionStore.putEpisodeValue(context, episodeId, "thumbnail_url", feedItem.getImageUrl().toString());
			WearCastsUtils.runAsync(new DownloadImageTask(feedItem.getImageUrl(), SubscriptionStore.getThumbnailFilePath(context, episodeId)), DownloadHelper::ignoreResult);
		}
	}

	/**
	 * Named wrapper so the delayed post in sendKeywordSettings can call sendToPhone with the map
	 * it captured.
	 */
	private static void postToPhoneMap(Context context, HashMap<String, Object> hashMap) {
		sendToPhone(context, hashMap);
	}

	/**
	 * Sets the view's bottom margin to the navigation-bar inset height and consumes the insets, so
	 * child views receive none. The view's layout params must be MarginLayoutParams or the cast
	 * throws.
	 */
	private static WindowInsetsCompat applyBottomMargin(View view, WindowInsetsCompat windowInsets) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.bottomMargin = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
		view.setLayoutParams(params);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Writes the navigation-bar bottom inset into bottomMargin, exactly as applyBottomMargin does,
	 * and consumes the insets.
	 */
	private static WindowInsetsCompat applyBottomPadding(View view, WindowInsetsCompat windowInsets) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.bottomMargin = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom;
		view.setLayoutParams(params);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Sets the top margin from the status-bar inset and consumes the insets; the same
	 * MarginLayoutParams requirement applies.
	 */
	private static WindowInsetsCompat applyTopMargin(View view, WindowInsetsCompat windowInsets) {
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
		params.topMargin = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
		view.setLayoutParams(params);
		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * An episode counts as queuable when it is not excluded and its id in width is positive.
	 */
	private static boolean isQueuable(ItemInfo episode) {
		return !episode.isExcluded() && episode.getWidth() > 0;
	}

	/**
	 * Used by shareEpisodes to reset the owned flag on every shared episode.
	 */
	private static void clearNew(ItemInfo episode) {
		episode.setOwned(false);
	}

	/**
	 * Playlist 0 with autoDownload true sends a queuable episode down the download branch of
	 * dispatchEpisodes.
	 */
	public static void downloadEpisode(Context context, ItemInfo episode) {
		List<ItemInfo> episodes = new ArrayList<>(1);
		episodes.add(episode);
		dispatchEpisodes(context, episodes, 0, true, false);
	}

	/**
	 * autoDownload is false here, so a positive playlistId with a queuable episode sends an
	 * add-to-playlist request.
	 */
	public static void addEpisodeToPlaylist(Context context, ItemInfo episode, int playlistId) {
		List<ItemInfo> episodes = new ArrayList<>(1);
		episodes.add(episode);
		addEpisodesToPlaylist(context, episodes, playlistId);
	}

	/**
	 * Passes the caller's playlist and autoDownload choice straight through with the keyword flag
	 * off.
	 */
	public static void queueEpisode(Context context, ItemInfo episode, int playlistId, boolean autoDownload) {
		List<ItemInfo> episodes = new ArrayList<>(1);
		episodes.add(episode);
		dispatchEpisodes(context, episodes, playlistId, autoDownload, false);
	}

	/**
	 * Batch form of downloadEpisode with the same playlist 0 and autoDownload true.
	 */
	public static void downloadEpisodes(Context context, List<ItemInfo> episodes) {
		dispatchEpisodes(context, episodes, 0, true, false);
	}

	/**
	 * Batch form of addEpisodeToPlaylist.
	 */
	public static void addEpisodesToPlaylist(Context context, List<ItemInfo> episodes, int playlistId) {
		dispatchEpisodes(context, episodes, playlistId, false, false);
	}

	/**
	 * Same as dispatchEpisodes with the keyword flag fixed to false.
	 */
	public static void dispatchEpisodesWithFlag(Context context, List<ItemInfo> episodes, int playlistId, Boolean autoDownload) {
		dispatchEpisodes(context, episodes, playlistId, autoDownload, false);
	}

	/**
	 * Chooses one of three phone messages from the list and flags, sends it through sendToPhone,
	 * and updates the passed episodes in place. If any episode is queuable it sends either an
	 * add-to-playlist request or a download request with ids only; otherwise, including for an
	 * empty list, it sends a full metadata import so the phone can create the episodes first.
	 */
	public static void dispatchEpisodes(Context context, List<ItemInfo> episodes, int playlistId, Boolean autoDownload, boolean keywords) {
	    HashMap<String, Object> hashMap;
        // The empty check comes first, so an empty list goes to the import branch and sends an
        // import with empty lists.
        if (!episodes.isEmpty() && episodes.stream().anyMatch(DownloadHelper::isQueuable)) {
            hashMap = new HashMap<>(3);
            // Only a positive playlist id together with autoDownload false means add to playlist;
            // playlist 0 or autoDownload true lead to the download branch.
            if (playlistId > 0 && !autoDownload) {
                hashMap.put("_addtoplaylist", true);
                hashMap.put("playlistid", playlistId);
                // The add-to-playlist message carries the ids converted by WearCastsUtils.toIdList
                // from the whole list, not just the queuable ones.
                hashMap.put("episodeids", WearCastsUtils.toIdList(episodes));
                // When both pref_downloads_all_not_downloaded and watch_charging are true, the
                // episodes are also marked with limit 2.
                if (PrefsHelper.getBoolean2(context, "pref_downloads_all_not_downloaded") && PrefsHelper.getBoolean2(context, "watch_charging")) {
                    for (ItemInfo episode : episodes) {
                        episode.setLimit(2);
                    }
                }
                // Every episode in the list gets owned set to false and price set to 1, whether or
                // not it was queuable.
                for (ItemInfo episode : episodes) {
                    episode.setOwned(false);
                    episode.setPrice(1);
                }
            } else {
                // The download request lists only episodes that are not excluded and that
                // DownloadUtils does not report as successful, so already downloaded episodes are
                // not fetched again; the list may end up empty and is still sent.
                ArrayList<Integer> episodeIds = new ArrayList<>();
                for (ItemInfo episode : episodes) {
                    if (!episode.isExcluded() && !DownloadUtils.isSuccessful(episode)) {
                        episode.setLimit(2);
                        episode.setOwned(false);
                        episodeIds.add(episode.getWidth());
                    }
                }
                hashMap.put("_phone_menu_action", true);
                hashMap.put("download", true);
                hashMap.put("episodeids", episodeIds);
                // The ongoing notification is cancelled once the download request has been built.
                NotificationHelper.cancelNotification(context, context.getResources().getInteger(R.integer.ongoing_notification));
            }
        } else {
            // The import is capped at default_max_episode_display entries. Say the cap is 100 and
            // 120 episodes arrive: items 100 to 119 are neither sent nor flagged. subList is a
            // view of the caller's list, so the flag loops below change the caller's objects.
            List<ItemInfo> adjustedList = episodes.size() > context.getResources().getInteger(R.integer.default_max_episode_display) ?
                    episodes.subList(0, context.getResources().getInteger(R.integer.default_max_episode_display)) : episodes;
            ArrayList<Integer> episodeIds = new ArrayList<>(adjustedList.size());
            ArrayList<String> titles = new ArrayList<>(adjustedList.size());
            ArrayList<String> feedTitles = new ArrayList<>(adjustedList.size());
            ArrayList<String> bodyText = new ArrayList<>(adjustedList.size());
            ArrayList<String> mediaUrls = new ArrayList<>(adjustedList.size());
            ArrayList<String> feedUrls = new ArrayList<>(adjustedList.size());
            ArrayList<String> siteUrls = new ArrayList<>(adjustedList.size());
            ArrayList<String> dates = new ArrayList<>(adjustedList.size());
            ArrayList<Integer> downloadDurations = new ArrayList<>(adjustedList.size());
            ArrayList<String> thumbUrls = new ArrayList<>(adjustedList.size());
            // Excluded episodes are skipped when filling the lists, but the two loops after the
            // map still flag them.
            for (ItemInfo episode : adjustedList) {
                if (!episode.isExcluded()) {
                    episodeIds.add(episode.getWidth());
                    titles.add(episode.getTitle());
                    // Missing text and URLs are stored as empty strings so that every list keeps
                    // one entry per sent episode and the lists stay aligned by index.
                    feedTitles.add(!TextUtils.isEmpty(episode.getCallback().getTitle()) ? episode.getCallback().getTitle() : "");
                    siteUrls.add(episode.getCallback().getLink() != null ? episode.getCallback().getLink().toString() : "");
                    // Up to 50 episodes send full descriptions; with 51 or more, each description
                    // goes through TextHelper.truncate with a limit of 500.
                    bodyText.add(!TextUtils.isEmpty(episode.getAuthor()) ? (adjustedList.size() <= 50 ? episode.getAuthor() : TextHelper.truncate(episode.getAuthor(), 500)) : "");
                    mediaUrls.add(episode.getImageUrl() != null ? episode.getImageUrl().toString() : "");
                    feedUrls.add(episode.getCallback().getFeedUrl() != null ? episode.getCallback().getFeedUrl().toString() : "");
                    // Dates are added as they are, so this list may hold nulls where the other
                    // text lists hold empty strings.
                    dates.add(episode.getImageName());
                    downloadDurations.add(episode.getDuration());
                    thumbUrls.add(episode.getCallback().getImageUrl() != null ? episode.getCallback().getImageUrl().toString() : "");
                    if (autoDownload) {
                        episode.setLimit(2);
                    }
                    episode.setOwned(false);
                }
            }
            // The import map uses the key episode_ids, unlike the episodeids key of the other two
            // branches.
            hashMap = new HashMap<>(14);
            hashMap.put("_episodesimport", true);
            hashMap.put("episode_ids", episodeIds);
            hashMap.put("episodes_titles", titles);
            hashMap.put("episodes_podcast_titles", feedTitles);
            hashMap.put("episodes_descriptions", bodyText);
            hashMap.put("episodes_mediaurls", mediaUrls);
            hashMap.put("episodes_rss_urls", feedUrls);
            hashMap.put("site_urls", siteUrls);
            hashMap.put("episodes_dates", dates);
            hashMap.put("episodes_durations", downloadDurations);
            hashMap.put("episodes_thumbs", thumbUrls);
            hashMap.put("auto_download", autoDownload);
            hashMap.put("playlistid", playlistId);
            hashMap.put("iskeyword", keywords);
            // Sets refresh_vp before sending, as importPodcasts does.
            PrefsHelper.putValue(context, "refresh_vp", true);
            if (PrefsHelper.getBoolean2(context, "pref_downloads_all_not_downloaded") && PrefsHelper.getBoolean2(context, "watch_charging")) {
                for (ItemInfo episode : adjustedList) {
                    episode.setLimit(2);
                }
            }
            // As in the playlist branch, every capped episode ends with owned false and price 1.
            for (ItemInfo episode : adjustedList) {
                episode.setOwned(false);
                episode.setPrice(1);
            }
        }
        // All three branches meet here, so exactly one message is sent per call.
        sendToPhone(context, hashMap);
	}

	/**
	 * Shares several episodes as plain text through the system chooser, with a plural subject
	 * picked by the episode count.
	 */
	public static void shareEpisodes(Context context, List<ItemInfo> episodes) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getResources().getQuantityString(R.plurals.share_episodes_subject, episodes.size(), episodes.size()));
		StringBuilder sb = new StringBuilder();
		for (ItemInfo episode : episodes) {
			sb.append(episode.getTitle()).append("\n");
			// Each entry is the title, then the page URL or, when absent, the media URL, with a
			// blank line between entries.
			sb.append(episode.getPageUrl() != null ? episode.getPageUrl() : episode.getImageUrl());
			sb.append("\n\n");
		}
		sharingIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());
		sharingIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sharingIntent, null));
		// After starting the chooser, every episode is reset with setOwned(false) and the caller's
		// list is emptied, so the caller must pass a list that supports clear.
		episodes.forEach(DownloadHelper::clearNew);
		episodes.clear();
	}

	/**
	 * Shares the episode's podcast title and site link rather than the episode itself; both must
	 * be non-null or concat and toString throw.
	 */
	public static void shareEpisode(Context context, ItemInfo episodeInfo) {
		Intent sharingIntent = new Intent();
		sharingIntent.setAction(Intent.ACTION_SEND);
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.share_episode));
		sharingIntent.putExtra(Intent.EXTRA_TEXT, episodeInfo.getCallback().getTitle().concat("\n").concat(episodeInfo.getCallback().getLink().toString()));
		sharingIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sharingIntent, null));
	}

	/**
	 * Resets the owned flag, then queues the media download with the error toast enabled.
	 */
	public static void playEpisode(Context context, ItemInfo episodeInfo) {
		episodeInfo.setOwned(false);
		playEpisodeMedia(context, episodeInfo, true);
	}

	/**
	 * Uses the episode id in width as the file id; an episode without a media URL shows a toast
	 * only when showError is true.
	 */
	public static void playEpisodeMedia(Context context, ItemInfo episode, boolean showError) {
		if (episode.getImageUrl() != null) {
			enqueueDownload(context, episode.getTitle(), episode.getImageUrl().toString(), episode.getWidth());
		} else if (showError) {
			WearCastsUtils.showToast(context, context.getString(R.string.download_not_available));
		}
	}

	/**
	 * Queues a system download of mediaUrl into the app's external files directory, at the path
	 * AppFiles derives from downloadRandom.
	 */
	public static void enqueueDownload(Context context, String title, String mediaUrl, int downloadRandom) {
		// Only URLs starting with http are queued; an empty string or any other scheme shows a
		// toast and returns without queuing.
		if (TextUtils.isEmpty(mediaUrl) || (!mediaUrl.startsWith("http") && !mediaUrl.startsWith("https"))) {
			WearCastsUtils.showToast(context, context.getString(R.string.download_not_available));
			return;
		}
		// Removes any earlier file at the target path so the new download does not meet a stale
		// copy there.
		File destinationFile = AppFiles.getEpisodeFileById(context, downloadRandom);
		if (destinationFile.exists()) {
			destinationFile.delete();
		}
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(mediaUrl));
		request.setTitle(title);
		// The path from AppFiles is used as the subpath under the app's external files directory,
		// so it is relative to that directory.
		request.setDestinationInExternalFilesDir(context, null, AppFiles.getEpisodeFilePath(context, downloadRandom));
		downloadManager.enqueue(request);
	}

	public static void cancelWorkByTag(Context context, String tag) {
		WorkManager.getInstance(context).cancelAllWorkByTag(tag);
	}

	/**
	 * Deletes the file at getDownloadPath for this id if present, then asks ArtworkLoader to
	 * delete the matching logo file with a third argument of 0.
	 */
	public static void deleteDownloadedFile(Context context, int episodeId) {
		File file = new File(getDownloadPath(context, episodeId));
		if (file.exists()) {
			file.delete();
		}
		ArtworkLoader.deleteLogoFile(context, episodeId, 0);
	}

	/**
	 * Every outgoing map is written as a data item under /phone_ followed by a number from
	 * WearCastsUtils.randomIntInRange(1, 5).
	 */
	public static void sendToPhone(Context context, HashMap<String, Object> hashMap) {
		WearCastsUtils.sendDataItem(context, "/phone_" + WearCastsUtils.randomIntInRange(1, 5), hashMap);
	}

	/**
	 * Loads the podcast feed in the background and passes the result, cast to Feed, to
	 * fetchThumbnail. Nothing happens when the podcast or its feed URL is null.
	 */
	public static void loadPodcastThumb(Context context, Feed podcast, int episodeId) {
		if (podcast != null && podcast.getFeedUrl() != null) {
			WearCastsUtils.runAsync(new LoadStationTask(podcast.getFeedUrl().toString()), item -> fetchThumbnail(context, episodeId, (Feed) item));
		}
	}

	/**
	 * Sends a map holding only the _getplaylists flag.
	 */
	public static void requestPlaylists(Context context) {
		HashMap<String, Object> hashMap = new HashMap<>(1);
		hashMap.put("_getplaylists", true);
		sendToPhone(context, hashMap);
	}

	/**
	 * Joins the podcast logo directory with the image file name AppFiles builds for this id.
	 */
	public static String getDownloadPath(Context context, int episodeId) {
		return AppFiles.getPodcastLogoDirPath(context).concat(AppFiles.getImageFileName(episodeId));
	}

	/**
	 * Uses the id in pages, which episodesFromState fills from podcast_ids, so episodes of one
	 * podcast share a path.
	 */
	public static String getDownloadPathFor(Context context, ItemInfo episode) {
		return getDownloadPath(context, episode.getPages());
	}

	/**
	 * Wraps one podcast in a list and returns whether the import was sent.
	 */
	public static boolean addPodcast(Context context, ItemInfo podcastInfo) {
		List<ItemInfo> podcasts = new ArrayList<>(1);
		podcasts.add(podcastInfo);
		return addPodcasts(context, podcasts);
	}

	public static boolean addPodcasts(Context context, List<ItemInfo> podcasts) {
		return importPodcasts(context, podcasts, false);
	}

	/**
	 * Sends the podcasts' titles, site URLs, feed URLs and thumbnail URLs as parallel lists in one
	 * _podcastimport message, then updates local preferences. Returns false without sending
	 * anything when the subscription limit applies.
	 */
	public static boolean importPodcasts(Context context, List<ItemInfo> podcasts, boolean OPMLImport) {
		// free users are limited in the number of subscriptions
		if (!WearCastsUtils.isPremium(context) && PrefsHelper.getInt2(context, "podcast_count") >= context.getResources().getInteger(R.integer.maximum_free_subscription_count_value)) {
			// The test is count >= limit, so a free user whose count equals the limit is refused.
			return false;
		}
		ArrayList<String> titles = new ArrayList<>(podcasts.size());
		ArrayList<String> feedUrls = new ArrayList<>(podcasts.size());
		ArrayList<String> siteUrls = new ArrayList<>(podcasts.size());
		ArrayList<String> thumbnailUrls = new ArrayList<>(podcasts.size());
		HashMap<String, Object> hashMap = new HashMap<>(6);
		hashMap.put("_podcastimport", true);
		// Null or empty values become empty strings so the four lists stay aligned by index.
		for (ItemInfo podcast: podcasts) {
			titles.add(!TextUtils.isEmpty(podcast.getCallback().getTitle()) ? podcast.getCallback().getTitle() : "");
			siteUrls.add(podcast.getCallback().getLink() != null ? podcast.getCallback().getLink().toString() : "");
			feedUrls.add(podcast.getCallback().getFeedUrl() != null ? podcast.getCallback().getFeedUrl().toString() : "");
			thumbnailUrls.add(podcast.getCallback().getImageUrl() != null ? podcast.getCallback().getImageUrl().toString() : "");
		}
		hashMap.put("titles", titles);
		hashMap.put("site_urls", siteUrls);
		hashMap.put("rss_urls", feedUrls);
		hashMap.put("thumbnail_urls", thumbnailUrls);
		hashMap.put("opml_import", OPMLImport);
		sendToPhone(context, hashMap);
		HashMap<String, Object> updateMap = new HashMap<>(3);
		updateMap.put("refresh_vp", true);
		// podcast_count rises by one per call, whatever the list size, and last_viewed_playlist
		// switches to the subscription playlist.
		updateMap.put("podcast_count", PrefsHelper.getInt2(context, "podcast_count") + 1);
		updateMap.put("last_viewed_playlist", context.getResources().getInteger(R.integer.subscription_playlist_id));
		PrefsHelper.putAll(context, updateMap);
		return true;
	}

	/**
	 * Collects the keyword settings into a _phone_settings map and sends it about five seconds
	 * later on the main thread. The values are read now, so preference changes made during the
	 * delay are not included.
	 */
	public static void sendKeywordSettings(Context context) {
		boolean hasKeywords = PrefsHelper.hasPreference(context, "pref_keywords");
		// Capacity 9 leaves room for the optional keywords entry, which is added only when
		// pref_keywords exists.
		HashMap<String, Object> sendMap = new HashMap<>(hasKeywords ? 9 : 8);
		sendMap.put("_phone_settings", true);
		if (hasKeywords) {
			sendMap.put("keywords", PrefsHelper.getString2(context, "pref_keywords"));
		}
		sendMap.put("playlistid", PrefsHelper.getIntWithDefault(context, "pref_keywords_playlist_id", context.getResources().getInteger(R.integer.default_category)));
		sendMap.put("keywords_enable", PrefsHelper.getBoolean2(context, "pref_keywords_enable"));
		sendMap.put("titles_only", PrefsHelper.getBoolean2(context, "pref_keywords_titles_only"));
		sendMap.put("whole_words", PrefsHelper.getBoolean2(context, "pref_keywords_whole_worlds"));
		sendMap.put("keywords_auto_download", PrefsHelper.getBoolean2(context, "pref_keywords_auto_download"));
		sendMap.put("show_notification", PrefsHelper.getBoolean2(context, "pref_keywords_show_notification"));
		sendMap.put("episodes_auto_download", PrefsHelper.getBoolean2(context, "pref_auto_download"));
		// postDelayed on the main handler runs postToPhoneMap after 5000 ms with the map captured
		// above.
		Handler handler = WearCastsUtils.getMainHandler();
		handler.postDelayed(() -> postToPhoneMap(context, sendMap), 5000L);
	}

	/**
	 * Installs applyBottomMargin as the view's insets listener, replacing any listener set before.
	 */
	public static void applyBottomPaddingInsets(final View inflatedView) {
		ViewCompat.setOnApplyWindowInsetsListener(inflatedView, (view, windowInsets) -> applyBottomMargin(view, windowInsets));
	}

	/**
	 * Dark header colours get the white_or_black title colour and light status-bar icons; light
	 * headers get tertiary_text_or_primary_light and dark icons.
	 */
	public static void applyToolbarTheme(Context context, MaterialToolbar toolbarView, Window window, int headerColor) {
		if (ThemeColors.isDarkColor(headerColor)) {
			toolbarView.setTitleTextColor(ThemeColors.getColorRes(context, R.color.white_or_black));
			WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, window.getDecorView());
			wic.setAppearanceLightStatusBars(false);
		} else {
			toolbarView.setTitleTextColor(ThemeColors.getColorRes(context, R.color.tertiary_text_or_primary_light));
			WindowInsetsControllerCompat wic = new WindowInsetsControllerCompat(window, window.getDecorView());
			wic.setAppearanceLightStatusBars(true);
		}
	}

	/**
	 * Replaces the view background with a rectangular radial gradient from startColor to endColor.
	 */
	public static void setGradientBackground(View view, int startColor, int endColor) {
		GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.BL_TR, new int[] { startColor, endColor });
		gradient.setShape(GradientDrawable.RECTANGLE);
		gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);
		// The radius is in pixels, so the gradient covers a different share of the view on screens
		// of different density.
		gradient.setGradientRadius(500);
		view.setBackground(gradient);
	}

	/**
	 * Installs applyBottomPadding as the insets listener, which adjusts the bottom margin.
	 */
	public static void applyBottomPaddingListener(View peripheryView) {
		ViewCompat.setOnApplyWindowInsetsListener(peripheryView, (v, windowInsets) -> applyBottomPadding(v, windowInsets));
	}

	/**
	 * Installs applyTopMargin so the view's top margin follows the status-bar height.
	 */
	public static void applyTopInsets(final View inflatedView) {
		ViewCompat.setOnApplyWindowInsetsListener(inflatedView, (view, windowInsets) -> applyTopMargin(view, windowInsets));
	}

	/**
	 * Schedules ExternalKeywords every four days, first run after eight hours, only on an
	 * unmetered network while charging.
	 */
	public static void scheduleExternalKeywordsSync(Context context) {
		Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.UNMETERED).setRequiresCharging(true).build();
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ExternalKeywords.class, 4, TimeUnit.DAYS).addTag("external_keywords").setInitialDelay(8, TimeUnit.HOURS).setConstraints(constraints).build();
		// Unique work with the UPDATE policy replaces the stored request under the same name
		// instead of adding a second schedule, so repeated calls stay safe.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("external_keywords", ExistingPeriodicWorkPolicy.UPDATE, request);
	}

	/**
	 * Schedules SyncWatchlist periodically from the watchlist preferences; the interval defaults
	 * to 6 hours when the preference is absent.
	 */
	public static void scheduleWatchlistSync(Context context) {
		int interval = PrefsHelper.getIntLenient(context, "pref_watchlist_auto_update_interval", 6);
		// With the Wi-Fi preference true (the default) the job needs an unmetered network,
		// otherwise any connection; charging is required unless turned off.
		Constraints constraints = new Constraints.Builder()
				.setRequiredNetworkType(PrefsHelper.getBooleanWithDefault(context, "pref_watchlist_auto_update_wifi", true) ? NetworkType.UNMETERED : NetworkType.CONNECTED)
				.setRequiresCharging(PrefsHelper.getBooleanWithDefault(context, "pref_watchlist_auto_update_charging", true))
				.build();
		// The periodic_sync_watchlist input flag is set to true for every run of this job.
		Data.Builder data = new Data.Builder();
		data.putBoolean("periodic_sync_watchlist", true);
		// The same interval in hours is used for the period and for setInitialDelay, so changing the preference
		// changes both.
		PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(SyncWatchlist.class, interval, TimeUnit.HOURS).addTag("periodic_sync_watchlist").setConstraints(constraints).setInputData(data.build()).setInitialDelay(interval, TimeUnit.HOURS).build();
		// Enqueued by name with UPDATE, so calling this after a preference change adjusts the
		// existing schedule instead of adding another.
		WorkManager.getInstance(context).enqueueUniquePeriodicWork("periodic_sync_watchlist", ExistingPeriodicWorkPolicy.UPDATE, request);
	}
	// Name EpisodeListActivity calls.
	public static String getThumbnailPath(Context context, ItemInfo episode) { return getDownloadPathFor(context, episode); }
}
