/*
 * Adapts an in-memory episode list to RecyclerView rows and turns row and toolbar taps into
 * downloads, playlist additions, subscriptions, mark-played requests and playback. Most actions
 * either call DownloadHelper directly or build a key/value map and pass it to
 * DownloadHelper.sendToPhone. Permission-gated actions first hand a BackgroundTask to runAsync and
 * branch on the Boolean it delivers. The episodes list drives the rows, and selectedEpisodes
 * mirrors each item's owned flag. unfilteredEpisodes keeps the pre-search list from the first
 * submitted search until exitSearch restores it, while SearchResultsRunnable swaps filtered
 * results in; playback state arrives through a MediaBrowserCompat connection whose controller
 * callback updates single rows in place.
 */
package app.ui.adapters;

import app.melvatra.PodcastDialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.eldetor.wearcasts.Activities.TutorialActivity;
import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaPlayerService;
import com.eldetor.wearcastslibrary.Category;
import com.eldetor.wearcastslibrary.DateUtils;
import com.eldetor.wearcastslibrary.ExpandableTextView;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.FeedListCache;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;

import app.dialog.AlertBuilder;

import app.download.DownloadHelper;
import app.download.SubscriptionStore;

import app.task.BackgroundTask;
import app.task.LoadStationTask;

import app.media.util.AppFiles;
import app.media.util.ArtworkLoader;
import app.media.util.DownloadUtils;
import app.media.util.PlaybackStates;
import app.media.util.TextHelper;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;

import app.viewmodel.PlaybackViewModel;

import listeners.DragStartListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public final class EpisodeListAdapter2 extends RecyclerView.Adapter {

	/**
	 * Runs when the search field reports an editor action; only IME_ACTION_DONE does anything.
	 * Every path returns false, so the event is never marked consumed, even after a search has
	 * been queued.
	 */
	private boolean onSearchSubmitted(TextView view, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			// A null Editable yields a null query, which TextUtils.isEmpty treats like an empty
			// one and routes to the error toast.
			searchQuery = (searchInput.getText() != null ? searchInput.getText().toString().trim() : null);

			if (TextUtils.isEmpty(searchQuery)) {
				WearCastsUtils.showToast(context, context.getString(R.string.search_value_required));
				WearCastsUtils.focusAndShowKeyboard(context, searchInput);
				return false;
			} else {
				// The list is hidden and the spinner shown until SearchResultsRunnable runs; with
				// no results the list stays hidden and the empty image appears instead.
				loadingIndicator.setVisibility(View.VISIBLE);
				emptyImage.setVisibility(View.GONE);
				
				recyclerView.setVisibility(View.GONE);
				
				// Only the first search of a session takes the backup, so later searches filter
				// the full list rather than the previous results. Example: 10 episodes, searching
				// news leaves 3, then searching talk still scans all 10 from unfilteredEpisodes.
				if (unfilteredEpisodes == null) {
					unfilteredEpisodes = new ArrayList<>(episodes.size());
					unfilteredEpisodes.addAll(episodes);
				}

				List<ItemInfo> results = new ArrayList<>();
				
				// Matching is a case-insensitive substring test on the title, falling back to the
				// author; the else-if adds an item matching both only once, and items with neither
				// field set are skipped.
				for (ItemInfo item : (List<ItemInfo>) unfilteredEpisodes) {
					if (!TextUtils.isEmpty(item.getTitle()) && item.getTitle().toLowerCase().contains(searchQuery.trim().toLowerCase())) {
						results.add(item);
					} else if (!TextUtils.isEmpty(item.getAuthor()) && item.getAuthor().toLowerCase().contains(searchQuery.trim().toLowerCase())) {
						results.add(item);
					}
				}

				// Results are applied 1.5 seconds later on the main handler by
				// SearchResultsRunnable, which either replaces the rows or shows the empty image.
				WearCastsUtils.getMainHandler().postDelayed(new SearchResultsRunnable(this, results), 1500L);
			}
		}
		
		return false;
	}
	
	// search episodes by title or description
	
	private void openSearchMode(View view) {
		// Swaps the toolbar into search mode, hiding the count, search, download, spinner and
		// empty image, and showing the close button and an emptied input. The play-all and
		// playlist buttons are left as they are.
		countText.setVisibility(View.GONE);
		searchButton.setVisibility(View.GONE);
		downloadButton.setVisibility(View.GONE);
		loadingIndicator.setVisibility(View.GONE);
		emptyImage.setVisibility(View.GONE);
		closeSearchButton.setVisibility(View.VISIBLE);
		searchInput.setVisibility(View.VISIBLE);
		searchInput.setText(null);
		
		WearCastsUtils.focusAndShowKeyboard(context, searchInput);

		// The editor listener is set again on every open, replacing the previous one, so
		// onSearchSubmitted is the only handler for the DONE action.
		searchInput.setOnEditorActionListener((textView, i, keyEvent) -> onSearchSubmitted(textView, i, keyEvent));
	}

	/**
	 * Bound to the clear-selection button; hands the current selection to
	 * DownloadHelper.shareEpisodes, then refreshes the toolbar and all rows. With nothing selected
	 * it does nothing. The selection list is not cleared in this method.
	 */
	private void deleteSelectedEpisodes(View view) {
		if (!selectedEpisodes.isEmpty()) {
			DownloadHelper.shareEpisodes(context, selectedEpisodes);

			updateCountAndVisibility();
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Copy of the full list taken on the first submitted search; null outside search mode, and
	 * copied back and set to null by exitSearch.
	 */
	public List unfilteredEpisodes;
	/**
	 * Fixed to 0 by the list-layout constructor and taken from subCode by the activity
	 * constructor. A value of 0 enables the toolbar updates in updateCountAndVisibility; values
	 * above 0 enable paging and long-press playback.
	 */
	public final int podcastId;
	final RecyclerView recyclerView;
	/**
	 * Trimmed query of the last submitted search, or null when not searching; while non-empty it
	 * changes toolbar visibility, suppresses paging in bindEpisode and is sent with mark-played
	 * requests.
	 */
	String searchQuery;
	/**
	 * The toolbar views below are found in listLayout by the first constructor and set to null by
	 * the second, so any method touching them needs an adapter built by the first constructor.
	 */
	final TextView countText;
	final ImageView searchButton;
	final ImageView emptyImage;
	final ImageView listIcon;
	final ImageView clearSelectionButton;
	final ImageView downloadButton;
	final ImageView closeSearchButton;
	final ImageView addPlaylistButton;
	final View rootView;
	/**
	 * Receives onSelectionChanged from toggleSelection; when null, long presses never start a
	 * selection.
	 */
	final DragStartListener listener;
	/**
	 * Built lazily by refreshMediaBrowser and set back to null when it must be rebuilt; its
	 * connection callback creates mediaController.
	 */
	public MediaBrowserCompat mediaBrowser;
	/**
	 * Null until the browser connects; the play button checks it and falls back to reconnecting,
	 * while other playback paths call it directly.
	 */
	MediaControllerCompat mediaController;
	/**
	 * True when playlistId equals the queue smart-list id; picks the thumbnail source for header
	 * rows, disables paging and routes selection changes to the listener.
	 */
	final boolean isQueueMode;
	/**
	 * Preference that shows descriptions on every row; when false only rows whose locked flag is
	 * set are expanded.
	 */
	final boolean isExpandedView;
	/**
	 * The list-layout constructor replaces 0 with the default accent colour; the activity
	 * constructor stores the value as given.
	 */
	final int accentColor;
	/**
	 * Preference read once at construction; makes a finished download without a local file show
	 * the success icon and, on tap, the play-from-file prompt.
	 */
	final boolean hideDownloadOption;
	final ImageView playAllButton;
	final TextInputEditText searchInput;
	/**
	 * Set only by the activity constructor; its onPlaybackCleared runs when a stopped, paused or
	 * error state carries the clear extra.
	 */
	final PlaybackViewModel actionModeCallback;
	final CircularProgressIndicator loadingIndicator;
	/**
	 * True only when the list-layout constructor gets the miniplayer smart-list id; switches row
	 * tints, margins and the podcast name line, and sends every selection change to the listener.
	 */
	final boolean isCompactLayout;
	/**
	 * Kept in step with each item's owned flag by toggleSelection; empty means the list is not in
	 * selection mode, which bindEpisode uses to show artwork and playlist buttons.
	 */
	public final List<ItemInfo> selectedEpisodes = new ArrayList<>();
	/**
	 * The adapter's own copy of the constructor list; search replaces its contents in place, and
	 * every row position indexes into it.
	 */
	public List<ItemInfo> episodes;
	public final int playlistId;
	/**
	 * Category entries offered as playlist targets; when empty the playlist buttons are hidden or
	 * report that no playlists exist.
	 */
	public List playlists = new ArrayList<>();
	/**
	 * URL strings of entries treated like paid ones: a row whose image URL string is listed gets
	 * the save icon and the remove-from-playlists prompt.
	 */
	public ArrayList skippedUrls = new ArrayList<>();
	final Context context;
	final Resources resources;
	/**
	 * Holds the most recently shown choice or info dialog; the close, pick and link handlers
	 * dismiss this field, so they act on whichever of those dialogs was shown last.
	 */
	androidx.appcompat.app.AlertDialog dialog = null;
	
	/**
	 * Positive button of the download-all question; downloads the selection, or every episode when
	 * nothing is selected, then closes that question.
	 */
	private void confirmExitSearch(View view, DialogInterface dialog, int i) {
		downloadSelected(view);
		dialog.dismiss();
	}

	void downloadSelected(View view) {
		// An empty selection means the whole visible list, which during a search is only the
		// filtered results.
		downloadEpisodes(view, true, !selectedEpisodes.isEmpty() ? selectedEpisodes : episodes);
	}
	
	/**
	 * isChecked only decides whether the queued snackbar is shown; the single-row download path
	 * passes false. The download call comes before clear() because selected can be
	 * selectedEpisodes itself, and clearing first would pass an empty list.
	 */
	void downloadEpisodes(View view, boolean isChecked, List selected) {
		DownloadHelper.downloadEpisodes(context, selected);

		selectedEpisodes.clear();
			
		notifyDataSetChanged();
		
		updateCountAndVisibility();
		
		if (isChecked) {
			WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.status_episodes_added_to_queue));
		}
	}
	
	// close search mode(if active)
	
	void exitSearch() {
		// Restores the normal toolbar and hides the keyboard; the playlist button reappears only
		// when playlists exist.
		emptyImage.setVisibility(View.GONE);
		countText.setVisibility(View.GONE);
		closeSearchButton.setVisibility(View.GONE);
		searchInput.setVisibility(View.GONE);
		searchInput.clearFocus();
		searchButton.setVisibility(View.VISIBLE);
		playAllButton.setVisibility(View.VISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		
		WearCastsUtils.hideKeyboard(searchInput);
		
		loadingIndicator.setVisibility(View.GONE);
		addPlaylistButton.setVisibility(playlists.isEmpty() ? View.GONE : View.VISIBLE);
		
		// Rows are restored only when a backup with items exists; otherwise episodes and
		// searchQuery are left unchanged.
		if (unfilteredEpisodes != null && !unfilteredEpisodes.isEmpty()) {
			searchQuery = null;
			recyclerView.setVisibility(View.VISIBLE);
			
			// Refilling the same list object keeps the adapter's reference valid; the backup is
			// then emptied and nulled so the next search takes a fresh copy.
			episodes.clear();
			
			episodes.addAll(unfilteredEpisodes);
			
			notifyDataSetChanged();

			unfilteredEpisodes.clear();
			unfilteredEpisodes = null;
		}
	}

	/**
	 * OK button of the first-download notice for a single row: downloads that one-item list and
	 * shows the queued snackbar.
	 */
	private void confirmDownloadAll(View view, List checkedItems, DialogInterface dialog, int i) {
		downloadEpisodes(view, true, checkedItems);
		dialog.dismiss();
	}

	/**
	 * Opens TutorialActivity with action faq and closes the dialog; openTutorialFaq and
	 * showFaqTutorial do the same for other dialogs.
	 */
	private void openTutorial(DialogInterface dialog, int i) {
		Intent faqIntent = new Intent(context, TutorialActivity.class);
		faqIntent.setAction("faq");
		context.startActivity(faqIntent);
		dialog.dismiss();
	}

	/** Updates the selection counter and the toolbar buttons */

	public void refreshSelection() {
		// Public entry for callers that changed selection or items from outside; refresh()
		// forwards here.
		updateCountAndVisibility();
		notifyDataSetChanged();
	}

	/**
	 * The whole body runs only for podcastId 0, so adapters built by the activity constructor with
	 * a non-zero code leave the toolbar untouched.
	 */
	void updateCountAndVisibility() {
		if (podcastId == 0) {
			clearSelectionButton.setVisibility(View.GONE);

			// During a search play-all is shown; otherwise the search and download buttons come
			// back. The clear button is hidden first and shown again below only when something is
			// selected.
			if (!TextUtils.isEmpty(searchQuery)) {
				playAllButton.setVisibility(View.VISIBLE);
			} else {
				clearSelectionButton.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.VISIBLE);
			}

			addPlaylistButton.setVisibility(playlists.isEmpty() ? View.GONE : View.VISIBLE);

			// The counter replaces the list icon while a selection exists. Example: three selected
			// episodes show X 3.
			if (selectedEpisodes.isEmpty()) {
				countText.setVisibility(View.GONE);
				listIcon.setVisibility(View.VISIBLE);
			} else {
				countText.setText("X " + selectedEpisodes.size());
				countText.setVisibility(View.VISIBLE);
				clearSelectionButton.setVisibility(View.VISIBLE);
				listIcon.setVisibility(View.GONE);
			}
		}
	}
	

	/**
	 * Close handler for the one-time download-failure notice.
	 */
	private static void dismissDialog(DialogInterface dialog, int i) {
		dialog.dismiss();
	}

	/**
	 * Second button of the failure notice: opens the FAQ tutorial and closes the notice.
	 */
	private void openTutorialFaq(DialogInterface dialog, int i) {
		Intent faqIntent = new Intent(context, TutorialActivity.class);
		faqIntent.setAction("faq");
		context.startActivity(faqIntent);
		dialog.dismiss();
	}

	/**
	 * Positive button of the retry prompt. The failure notice appears at most once while the
	 * stored flag stays set, since the flag is written right after showing; the retry download
	 * runs whether or not the notice appeared.
	 */
	private void showDownloadFailedNotice(View view, List checkedItems, DialogInterface dialog, int i) {
		if (!PrefsHelper.getBoolean2(context, "download_failed_notice_shown")) {
			AlertBuilder ab = new AlertBuilder(context);
			ab.setMessage(context.getString(R.string.download_failed_notice));
			ab.setPositiveButton(context.getString(R.string.ok_button), (dialog1, which) -> dismissDialog(dialog1, which));
			ab.setNegativeButton(context.getString(R.string.frequently_asked_questions_button),
					(dialog12, which) -> openTutorialFaq(dialog12, which)).show();

			PrefsHelper.putValue(context, "download_failed_notice_shown", Boolean.TRUE);
		}

		downloadEpisodes(view, true, checkedItems);
		dialog.dismiss();
	}

	/**
	 * Negative button of the retry prompt: resets that one item's download state instead of
	 * retrying.
	 */
	private void removeEpisodeDownload(ItemInfo item, DialogInterface dialog, int i) {
		removeDownloadedEpisode(item);
		dialog.dismiss();
	}

	/** Toggle selection state of the desired item */

	void toggleSelection(int pos) {
		// Flipping owned together with membership in selectedEpisodes keeps both views of the
		// selection in step; pos must be a valid row index.
		ItemInfo entry = (ItemInfo) episodes.get(pos);

		if (entry.getOwned()) {
			entry.setOwned(false);
			selectedEpisodes.remove(entry);
		} else {
			entry.setOwned(true);
			selectedEpisodes.add(entry);
		}

		// Toolbar buttons are updated here only outside queue mode and the smart-list playlist; in
		// those modes the listener is told instead. Compact layouts notify the listener as well as
		// updating the toolbar.
		if (!isQueueMode && playlistId != this.resources.getInteger(R.integer.smartlist_podcast_id)) {
			if (isCompactLayout) {
				listener.onSelectionChanged();
			}
			// Leaving selection mode brings back search and download only when no search is
			// active.
			if (selectedEpisodes.isEmpty()) {
				searchButton.setVisibility(TextUtils.isEmpty(searchQuery) ? View.VISIBLE : View.GONE);
				downloadButton.setVisibility(TextUtils.isEmpty(searchQuery) ? View.VISIBLE : View.GONE);
				listIcon.setVisibility(View.VISIBLE);
				clearSelectionButton.setVisibility(View.GONE);
				countText.setVisibility(View.GONE);
			} else {
				searchButton.setVisibility(View.GONE);
				clearSelectionButton.setVisibility(View.VISIBLE);
				downloadButton.setVisibility(View.GONE);
				listIcon.setVisibility(View.GONE);
				countText.setText("X " + selectedEpisodes.size());
				countText.setVisibility(View.VISIBLE);

			}
		} else {
			listener.onSelectionChanged();
		}
		
		// Entering or leaving selection mode changes artwork and playlist-button visibility on
		// every row, so sizes 0 and 1 rebind the whole list. Example: the first pick gives size 1
		// and a full refresh; a second pick gives size 2 and only that row is rebound.
		if (selectedEpisodes.size() < 2) {
			notifyDataSetChanged();
		} else {
			notifyItemChanged(pos);
		}
	}

	/**
	 * Long press on the description consumes the event in every case; a holder no longer bound
	 * reports position -1 and shows the invalid-position snackbar.
	 */
	private boolean onDescriptionLongPress(EpisodeViewHolder holder, View view, View view1) {
		int position = holder.getAdapterPosition();

		if (position > -1) {
			if (listener != null) {
				toggleSelection(position);
			}
		} else {
			WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.status_invalid_position));
		}
		
		return true;
	}
	
	/**
	 * OK of the remove-download prompt: drops the running download by id and rebinds the row so
	 * its artwork icon leaves the active-download state.
	 */
	private void removeDownloadConfirmed(int downloadId, int position, DialogInterface dialog, int id) {
		DownloadHelper.removeDownload(context, downloadId);
		notifyItemChanged(position);
		dialog.dismiss();
	}

	private static void dismissNoDownload(DialogInterface dialog, int i) {
		dialog.dismiss();
	}

	/**
	 * Sends a mark-played request through sendToPhone tagged with the podcast smart-list id;
	 * unlike markPlayedConfirmed, the podcast id is the adapter's rather than the item's. The
	 * dialog is not dismissed in this handler.
	 */
	private void markAllPlayedInPodcast(ItemInfo item, DialogInterface dialog, int id) {
		HashMap<String, Object> params = new HashMap<>(5);
		params.put("_markallplayed_phone", true);
		params.put("played", true);
		params.put("podcastid", podcastId);
		params.put("playlistid", resources.getInteger(R.integer.smartlist_podcast_id));
		params.put("episodeids", WearCastsUtils.getIdList(item));
		DownloadHelper.sendToPhone(context, params);
	}

	private static void dismissQuietly(DialogInterface dialog, int i) {
		dialog.dismiss();
	}

	/**
	 * Moves the connection one step per call: creates and connects when there is no browser,
	 * reconnects a disconnected one, and discards a connected browser that never produced a
	 * controller so the next call rebuilds it. Any exception tears the browser down to null.
	 * Example: a play tap with no controller calls this, then retries one second later.
	 */
	public void refreshMediaBrowser() {
		try {
			if (mediaBrowser == null) {
				mediaBrowser = new MediaBrowserCompat(context.getApplicationContext(), new ComponentName(context, MediaPlayerService.class), mediaBrowserCallback, null);
				mediaBrowser.connect();
			} else if (!mediaBrowser.isConnected()) {
				mediaBrowser.connect();
			} else {
				if (mediaController == null) {
					if (mediaBrowser.isConnected()) {
						mediaBrowser.disconnect();
					}
					mediaBrowser = null;
				}
			}
		} catch (Exception e) {
			if (mediaBrowser != null) {
				mediaBrowser.disconnect();
			}
			mediaBrowser = null;
		}
	}

	/**
	 * A null item means act on the whole selection, whose items also lose their owned flag;
	 * otherwise only the given item changes. Each affected item gets the status value from the
	 * integer resource through setLimit, and its getWidth value is collected as the episode id.
	 */
	void removeDownloadedEpisode(ItemInfo item) {
		ArrayList episodeIds = new ArrayList<>(item == null ? selectedEpisodes.size() : 1);
		int status = resources.getInteger(2131427363);
		
		if (item == null) {
			for (ItemInfo selectedEpisode : (List<ItemInfo>) selectedEpisodes) {
				episodeIds.add(selectedEpisode.getWidth());
				selectedEpisode.setLimit(status);
				
				selectedEpisode.setOwned(false);
			}
		} else {
			episodeIds.add(item.getWidth());
			item.setLimit(status);
		}
				
		// The selection is cleared in both cases, so removing one row's download also ends any
		// selection mode.
		selectedEpisodes.clear();
		
		notifyDataSetChanged();
		
		// List-layout adapters only refresh their toolbar; other adapters send the collected ids
		// through sendToPhone with delete set and markplayed false.
		if (podcastId == 0) {
			updateCountAndVisibility();
		} else {
			HashMap<String, Object> params = new HashMap<>(5);
			params.put("_getplaylistepisodes", true);
			params.put("delete", true);
			params.put("markplayed", false);
			params.put("episodeids", episodeIds);
			params.put("playlistid", resources.getInteger(R.integer.smartlist_animation_id));
			DownloadHelper.sendToPhone(context, params);
		}
	}

	/**
	 * List-layout constructor: podcastId is fixed at 0, toolbar views are found in listLayout, and
	 * actionModeCallback and rootView stay null. entries is copied, so later changes to the
	 * caller's list do not reach the adapter.
	 */
	public EpisodeListAdapter2(Context context, List entries, List playlists, ArrayList incompleteUrls,
			int playlistId, View listLayout, int inheritedAccentColor, DragStartListener listener) {
		super();
		this.context = context;
		this.resources = context.getResources();

		this.podcastId = 0;
		this.playlistId = playlistId;
		
		episodes = new ArrayList<>(entries.size());
		episodes.addAll(entries);

		selectedEpisodes.clear();
		this.listener = listener;

		searchQuery = null;
		recyclerView = listLayout.findViewById(R.id.recyclerView);
		loadingIndicator = listLayout.findViewById(R.id.loading_spinner);
		countText = listLayout.findViewById(R.id.item_count);
		listIcon = listLayout.findViewById(R.id.option_list);
		playAllButton = listLayout.findViewById(R.id.option_play_all);
		searchButton = listLayout.findViewById(R.id.option_search);
		searchInput = listLayout.findViewById(R.id.search_input);
		closeSearchButton = listLayout.findViewById(R.id.close_search_button);
		addPlaylistButton = listLayout.findViewById(R.id.option_playlist);
		emptyImage = listLayout.findViewById(R.id.empty_image);
		downloadButton = listLayout.findViewById(R.id.option_download_all);
		clearSelectionButton = listLayout.findViewById(R.id.button_clear_selection);

		if (incompleteUrls != null) {
			skippedUrls.clear();
			skippedUrls.addAll(incompleteUrls);
		}
		
		actionModeCallback = null;
		rootView = null;

		// Mode flags come from comparing playlistId with smart-list ids kept as integer resources.
		isCompactLayout = playlistId == this.resources.getInteger(R.integer.smartlist_miniplayer_animation_id);
		isQueueMode = playlistId == this.resources.getInteger(R.integer.smartlist_queue_id);
		accentColor = (inheritedAccentColor == 0) ? ThemeColors.getColorRes(context, R.color.apps_default_accent_color) : inheritedAccentColor;
		isExpandedView = PrefsHelper.getBoolean2(context, "pref_display_expanded_view");
		hideDownloadOption = PrefsHelper.getBoolean2(context, "pref_hide_download_option");

		// At this point playlists is still the empty field, so the playlist button starts hidden
		// and is recomputed below once the argument is copied. With searchQuery null, search shows
		// only for a non-empty list and the counter starts visible.
		playAllButton.setVisibility(episodes.isEmpty() ? View.GONE : View.VISIBLE);
		downloadButton.setVisibility(View.VISIBLE);
		addPlaylistButton.setVisibility(this.playlists.isEmpty() ? View.GONE : View.VISIBLE);
		searchButton.setVisibility(TextUtils.isEmpty(searchQuery) && !episodes.isEmpty() ? View.VISIBLE : View.GONE);
		countText.setVisibility(TextUtils.isEmpty(searchQuery) ? View.VISIBLE : View.GONE);

		if (playlists != null) {
			this.playlists.clear();
			this.playlists.addAll(playlists);
			addPlaylistButton.setVisibility(this.playlists.isEmpty() ? View.GONE : View.VISIBLE);
		}

		// Button wiring: playlist opens the add-to-playlist flow, the download-all button toggles
		// the subscription, play-all starts the download-all flow, clear-selection hands the
		// selection to shareEpisodes, and close-search leaves search mode.
		addPlaylistButton.setOnClickListener(view -> onPlaylistMenuClicked(view));
		
		downloadButton.setOnClickListener(view -> onSubscribeClicked(context, view));
		
		playAllButton.setOnClickListener(view -> onDownloadAllClicked(view));
		
		searchButton.setOnClickListener(view -> openSearchMode(view));
					
		clearSelectionButton.setOnClickListener(view -> deleteSelectedEpisodes(view));

		closeSearchButton.setOnClickListener(view -> cancelSelection(view));

		// Starts the media connection at once, so the controller can exist before the first play
		// tap.
		refreshMediaBrowser();
	}

	/**
	 * Activity constructor: subCode is unboxed into podcastId, so it must not be null, and
	 * playlistSelections is copied without a null check. All toolbar views are null,
	 * isCompactLayout is false, and rootView comes from the activity and is passed to snackbars.
	 */
	public EpisodeListAdapter2(Activity context, Integer subCode, List items, List playlistSelections,
			int playlistType, ArrayList incompleteUrls, RecyclerView recyclerView, PlaybackViewModel listener,
			int inheritedAccentColor, DragStartListener listR) {
		super();
		
		this.context = context;
		this.resources = context.getResources();
		episodes = new ArrayList<>(items.size());
		episodes.addAll(items);
		podcastId = subCode;
		playlistId = playlistType;
		this.playlists.clear();
		this.playlists.addAll(playlistSelections);
		this.listener = listR;
		isQueueMode = (playlistType == this.resources.getInteger(R.integer.smartlist_queue_id));
		isCompactLayout = false;
		loadingIndicator = null;
		this.recyclerView = recyclerView;
		countText = null;
		playAllButton = null;
		listIcon = null;
		searchButton = null;
		closeSearchButton = null;
		addPlaylistButton = null;
		emptyImage = null;
		downloadButton = null;
		clearSelectionButton = null;
		searchInput = null;

		if (incompleteUrls != null) {
			skippedUrls.clear();
			skippedUrls.addAll(incompleteUrls);
		}

		actionModeCallback = listener;

		isExpandedView = PrefsHelper.getBoolean2(context, "pref_display_expanded_view");
		hideDownloadOption = PrefsHelper.getBoolean2(context, "pref_hide_download_option");

		this.accentColor = inheritedAccentColor;

		rootView = context.findViewById(R.id.podcast_details_layout_root);

		refreshMediaBrowser();
	}

	/**
	 * Continuation of the toolbar playlist button once the background check returns; targets are
	 * the selection or, when it is empty, all visible episodes.
	 */
	private void onPlaylistPermission(View view, Boolean granted) {
		if (granted) {
			List targets = !selectedEpisodes.isEmpty() ? selectedEpisodes : episodes;

			if (playlists.isEmpty()) {
				WearCastsUtils.showSnackbar(view, context.getString(R.string.no_playlists_available));
			} else {
				// More than one playlist opens the choice dialog; exactly one asks first when
				// nothing is selected and adds straight away when something is.
				if (playlists.size() > 1) {
										
					View dialogLayout = WearCastsUtils.inflateView(context, R.layout.playlist_choice_dialog);
					AlertBuilder alertBuilder = new AlertBuilder(context);
					alertBuilder.setView(dialogLayout);
					
					dialogLayout.findViewById(R.id.choice_dialog_close_button).setOnClickListener(view1 -> dismissPlaylistDialog(view1));
					
					ListView list = dialogLayout.findViewById(R.id.list);
					ChoiceListAdapter adapter = new ChoiceListAdapter(context, playlists);
					list.setAdapter(adapter);
					// A picked row adds the same targets to that playlist and closes the dialog
					// saved in the dialog field.
					list.setOnItemClickListener((parent, view1, position, id) -> onPlaylistItemPicked(view, targets, list, parent, view1, position, id));

					dialog = alertBuilder.show();
				} else if (this.selectedEpisodes.isEmpty()) {
					AlertBuilder alertBuilder = new AlertBuilder(this.context);
					// Inside this branch the selection is empty, so the all-episodes message is
					// the one used, filled with the only playlist's name.
					alertBuilder.setMessage(context.getString((!this.selectedEpisodes.isEmpty()) ?
							R.string.add_selected_to_playlist_message :
							R.string.add_all_to_playlist_message, ((Category) playlists.get(0)).getName()));
					alertBuilder.setPositiveButton(context.getString(R.string.yes_button),
							(dialog1, which) -> addFirstPlaylistEpisodes(view, targets, dialog1, which));
					alertBuilder.setNegativeButton(context.getString(R.string.no_button),
							(dialog12, which) -> dismissDialogCancel(dialog12, which));
					alertBuilder.show();
				} else {
					addEpisodesToPlaylist(view, targets, (Category) playlists.get(0));
				}
			}
		} else {
			WearCastsUtils.showSnackbar(view, this.context.getString(R.string.deny_storage_permission));
		}
	}

	/**
	 * Hands a BackgroundTask to runAsync and treats the Boolean it delivers as the permission
	 * result; false ends in the deny snackbar.
	 */
	private void onPlaylistMenuClicked(View view) {
		BackgroundTask backgroundTask = new BackgroundTask(context);
		WearCastsUtils.runAsync(backgroundTask, result -> onPlaylistPermission(view, (Boolean) result));
	}
	
	/**
	 * Yes button of the single-playlist question; reads playlists.get(0), so the list must still
	 * be non-empty when pressed.
	 */
	private void addFirstPlaylistEpisodes(View view, List items, DialogInterface dialog, int id) {
		Category target = (Category) playlists.get(0);
		addEpisodesToPlaylist(view, items, target);
	}

	/**
	 * items must be non-empty: the first item's getWidth alone picks the path, with negative
	 * values going through dispatchEpisodesWithFlag and all others through addEpisodesToPlaylist.
	 */
	void addEpisodesToPlaylist(View view, List items, Category playlist) {
		if (((ItemInfo) items.get(0)).getWidth() < 0) {
			int maxLimit = resources.getInteger(R.integer.max_episodes_per_playlist);

			DownloadHelper.dispatchEpisodesWithFlag(context, items, playlist.getSortOrder(), Boolean.FALSE);

			// For several items the snackbar reports the per-playlist cap when the list exceeds
			// it, otherwise the added count. Example: with a cap of 50, adding 60 shows the cap
			// message with 50; adding 12 shows the plural message for 12.
			if (items.size() > 1) {
				if (items.size() > maxLimit) {
					WearCastsUtils.showSnackbar(view, rootView,
							context.getString(R.string.playlist_only_add_episodes, maxLimit));
				} else {
					WearCastsUtils.showSnackbar(view, rootView,
							resources.getQuantityString(R.plurals.playlist_episodes_added, items.size(), items.size(),
									playlist.getName()),
						2000);
				}
			} else {
				WearCastsUtils.showSnackbar(view, rootView,
						resources.getQuantityString(R.plurals.playlist_episodes_added, 1, 1,
								playlist.getName()),
						2000);
			}
		} else {
			DownloadHelper.addEpisodesToPlaylist(this.context, items, playlist.getSortOrder());
			WearCastsUtils.showSnackbar(view, rootView,
					resources.getQuantityString(R.plurals.playlist_episodes_added, items.size(), items.size(),
							playlist.getName()),
					2000);
		}
		
		// Clearing the selection afterwards returns the list to normal mode; the full rebind
		// restores artwork and playlist buttons.
		selectedEpisodes.clear();
		notifyDataSetChanged();
		updateCountAndVisibility();
	}
	
	/**
	 * Registered on the controller in onConnected; its handlers update only the row that matches
	 * the reported episode.
	 */
	public final MediaControllerCompat.Callback mediaControllerCallback = new MediaControllerCompat.Callback() {
		
		@Override
		public void onExtrasChanged(Bundle state) {
			super.onExtrasChanged(state);
			
			int i;

			if (!episodes.isEmpty() && ((ItemInfo) episodes.get(0)).getBundled()) {
				i = state.getInt("list_position") + 1;
			} else {
				i = state.getInt("list_position");
			}

			if (WearCastsUtils.isValidIndex(episodes, i)) {
				ItemInfo entry = (ItemInfo) episodes.get(i);

				// A row matches by episode id or, failing that, by its image URL string equal to
				// media_url; its height then receives the playback position stored under the
				// package-name-prefixed key, which bindEpisode shows as progress.
				if (state.getInt("episodeid") == entry.getWidth() || (
						state.containsKey("media_url") && entry.getImageUrl() != null && Objects.equals(entry.getImageUrl().toString(), state.getString("media_url")))) {
					((ItemInfo) episodes.get(i)).setHeight(state.getInt(context.getPackageName() + ".position"));
					notifyItemChanged(i);
					// The scrollbar is switched off the first time a matching progress update
					// arrives.
					if (recyclerView.isVerticalScrollBarEnabled()) {
						recyclerView.setVerticalScrollBarEnabled(false);
					}
				}
			}
		}
		
		@Override
		public void onPlaybackStateChanged(PlaybackStateCompat playbackState) {
			super.onPlaybackStateChanged(playbackState);
			
			if (playbackState == null || playbackState.getExtras() == null) {
				return;
			}

			int position;
			if (!episodes.isEmpty() && ((ItemInfo) episodes.get(0)).getBundled()) {
				position = playbackState.getExtras().getInt("list_position") + 1;
			} else {
				position = playbackState.getExtras().getInt("list_position");
			}

			if (WearCastsUtils.isValidIndex(episodes, position)) {

				ItemInfo item = (ItemInfo) episodes.get(position);
				
				// Unlike onExtrasChanged, an id match needs a positive id, so rows without one can
				// only match by media URL.
				if ((item.getWidth() > 0 && playbackState.getExtras().getInt("episodeid") == item.getWidth()) ||
						(playbackState.getExtras().containsKey("media_url") && item.getImageUrl() != null
								&& Objects.equals(item.getImageUrl().toString(), playbackState.getExtras().getString("media_url")))) {
	
					int state = playbackState.getState();
					switch (state) {
					// Each handled state rebinds only the matching row and returns; other states
					// leave the row unchanged. Playing clears the loading flag and stores the
					// controller's duration as the progress maximum.
					case PlaybackStateCompat.STATE_PLAYING:
						item.setActive(true);
						item.setFeatured(false);

						item.setDuration(PlaybackStates.getDurationMs(mediaController));
						notifyItemChanged(position);
						return;
					case PlaybackStateCompat.STATE_STOPPED:
					case PlaybackStateCompat.STATE_PAUSED:
					case PlaybackStateCompat.STATE_ERROR:
						// The row loses its saved position only when the clear extra is set and an
						// action-mode callback exists; an ioexception error message also resets
						// the download status.
						if (playbackState.getExtras() != null && playbackState.getExtras().getBoolean("clear") && actionModeCallback != null) {
							item.setHeight(0);
							actionModeCallback.onPlaybackCleared();
						}
						
						if (Objects.equals(playbackState.getErrorMessage(), "ioexception")) {
							item.setLimit(resources.getInteger(2131427363));
						}
	
						item.setActive(false);
						item.setFeatured(false);
		
						notifyItemChanged(position);
						return;
					// STATE_NONE stamps the notes with the current date text and clears the
					// selected flag, which removes the playlist icon drawn beside the date in
					// bindEpisode.
					case PlaybackStateCompat.STATE_NONE:
						item.setNotes(new Date().toString());
						item.setSelected(Boolean.FALSE);
						notifyItemChanged(position);
						return;
					// Connecting marks the row as loading, which bindEpisode draws as an
					// indeterminate progress ring.
					case PlaybackStateCompat.STATE_CONNECTING:
						item.setActive(false);
						item.setFeatured(true);
						
						notifyItemChanged(position);
						return;
					// Skipping resets the saved position only for rows without a positive id.
					case PlaybackStateCompat.STATE_SKIPPING_TO_NEXT:
						if (item.getWidth() > 0) {
							return;
						}
						
						item.setHeight(0);
			
						notifyItemChanged(position);
						return;
					}
				}
			}
		}
		
		@Override
		public void onSessionDestroyed() {
			if (mediaController != null) {
				mediaController.unregisterCallback(mediaControllerCallback);
			}
			
			if (mediaBrowser != null && mediaBrowser.isConnected()) {
				mediaBrowser.disconnect();
			}
		}

	};

	/**
	 * Only a successful connection is handled: the controller is built from the session token and
	 * receives mediaControllerCallback.
	 */
	final MediaBrowserCompat.ConnectionCallback mediaBrowserCallback = new MediaBrowserCompat.ConnectionCallback() {

		@Override
		public void onConnected() {
			super.onConnected();

			if (mediaBrowser != null && mediaBrowser.isConnected()) {
				mediaController = new MediaControllerCompat(context, mediaBrowser.getSessionToken());
				mediaController.registerCallback(mediaControllerCallback);
			}
		}
	};
	
	private static void dismissDialogQuietly(DialogInterface dialog, int i) {
		dialog.dismiss();
	}
	
	/**
	 * Close button of the per-row playlist choice dialog.
	 */
	private void dismissCurrentDialog(View view) {
		dialog.dismiss();
	}
	
	/**
	 * Row click in the per-row playlist dialog; id is the clicked list position and rowId is
	 * unused. The playlist comes from the list view, while the snackbar name is read from
	 * playlists at the same index.
	 */
	private void onPlaylistPicked(ListView list, ItemInfo entry, int position, View view, AdapterView parent, View view1, int id, long rowId) {
		Category playlist = (Category) list.getItemAtPosition(id);
		
		DownloadHelper.addEpisodeToPlaylist(context, entry, playlist.getSortOrder());

		entry.setLevel(playlist.getSortOrder());
		notifyItemChanged(position);

		WearCastsUtils.showSnackbar(view, rootView, resources.getQuantityString(R.plurals.playlist_episodes_added,
				1, 1, ((Category) playlists.get(id)).getName()), 2000);
		dialog.dismiss();
	}
	
	
	/**
	 * Per-row playlist button after the permission check. Paid entries and entries whose URL is in
	 * skippedUrls get the remove-from-playlists prompt instead, matching the save icon bindEpisode
	 * shows for them.
	 */
	private void onAddToPlaylistPermission(EpisodeViewHolder holder, View view, Boolean granted) {
		if (granted) {
			// The position is read when the check returns and reused by the dialog callbacks
			// below.
			int position = holder.getAdapterPosition();
			if (position > -1) {
				ItemInfo entry = (ItemInfo) episodes.get(position);

				if (entry.getPrice() > 0 || (skippedUrls != null && entry.getImageUrl() != null &&
						skippedUrls.contains(entry.getImageUrl().toString()))) {
					AlertBuilder alertBuilder = new AlertBuilder(context);
					alertBuilder.setMessage(context.getString(R.string.add_to_playlists_prompt));
					alertBuilder.setPositiveButton(context.getString(R.string.yes_button),
							(dialog1, which) -> removeFromPlaylistsConfirmed(entry, position, dialog1, which));
					alertBuilder.setNegativeButton(context.getString(R.string.no_button),
							(dialog1, which) -> dismissDialogQuietly(dialog1, which)).show();
				} else {
					// With several playlists the user picks one; with exactly one the entry is
					// added at once; with none a snackbar explains.
					if (playlists.size() > 1) {
						View pdlg = WearCastsUtils.inflateView(context, R.layout.playlist_choice_dialog);
						AlertBuilder alertBuilder = new AlertBuilder(context);

						alertBuilder.setView(pdlg);
						pdlg.findViewById(R.id.choice_dialog_close_button).setOnClickListener(
								view1 -> dismissCurrentDialog(view1));
					
						ListView list = pdlg.findViewById(R.id.list);
						ChoiceListAdapter adapter = new ChoiceListAdapter(context, playlists);
						list.setAdapter(adapter);
						list.setOnItemClickListener((parent, view1, pos, id) -> onPlaylistPicked(list, entry, position, view, parent, view1, pos, id));

						dialog = alertBuilder.show();
					} else if (!playlists.isEmpty()) {
						DownloadHelper.addEpisodeToPlaylist(context, entry, ((Category) playlists.get(0)).getSortOrder());
						WearCastsUtils.showSnackbar(view, rootView, resources.getQuantityString(R.plurals.playlist_episodes_added,
								1, 1, ((Category) playlists.get(0)).getName()), 2000);

						entry.setLevel(((Category) playlists.get(0)).getSortOrder());
						notifyItemChanged(position);
					} else {
						WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.no_playlists_available));
					}
				}
			} else {
				WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.status_invalid_position));
			}
		} else {
			WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.deny_storage_permission));
		}
	}

	

	/**
	 * Continues in onAddToPlaylistPermission with the holder, so the row position is read only
	 * when the result arrives.
	 */
	private void onAddToPlaylistClicked(EpisodeViewHolder holder, View view, View view1) {
		BackgroundTask backgroundTask = new BackgroundTask(context);
		WearCastsUtils.runAsync(backgroundTask, result -> {
			onAddToPlaylistPermission(holder, view, (Boolean) result);
		});
	}

	/**
	 * Close button of the toolbar playlist choice dialog.
	 */
	private void dismissPlaylistDialog(View view) {
		dialog.dismiss();
	}

	/**
	 * Second attempt one second after a reconnect; if the browser is still unconnected or no
	 * controller exists, the tap ends with the invalid-position snackbar.
	 */
	private void startPlaybackWhenReady(View view, int position, View view1) {
		if (mediaBrowser.isConnected() && mediaController != null) {
			playEpisode(view, position);
		} else {
			WearCastsUtils.showSnackbar(view1, rootView, context.getString(R.string.status_invalid_position));
		}
	}

	/**
	 * Row click in the toolbar playlist dialog; id is the clicked position and rowId is unused.
	 */
	private void onPlaylistItemPicked(View view, List items, ListView list, AdapterView parent, View view1, int id, long rowId) {
		Category selection = (Category) list.getItemAtPosition(id);
		addEpisodesToPlaylist(view, items, selection);
		dialog.dismiss();
	}

	private static void dismissDialogCancel(DialogInterface dialog11, int which) {
		dialog11.dismiss();
	}

	/**
	 * Close-search button handler.
	 */
	private void cancelSelection(View view) {
		exitSearch();
	}
	
	/**
	 * Caches the views of one list_item_with_image row, looked up once when the holder is created;
	 * header and episode rows share this layout and bindEpisode hides what each does not use.
	 */
	static class EpisodeViewHolder extends RecyclerView.ViewHolder {

		
		final TextView titleView;
		final ExpandableTextView descriptionView;
		final TextView podcastNameView;
		final TextView durationView;
		final ImageView artworkView;
		final ImageView moreButton;
		final ImageView playButton;
		final CircularProgressIndicator downloadProgress;
		final ConstraintLayout rowLayout;
		final TextView sizeView;
		final LinearProgressIndicator progressBar;
		final ImageView checkIcon;
		final ImageView infoButton;
		final CircularProgressIndicator loadingSpinner;
		final ImageView moreIcon;

		EpisodeViewHolder(View v) {
			super(v);

			titleView = v.findViewById(R.id.item_title);
			descriptionView = v.findViewById(R.id.item_description);
			podcastNameView = v.findViewById(R.id.item_artist);
			durationView = v.findViewById(R.id.item_age);
			
			artworkView = v.findViewById(R.id.artwork_thumbnail);
			moreButton = v.findViewById(R.id.item_menu);
			playButton = v.findViewById(R.id.item_play);
			downloadProgress = v.findViewById(R.id.item_progress);
			rowLayout = v.findViewById(R.id.item_layout);
			sizeView = v.findViewById(R.id.item_size);
			progressBar = v.findViewById(R.id.load_next_progress);
			checkIcon = v.findViewById(R.id.item_check);

			infoButton = v.findViewById(R.id.item_info);
			loadingSpinner = v.findViewById(R.id.item_loading);
			moreIcon = v.findViewById(R.id.podcast_more_icon);
		}
	}
	
	


	/**
	 * Download-all button handler, which manages the subscription of the first episode's podcast;
	 * episodes must be non-empty and that item's callback must have a feed URL.
	 */
	private void onSubscribeClicked(Context context, View view) {
		ItemInfo firstItem = (ItemInfo) episodes.get(0);

		if (SubscriptionStore.isSubscribed(context, firstItem.getCallback().getFeedUrl().toString())) {
			AlertBuilder alertBuilder = new AlertBuilder(this.context);

			alertBuilder.setMessage(this.context.getString(R.string.dialog_subscribed_message));
			alertBuilder.setPositiveButton(this.context.getString(R.string.yes_button), (dialog, which) -> hideEpisodeAndUpdateIcon(firstItem, context, view, dialog, which));
			alertBuilder.setNegativeButton(this.context.getString(R.string.no_button),
					(dialog, which) -> dismissDialogOk(dialog, which));
			alertBuilder.show();
		} else if (WearCastsUtils.isPremium(this.context) || WearCastsUtils.isPremiumSelected(this.context) ||
			SubscriptionStore.getSubscriptionCount(this.context) < resources.getInteger(
				R.integer.premium_sub_count)) {
			// New subscriptions are allowed for premium users or while the count is below the
			// premium_sub_count resource. Example: with a limit of 5 and 5 subscriptions, a
			// non-premium user gets the limit snackbar. The stored item carries only the first
			// episode's callback.
			ItemInfo podcast = new ItemInfo();

			podcast.setCallback(firstItem.getCallback());

			WearCastsUtils.showSnackbar(view, this.context.getString(R.string.saved_to_local_options));
			SubscriptionStore.subscribe(this.context, podcast);
			downloadButton.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.subscribed_icon));
		} else {
			WearCastsUtils.showSnackbar(view, this.context.getString(R.string.subscription_limit_reached));
		}
	}

	/**
	 * Yes button of the already-subscribed question: unsubscribes using the first episode itself
	 * and swaps the icon back.
	 */
	private void hideEpisodeAndUpdateIcon(ItemInfo firstItem, Context context, View view, DialogInterface dialog, int id) {
		SubscriptionStore.unsubscribe(this.context, firstItem);
		downloadButton.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.unsubscribed_icon));
		WearCastsUtils.showSnackbar(view, this.context.getString(R.string.status_entry_hidden));
	}

	private static void dismissDialogOk(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	/**
	 * OK button of the first-download notice from the download-all flow: with no selection it asks
	 * before downloading everything, otherwise it downloads the selection straight away. The
	 * notice itself is closed in both cases.
	 */
	private void confirmDownloadOrTutorial(View view, DialogInterface dialog, int i) {
		if (selectedEpisodes.isEmpty()) {
			AlertBuilder ab = new AlertBuilder(context);
			ab.setMessage(context.getString(R.string.download_all_prompt));
			ab.setPositiveButton(context.getString(R.string.yes_button),
					(dialog1, which) -> confirmExitSearch(view, dialog1, which));
			ab.setNegativeButton(context.getString(R.string.no_button),
					(dialog12, which) -> dismissDialogSilently(dialog12, which));
			ab.show();
		} else {
			downloadSelected(view);
		}

		dialog.dismiss();
	}

	private void showFaqTutorial(DialogInterface dialog, int i) {
		// open tutorial
		Intent faqIntent = new Intent(context, TutorialActivity.class);
		faqIntent.setAction("faq");
		context.startActivity(faqIntent);
		dialog.dismiss();
	}

	/**
	 * Yes button of the later download prompt: downloads the selection or the whole list.
	 */
	private void downloadCheckedItems(View view, DialogInterface dialog, int i) {
		downloadSelected(view);
		dialog.dismiss();
	}

	private static void dismissDownloadPrompt(DialogInterface dialog, int i) {
		dialog.dismiss();
	}

	/**
	 * The first-download notice defaults to shown; the flag is set to false right after showing,
	 * so it appears once whichever button is pressed. Later calls ask whether to download the
	 * selection or everything.
	 */
	private void onDownloadAllPermission(View view, Boolean granted) {
		if (granted) {
			if (PrefsHelper.getBooleanWithDefault(context, "initial_download", true)) {
				AlertBuilder ab = new AlertBuilder(context);
				ab.setMessage(context.getString(R.string.first_download));
				ab.setPositiveButton(context.getString(R.string.ok_button),
						(dialog1, which) -> confirmDownloadOrTutorial(view, dialog1, which));
				ab.setNegativeButton(context.getString(R.string.frequently_asked_questions_button),
						(dialog12, which) -> showFaqTutorial(dialog12, which)).show();

				PrefsHelper.putValue(context, "initial_download", Boolean.FALSE);
			} else {
				AlertBuilder ab = new AlertBuilder(context);
				ab.setMessage(context.getString(
						(!selectedEpisodes.isEmpty()) ? R.string.download_selected_prompt : R.string.download_all_prompt));
				ab.setPositiveButton(context.getString(R.string.yes_button),
						(dialog, which) -> downloadCheckedItems(view, dialog, which));
				ab.setNegativeButton(context.getString(R.string.no_button),
						(dialog12, which) -> dismissDownloadPrompt(dialog12, which));
				ab.show();
			}
		} else {
			WearCastsUtils.showSnackbar(view, context.getString(R.string.deny_storage_permission));
		}
	}

	/**
	 * Play-all button handler; continues in onDownloadAllPermission with the BackgroundTask
	 * result.
	 */
	private void onDownloadAllClicked(View view) {
		BackgroundTask backgroundTask = new BackgroundTask(context);
		WearCastsUtils.runAsync(backgroundTask, result -> onDownloadAllPermission(view, (Boolean) result));
	}
	
	private static void dismissDialogSilently(DialogInterface dialog, int i) {
		dialog.dismiss();
	}
	
	/**
	 * Artwork tap after the permission check. The branches follow the row's download state in the
	 * order bindEpisode picks its icons: running download, finished, in progress, then not
	 * downloaded or failed.
	 */
	private void onDownloadPermissionResult(EpisodeViewHolder holder, View view, View view1, Boolean granted) {
		int i = holder.getAdapterPosition();

		if (i > -1) {
			if (granted) {
				ItemInfo item = (ItemInfo) episodes.get(i);

				int downloadId = DownloadHelper.findDownloadId(context, item);

				// A positive id means a download is running, so the tap offers to remove it.
				if (downloadId > 0) {
					AlertBuilder ab = new AlertBuilder(context);

					ab.setMessage(context.getString(R.string.download_remove_prompt));
					ab.setPositiveButton(context.getString(R.string.ok_button),
							(dialog, id) -> removeDownloadConfirmed(downloadId, i, dialog, id));
					ab.setNegativeButton(context.getString(2131951850),
							(dialog, id) -> dismissNoDownload(dialog, id)).show();
				} else if (DownloadUtils.isSuccessful(item)) {
					// A finished download with its file present, or with the download option
					// hidden, offers the play-from-file prompt; without the file the episode goes
					// to DownloadHelper.playEpisode and the row is rebound.
					if (hideDownloadOption || AppFiles.episodeFileExists(context, item.getWidth())) {
						AlertBuilder ab = new AlertBuilder(context);
						ab.setMessage(context.getString(R.string.play_from_file_details));
						ab.setPositiveButton(context.getString(R.string.yes_button),
								(dialog, which) -> markAllPlayedInPodcast(item, dialog, which));
						ab.setNegativeButton(context.getString(R.string.no_button), (dialog, id) -> dismissQuietly(dialog, id));
						ab.show();
					} else {
						DownloadHelper.playEpisode(context, item);
						notifyItemChanged(i);
						WearCastsUtils.showSnackbar(view, rootView,
								resources.getQuantityString(R.plurals.lines, 1, 1));
					}
				} else if (DownloadUtils.isInProgress(item)) {
					WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.download_in_progress));
				} else {
					List selection = new ArrayList<>(1);
					selection.add(item);
					// The first download from any entry point shows the one-time notice, whose OK
					// button downloads this single episode.
					if (PrefsHelper.getBooleanWithDefault(context, "initial_download", true)) {
						AlertBuilder ab = new AlertBuilder(context);
						ab.setMessage(context.getString(R.string.first_download));
						ab.setPositiveButton(context.getString(R.string.ok_button),
								(dialog, which) -> confirmDownloadAll(view1, selection, dialog, which));
						ab.setNegativeButton(context.getString(R.string.frequently_asked_questions_button),
								(dialog, which) -> openTutorial(dialog, which)).show();

						PrefsHelper.putValue(context, "initial_download", Boolean.FALSE);
					} else {
						// Failed downloads ask to retry, where No resets the download state;
						// anything else starts the single-item download without the queued
						// snackbar.
						if (DownloadUtils.isFailed(item)) {
							AlertBuilder ab = new AlertBuilder(context);
							ab.setMessage(context.getString(R.string.try_download_again));
							ab.setPositiveButton(context.getString(R.string.yes_button),
									(dialog13, which) -> showDownloadFailedNotice(view1, selection, dialog13, which));
							ab.setNegativeButton(context.getString(R.string.no_button),
									(dialog12, which) -> removeEpisodeDownload(item, dialog12, which)).show();
						} else if (!DownloadUtils.isInProgress(item)) {
							downloadEpisodes(view1, false, selection);
						}
					}
				}
			} else {
				if (isCompactLayout) {
					WearCastsUtils.showSnackbar(view, rootView,
							context.getString(R.string.deny_storage_permission));
				} else {
					WearCastsUtils.showSnackbar(view, rootView,
							context.getString(R.string.deny_storage_permission));
				}
			}
		} else {
			WearCastsUtils.showSnackbar(view, rootView, context.getString(R.string.status_invalid_position));
		}
	}
	
	private void onDownloadClicked(EpisodeViewHolder holder, View view, View view1) {
		BackgroundTask backgroundTask = new BackgroundTask(context);
		WearCastsUtils.runAsync(backgroundTask, result -> {
			onDownloadPermissionResult(holder, view, view1, (Boolean) result);
		});
	}

	/**
	 * Yes button of the remove-from-playlists prompt: the request carries the id list for positive
	 * ids and the media URL otherwise, so entries without an id need a non-null image URL.
	 * Resetting price and dropping the URL from skippedUrls makes the rebound row lose its save
	 * icon.
	 */
	private void removeFromPlaylistsConfirmed(ItemInfo entry, int position, DialogInterface dialog, int id) {
		HashMap<String, Object> params = new HashMap<>(3);
		params.put("_phone_menu_action", true);
		params.put("remove_from_playlists", true);
		if (entry.getWidth() > 0) {
			params.put("episodeids", WearCastsUtils.getIdList(entry));
		} else {
			params.put("mediaurl", entry.getImageUrl().toString());
		}
		DownloadHelper.sendToPhone(context, params);
		entry.setPrice(0);

		// With this preference set, the entry's download status is also reset to the value from
		// the integer resource.
		if (PrefsHelper.getBoolean2(context, "pref_downloads_all_not_downloaded")) {
			entry.setLimit(resources.getInteger(2131427363));
		}

		if (!skippedUrls.isEmpty() && entry.getImageUrl() != null) {
			skippedUrls.remove(entry.getImageUrl().toString());
		}

		notifyItemChanged(position);
		dialog.dismiss();
	}

	/**
	 * Each listener reads the row position through getAdapterPosition at click time, because
	 * recycled holders get bound to other rows. Taps: artwork downloads, play button plays, row
	 * toggles expansion or selection, more-icon marks played, more button adds to a playlist, info
	 * loads feed details, podcast name opens the podcast dialog; long presses select or start
	 * playback.
	 */
	@Override
	public EpisodeViewHolder onCreateViewHolder(ViewGroup parent, int layoutId) {
		View itemView = WearCastsUtils.inflateViewInGroup(parent, R.layout.list_item_with_image);

		EpisodeViewHolder holder = new EpisodeViewHolder(itemView);

		holder.moreIcon.setOnClickListener(view -> onCheckPermissionForItem(holder, itemView, view));
		
		holder.rowLayout.setOnLongClickListener(view -> onItemLongClick(holder, view));
		
		holder.podcastNameView.setOnClickListener(view -> showPodcastDetails(holder, itemView, view));

		holder.infoButton.setOnClickListener(view -> onInfoClicked(holder, itemView, view));

		holder.playButton.setOnLongClickListener(view -> onPlaybackLongPress(holder, itemView, view));

		holder.rowLayout.setOnClickListener(view -> onEpisodeClicked(holder, itemView, view));

		holder.descriptionView.setOnLongClickListener(view -> onDescriptionLongPress(holder, itemView, view));

		holder.artworkView.setOnClickListener(view -> onDownloadClicked(holder, itemView, view));

		holder.moreButton.setOnClickListener(view -> onAddToPlaylistClicked(holder, itemView, view));

		holder.playButton.setOnClickListener(view -> onPlayButtonClicked(holder, itemView, view));

		return holder;
	}

	/**
	 * Shows the row spinner, loads the feed at the podcast's feed URL through runAsync, and leaves
	 * hiding the spinner to showEpisodeInfoDialog.
	 */
	private void onInfoClicked(EpisodeViewHolder holder, View itemView, View view) {
		int position = holder.getAdapterPosition();

		if (position > -1) {
			ItemInfo item = (ItemInfo) episodes.get(position);

			holder.loadingSpinner.setVisibility(View.VISIBLE);
			LoadStationTask loadStationTask = new LoadStationTask(item.getCallback().getFeedUrl().toString());

			WearCastsUtils.runAsync(loadStationTask, result -> {
				showEpisodeInfoDialog(itemView, holder, (Feed) result);
			});
		} else {
			WearCastsUtils.showSnackbar(itemView, rootView,
					context.getString(R.string.status_invalid_position));
		}
	}

	/**
	 * In selection mode a tap toggles selection; otherwise it flips the locked flag, which
	 * bindEpisode uses to show the description, and reports the new state through sendToPhone for
	 * rows with a positive id.
	 */
	private void onEpisodeClicked(EpisodeViewHolder holder, View view, View view1) {
		int i = holder.getAdapterPosition();

		if (i > -1) {
			if (!selectedEpisodes.isEmpty()) {
				toggleSelection(i);
			} else {
				ItemInfo item = (ItemInfo) episodes.get(i);
				item.setLocked(!item.getLocked());
				notifyItemChanged(i);

				if (item.getWidth() > 0) {
					HashMap<String, Object> notebookMap = new HashMap<>(3);

					notebookMap.put("_desc_expanded", true);
					notebookMap.put("episodeid", item.getWidth());
					notebookMap.put("expanded", item.getLocked());
					DownloadHelper.sendToPhone(context, notebookMap);
				}
			}
		} else {
			WearCastsUtils.showSnackbar(view, rootView,
					context.getString(R.string.status_invalid_position));
		}
	}

	/**
	 * Active only with the long-press preference on and for adapters with a positive podcastId.
	 * The local controller is stopped unless already stopped, then sendToPhone asks to start this
	 * episode. The event is always consumed.
	 */
	private boolean onPlaybackLongPress(EpisodeViewHolder holder, View view, View view1) {
		if (PrefsHelper.getBoolean2(context, "pref_long_press_playback")) {
			if (holder.getAdapterPosition() > -1) {
				if (podcastId > 0) {
					if (!PlaybackStates.isControllerStopped(mediaController)) {
						mediaController.getTransportControls().stop();
					}

					HashMap<String, Object> playbackInfo = new HashMap<>(3);
					playbackInfo.put("_start_playback", true);
					playbackInfo.put("episodeid",
							((ItemInfo) episodes.get(holder.getAdapterPosition())).getWidth());
					playbackInfo.put("playlistid",
							resources.getInteger(R.integer.smartlist_podcast_id));
					DownloadHelper.sendToPhone(context, playbackInfo);
					WearCastsUtils.showSnackbar(view, rootView,
							context.getString(R.string.status_playback_started));
				}
			} else {
				WearCastsUtils.showSnackbar(view, rootView,
						context.getString(R.string.status_invalid_position));
			}
		}
		return true;
	}

	/**
	 * Without a controller the tap reconnects and retries once after one second through
	 * startPlaybackWhenReady.
	 */
	private void onPlayButtonClicked(EpisodeViewHolder holder, View itemView, View view) {
		int position = holder.getAdapterPosition();

		if (position > -1) {
			if (mediaController != null) {
				playEpisode(view, position);
			} else {
				refreshMediaBrowser();
				WearCastsUtils.getMainHandler().postDelayed(() -> startPlaybackWhenReady(view, position, itemView),
						1000L);
			}
		} else {
			WearCastsUtils.showSnackbar(itemView, rootView,
					context.getString(R.string.status_invalid_position));
		}
	}

	/**
	 * position must be valid and mediaController non-null. Rows without a media URL are refused
	 * unless playlistId equals the playlist id held in that integer resource.
	 */
	void playEpisode(View view, int position) {
		ItemInfo item = (ItemInfo) episodes.get(position);

		if (item.getImageUrl() == null && playlistId != resources.getInteger(2131427452)) {
			WearCastsUtils.showSnackbar(view, rootView, context.getString(2131951726));
		} else {
			int state = PlaybackStates.getState(mediaController);

			// A different episode replaces the current one: playback is stopped unless still
			// connecting, the old playing row is reset, the episode list is sent as
			// update_episodes, and only then is start_playback sent for this item.
			if (!PlaybackStates.isNowPlaying(context, item, mediaController)) {
				if (state != PlaybackStateCompat.STATE_CONNECTING) {
					mediaController.getTransportControls().stop();
				}

				// reset the row that is still shown as playing or loading
				int index = 0;
				// The loop breaks at the first flagged row, so at most one row is reset; index
				// tracks its position for the rebind.
				for (ItemInfo episode : (List<ItemInfo>) episodes) {
					if (episode.getActive() || episode.getFeatured()) {
						episode.setActive(false);
						episode.setFeatured(false);
						notifyItemChanged(index);
						break;
					}
					index++;
				}

				// large lists go through the shared cache instead of the bundle
				int cacheThreshold = resources.getInteger(2131427332);
				// Example: if the threshold resource were 100, a list of 150 episodes would go
				// into the FeedListCache singleton with only playlistid in the bundle, while 40
				// episodes would travel in the bundle itself.
				HashMap<String, Object> episodeParams = new HashMap<>(episodes.size() > cacheThreshold ? 1 : 2);
				episodeParams.put("playlistid", playlistId);
				if (episodes.size() > resources.getInteger(2131427332)) {
					FeedListCache.getInstance().setCachedItems(episodes);
				} else {
					episodeParams.put("episodes", episodes);
				}
				mediaController.getTransportControls().sendCustomAction("update_episodes", WearCastsUtils.toBundle(episodeParams));

				HashMap<String, Object> playbackParams = new HashMap<>(3);
				playbackParams.put("playlistid", playlistId);
				playbackParams.put("podcastid", podcastId);
				playbackParams.put("play_episode", item);
				mediaController.getTransportControls().sendCustomAction("start_playback", WearCastsUtils.toBundle(playbackParams));
				return;
			}

			// Tapping the current episode toggles: a skipping state stops, a playing state pauses,
			// and any other state resumes.
			if (PlaybackStates.isSkippingState(state)) {
				mediaController.getTransportControls().stop();
			} else if (PlaybackStates.isPlayingState(state)) {
				mediaController.getTransportControls().pause();
			} else {
				mediaController.getTransportControls().play();
			}
		}
	}

	/**
	 * Header rows are never selectable, and without a listener no row is. The event is consumed in
	 * every case.
	 */
	private boolean onItemLongClick(EpisodeViewHolder holder, View view) {
		int i = holder.getAdapterPosition();
		if (i > -1 && listener != null) {
			ItemInfo item = (ItemInfo) episodes.get(i);
			if (!item.getBundled()) {
				toggleSelection(i);
			}
		}
		return true;
	}


	/**
	 * More-icon handler; the item is captured before the background check, so the confirmation
	 * acts on that item even if rows shift meanwhile. Taps on unbound holders are ignored without
	 * a message.
	 */
	private void onCheckPermissionForItem(EpisodeViewHolder holder, View rowView, View anchor) {
		int position = holder.getAdapterPosition();

		if (position > -1) {
			ItemInfo item = (ItemInfo) episodes.get(position);
						
			BackgroundTask backgroundTask = new BackgroundTask(context);
			
			WearCastsUtils.runAsync(backgroundTask, result -> {
				onMarkPlayedPermission(item, rowView, (Boolean) result);
			});
		}
	}

	private void onMarkPlayedPermission(ItemInfo item, View rowView, Boolean granted) {
		if (granted) {
			AlertBuilder ab = new AlertBuilder(context);
			ab.setMessage(context.getString(R.string.play_from_file_details));
			ab.setPositiveButton(context.getString(R.string.yes_button), (dialog, id) -> markPlayedConfirmed(item, dialog, id));
			ab.setNegativeButton(context.getString(R.string.no_button), (dialog, id) -> dismissMarkPlayed(dialog, id));
			ab.show();
		} else {
			WearCastsUtils.showSnackbar(rowView, rootView,
					context.getString(R.string.mark_episodes_played_issue));
		}
	}

	/**
	 * Unlike markAllPlayedInPodcast, the podcast id comes from the item's getPages value and the
	 * current search query is sent along, null outside search. If the controller's current media
	 * id equals this episode's id, it is sent the clear action.
	 */
	private void markPlayedConfirmed(ItemInfo item, DialogInterface dialog, int id) {
		HashMap<String, Object> params = new HashMap<>(6);
		params.put("_markallplayed_phone", true);
		params.put("podcastid", item.getPages());
		params.put("playlistid", resources.getInteger(R.integer.smartlist_podcast_id));
		params.put("played", true);
		params.put("query", searchQuery);
		params.put("episodeids", WearCastsUtils.getIdList(item));
		DownloadHelper.sendToPhone(context, params);

		if (PlaybackStates.getMediaId(mediaController) == item.getWidth()) {
			mediaController.getTransportControls().sendCustomAction("clear", null);
		}

		dialog.dismiss();
	}

	private static void dismissMarkPlayed(DialogInterface dialog, int id) {
		dialog.dismiss();
	}

	@Override
	public int getItemCount() {
		return episodes.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindEpisode((EpisodeViewHolder) holder, position);
	}

	/**
	 * Bundled header rows get a reduced layout with the first episode's thumbnail; episode rows
	 * show title, date, download icon, progress and a state tint. Margins and paging apply to both
	 * kinds.
	 */
	public void bindEpisode(EpisodeViewHolder vh, int position) {
		ItemInfo item = (ItemInfo) episodes.get(position);

		if (item.getBundled()) {
			vh.titleView.setVisibility(View.GONE);
			vh.durationView.setVisibility(View.GONE);
			vh.artworkView.setVisibility(View.GONE);
			vh.descriptionView.setVisibility(View.GONE);
			vh.podcastNameView.setVisibility(View.GONE);
			vh.moreButton.setVisibility(View.GONE);
			vh.playButton.setVisibility(View.GONE);
			vh.downloadProgress.setVisibility(View.GONE);
			vh.sizeView.setVisibility(View.GONE);
			vh.progressBar.setVisibility(View.GONE);
			vh.checkIcon.setVisibility(View.VISIBLE);
			vh.infoButton.setVisibility(View.VISIBLE);
			vh.loadingSpinner.setVisibility(View.GONE);
			vh.infoButton.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			vh.checkIcon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
			vh.loadingSpinner.setIndicatorColor(accentColor);

			vh.moreIcon.setVisibility(View.GONE);
			vh.rowLayout.setHapticFeedbackEnabled(false);
			// The header image is the first episode's subscription thumbnail in queue mode and its
			// download path otherwise, falling back to a drawable resource.
			vh.checkIcon.setImageBitmap(ArtworkLoader.loadFileBitmapOrDefault(context,
							(isQueueMode ?
									SubscriptionStore.getThumbnailPath(context, (ItemInfo) episodes.get(0)) :
									DownloadHelper.getDownloadPathFor(context, (ItemInfo) episodes.get(0))),
					R.drawable.logo_3_0));
			vh.rowLayout.setPadding(0, 0, 0, 0);
			ThemeColors.tintImageView(vh.infoButton,
					ThemeColors.blendColor(context, accentColor, 0.20f));
			DownloadHelper.setGradientBackground(vh.rowLayout, ThemeColors.blendColor(context, accentColor, 0.4f),
					ThemeColors.blendColor(context, accentColor, 0.8f));
		} else {

			vh.checkIcon.setVisibility(View.GONE);
			vh.titleView.setVisibility(View.VISIBLE);
			vh.infoButton.setVisibility(View.GONE);
			vh.loadingSpinner.setVisibility(View.GONE);

			vh.titleView.setText(item.getTitle());
			vh.moreIcon.setContentDescription(context.getString(R.string.podcast_actions_prompt, item.getTitle()));
			vh.rowLayout.setHapticFeedbackEnabled(true);

			vh.downloadProgress.bringToFront();
			vh.moreButton.bringToFront();
			vh.artworkView.bringToFront();

			if (!TextUtils.isEmpty(item.getImageName())) {
				vh.durationView.setText(DateUtils.formatRelativeDate(item.getImageName()));
				vh.durationView.setVisibility(View.VISIBLE);
			} else {
				vh.durationView.setVisibility(View.GONE);
			}

			// downloadStatus is the running download id, positive while one exists; it decides
			// both the artwork icon and whether the play button and progress ring show.
			int downloadStatus = DownloadHelper.findDownloadId(context, item);
			boolean episodeFileExists = AppFiles.episodeFileExists(context, item.getWidth());

			if (downloadStatus > 0) {
				vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.orangetop_button_download_pressed));
				vh.artworkView.setContentDescription(context.getString(R.string.download_items_status, item.getTitle()));
			} else {
				if (DownloadUtils.isInProgress(item)) {
					vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.orangetop_button_download_progress));
					vh.artworkView.setContentDescription(context.getString(R.string.download_in_progress_with_episode_title, item.getTitle()));
				} else {
					// A finished download counts as local only when the episode file exists;
					// otherwise the icon offers downloading again unless the download option is
					// hidden.
					if (DownloadUtils.isSuccessful(item)) {
						if (!episodeFileExists) {
							if (hideDownloadOption) {
								vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.orangetop_button_download_success));
								vh.artworkView.setContentDescription(context.getString(R.string.podcast_actions_prompt, item.getTitle()));
							} else {
								vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.green_button_download_available));
								vh.artworkView.setContentDescription(context.getString(2131951657, item.getTitle()));
							}
						} else {
							vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.orangetop_button_download_success));
							vh.artworkView.setContentDescription(context.getString(R.string.podcast_actions_prompt, item.getTitle()));
						}
					} else {
						vh.artworkView.setImageDrawable(WearCastsUtils.getDrawable(context, DownloadUtils.isFailed(item) ? R.drawable.orangetop_button_download_failed2 : R.drawable.grey_button_download_available));
						vh.artworkView.setContentDescription(context.getString(R.string.download_available, item.getTitle()));
					}
				}
			}

			// INVISIBLE keeps the space reserved, so rows line up whether or not their artwork and
			// playlist buttons show; both are hidden during selection.
			vh.artworkView.setVisibility((item.getImageUrl() != null && selectedEpisodes.isEmpty()) ? View.VISIBLE : View.INVISIBLE);
			vh.moreButton
					.setVisibility((!playlists.isEmpty() && selectedEpisodes.isEmpty()) ? View.VISIBLE : View.INVISIBLE);

		
			// Loading rows spin indeterminately unless the file is already local. Rows with a
			// saved position or active playback and no running download show determinate progress:
			// duration 600 and position 150 fill a quarter of the ring.
			if (item.getFeatured()) {
				vh.downloadProgress.setIndeterminate(!DownloadUtils.isSuccessful(item) || !episodeFileExists);
				vh.downloadProgress.setVisibility(View.VISIBLE);
				vh.playButton.setVisibility(View.VISIBLE);
			} else if (item.getHeight() > 0 || item.getActive()) {
				if (downloadStatus == 0) {
					vh.downloadProgress.setVisibility(View.VISIBLE);
					vh.playButton.setVisibility(View.VISIBLE);
					vh.downloadProgress.setMax(item.getDuration());
					vh.downloadProgress.setProgress(item.getHeight());
					vh.downloadProgress.setIndeterminate(false);
				} else {
					vh.downloadProgress.setVisibility(View.INVISIBLE);
					vh.playButton.setVisibility(View.INVISIBLE);
				}
			} else {
				vh.downloadProgress
						.setVisibility(downloadStatus == 0 ? View.VISIBLE : View.INVISIBLE);
				vh.playButton.setVisibility(downloadStatus == 0 ? View.VISIBLE : View.INVISIBLE);
				vh.downloadProgress.setProgress(0);
				vh.downloadProgress.setIndeterminate(false);
			}

			// The top padding shrinks when the description is shown, either for all rows or for
			// this tapped-open row.
			vh.rowLayout.setPadding(resources.getDimensionPixelSize(R.dimen.dimen_9),
					resources.getDimensionPixelSize(isExpandedView || item.getLocked() ? R.dimen.dimen_6 : R.dimen.dimen_9),
					resources.getDimensionPixelSize(R.dimen.dimen_9),
					resources.getDimensionPixelSize(R.dimen.dimen_9));

			Drawable rowBackground = DrawableCompat.wrap(WearCastsUtils.getDrawable(context, R.drawable.row_background));
			// mutate gives this row its own drawable state, so the tint below does not carry over
			// to other rows using the same resource.
			rowBackground.mutate();
			vh.rowLayout.setBackground(rowBackground);

			vh.descriptionView.trimLength = resources
					.getInteger(isExpandedView ? R.integer.episode_description_max_chars_expanded_view :
							R.integer.episode_description_max_chars);

			if (isCompactLayout && item.getCallback() != null && !TextUtils.isEmpty(item.getCallback().getTitle())) {
				vh.podcastNameView.setText(item.getCallback().getTitle());
				vh.podcastNameView.setVisibility(View.VISIBLE);
			} else {
				vh.podcastNameView.setVisibility(View.GONE);
			}

			// Collapsed rows hide the description, size and more-icon; expanded rows show them.
			// Tints differ by state: selected rows blend the accent at 0.55, playing or loading at
			// 0.6, idle at 0.75, or 0.68 when opened by tap rather than by the preference.
			if (!isExpandedView && !item.getLocked()) {
				if (!isCompactLayout) {
					if (item.getOwned()) {
						DrawableCompat.setTint(rowBackground, ThemeColors.blendColor(context, accentColor, 0.55f));
					} else if (!item.getActive() && !item.getFeatured()) {
						DrawableCompat.setTint(rowBackground, ThemeColors.blendColor(context, accentColor, 0.75f));
					} else {
						DrawableCompat.setTint(rowBackground, ThemeColors.blendColor(context, accentColor, 0.6f));
					}
				} else {
					if (item.getOwned()) {
						DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, R.color.queued_entry_play_accent_compact));
					} else if (!item.getActive() && !item.getFeatured()) {
						DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, R.color.number_color));
					} else {
						DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, R.color.current_item_play_accent_compact));
					}
					
					vh.podcastNameView.setMaxLines(1);
				}
				vh.titleView.setContentDescription(context.getString(R.string.podcast_title, item.getTitle()));
				vh.descriptionView.setVisibility(View.GONE);
				vh.sizeView.setVisibility(View.GONE);
				vh.moreIcon.setVisibility(View.GONE);
				vh.titleView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
				vh.titleView.setMaxLines(3);
			} else {
				if (!isCompactLayout) {
					if (item.getOwned()) {
						DrawableCompat.setTint(rowBackground, ThemeColors.blendColor(context, accentColor, 0.55f));
					} else if (!item.getActive() && !item.getFeatured()) {
						DrawableCompat.setTint(rowBackground,
								ThemeColors.blendColor(context, accentColor, !isExpandedView ? 0.68f : 0.75f));
					} else {
						DrawableCompat.setTint(rowBackground, ThemeColors.blendColor(context, accentColor, 0.6f));
					}
				} else {
					if (!item.getOwned() && !item.getActive() && !item.getFeatured()) {
						if (!isExpandedView) {
							DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, 2131099800));
						} else {
							DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, R.color.number_color));
						}
					} else {
						DrawableCompat.setTint(rowBackground, ThemeColors.getColorRes(context, R.color.queued_entry_play_accent_compact));
					}
					vh.podcastNameView.setMaxLines(3);
				}
				
				vh.titleView.setContentDescription(context.getString(R.string.feed_title, item.getTitle()));
				vh.titleView.setMaxLines(4);
				vh.descriptionView.setText(TextHelper.describeEvent(item));
				vh.descriptionView.setVisibility(View.VISIBLE);
				// The more-icon appears only for rows with a positive id that are not fully
				// downloaded to a local file.
				vh.moreIcon
						.setVisibility(item.getWidth() > 0
								&& (!DownloadUtils.isSuccessful(item)
										|| !episodeFileExists)
										? View.VISIBLE : View.GONE);
				if (item.getDuration() > 0) {
					vh.sizeView.setText(DateUtils.formatDuration(item.getDuration()));
					vh.sizeView.setVisibility(View.VISIBLE);
					
				} else {
					vh.sizeView.setVisibility(View.GONE);
				}
			}

			// Paid or skipped entries show the downloads icon beside the date and the save action;
			// other rows show the playlist icon when their selected flag is set, and the play
			// action.
			if (item.getPrice() > 0 || (skippedUrls != null && item.getImageUrl() != null
					&& skippedUrls.contains(item.getImageUrl().toString()))) {
				vh.durationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.downloads_icon, 0, 0,
						0);
				vh.durationView
						.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.dimen_4));
				vh.moreButton.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.grey_button_save));
				vh.moreButton.setContentDescription(context.getString(R.string.save, item.getTitle()));
			} else {
				if (item.getSelected()) {
					vh.durationView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_playlist_add,
							0, 0, 0);
					vh.durationView
							.setCompoundDrawablePadding(resources.getDimensionPixelSize(R.dimen.dimen_5));
					vh.moreButton
							.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.grey_button_play_entry));
					vh.moreButton.setContentDescription(context.getString(R.string.premium_play, item.getTitle()));
				} else {
					vh.durationView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
					vh.moreButton
							.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.grey_button_play_entry));
					vh.moreButton.setContentDescription(context.getString(R.string.premium_play, item.getTitle()));
				}
			}

			vh.playButton.setImageDrawable(WearCastsUtils.getDrawable(context, (item.getActive() || item.getFeatured()) ? R.drawable.ic_bookmarked : R.drawable.grey_button_info));
			vh.playButton.setContentDescription(context.getString(item.getActive() || item.getFeatured() ? R.string.subscribed_to_title : R.string.more_details, item.getTitle()));

			final int textColor;
			
			// Purchased rows are drawn in the secondary text colour, icons and progress included;
			// other rows use the accent and clear earlier colour filters, which recycled holders
			// may still carry.
			if (item.getPurchased()) {
				textColor = ThemeColors.getColorRes(context, R.color.list_item_text_secondary);

				ThemeColors.tintImageView(vh.playButton, textColor);
				ThemeColors.tintImageView(vh.artworkView, textColor);
				ThemeColors.tintImageView(vh.moreButton, textColor);
				ThemeColors.tintImageView(vh.moreIcon, textColor);

				vh.podcastNameView.setTextColor(textColor);
				vh.titleView.setTextColor(textColor); 
				vh.descriptionView.setTextColor(textColor);

				vh.downloadProgress.setIndicatorColor(new int[]{textColor});
				vh.downloadProgress.setTrackColor(ThemeColors.blendColor(context, textColor, 0.4f));

			} else {
				ThemeColors.tintImageView(vh.playButton, accentColor);
				
				final int titleColor = ThemeColors.getColorRes(context, R.color.list_item_text);

				vh.titleView.setTextColor(titleColor);

				textColor = ThemeColors.getColorRes(context, R.color.generic_black_text);

				vh.descriptionView
						.setTextColor(ThemeColors.getColorRes(context, R.color.generic_text));
				vh.moreButton.clearColorFilter();
				vh.artworkView.clearColorFilter();
				vh.moreIcon.clearColorFilter();
				vh.podcastNameView
						.setTextColor(ThemeColors.getColorRes(context, R.color.overview_list_item_secondary_text));
				
				vh.downloadProgress.setIndicatorColor(accentColor); 
				vh.downloadProgress.setTrackColor(ThemeColors.blendColor(context, accentColor, 0.4f));
			}

			vh.durationView.setTextColor(textColor);
			vh.sizeView.setTextColor(textColor);
		}

		// Only the first row gets the large top margin, except a header row in the normal layout;
		// in that layout the last row gets a smaller bottom margin.
		ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) vh.rowLayout.getLayoutParams();

		if (isCompactLayout) {

			params.setMargins(
					resources
							.getDimensionPixelSize(R.dimen.dimen_183),
					(position == 0 ? resources.getDimensionPixelSize(R.dimen.dimen_184) : 0),
					resources
							.getDimensionPixelSize(R.dimen.dimen_183),

					resources.getDimensionPixelSize(R.dimen.dimen_29));
		} else {
			params.setMargins(
					resources
							.getDimensionPixelSize(R.dimen.dimen_11),
					(position == 0
							&& !item.getBundled() ? resources
									.getDimensionPixelSize(R.dimen.dimen_184)
									: 0),
					resources
							.getDimensionPixelSize(R.dimen.dimen_10),
							resources.getDimensionPixelSize(position == getItemCount() - 1 ? R.dimen.dimen_8 : R.dimen.dimen_29)
					);
		}
		
		
		vh.rowLayout.setLayoutParams(params);

		// reaching the last row of a podcast list requests the next page
		if (!isQueueMode && podcastId > 0 && TextUtils.isEmpty(searchQuery) && !item.isLastPage() &&
				position >= resources.getInteger(R.integer.api_query_size) - 1 && position == getItemCount() - 1) {
			HashMap<String, Object> params2 = new HashMap<>(6);
			params2.put("_getsubscriptionepisodes", true);
			params2.put("podcastid", podcastId);
			params2.put("playlistid", resources.getInteger(R.integer.smartlist_podcast_id));
			params2.put("start", getItemCount());
			params2.put("end", resources.getInteger(R.integer.api_query_size));
			params2.put("paging", true);

			DownloadHelper.sendToPhone(context, params2);
			vh.progressBar.setVisibility(getItemCount() > resources.getInteger(R.integer.api_query_size) - 1 ? View.VISIBLE : View.GONE);
		} else {
			vh.progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the feed description in a dialog with an accent-tinted header; an empty description
	 * gives a snackbar instead. The link button opens the feed's link and is hidden when there is
	 * none. The row spinner is hidden either way.
	 */
	private void showEpisodeInfoDialog(View itemView,
											   EpisodeViewHolder holder, Feed station) {
		if (!TextUtils.isEmpty(station.getDescription())) {
			View dialogLayout = WearCastsUtils.inflateView(context, R.layout.dialog_detail_list);
			AlertBuilder alertBuilder = new AlertBuilder(context);
			alertBuilder.setView(dialogLayout);

			dialogLayout.findViewById(R.id.header).setBackgroundColor(
					ThemeColors.blendColor(context, accentColor, 0.70f));

			((TextView) dialogLayout.findViewById(R.id.message)).setText(station.getDescription());
			
			TextView closeButton = dialogLayout.findViewById(R.id.close_button);
			TextView linkButton = dialogLayout.findViewById(R.id.link_button);
			
			if (station.getLink() != null) {
				linkButton.setOnClickListener(view -> copyLinkToClipboard(station, view));
				linkButton.setTextColor(accentColor);
			} else {
				linkButton.setVisibility(View.GONE);
			}

			closeButton.setTextColor(accentColor);
			
			closeButton.setOnClickListener(view -> dismissSearchResults(view));

			dialog = alertBuilder.show();
		} else {
			WearCastsUtils.showSnackbar(itemView, rootView, context.getString(R.string.no_details_yet));
		}
		holder.loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Close button of the info dialog; dismisses whatever dialog the field holds.
	 */
	private void dismissSearchResults(View view) {
		dialog.dismiss();
	}

	/**
	 * Opens the feed's link through openUrl, then closes the dialog.
	 */
	private void copyLinkToClipboard(Feed station, View view) {
		WearCastsUtils.openUrl(context, station.getLink().toString());
		dialog.dismiss();
	}
	
	/**
	 * Opens PodcastDialog for the tapped episode with the current playlists; context must be a
	 * FragmentActivity for the cast to succeed.
	 */
	private void showPodcastDetails(EpisodeViewHolder holder, View itemView, View view) {
		int i = holder.getAdapterPosition();
		if (i > -1) {
			PodcastDialog.newInstance((ItemInfo) episodes.get(i), playlists).show(((FragmentActivity) context).getSupportFragmentManager(), "external_podcast");
		} else {
			WearCastsUtils.showSnackbar(itemView, rootView, context.getString(R.string.status_invalid_position));
		}
	}
	// Name EpisodeListActivity calls.
	public void refresh() { refreshSelection(); }

	/** Drops the row of the episode with this id, if listed. */
	public void removeEpisode(Integer episodeId) {
		// Stops at the first matching id, so duplicates leave later rows in place; the item stays
		// in selectedEpisodes and in the search backup if it was there.
		for (int i = 0; i < episodes.size(); i++) {
			if (episodes.get(i).getEpisodeId() == episodeId) {
				episodes.remove(i);
				notifyItemRemoved(i);
				return;
			}
		}
	}
}
