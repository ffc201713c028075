/*
 * Shows one web page in a WebView, chosen by the launching intent's action string, under a themed
 * toolbar whose title names the page. Six known actions each load a URL from string resources, and
 * a null action loads the tutorial page. Any other action loads nothing and sets no title. The
 * WebChromeClient swaps between the progress bar and the WebView until loading reaches 100.
 */
package com.eldetor.wearcasts.Activities;

import base.BaseActivity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.activity.EdgeToEdge;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;

import app.media.util.ThemeColors;

public final class TutorialActivity extends BaseActivity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);
		final MaterialToolbar toolbar = findViewById(R.id.tutorial_toolbar);
		setSupportActionBar(toolbar);
		DownloadHelper.applyTopInsets(toolbar);
		final int themeColor = ThemeColors.getHeaderColor(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		DownloadHelper.applyToolbarTheme(this, toolbar, getWindow(), themeColor);
		findViewById(R.id.tutorial_app_bar).setBackgroundColor(themeColor);
		final WebView webview = findViewById(R.id.webview);
		// The WebView is drawn on a hardware layer.
		webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
		final LinearProgressIndicator progressIndicator = findViewById(R.id.tutorial_progress_indicator);
		ThemeColors.tintDrawable(progressIndicator.getIndeterminateDrawable(), ThemeColors.getHeaderContrastColor(this));
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// At exactly 100 the page is shown; any lower progress hides the WebView behind
				// the progress bar.
				if (progress == 100) {
					progressIndicator.setVisibility(View.GONE);
					webview.setVisibility(View.VISIBLE);
				} else {
					progressIndicator.setVisibility(View.VISIBLE);
					webview.setVisibility(View.GONE);
				}
			}
		});
		webview.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				// Each clicked link is loaded into this same WebView.
				view.loadUrl(request.getUrl().toString());
				return false;
			}
		});
		// JavaScript is turned on before any URL is loaded.
		webview.getSettings().setJavaScriptEnabled(true);
		// Actions are compared in sequence; the first match picks both the title and the URL.
		if (getIntent().getAction() != null) {
			if (getIntent().getAction().equals("tips")) {
				setTitle(getString(R.string.tips));
				webview.loadUrl(getString(R.string.url_tips));
			} else if (getIntent().getAction().equals("premium_features")) {
				setTitle(getString(R.string.premium_features));
				webview.loadUrl(getString(R.string.url_premium_features));
			} else if (getIntent().getAction().equals("survey")) {
				setTitle(getString(R.string.survey));
				webview.loadUrl(getString(R.string.url_survey));
				// Opening the survey also stores the survey_opened flag in preferences.
				PrefsHelper.putValue(this, "survey_opened", Boolean.TRUE);
			} else if (getIntent().getAction().equals("faq_battery")) {
				setTitle(getString(R.string.faq));
				webview.loadUrl(getString(R.string.url_battery_faq));
			} else if (getIntent().getAction().equals("faq")) {
				setTitle(getString(R.string.faq));
				webview.loadUrl(getString(R.string.url_faq));
			} else if (getIntent().getAction().equals("privacy")) {
				setTitle(getString(R.string.privacy_policy));
				webview.loadUrl(getString(R.string.url_privacy));
			}
		} else {
			setTitle(getString(R.string.tutorial));
			webview.loadUrl(getString(R.string.url_tutorial));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up button closes the screen and consumes the event; other items go to the
		// superclass.
		if (id == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
