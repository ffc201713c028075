/*
 * Handles notification action broadcasts on the watch. Most actions fill a map of flags that
 * DownloadHelper.sendToPhone sends to the phone, and several also cancel local notifications
 * first. "reset_watchlist_keywords_count" only removes a preference. "stop_sleep_timer" only
 * reaches MediaPlayerService through a MediaBrowserCompat, so nothing is sent to the phone for
 * those two actions or for unknown or empty actions. The context, browser and controller fields
 * are shared between onReceive and the connection callback, which runs after onReceive has
 * returned.
 */
package com.eldetor.wearcasts.Receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.text.TextUtils;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;
import app.download.LocalFileUtils;

import java.util.HashMap;

import app.media.util.NotificationHelper;

public final class NotificationReceiver extends BroadcastReceiver {
	Context appContext;
	MediaBrowserCompat browser;
	MediaControllerCompat controller;
	// once the media service is connected, tell it to stop the sleep timer
	final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
		@Override
		public void onConnected() {
			// This guards against a callback arriving after the browser was already cleared by the
			// catch or the disconnect branch.
			if (browser != null && browser.isConnected()) {
				controller = new MediaControllerCompat(appContext, browser.getSessionToken());
				controller.getTransportControls().sendCustomAction("sleep_timer_stop", null);
				// The browser is dropped right after the action is sent, so the next stop request
				// builds a fresh connection. The controller field stays set.
				browser.disconnect();
				browser = null;
			}
		}
	};

	@Override
	public void onReceive(Context context, Intent intent) {
		// Kept because the connection callback builds its MediaControllerCompat with this context
		// later.
		appContext = context;
		final Resources res = context.getResources();
		final HashMap<String, Object> hmExtras = new HashMap<>();
		final String action = intent.getAction();
		
		if (!TextUtils.isEmpty(action)) {
			if ("reset_watchlist_keywords_count".equals(action)) {
				PrefsHelper.remove(context, "watchlist_keywords_count");
			}
			else if ("stop_sleep_timer".equals(action)) {
				try {
					// There are three cases. With no browser, one is created and connect() is called.
					// When isConnected() is false, connect() is retried. Otherwise an existing controller is
					// reused, or the browser is dropped.
					if (browser == null) {
						browser = new MediaBrowserCompat(context.getApplicationContext(), new ComponentName(context, MediaPlayerService.class), connectionCallback, null);
						browser.connect();
					}
					else if (!browser.isConnected()) {
						browser.connect();
					}
					else {
						if (controller != null) {
							controller.getTransportControls().sendCustomAction("sleep_timer_stop", null);
						}
						else {
							if (browser.isConnected()) {
								browser.disconnect();
							}
							browser = null;
						}
					}
				}
				catch (Exception err) {
					// Any failure while creating or connecting drops the browser, so the next
					// broadcast starts over from the null case.
					browser = null;
				}
			}
			else if ("reset_new_episodes_count".equals(action)) {
				hmExtras.put("_cancel_notification", true);
				hmExtras.put("id", res.getInteger(R.integer.id_notification));
			}
			else if ("mark_read".equals(action)) {
				hmExtras.put("_cancel_notification", true);
				hmExtras.put("mark_read", true);
				hmExtras.put("new_episodes", true);
				// The new-episodes notification is removed locally at once, while the flags tell
				// the phone to mark those episodes read.
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.id_notification));
			}
			else if ("add_playlist".equals(action)) {
				hmExtras.put("_addtoplaylist", true);
				// The target playlist id and the episode ids come from the extras of the
				// notification's intent.
				hmExtras.put("playlistid", intent.getExtras().getInt("playlist_id"));
				hmExtras.put("episodeids", intent.getExtras().getIntegerArrayList("episodeids"));
				hmExtras.put("mark_read", true);
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.id_notification));
			}
			else if ("download".equals(action)) {
				hmExtras.put("_episodesimport", true);
				hmExtras.put("auto_download", true);
				hmExtras.put("new_episodes", true);
				hmExtras.put("mark_read", true);
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.id_notification));
			}
			else if ("cancel_file_transfer".equals(action)) {
				// Local transfers are cancelled and all three file-transfer notifications removed.
				// The phone is then asked to cancel its side and to return the in-progress
				// playlist's episodes.
				LocalFileUtils.cancelTransfers(context);
				
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.notification_file_transfer_pending_id));
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.notification_file_transfer_progress_id));
				NotificationHelper.cancelNotification(context, res.getInteger(R.integer.id_notification_file_transfer_inprogress));
				
				hmExtras.put("_cancel_file_transfer", true);
				hmExtras.put("_getplaylistepisodes", true);
				hmExtras.put("cancel_file_transfer", true);
				hmExtras.put("playlistid", res.getInteger(R.integer.id_playlist_inprogress));
			}
			else if ("reset_keywords_count".equals(action)) {
				hmExtras.put("_cancel_notification", true);
				hmExtras.put("keywords", true);
			}
			else if ("reset_downloads_count".equals(action)) {
				hmExtras.put("_cancel_notification", true);
				hmExtras.put("downloads", true);
			}
		}
		
		// A map is sent only when a branch added flags. For example, "stop_sleep_timer" leaves it
		// empty, so nothing goes to the phone.
		if (!hmExtras.isEmpty()) {
			DownloadHelper.sendToPhone(context, hmExtras);
		}
	}
}
