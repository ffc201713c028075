/*
 * Lists the playlists in a RecyclerView and lets them be reordered by drag through an
 * ItemTouchHelper. The adapter starts each drag by calling back into onStartDrag. The action
 * drawer's add item appends a playlist for premium users and may offer a one-time download-all
 * dialog. A CountDownTimer finishes the screen after the settings_inactive number of minutes. It
 * is restarted in onResume and cancelled in onPause.
 */
package com.eldetor.wearcasts.Settings;

import f8.PlaylistAdapter;

import app.melvatra.SwipeDragCallback;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;

import base.BaseSettingsActivity;

import app.ui.binding.PlaylistRepository;
import app.ui.binding.UiHelper;

import listeners.DragStartListener;
import store.PrefsStore;

import utils.AppUtils;

public final class SettingsPlaylistsOrganize extends BaseSettingsActivity implements DragStartListener, MenuItem.OnMenuItemClickListener {
	final Activity activity = this;
	private PlaylistAdapter adapter;
	private WearableActionDrawerView actionDrawer;
	private ItemTouchHelper touchHelper = null;
	/**
	 * Created in onCreate before onResume first starts it.
	 */
	CountDownTimer finishTimer;
	
	
	/**
	 * Returns false so the event is not consumed and the list still handles it after the drawer
	 * closes.
	 */
	private boolean closeDrawerOnTouch(View view, MotionEvent event) {
		if (this.actionDrawer.isOpened() || this.actionDrawer.isPeeking()) {
			this.actionDrawer.getController().closeDrawer();
		}
		
		return false;
	}
	
	
	/**
	 * Turns on downloading of everything not yet downloaded, shows a 5000 toast whose text depends
	 * on premium status, then closes the dialog.
	 */
	private void onConfirmDownloadAll(Dialog dialog, View v) {
		PrefsStore.put(activity, "pref_downloads_all_not_downloaded", true);
		UiHelper.refreshWidgets(activity);
		
		UiHelper.showTimedToast(activity, this.activity.getString(AppUtils.isPremium(this.activity) ? R.string.auto_download_alert_all : R.string.auto_download_alert_all_most_recent), 5000);
		
		dialog.dismiss();
	}
	
	
	private void showDownloadAllDialog() {
		final View dialogView = AppUtils.inflateLayout(activity, R.layout.dialog);
		final Dialog dialog = new Dialog(activity);
		
		final TextView questionText = ((TextView) dialogView.findViewById(R.id.dialogQuestion));
	    
	    questionText.setText(this.activity.getString(AppUtils.isPremium(this.activity) ? R.string.auto_downloaded_all_question : R.string.auto_downloaded_all_question_basic));
	    
	    dialogView.findViewById(R.id.dialogMessageScroll).setVisibility(View.VISIBLE);
	    
	    //set button listeners
	    dialogView.findViewById(R.id.dialogButtonYes).setOnClickListener((v) -> this.onConfirmDownloadAll(dialog, v));
	    dialogView.findViewById(R.id.dialogButtonNo).setOnClickListener((v) -> dismissDialog(dialog, v));

	    dialog.setContentView(dialogView);
	    dialog.show();
	}
	
	
	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		// The new count is the current size plus one; for example, 3 playlists become 4. The
		// adapter's list is then cleared and refilled from the repository, so it shows the added
		// playlist.
		if (menuItem.getItemId() == R.id.menu_add) {
			if (AppUtils.isPremium(this.activity)) {
				int count = PlaylistRepository.getPlaylists(this.activity).size() + 1;
				
				PlaylistRepository.setPlaylistCount(this.activity, count);
				PrefsStore.put(activity, "refresh_vp", true);
				
				adapter.playlists.clear();
				adapter.playlists.addAll(PlaylistRepository.loadPlaylists(this, true));
				adapter.notifyDataSetChanged();
				
				UiHelper.showToast(this.activity, this.getString(R.string.playlist_added));
				
				// The dialog is offered only if the alert was never shown and download-all is not
				// already on. It is posted 1500 after the add. The flag written below on every add
				// makes later adds skip it.
				if (!PrefsStore.getBoolean(activity, "auto_download_alert_shown") && !PrefsStore.getBoolean(activity, "pref_downloads_all_not_downloaded")) {
					AppUtils.getMainHandler().postDelayed(() -> this.showDownloadAllDialog(), 1500);
				}
				
				PrefsStore.put(activity, "auto_download_alert_shown", true);
			}
			else {
				AppUtils.showToast(this.activity, this.activity.getString(R.string.premium_mode_setting));
			}
			
			//notify ui changed
			AppUtils.notifySettingsChanged(activity);
			
			// Close the Drawer
			UiHelper.closeDrawer(this.actionDrawer);
		}
		
		// Returns false in every case, including after handling the add item.
		return false;
	}
	
	
	@Override
	public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Reached through the method reference passed to the adapter in onCreate, after
        // touchHelper has been attached.
        touchHelper.startDrag(viewHolder);
    }
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		this.setContentView(R.layout.settings_playlist_activity);
		
		// The duration is settings_inactive minutes; for example, 2 gives 120000 ms. onTick is
		// empty, so only onFinish acts.
		this.finishTimer = new CountDownTimer(60000L * this.getResources().getInteger(R.integer.settings_inactive), 60000L) {
			
			
			@Override
			public void onTick(long millisUntilFinished) {
				
			}
			
			@Override
			public void onFinish() {
				activity.finish();
			}
		};
		
		this.actionDrawer = this.findViewById(R.id.player_action_drawer);
		this.actionDrawer.setOnMenuItemClickListener(this);
		this.actionDrawer.getController().peekDrawer();
		this.actionDrawer.setBackgroundColor(UiHelper.getBackgroundColor(this.activity));

		RecyclerView rv = this.findViewById(R.id.settings_string_list);
		
		//fixes the blinking when notifyItemChanged
		((SimpleItemAnimator) rv.getItemAnimator()).setSupportsChangeAnimations(false);
		
		rv.requestFocus();
		// Any generic motion over the list, such as rotary input, closes an open or peeking
		// drawer.
		rv.setOnGenericMotionListener((v, motionEvent) -> this.closeDrawerOnTouch(v,motionEvent));
		
		adapter = new PlaylistAdapter(this, PlaylistRepository.loadPlaylists(this, true), this::onStartDrag);
		rv.setAdapter(adapter);
        
		touchHelper = new ItemTouchHelper(new SwipeDragCallback(adapter));
        touchHelper.attachToRecyclerView(rv);
	}
	
	
	private static void dismissDialog(Dialog dialog, View v) {
		dialog.dismiss();
	}
	
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (this.finishTimer != null) {
			this.finishTimer.cancel();
		}
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (this.finishTimer != null) {
			// start() runs the full duration again from now, so each return to the screen resets
			// the inactivity countdown.
			this.finishTimer.start();
		}
	}
}
