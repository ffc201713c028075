package fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.wear.widget.WearableRecyclerView;

import app.ui.adapters.SearchResultsAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the watch's podcast directory (WearDirectoryActivity): the podcasts of a category in the watch's
 * search results list, where a tap subscribes the watch.
 */
public class DirectoryFragment extends Fragment {
    public static DirectoryFragment newInstance(List items) {
        DirectoryFragment fragment = new DirectoryFragment();
        Bundle args = new Bundle();
        args.putSerializable("items", new ArrayList(items));
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WearableRecyclerView list = new WearableRecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        // The watch's results adapter skips its first row (the search's header), so an empty row goes first.
        List rows = new ArrayList();
        rows.add(null);
        rows.addAll((List) requireArguments().getSerializable("items"));
        list.setAdapter(new SearchResultsAdapter(requireActivity(), rows));
        return list;
    }
}
