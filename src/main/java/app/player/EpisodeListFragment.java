/*
 * Shows items as a single-column RecyclerView and hands them, with the playlists, to
 * PodcastListAdapter. newInstance copies both lists into ArrayLists in the arguments bundle, so
 * they survive the fragment being recreated. onCreateView reads them back each time the view is
 * built.
 */
package app.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapters.PodcastListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the podcast directory: the podcasts of a category.
 */
public class EpisodeListFragment extends Fragment {
    public static EpisodeListFragment newInstance(List items, List playlists) {
        EpisodeListFragment fragment = new EpisodeListFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", new ArrayList(items));
        // A null playlist list is stored as an empty one, so the adapter never gets null for it.
        args.putSerializable("playlists", playlists == null ? new ArrayList() : new ArrayList(playlists));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The fragment must be made through newInstance, because without arguments
        // requireArguments throws. The final false is passed unchanged to the adapter.
        list.setAdapter(new PodcastListAdapter(requireActivity(), (List) requireArguments().getSerializable("items"),
                (List) requireArguments().getSerializable("playlists"), false));
        return list;
    }
}
