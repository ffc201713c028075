/*
 * Lists the stored playlists in a RecyclerView whose rows can be dragged to reorder, with an
 * action drawer that holds an add entry. The adapter gets this activity as its ItemDragListener,
 * so startDrag passes a row's ViewHolder to the ItemTouchHelper, whose ItemDragCallback wraps the
 * same adapter. Adding a playlist is premium-only: it stores the playlist, reloads the adapter's
 * list in place, and may offer once, through a yes/no dialog, to turn on auto download of items
 * not yet downloaded.
 */
package com.eldetor.wearcasts.Settings;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.eldetor.wearcasts.R;

import base.BaseActivity;

import f8.PlaylistAdapter;

import h8.ItemDragCallback;

import java.util.Objects;

import o8.AppActions;
import data.PlaylistStore;

import q8.ItemDragListener;
import q8.Prefs;

import utils.AppUtils;

public class SettingsPlaylistsSelectActivity extends BaseActivity implements ItemDragListener, MenuItem.OnMenuItemClickListener{
	private final Activity activity = this;
	private PlaylistAdapter adapter;
	private WearableActionDrawerView drawerView;
	/**
	 * Created in onCreate; startDrag relies on it, so no drag can start before then.
	 */
	private ItemTouchHelper itemTouchHelper;

	/**
	 * The yes button turns on pref_downloads_all_not_downloaded, syncs preferences, shows a saved
	 * toast and closes the dialog.
	 */
	private void confirmAutoDownload(Dialog dialog, View v){
		Prefs.put(activity, "pref_downloads_all_not_downloaded", true);
		AppActions.syncPreferences(activity);
		AppActions.showToast(activity, activity.getString(R.string.saved));
		dialog.dismiss();
	}

	private static void dismissDialog(Dialog dialog, View v){
		dialog.dismiss();
	}

	/**
	 * Both buttons close over the same Dialog, so either one dismisses it.
	 */
	private void showAutoDownloadDialog(){
		final View view = View.inflate(activity, R.layout.alert_dialog_yesno, null);
		final Dialog dialog = new Dialog(activity);

		((TextView) view.findViewById(R.id.alert_dialog_yesno_title)).setText(activity.getString(R.string.confirm_auto_download_playlist));
		view.findViewById(R.id.alert_dialog_yes).setOnClickListener((v) -> confirmAutoDownload(dialog, v));
		view.findViewById(R.id.alert_dialog_no).setOnClickListener((v) -> dismissDialog(dialog, v));

		dialog.setContentView(view);
		dialog.show();
	}

	@Override
	public void startDrag(RecyclerView.ViewHolder viewHolder){
		itemTouchHelper.startDrag(viewHolder);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_playlists_select);

		drawerView = findViewById(R.id.drawer_nav_organize_playlists);
		drawerView.setOnMenuItemClickListener(this);
		// The drawer starts in its peeking state, so a sliver of the action drawer is visible when
		// the screen opens.
		drawerView.getController().peekDrawer();

		final RecyclerView listView = findViewById(R.id.settings_playlists_select_list);
		((SimpleItemAnimator) Objects.requireNonNull(listView.getItemAnimator())).setSupportsChangeAnimations(false);
		listView.setLayoutManager( new LinearLayoutManager(this));
		adapter = new PlaylistAdapter(this, PlaylistStore.getPlaylists(this, true), this);
		listView.setAdapter(adapter);
		itemTouchHelper = new ItemTouchHelper(new ItemDragCallback(adapter));
		itemTouchHelper.attachToRecyclerView(listView);
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem){
		if(menuItem.getItemId() == R.id.menu_drawer_organize_playlists_add){
			if(AppUtils.isPremium(activity)){
				// The new playlist's position is one past the stored count, e.g. with 3 playlists
				// stored it is added at position 4.
				final int newPosition = (PlaylistStore.loadPlaylists(activity).size() + 1);
				PlaylistStore.addPlaylist(activity, newPosition);
				Prefs.put(activity, "refresh_vp", true);
				// The adapter's own list is refilled in place rather than replaced, so the adapter
				// and the drag callback keep working on the same list object.
				adapter.playlists.clear();
				adapter.playlists.addAll(PlaylistStore.getPlaylists(this, true));
				adapter.notifyDataSetChanged();
				AppActions.showToast(activity, getString(R.string.alert_playlist_added));

				// offer auto download only once, and only if it isn't already on
				if(!Prefs.getFlag(activity, "auto_download_alert_shown") && !Prefs.getFlag(activity, "pref_downloads_all_not_downloaded"))
					AppUtils.getHandler().postDelayed(()-> showAutoDownloadDialog(), 1500);

				// The flag is written at once, even when no dialog was posted because auto
				// download was already on, so the offer is never made on a later add.
				Prefs.put(activity, "auto_download_alert_shown", true);
			}else{
				AppUtils.showMessage(activity, activity.getString(R.string.premium_locked));
			}

			// Runs on both the premium and the locked branch, so the drawer closes either way.
			AppUtils.notifySettingsChanged(activity);
			AppActions.closeDrawer(drawerView);
		}

		// Returns false for every item, including the add entry.
		return false;
	}
}
