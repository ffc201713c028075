package com.eldetor.wearcasts.Services;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Worker;
import androidx.work.WorkerParameters;
import androidx.work.c_2;

import j2.h_2;
import j2.i_2;
import j2.j_2;
import j2.n_2;
import j2.o_2;
import j2.x_2;

import podcast.tasks.KeywordSearchTask;

import app.download.DownloadHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.media.util.WearCastsUtils;

public final class ExternalKeywords extends Worker implements h_2.b_2 {
	final Context context;

	public ExternalKeywords(Context context, WorkerParameters workerParams) {
		super(context, workerParams);
		
		this.context = context;
	}

	@Override
	public c_2.a_2 q() {
		// listen for the phone's reply before asking it for the subscriptions
		x_2.d(context).r(ExternalKeywords.this);
		
		final HashMap<String, Object> hmExtras = new HashMap<>(1);
		hmExtras.put("_getsubscriptions", true);
		DownloadHelper.sendToPhone(context, hmExtras);
		
		// Returns without waiting for the reply. The keyword search starts later from the data
		// listener.
		return c_2.a_2.c();
	}

	@Override
	public void l(j_2 dataEvents) {
		for (i_2 event : dataEvents) {
			// Only events whose path contains "/watch" are considered.
			if (event.i().c().getPath().contains("/watch")) {
				final n_2 dataMap = o_2.a(event.i()).b();
				if (dataMap.a("_sendsubscriptions")) {
					final List<String> urls = new ArrayList<>();
					
					// The phone's list may be absent. Watchlist URLs are appended after it, and
					// duplicates are kept.
					if (dataMap.m("podcasts_rss_urls") != null) {
						urls.addAll(dataMap.m("podcasts_rss_urls"));
					}
					
					final SharedPreferences prefs = context.getSharedPreferences("watchlist", Context.MODE_PRIVATE);
					if (prefs.contains("watchlist_rss_urls")) {
						// The null default is never returned, because contains() was checked
						// first.
						urls.addAll(new ArrayList<>(prefs.getStringSet("watchlist_rss_urls", null)));
					}
					
					// An empty combined list skips the search.
					if (!urls.isEmpty()) {
						WearCastsUtils.runAsync(new KeywordSearchTask(context, urls), ExternalKeywords::ignoreResult);
					}
					
					// Reached only after a _sendsubscriptions reply. Other events leave the
					// registration as it is.
					x_2.d(context).u(ExternalKeywords.this);
				}
			}
		}
	}

	private static void ignoreResult(Void v) {}
}
