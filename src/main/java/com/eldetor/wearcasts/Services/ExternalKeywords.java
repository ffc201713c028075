/*
 * Runs as a WorkManager worker that asks the phone for its subscriptions. When the reply arrives
 * over the Wearable data layer, it runs KeywordSearchTask over the reply's RSS URLs plus any
 * stored in the "watchlist" preferences. doWork registers this instance as a data listener before
 * sending the request, and the static pending field keeps only the newest instance registered.
 * doWork reports success at once, and the search itself starts later from onDataChanged.
 */
package com.eldetor.wearcasts.Services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.ListenableWorker;

import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import podcast.tasks.KeywordSearchTask;

import app.download.DownloadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.util.WearCastsUtils;

public final class ExternalKeywords extends Worker implements DataClient.OnDataChangedListener {
	final Context context;

	// The most recent instance still registered as a data listener, if any.
	private static ExternalKeywords pending;

	public ExternalKeywords(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		
		this.context = context;
	}

	@Override
	public ListenableWorker.Result doWork() {
		// listen for the phone's reply before asking it for the subscriptions
		synchronized (ExternalKeywords.class) {
			if (pending != null) {
				Wearable.getDataClient(context).removeListener(pending);
			}
			pending = ExternalKeywords.this;
		}
		Wearable.getDataClient(context).addListener(ExternalKeywords.this);
		
		final HashMap<String, Object> hmExtras = new HashMap<>(1);
		hmExtras.put("_getsubscriptions", true);
		DownloadHelper.sendToPhone(context, hmExtras);
		
		return ListenableWorker.Result.success();
	}

	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		for (DataEvent event : dataEvents) {
			// Only items whose path contains "/watch" and that carry "_sendsubscriptions" count as
			// the reply. Other data events are ignored.
			if (event.getDataItem().getUri().getPath().contains("/watch")) {
				final DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
				if (dataMap.containsKey("_sendsubscriptions")) {
					final List<String> urls = new ArrayList<>();
					
					if (dataMap.getStringArrayList("podcasts_rss_urls") != null) {
						urls.addAll(dataMap.getStringArrayList("podcasts_rss_urls"));
					}
					
					final SharedPreferences prefs = context.getSharedPreferences("watchlist", Context.MODE_PRIVATE);
					if (prefs.contains("watchlist_rss_urls")) {
						// getStringSet is called only when the key exists, so the null default is
						// not returned here. URLs found in both sources are added twice.
						urls.addAll(new ArrayList<>(prefs.getStringSet("watchlist_rss_urls", null)));
					}
					
					if (!urls.isEmpty()) {
						WearCastsUtils.runAsync(new KeywordSearchTask(context, urls), ExternalKeywords::ignoreResult);
					}
					
					// The listener is removed after the first reply. pending is cleared only if no
					// newer worker has replaced this one.
					Wearable.getDataClient(context).removeListener(ExternalKeywords.this);
					synchronized (ExternalKeywords.class) {
						if (pending == ExternalKeywords.this) {
							pending = null;
						}
					}
				}
			}
		}
	}

	/**
	 * Serves as the completion callback, so the task's Void result is discarded.
	 */
	private static void ignoreResult(Void v) {}
}
