/*
 * Keeps one list of watch playlists that drives both the ViewPager2 pages and their tabs. onCreate
 * builds the pager, tabs, mini player and drawer, registers for data-layer changes and asks the
 * watch for its playlists. When a matching data item arrives, onDataChanged replaces the list on
 * the UI thread and notifies the adapter. The listener is removed in onDestroy.
 */
package com.eldetor.wearcasts.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Settings.SettingsActivity;
import com.eldetor.wearcastslibrary.Category;
import com.google.android.gms.wearable.DataClient;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;
import com.google.android.material.tabs.TabLayoutMediator;

import java.util.ArrayList;
import java.util.List;

import app.download.DownloadHelper;
import app.player.PlayerFragment;
import app.player.PlaylistFragment;
import app.player.SubscriptionsFragment;
import app.ui.binding.DrawerHomeBinding;
import app.viewmodel.PlaybackViewModel;
import base.BaseActivity;

/**
 * The phone's start, opened by the playback and new-episode notifications and by the widget: the podcasts page, a page
 * per playlist of the watch, and the mini player while something is loaded; its drawer opens the phone's other screens.
 */
public class ListsActivity extends BaseActivity implements DataClient.OnDataChangedListener {
    /**
     * Empty until the watch answers, so the pager first shows only the podcasts page.
     */
    private final ArrayList<Category> playlists = new ArrayList<>();
    private FragmentStateAdapter pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DrawerHomeBinding binding = DrawerHomeBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        setSupportActionBar(binding.toolbar);
        binding.navigationView.setNavigationItemSelectedListener(this::openScreen);
        ViewPager2 pager = binding.viewPager;
        pages = new FragmentStateAdapter(this) {
            @NonNull
            @Override
            public Fragment createFragment(int position) {
                // Fragments get a copy, so a later replacement of this list does not alter the one
                // they hold. Page p shows playlists[p-1], identified by its sort order.
                return position == 0 ? SubscriptionsFragment.newInstance(new ArrayList<>(playlists))
                        : PlaylistFragment.newInstance(new ArrayList<>(playlists), playlists.get(position - 1).getSortOrder());
            }

            @Override
            public int getItemCount() {
                return playlists.size() + 1;
            }

            // The podcasts page is made again when the playlists arrive, so that it holds them.
            @Override
            public long getItemId(int position) {
                // The long arithmetic avoids int overflow. With no playlists the id is
                // Integer.MIN_VALUE, and with 3 it is Integer.MIN_VALUE - 3, so any change in the
                // count gives page 0 a new id.
                return position == 0 ? Integer.MIN_VALUE - (long) playlists.size() : playlists.get(position - 1).getSortOrder();
            }

            // Needed because getItemId no longer equals the position. It scans the current pages,
            // and an id not found here makes the adapter drop that page's fragment.
            @Override
            public boolean containsItem(long itemId) {
                for (int i = 0; i < getItemCount(); i++) {
                    if (getItemId(i) == itemId) {
                        return true;
                    }
                }
                return false;
            }
        };
        pager.setAdapter(pages);
        // attach() keeps the tabs following the adapter, so notifyDataSetChanged also relabels
        // them.
        new TabLayoutMediator(binding.primaryTabs, pager, (tab, position) -> tab.setText(position == 0 ? getString(R.string.subscriptions_playlist_name)
                : playlists.get(position - 1).getName())).attach();
        View miniPlayer = binding.fragmentContainer;
        // Only on first creation: after recreation the fragment manager restores the player, and
        // adding it again would give a second one.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, new PlayerFragment(), "media_player").commit();
        }
        // The mini player container follows each LoadState: a hidden state sets it GONE, any other
        // sets it VISIBLE.
        new ViewModelProvider(this).get(PlaybackViewModel.class).getStatus()
                .observe(this, state -> miniPlayer.setVisibility(state.isHidden() ? View.GONE : View.VISIBLE));
        Wearable.getDataClient(this).addListener(this);
        // The answer is not returned here; it comes back through onDataChanged.
        DownloadHelper.requestPlaylists(this);
    }

    private boolean openScreen(MenuItem item) {
        int id = item.getItemId();
        // Any unmatched id opens TutorialActivity. Returning true marks the item as selected.
        Class<?> screen = id == R.id.drawer_add_podcast ? UserAddActivity.class : id == R.id.drawer_file_transfer ? FileTransferActivity.class
                : id == R.id.drawer_premium ? PremiumActivity.class : id == R.id.drawer_settings ? SettingsActivity.class : TutorialActivity.class;
        startActivity(new Intent(this, screen));
        return true;
    }

    @Override
    protected void onDestroy() {
        Wearable.getDataClient(this).removeListener(this);
        super.onDestroy();
    }

    // the watch's playlists, each a page after the podcasts page
    @Override
    public void onDataChanged(@NonNull DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            // Only items whose path contains /watch and that carry _sendplaylists are read; all
            // others are ignored.
            if (event.getDataItem().getUri().getPath().contains("/watch")) {
                DataMap dataMap = DataMapItem.fromDataItem(event.getDataItem()).getDataMap();
                if (dataMap.containsKey("_sendplaylists")) {
                    List<Category> received = DownloadHelper.readPlaylists(dataMap);
                    // The DataMap is read here, while the list swap and the notify are posted to
                    // the UI thread, where the pager reads the list.
                    runOnUiThread(() -> {
                        playlists.clear();
                        playlists.addAll(received);
                        pages.notifyDataSetChanged();
                    });
                }
            }
        }
    }
}
