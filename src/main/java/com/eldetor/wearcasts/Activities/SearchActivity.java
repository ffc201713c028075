/*
 * Runs an episode search whose query is sent out with DownloadHelper.sendToPhone and whose results
 * come back over the Wearable data layer, then shows them in a swipeable, selectable list. A query
 * from the search view or from an ACTION_SEARCH intent goes into startSearch. That method shows
 * the progress bar, starts a timeout timer, sends the query, and one second later asks for
 * playlists. onDataChanged receives either the episode results, which cancel the timer and rebuild
 * the adapter, or the playlist list, which the add-to-playlist actions use. The data and
 * capability listeners are registered only between onResume and onPause.
 */
package com.eldetor.wearcasts.Activities;

import listeners.DragStartListener;

import base.BaseActivity;

import app.ui.adapters.ChoiceListAdapter;
import app.ui.adapters.EpisodeListAdapter3;

import android.app.Activity;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.download.DownloadHelper;

import app.task.BackgroundTask;

import com.google.android.gms.wearable.CapabilityClient;
import com.google.android.gms.wearable.CapabilityInfo;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import callbacks.SwipeCallback;

import app.dialog.AlertBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import app.media.util.DownloadUtils;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

/**
 * Acts as its own Wearable data and capability listener, and as the adapter's selection listener
 * through DragStartListener.
 */
public final class SearchActivity extends BaseActivity implements DataClient.OnDataChangedListener, DragStartListener, CapabilityClient.OnCapabilityChangedListener {

	final Activity activity = this;
	RecyclerView recyclerView;
	EpisodeListAdapter3 adapter;
	/**
	 * Timeout for the current search; it is cancelled by a new search, by onPause, or when results
	 * arrive.
	 */
	CountDownTimer timeoutTimer;
	ItemTouchHelper touchHelper;
	/**
	 * Holds the playlist chooser dialog so that its close button and its row clicks can dismiss
	 * it.
	 */
	AlertDialog dialog = null;
	ImageView emptyImageView;
	LinearLayout placeholderLayout;
	MaterialToolbar toolbar;
	LinearProgressIndicator progressIndicator;
	ConstraintLayout rootLayout;
	Resources res;
	/**
	 * Last trimmed query; it is shown again in the search view on every menu rebuild and is passed
	 * to SwipeCallback.
	 */
	String query;
	/**
	 * Playlists received from the data layer; they are kept across searches and copied into each
	 * new adapter.
	 */
	final List<Category> playlists = new ArrayList<>();
	int themeColor;
	/**
	 * Backing list handed to the adapter; it is cleared and refilled on each search result.
	 */
	final List<ItemInfo> episodes = new ArrayList<>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		res = getResources();
		setContentView(R.layout.activity_search);
		this.toolbar = findViewById(R.id.app_toolbar);
		setSupportActionBar(this.toolbar);
		themeColor = ThemeColors.getHeaderColor(activity);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(null);
		DownloadHelper.applyToolbarTheme(activity, this.toolbar, getWindow(), themeColor);
		emptyImageView = findViewById(R.id.empty_list_imageview);
		progressIndicator = findViewById(R.id.progress_indicator);
		rootLayout = findViewById(R.id.ui_container);
		recyclerView = findViewById(R.id.list);
		placeholderLayout = findViewById(R.id.placeholder_layout);
		// Change animations are turned off so that redraws from notifyDataSetChanged, such as
		// after a selection change, do not cross-fade the rows.
		final SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
		animator.setSupportsChangeAnimations(false);
		DownloadHelper.applyTopInsets(this.toolbar);
		DownloadHelper.applyBottomPaddingInsets(placeholderLayout);
		findViewById(R.id.app_bar).setBackgroundColor(themeColor);
		ThemeColors.tintDrawable(progressIndicator.getIndeterminateDrawable(), ThemeColors.getHeaderContrastColor(activity));
		// The background task reports a Boolean; only true goes on to process the launching
		// intent.
		WearCastsUtils.runAsync(new BackgroundTask(activity), (n) -> handleSearchReady((Boolean) n));
	}

	/**
	 * On false, only the placeholder stays visible and the list, empty image and progress bar are
	 * hidden.
	 */
	private void handleSearchReady(Boolean n) {
		if (n) {
			handleSearchIntent(getIntent());
			placeholderLayout.setVisibility(View.GONE);
		} else {
			placeholderLayout.setVisibility(View.VISIBLE);
			emptyImageView.setVisibility(View.GONE);
			progressIndicator.setVisibility(View.GONE);
			recyclerView.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Cleared first, so each rebuild triggered by invalidateOptionsMenu starts from the
		// freshly inflated menu.
		menu.clear();
		WearCastsUtils.inflateMenu(getMenuInflater(), R.menu.search_menu, menu);
		final ColorStateList list = DownloadHelper.getHeaderColorStateList(activity);
		// With 3 selected rows the toolbar reads "X 3" in action-mode style; with none the title
		// is cleared.
		int selectedItemCount = adapter != null ? adapter.selectedItems.size() : 0;

		if (selectedItemCount > 0) {
			toolbar.setTitle("X " + selectedItemCount);
			toolbar.setTitleTextAppearance(activity, R.style.Widget_Material3_Toolbar_ActionMode);
		} else {
			toolbar.setTitle(null);
			toolbar.setTitleTextAppearance(activity, R.style.Widget_Material3_Toolbar);
		}
		
		// Download stays visible only while hasPendingEpisodes finds an episode that has not
		// downloaded successfully.
		if (hasPendingEpisodes())
			menu.findItem(R.id.menu_download).setIconTintList(list).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		else
			menu.removeItem(R.id.menu_download);
		menu.findItem(R.id.menu_add_to_playlist).setIconTintList(list).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);

		final SearchManager manager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.search)
				.getActionView();
		// Restores the last query into the field without submitting it again.
		searchView.setQuery(query, false);
		searchView.setSearchableInfo(manager.getSearchableInfo(new ComponentName(activity, SearchActivity.class)));
		final String themeTextColor = ThemeColors.getContrastHexColor(themeColor);
		// The hint is wrapped in a font tag using the header's contrast colour, so it stays
		// readable on the themed toolbar.
		searchView.setQueryHint(Html.fromHtml("<font color=\"".concat(themeTextColor).concat("\">")
				.concat(getString(R.string.menu_search)).concat("</font>"), Html.FROM_HTML_MODE_LEGACY));
		// The search view is expanded and then has its focus dropped, so the keyboard does not
		// open on every menu rebuild.
		searchView.setIconified(false);
		searchView.clearFocus();
		searchView.setMaxWidth(600);
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String newText) {
				// Returning false leaves typing to the SearchView's default handling.
				return false;
			}

			@Override
			public boolean onQueryTextSubmit(String text) {
				// Returning true marks the submit as handled, so the SearchView does not also
				// launch the searchable ACTION_SEARCH intent.
				query = text.trim();
				startSearch();
				return true;
			}

		});
		// Without results, all bulk actions are removed; removing an item that is already gone,
		// such as download, has no effect.
		if (adapter == null || adapter.items.isEmpty()) {
			menu.removeItem(R.id.menu_download);
			menu.removeItem(R.id.menu_add_to_playlist);
			menu.removeItem(R.id.menu_share);
		}
		return true;
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleSearchIntent(intent);
	}
	
	void handleSearchIntent(final Intent intent) {
		// Only search intents start a search; any other action leaves the screen as it is.
		if (Objects.equals(intent.getAction(), Intent.ACTION_SEARCH)) {
			query = intent.getStringExtra(SearchManager.QUERY).trim();
			startSearch();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Empty fallback lists let the branches below run before any results exist.
		final List<ItemInfo> items = adapter != null ? adapter.items : new ArrayList<>();
		final List<ItemInfo> selectedItems = adapter != null ? adapter.selectedItems : new ArrayList<>();

		if (id == android.R.id.home) {
			finish();
		} else if (id == R.id.menu_download) {
			new AlertBuilder(this)
			.setMessage(activity.getString(selectedItems.isEmpty() ? R.string.dialog_download_question
						: R.string.dialog_download_selected_question))
					.setPositiveButton(activity.getString(R.string.dialog_yes), (dialog, which) -> {
						// Acts on the selected rows when there are any, otherwise on every listed
						// episode; the selection is then cleared and the rows and menu redrawn.
						DownloadHelper.downloadEpisodes(activity, selectedItems.isEmpty() ? items : selectedItems);
						selectedItems.clear();
						adapter.notifyDataSetChanged();
						invalidateOptionsMenu();
						WearCastsUtils.showSnackbar(rootLayout, activity.getString(R.string.alert_download_all_started));
					})
					.setNegativeButton(activity.getString(R.string.dialog_no), (dialog, which) -> {
						dialog.dismiss();
					})
					.show();
		} else if (id == R.id.menu_share) {
			DownloadHelper.shareEpisodes(activity, selectedItems.isEmpty() ? new ArrayList<>(items) : selectedItems);
			adapter.notifyDataSetChanged();
			invalidateOptionsMenu();
		} else if (id == R.id.menu_add_to_playlist) {
			// Playlists arrive only through onDataChanged, so until that reply comes the user sees
			// a hint instead.
			if (playlists.isEmpty()) {
				WearCastsUtils.showSnackbar(rootLayout, getString(R.string.alert_missing_playlist_info));
			} else {
				final List<ItemInfo> list = selectedItems.isEmpty() ? items : selectedItems;

				// With exactly one playlist, a selection is added at once, while the whole list
				// needs confirmation first; with several playlists a chooser dialog opens.
				if (playlists.size() == 1) {
					if (!selectedItems.isEmpty()) {
						DownloadHelper.addEpisodesToPlaylist(activity, list, playlists.get(0).getSortOrder());
						WearCastsUtils.showSnackbar(rootLayout,
								res.getQuantityString(R.plurals.alert_added_to_playlist_multiple2, list.size(),
										list.size(), playlists.get(0).getName()),
								2000);
						selectedItems.clear();
						adapter.notifyDataSetChanged();
						invalidateOptionsMenu();
					} else
						new AlertBuilder(this)
								.setMessage(activity.getString(R.string.dialog_add_to_playlist_specified, playlists.get(0).getName()))
								.setPositiveButton(activity.getString(R.string.dialog_yes), (dialog, which) -> {
									DownloadHelper.addEpisodesToPlaylist(activity, list, playlists.get(0).getSortOrder());
									WearCastsUtils.showSnackbar(rootLayout,
											res.getQuantityString(R.plurals.alert_added_to_playlist_multiple2,
													list.size(),
													list.size(), playlists.get(0).getName()),
											2000);
									selectedItems.clear();
									adapter.notifyDataSetChanged();
									invalidateOptionsMenu();
								})
								.setNegativeButton(activity.getString(R.string.dialog_no), (dialog, which) -> {
									dialog.dismiss();
								})
								.show();
				} else {
					final View v = WearCastsUtils.inflateView(activity, R.layout.dialog_item_chooser);
					final AlertBuilder builder = new AlertBuilder(this);
					builder.setView(v);
					v.findViewById(R.id.close_button).setOnClickListener((button) -> {
						dialog.dismiss();
					});
					final ListView listview = v.findViewById(R.id.listview);
					listview.setAdapter(new ChoiceListAdapter(activity, playlists));
					listview.setOnItemClickListener((parent, view, position, rowid) -> {
						final Category category = (Category) listview.getItemAtPosition(position);
						DownloadHelper.addEpisodesToPlaylist(activity, list, category.getSortOrder());
						// Only the chooser path stores the refresh_vp flag.
						PrefsHelper.putValue(activity, "refresh_vp", Boolean.TRUE);
						WearCastsUtils.showSnackbar(rootLayout,
								res.getQuantityString(R.plurals.alert_added_to_playlist_multiple2,
										list.size(),
										list.size(), category.getName()),
								2000);
						selectedItems.clear();
						adapter.notifyDataSetChanged();
						invalidateOptionsMenu();
						dialog.dismiss();
					});
					// Stored so the listeners above can close this dialog.
					dialog = builder.show();
				}
			}
		}

		// Every item, handled or not, is also passed to the superclass.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Asks for the playlist list; startSearch schedules this one second after sending the query.
	 */
	private void requestSearch() {
		DownloadHelper.requestPlaylists(activity);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Wearable.getDataClient(activity).addListener(this);
		Wearable.getCapabilityClient(this).addListener(this, Uri.parse("wear://"), 1);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancelled so the timeout cannot vibrate or show the placeholder while the screen is
		// paused.
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		Wearable.getDataClient(activity).removeListener(this);
		Wearable.getCapabilityClient(this).removeListener(this);
	}
	
	/**
	 * Any running timeout is replaced, the progress bar alone is shown, and the query map is sent.
	 * onDataChanged must cancel the timer before it finishes, or the placeholder appears.
	 */
	void startSearch() {
		if (timeoutTimer != null)
			timeoutTimer.cancel();
		// The timeout length comes from an integer resource; ticks come every 1000 ms, but only
		// onFinish does anything.
		final int defaultMillis = res.getInteger(R.integer.default_timeout);
		timeoutTimer = new CountDownTimer(defaultMillis, 1000) {
			@Override
			public void onFinish() {
				// No result arrived in time: the placeholder is shown, the progress bar and list
				// are hidden, and the device vibrates.
				placeholderLayout.setVisibility(View.VISIBLE);
				progressIndicator.setVisibility(View.GONE);
				recyclerView.setVisibility(View.GONE);
				WearCastsUtils.vibrate(activity);
			}

			@Override
			public void onTick(long millisUntilFinished) {
			}
		};
		timeoutTimer.start();
		emptyImageView.setVisibility(View.GONE);
		placeholderLayout.setVisibility(View.GONE);
		recyclerView.setVisibility(View.GONE);
		progressIndicator.setVisibility(View.VISIBLE);
		// Two entries: a flag marking this as the main search, and the query text.
		final HashMap<String, Object> data = new HashMap<>(2);
		data.put("_main_search", true);
		data.put("query", query);
		DownloadHelper.sendToPhone(activity, data);
		WearCastsUtils.hideKeyboard(activity);
		WearCastsUtils.getMainHandler().postDelayed(this::requestSearch, 1000);
	}

	@Override
	public void onCapabilityChanged(final CapabilityInfo capabilityInfo) {
		// Any connected node hides the placeholder; an empty node set shows it and vibrates.
		if (!capabilityInfo.getNodes().isEmpty())
			placeholderLayout.setVisibility(View.GONE);
		else {
			placeholderLayout.setVisibility(View.VISIBLE);
			WearCastsUtils.vibrate(this);
		}
	}

	@Override
	public void onSelectionChanged() {
		// Rebuilds the menu so the title count and the bulk actions follow the adapter's
		// selection.
		invalidateOptionsMenu();
	}

	/**
	 * Handles only events whose getType() equals 1 and whose path contains "/watch".
	 */
	@Override
	public void onDataChanged(DataEventBuffer dataEvents) {
		// Two kinds of map are read: one with the results key, which replaces the list, and one
		// with the playlists key, which replaces the playlist list.
		for (DataEvent event : dataEvents) {
			if (event.getType() == DataEvent.TYPE_CHANGED) {
				if (event.getDataItem().getUri().getPath().contains("/watch")) {

					DataMap map = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();

					if (map.containsKey("_sendsubscriptionepisodes")) {
						if (timeoutTimer != null)
							timeoutTimer.cancel();
						// The adapter is reset first, so an empty result leaves it null and the
						// next menu rebuild removes the bulk actions.
						adapter = null;
						episodes.clear();
						ArrayList<Integer> ids = map.getIntegerArrayList("episodes_ids");

						// A reply whose id list is missing or empty takes the empty-image branch;
						// otherwise the episodes are rebuilt from the map.
						if (ids != null && !ids.isEmpty()) {
							episodes.addAll(DownloadHelper.episodesFromState(activity, map));
							adapter = new EpisodeListAdapter3(activity, episodes, this);
							adapter.playlists.addAll(playlists);
							recyclerView.setAdapter(adapter);
							// The old helper is detached first so the list never has two swipe
							// handlers attached.
							if (touchHelper != null)
								touchHelper.attachToRecyclerView(null);
							touchHelper = new ItemTouchHelper(new SwipeCallback(activity, 0, adapter, query));
							touchHelper.attachToRecyclerView(recyclerView);
							recyclerView.setVisibility(View.VISIBLE);
							placeholderLayout.setVisibility(View.GONE);
							progressIndicator.setVisibility(View.GONE);
							emptyImageView.setVisibility(View.GONE);
						} else {
							// The empty result shows the no-episodes image with its own content
							// description.
							emptyImageView.setImageBitmap(BitmapFactory.decodeResource(res, R.raw.no_episodes_general));
							emptyImageView.setContentDescription(activity.getString(R.string.title_missing_list_items));
							emptyImageView.setVisibility(View.VISIBLE);
							placeholderLayout.setVisibility(View.GONE);
							progressIndicator.setVisibility(View.GONE);
							recyclerView.setVisibility(View.GONE);
						}
						invalidateOptionsMenu();
					} else if (map.containsKey("_sendplaylists")) {
						playlists.clear();
						playlists.addAll(DownloadHelper.readPlaylistsFiltered(map, false));

						// Keeps an existing adapter's playlist copy in step with the new list.
						if (adapter != null) {
							adapter.playlists.clear();
							adapter.playlists.addAll(playlists);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true at the first episode that DownloadUtils does not report as successful; an empty
	 * list gives false.
	 */
	boolean hasPendingEpisodes() {
		for (final ItemInfo info : episodes) {
			if (!DownloadUtils.isSuccessful(info))
				return true;
		}
		return false;
	}
}
