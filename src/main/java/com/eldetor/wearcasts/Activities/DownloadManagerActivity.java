/*
 * Shows the episode download queue as a list with a clock and an action drawer, and runs the bulk
 * actions cancel, restart, clear and clear failed on it. Each onResume loads the episodes off the
 * main thread, and onPlaylistLoaded puts them into one reused adapter, rebuilds the drawer menu
 * and picks either the list or the empty view. A restart, whether for all items or for one item
 * through retryAfterNetwork, goes through waitForHighBandwidth. That method requests a network
 * under a timeout, then either starts downloads directly or routes through the Bluetooth or Wi-Fi
 * settings screens, whose results come back through the two launchers. pendingPosition carries the
 * single-item case through this chain until startDownloads uses it up.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.wear.widget.CurvedTextView;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsDownloadsActivity;

import base.BaseActivity;

import utils.EpisodeStateUtils;

import tasks.NetworkSyncTask;
import g8.PeriodicSyncTask;
import adapters.PlaylistAdapter;

import java.util.List;
import java.util.Objects;

import o8.AppActions;

import com.eldetor.wearcastslibrary.DateUtils;
import q8.Episode;
import q8.Prefs;
import common.SystemServices;

import utils.AppUtils;
import t8.DownloadStatus;
import utils.HttpClient;

//****************************************************************************
//** Download Manager
//****************************************************************************
public final class DownloadManagerActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {
	/**
	 * Alias of this activity, used inside lambdas and the anonymous timer and callback, and read
	 * by HighBandwidthRetry in the same package.
	 */
	final Activity context = this;
	
	private WearableActionDrawerView drawer;
	/**
	 * Created on the first non-empty load and kept afterwards, so that reloads replace its
	 * contents instead of building a new adapter.
	 */
	private EpisodeStateUtils adapter;
	/**
	 * Read from the "auto_download" extra; when true, an empty queue closes the screen instead of
	 * showing the empty view.
	 */
	private boolean autoDownload;
	/**
	 * Row index to retry after the network wait; -1 means restart every episode with status 16.
	 */
	private int pendingPosition;
	
	private CurvedTextView clockView;
	private RecyclerView recyclerView;
	private NestedScrollView scrollView;
	private LinearLayoutManager layoutManager;
	
	/**
	 * The callback and timer of the network wait in progress, kept so that a new wait, onPause or
	 * onDestroy can stop it.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;
	private CountDownTimer highBandwidthTimer;
	
	private ActivityResultLauncher<Intent> wifiSettingsLauncher;
    private ActivityResultLauncher<Intent> bluetoothSettingsLauncher;
	
	//****************************************************************************
	//** onCreate
	//****************************************************************************
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		
		if (getIntent().getExtras()!=null)
			autoDownload = getIntent().getExtras().getBoolean("auto_download");
		
		clockView = findViewById(R.id.download_manager_clock);
		
		recyclerView = findViewById(R.id.download_manager_list);
		layoutManager = new LinearLayoutManager(context);
		recyclerView.setLayoutManager(layoutManager);
		((SimpleItemAnimator)Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
		recyclerView.setOnScrollChangeListener(this::onScrollChanged);
		
		drawer = findViewById(R.id.download_manager_drawer);
		drawer.setOnMenuItemClickListener(this);
		
		scrollView = findViewById(R.id.download_managerscrollview);
		// Starts in "all episodes" mode until retryAfterNetwork sets a row.
		pendingPosition = -1;
		
		// The prompt appears at most once: the flag set below blocks it afterwards, and it is
		// skipped when the Bluetooth setting is already on or DownloadStatus reports no errors.
		if (!Prefs.getBoolean(context, "download_manager_error_error_shown") && !Prefs.getBoolean(context, "pref_download_open_bluetooth_settings") && DownloadStatus.hasErrors(context)) {
			final View dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
			final Dialog dialog = new Dialog(context);
			
			((TextView)dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.confirm_bluetooth_settings));
			
			dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onConfirmBluetoothSettings(dialog, (View)v));
			dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissBluetoothPrompt(dialog, (View)v));
			
			dialog.setContentView(dialogView);
			dialog.show();
			
			Prefs.setValue(context, "download_manager_error_error_shown", true);
		}
        // Launchers must be registered before the activity is started, which is why this happens
        // in onCreate and not when the settings screens are opened.
        wifiSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onWifiSettingsResult);
        bluetoothSettingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::onBluetoothSettingsResult);
    }
	
	
	//****************************************************************************
	//** onResume
	//****************************************************************************
	@Override public void onResume() {
		super.onResume();
		// Reloads on every resume, so returning from settings or other screens shows the current
		// queue.
		loadDownloads();
		
		// The flag lives only while this screen is in the foreground; onPause removes it.
		Prefs.setValue(context, "download_manager_active", true);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	//****************************************************************************
	//** onPause
	//****************************************************************************
	@Override public void onPause() {
		super.onPause();
		
		// Stops a pending network request, so its onAvailable cannot fire while the screen is
		// paused; the timer keeps running until onDestroy.
		AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
		
		Prefs.remove(context, "download_manager_active");
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		// Drops the adapter's queued refresh work; onPlaylistLoaded restarts it through
		// startRefreshing on the next resume.
		if (adapter!=null)
			adapter.handler.removeCallbacksAndMessages(null);
	}
	
	
	//****************************************************************************
	//** onDestroy
	//****************************************************************************
	@Override protected void onDestroy() {
		super.onDestroy();
		
		// A network wait left running would open its prompt or the Wi-Fi settings after the
		// screen has gone.
		if (highBandwidthTimer!=null)
			highBandwidthTimer.cancel();
	}
	
	
	//****************************************************************************
	//** onMenuItemClick
	//****************************************************************************
	@Override public boolean onMenuItemClick(MenuItem menuItem) {
		final int itemId = menuItem.getItemId();
		View dialogView;
		Dialog dialog;
		
		// The four destructive actions ask yes/no first, while settings and Bluetooth act at once.
		if (itemId == R.id.menu_download_manager_cancel_all) {
			dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
			dialog = new Dialog(this);
			((TextView)dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.alert_downloads_cancel_all));
			
			dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissCancelAll(dialog, (View)v));
			dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onCancelAllConfirmed(dialog, (View)v));
			
			dialog.setContentView(dialogView);
			dialog.show();
		}
		else if (itemId == R.id.menu_download_manager_settings) {
			startActivity(new Intent(context, SettingsDownloadsActivity.class));
		}
		else if (itemId == R.id.menu_open_bluetooth) {
			AppActions.openBluetoothSettings(context);
		}
		else if (itemId == R.id.menu_download_manager_restart_all) {
			dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
			dialog = new Dialog(this);
			((TextView)dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.alert_downloads_restart_all));
			
			dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissRestartAll(dialog, (View)v));
			dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onRestartAllConfirmed(dialog, (View)v));
			
			dialog.setContentView(dialogView);
			dialog.show();
		}
		else if (itemId == R.id.menu_download_manager_clear_all) {
			dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
			dialog = new Dialog(this);
			((TextView)dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.alert_downloads_clear_all));
			
			dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissClearAll(dialog, (View)v));
			dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onClearAllConfirmed(dialog, (View)v));
			
			dialog.setContentView(dialogView);
			dialog.show();
		}
		else if (itemId == R.id.menu_download_manager_clear_failed) {
			dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
			dialog = new Dialog(this);
			((TextView)dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.alert_downloads_clear_failed));
			
			dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissClearFailed(dialog, (View)v));
			dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onClearFailedConfirmed(dialog, (View)v));
			
			dialog.setContentView(dialogView);
			dialog.show();
		}
		
		// Runs for every item, including an unknown id, and the click always counts as consumed.
		AppActions.closeDrawer(drawer);
		AppUtils.vibrate(context);
		
		return true;
	}
	
	
	//****************************************************************************
	//** updateMenu
	//****************************************************************************
	public void updateMenu(List<Episode> episodes) {
		final Menu menu = drawer.getMenu();
		MenuItem menuItem;
		
		// The menu is rebuilt from scratch on each load, so items appear and disappear as errors
		// and episodes change.
		menu.clear();
		
		// The order values 1, 20, 30, 35, 40 and 50 fix the positions, whichever items are added;
		// for example, with errors but no episodes the drawer reads cancel all, restart all, clear
		// failed, then Bluetooth if available, then settings.
		menuItem = menu.add(Menu.NONE, R.id.menu_download_manager_cancel_all, 1, context.getString(R.string.menu_title_download_manager_cancel_all));
		menuItem.setIcon(R.drawable.ic_action_drawer_download_manager_cancel);
		
		if (DownloadStatus.hasErrors(context)) {
			menuItem = menu.add(Menu.NONE, R.id.menu_download_manager_restart_all, 20, context.getString(R.string.menu_title_download_manager_restart_all));
			menuItem.setIcon(R.drawable.ic_action_drawer_download_manager_restart);
			
			menuItem = menu.add(Menu.NONE, R.id.menu_download_manager_clear_failed, 30, context.getString(R.string.menu_title_download_manager_clear_failed));
			menuItem.setIcon(R.drawable.ic_action_drawer_download_manager_failed);
		}
		
		if (episodes.size()>0) {
			menuItem = menu.add(Menu.NONE, R.id.menu_download_manager_clear_all, 35, context.getString(R.string.menu_title_download_manager_clear_all));
			menuItem.setIcon(R.drawable.ic_action_drawer_download_manager_cancel_all);
		}
		
		if (AppUtils.canOpenBluetooth(context)) {
			menuItem = menu.add(Menu.NONE, R.id.menu_open_bluetooth, 40, context.getString(R.string.menu_drawer_open_bluetooth));
			menuItem.setIcon(R.drawable.ic_action_episode_open_bluetooth);
		}
		
		menuItem = menu.add(Menu.NONE, R.id.menu_download_manager_settings, 50, context.getString(R.string.menu_title_download_manager_settings));
		menuItem.setIcon(R.drawable.ic_menu_settings);
	}
	
	
	//****************************************************************************
	//** loadDownloads
	//****************************************************************************
	public void loadDownloads() {
		// The spinner shows only on the first load; later reloads refresh the existing list
		// silently.
		if (adapter==null)
			findViewById(R.id.download_manager_progress).setVisibility(View.VISIBLE);
			
		// PlaylistAdapter runs in the background and hands its episode list to onPlaylistLoaded.
		AppUtils.executeAsync(new PlaylistAdapter(context), this::onPlaylistLoaded);
	}
	
	
	//****************************************************************************
	//** onPlaylistLoaded
	//****************************************************************************
	private void onPlaylistLoaded(List<Episode> episodes) {
		if (episodes.size()>0) {
			if (adapter==null) {
				adapter = new EpisodeStateUtils(context, episodes, drawer);
				recyclerView.setAdapter(adapter);
			}
			else {
				// Clears and refills the list in place because the adapter holds this same list
				// object, which startDownloads also reads.
				adapter.episodes.clear();
				adapter.episodes.addAll(episodes);
				adapter.notifyDataSetChanged();
			}
			
			// The clock is shown only while the first row is visible, the same rule
			// onScrollChanged applies.
			clockView.setVisibility(layoutManager.findFirstVisibleItemPosition() == 0 ? View.VISIBLE : View.GONE);
			recyclerView.setVisibility(View.VISIBLE);
			recyclerView.requestFocus();
			
			scrollView.setVisibility(View.GONE);
		}
		else {
			// With an empty queue, an auto-download launch simply closes; a manual launch shows
			// the empty view.
			if (autoDownload) {
				finish();
			}
			else {
				recyclerView.setVisibility(View.GONE);
				scrollView.setVisibility(View.VISIBLE);
				
				clockView.setVisibility(View.VISIBLE);
			}
		}
		
		// Restarts refreshing even when the list is now empty, as long as an adapter was created
		// earlier.
		if (adapter!=null)
			adapter.startRefreshing();
		
		findViewById(R.id.download_manager_progress).setVisibility(View.GONE);
			
		
		updateMenu(episodes);
		
		clockView.setText(DateUtils.getCurrentTime());
	}
	
	
	//****************************************************************************
	//** retryAfterNetwork
	//****************************************************************************
	public void retryAfterNetwork(int position) {
		// The row index is used later in startDownloads; it must still index adapter.episodes when
		// the wait ends.
		pendingPosition = position;
		waitForHighBandwidth();
	}
	
	
	//****************************************************************************
	//** waitForHighBandwidth
	//****************************************************************************
	private void waitForHighBandwidth() {
		// The resource gives seconds; for example, 30 yields a 30000 ms timer with a tick every
		// second.
		int timeout = 1000 * getResources().getInteger(R.integer.network_connection_timout_seconds);
		
		// Tears down any earlier wait first, so only one callback and one timer are ever active.
		AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
		if (highBandwidthTimer!=null)
			highBandwidthTimer.cancel();
		
		final CountDownTimer timer = new CountDownTimer(timeout, 1000) {
            public void onTick(long millisUntilFinished) {}

            public void onFinish() {
				AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);

				// When the timer expires but some connection exists, the path continues as if a
				// network had arrived; without any connection the user is sent to add a Wi-Fi
				// network.
				if (HttpClient.isConnected(context)) {
					openBluetoothSettings();
				}
				else {
					// With auto-connect on, the code goes straight to Wi-Fi settings; otherwise it
					// asks first.
					if (Prefs.getBoolean(context, "pref_high_bandwidth_auto_connect_network")) {
						wifiSettingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
					}
					else {
						try {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

							final View dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
							final Dialog dialog = new Dialog(context);

							((TextView) dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(getString(R.string.alert_episode_network_notfound));

							dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> showDisableAutoConnectPrompt(dialog, (View) v));
							dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> dismissNotFoundPrompt(dialog, (View) v));

							dialog.setContentView(dialogView);
							dialog.show();
							
							AppUtils.vibrate(context);
						}
						catch (Exception ex) {
							wifiSettingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
						}
					}

				}
            }

            // The "yes" answer on the not-found prompt leads to a second question about
            // auto-connect; either answer there ends in Wi-Fi settings, and saying yes also stores
            // the preference.
            private void showDisableAutoConnectPrompt(Dialog notFoundDialog, View view) {
            	View dialogView = View.inflate(context, R.layout.alert_dialog_yesno, null);
            	Dialog dialog = new Dialog(context);

				((TextView) dialogView.findViewById(R.id.alert_dialog_yesno_title)).setText(context.getString(R.string.alert_episode_network_notfound_disable_prompt));

				dialogView.findViewById(R.id.alert_dialog_yes).setOnClickListener(v -> onEnableAutoConnect(dialog, (View) v));
				dialogView.findViewById(R.id.alert_dialog_no).setOnClickListener(v -> onOpenWifiSettings(dialog, (View) v));

				dialog.setContentView(dialogView);
				dialog.show();

				AppUtils.vibrate(context);
				
				notFoundDialog.dismiss();
			}

			private void onOpenWifiSettings(Dialog dialog, View view) {
				wifiSettingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
				dialog.dismiss();
			}

			private void onEnableAutoConnect(Dialog dialog, View view) {
				Prefs.setValue(context, "pref_high_bandwidth_auto_connect_network", true);
				AppUtils.vibrate(context);
					
				wifiSettingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
				dialog.dismiss();
			}
        };
        
		// requestNetwork callbacks do not run on the main thread, which is why the downloads it
		// may start go through startDownloadsOnUiThread.
		networkCallback = new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// A network arriving first cancels the timer, so onFinish does not run a second
				// path.
				AppActions.unregisterNetworkCallback(SystemServices.getInstance().getConnectivityManager(context), networkCallback);
				timer.cancel();
				openBluetoothSettings();
			}
		};
		
		// Stored before the request is made, so that onDestroy can cancel the timer even if the
		// callback fires at once.
		highBandwidthTimer = timer;
		SystemServices.getInstance().getConnectivityManager(context)
			.requestNetwork(AppActions.buildNetworkRequest(context), networkCallback);
		
		timer.start();
	}
	
	
	//****************************************************************************
	//** onScrollChanged
	//****************************************************************************
	private void onScrollChanged(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
		clockView.setVisibility(layoutManager.findFirstVisibleItemPosition() == 0 ? View.VISIBLE : View.GONE);
	}
	
	
	//****************************************************************************
	//** startDownloads
	//****************************************************************************
	private void startDownloads() {
		if (adapter!=null) {
			// Copied locally because the lambda below needs the value, and the field is reset
			// right after.
			int position = pendingPosition;
			List<Episode> episodes = adapter.episodes;
			
			// A single-row retry syncs only that episode and redraws only its row; otherwise every
			// episode with status 16 is synced and the whole list is reloaded.
			if (position > -1) {
				Episode episode = episodes.get(position);
				AppUtils.executeAsync(new NetworkSyncTask(context, episode), result -> refreshItem(position));
				// Resets the field, so the next restart without a row goes back to "all" mode.
				pendingPosition = -1;
			}
			else {
				for (Episode episode : episodes) {
					if (episode.getDownloadStatus() == 16)
						AppUtils.executeAsync(new NetworkSyncTask(context, episode), DownloadManagerActivity::ignoreResult);
				}
				loadDownloads();
			}
		}
	}
	
	
	//****************************************************************************
	//** startDownloadsOnUiThread
	//****************************************************************************
	void startDownloadsOnUiThread() {
		// Reachable from the network callback and the handler-driven HighBandwidthRetry, so it is
		// marshalled onto the UI thread.
		runOnUiThread(this::startDownloads);
	}
	
	/**
	 * Redraws just the retried row once its sync task returns.
	 */
	private void refreshItem(int position) {
		adapter.notifyItemChanged(position);
    }

    private static void ignoreResult(Void result) {
    }

	
	//****************************************************************************
	//** openBluetoothSettings
	//****************************************************************************
	private void openBluetoothSettings() {
		// With Bluetooth on, the Bluetooth settings screen opens first, and downloads start only
		// from onBluetoothSettingsResult; with Bluetooth off, downloads start at once.
		if (AppActions.isBluetoothEnabled(context)) {
            bluetoothSettingsLauncher.launch(new Intent("android.settings.BLUETOOTH_SETTINGS"));
            
			AppUtils.vibrate(context);
		}
		else {
			startDownloadsOnUiThread();
		}
	}
	
	
	//****************************************************************************
	//** dismissNotFoundPrompt
	//****************************************************************************
	private static void dismissNotFoundPrompt(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onConfirmBluetoothSettings
	//****************************************************************************
	private void onConfirmBluetoothSettings(Dialog dialog, View view) {
		// Turning this setting on also stops the onCreate prompt from being shown again.
		Prefs.setValue(context, "pref_download_open_bluetooth_settings", true);
		
		AppActions.showMessage(context, getString(R.string.saved));
		
		dialog.dismiss();
	}

	private static void dismissBluetoothPrompt(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** dismissRestartAll
	//****************************************************************************
	private static void dismissRestartAll(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onRestartAllConfirmed
	//****************************************************************************
	private void onRestartAllConfirmed(Dialog dialog, View view) {
		// Restart all takes the same network wait as a single retry, with pendingPosition still
		// -1.
		waitForHighBandwidth();
		
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** dismissCancelAll
	//****************************************************************************
	private static void dismissCancelAll(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onCancelAllConfirmed
	//****************************************************************************
	private void onCancelAllConfirmed(Dialog dialog, View view) {
		// Large queues (more than 20 items) get a toast because the background task may take a
		// while.
		if (adapter!=null && adapter.episodes.size()>20) {
			AppUtils.showToast(context, getString(R.string.cancelling));
		}
		
		// Cancel, clear all and clear failed run the same task class, differing only in its two
		// flags.
		AppUtils.executeAsync(new PeriodicSyncTask(context, true, false), this::onCancelAllDone);
		
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onCancelAllDone
	//****************************************************************************
	private void onCancelAllDone(Boolean result) {
		// Closes only when no status 16 downloads remain; otherwise it reloads after 3.5 s to show
		// what is left.
		if (DownloadStatus.countByStatus(context, 16)==0) {
			AppUtils.showToast(context, getString(R.string.alert_downloads_all_cancelled_confirm));
			AppUtils.vibrate(context);
			finish();
		}
		else {
			AppUtils.getMainHandler().postDelayed(this::loadDownloads, 3500);
		}
	}
	
	
	
	//****************************************************************************
	//** dismissClearAll
	//****************************************************************************
	private static void dismissClearAll(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onClearAllConfirmed
	//****************************************************************************
	private void onClearAllConfirmed(Dialog dialog, View view) {
		if (adapter!=null && adapter.episodes.size()>20) {
			AppUtils.showToast(context, getString(R.string.processing));
		}
		
		AppUtils.executeAsync(new PeriodicSyncTask(context, true, true), this::onClearAllDone);
		
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onClearAllDone
	//****************************************************************************
	private void onClearAllDone(Boolean result) {
		// Closes unconditionally; the task result is not checked.
		AppUtils.showToast(context, getString(R.string.alert_downloads_all_cleared));
		AppUtils.vibrate(context);
		finish();
	}
		
	
	//****************************************************************************
	//** dismissClearFailed
	//****************************************************************************
	private static void dismissClearFailed(Dialog dialog, View view) {
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onClearFailedConfirmed
	//****************************************************************************
	private void onClearFailedConfirmed(Dialog dialog, View view) {
		if (adapter!=null && adapter.episodes.size()>20) {
			AppUtils.showToast(context, getString(R.string.processing));
		}
		
		AppUtils.executeAsync(new PeriodicSyncTask(context, false, true), this::onClearFailedDone);
		
		dialog.dismiss();
	}
	
	
	//****************************************************************************
	//** onClearFailedDone
	//****************************************************************************
	private void onClearFailedDone(Boolean result) {
		// Same pattern as onCancelAllDone: close when nothing failed remains, otherwise reload
		// after 3.5 s.
		if (!DownloadStatus.hasFailedDownloads(context)) {
			AppUtils.showToast(context, getString(R.string.alert_downloads_all_failed_cleared));
			AppUtils.vibrate(context);
			finish();
		}
		else {
			AppUtils.getMainHandler().postDelayed(this::loadDownloads, 3500);
		}
	}
	
	
	//****************************************************************************
	//** onBluetoothSettingsResult
	//****************************************************************************
	private void onBluetoothSettingsResult(ActivityResult result) {
		// The result code is ignored, and the code always waits for a high-bandwidth link before
		// starting.
		Handler handler = AppUtils.getMainHandler();
		// A one-element array, so the retry runnable can increment the count across reposts.
		int timeoutAttempts[] = {0};
		
		// This resource value is compared with the retry's attempt count to decide whether to show
		// the failure toast.
		int highBandwidthTimeoutAttempts = context.getResources().getInteger(R.integer.high_bandwidth_timeout_seconds);
		
		handler.post(new HighBandwidthRetry(this, timeoutAttempts, handler, highBandwidthTimeoutAttempts));
	}
	
	
	//****************************************************************************
	//** onWifiSettingsResult
	//****************************************************************************
    private void onWifiSettingsResult(ActivityResult result) {
		// Only a confirmed Wi-Fi change continues; backing out leaves the downloads unstarted.
		if (result.getResultCode() == Activity.RESULT_OK) {
			openBluetoothSettings();
		}
	}
}
