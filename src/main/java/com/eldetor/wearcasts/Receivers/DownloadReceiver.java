/*
 * Reacts to a download-manager broadcast by passing its download id to AppActions. When
 * DownloadUtils reports no completed download, it asks the phone to refresh the screen viewed
 * last: either a podcast's newest-episodes list, with any saved search query, or a playlist.
 */
package com.eldetor.wearcasts.Receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;

import java.util.HashMap;

import app.media.util.DownloadUtils;

public final class DownloadReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// The id defaults to 0 when the broadcast carries no EXTRA_DOWNLOAD_ID.
		o8.AppActions.onDownloadComplete(context, intent.getLongExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, 0));
		if (!DownloadUtils.hasCompletedDownload(context)) {
			final HashMap<String, Object> hmExtras = new HashMap<>(4);
			// A remembered podcast wins over a remembered playlist. If neither preference exists,
			// the map stays empty but is still sent.
			if (PrefsHelper.hasPreference(context, "last_viewed_podcast")) {
				hmExtras.put("_getsubscriptionepisodes", true);
				hmExtras.put("playlistid", context.getResources().getInteger(R.integer.id_playlist_newest));
				hmExtras.put("podcastid", PrefsHelper.getInt2(context, "last_viewed_podcast"));
				if (PrefsHelper.hasPreference(context, "episode_search_query")) {
					hmExtras.put("query", PrefsHelper.getString2(context, "episode_search_query"));
				}
			}
			else if (PrefsHelper.hasPreference(context, "last_viewed_playlist")) {
				hmExtras.put("_sync_playlist", true);
				hmExtras.put("playlist", PrefsHelper.getInt2(context, "last_viewed_playlist"));
			}
			
			DownloadHelper.sendToPhone(context, hmExtras);
		}
	}
}
