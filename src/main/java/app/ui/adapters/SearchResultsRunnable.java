/*
 * Applies search results on the main thread: empty results show the block icon and keep the list
 * hidden, otherwise the adapter's rows are replaced and the list is shown again.
 */
package app.ui.adapters;

import android.graphics.BitmapFactory;
import android.view.View;

import com.eldetor.wearcasts.R;

import java.util.List;

class SearchResultsRunnable
	implements Runnable
{
	final List results;

	final EpisodeListAdapter2 adapter;

	SearchResultsRunnable(EpisodeListAdapter2 adapter, List results)
	{
		this.adapter = adapter;
		this.results = results;
	}

	@Override
	public void run()
	{
		if(results.isEmpty())
		{
			adapter.emptyImage.setVisibility(View.VISIBLE);
			adapter.emptyImage.setImageBitmap(BitmapFactory.decodeResource(adapter.resources, R.raw.ic_block_icon));
			adapter.emptyImage.setContentDescription(adapter.context.getString(R.string.empty_list_content_description));
			adapter.loadingIndicator.setVisibility(View.GONE);
		}
		else
		{
			// Clearing and refilling the same list object leaves unfilteredEpisodes as the only
			// copy of the full list until exitSearch restores it.
			adapter.episodes.clear();

			adapter.episodes.addAll(results);

			adapter.notifyDataSetChanged();

			adapter.addPlaylistButton.setVisibility(adapter.playlists.isEmpty() ? View.GONE : View.VISIBLE);

			adapter.recyclerView.setVisibility(View.VISIBLE);

			adapter.emptyImage.setVisibility(View.GONE);
			adapter.loadingIndicator.setVisibility(View.GONE);
		}
	}
}
