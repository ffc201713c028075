/*
 * Shows podcast directory groups as pages you can swipe through on a watch. onCreate wires up the
 * pager, its page dots, a swipe-to-dismiss layout and the action drawer. It then loads the
 * directories at once or, when offline, asks to open the Wi-Fi settings and loads them only if
 * settings return OK. Loading observes DirectoryViewModel's list and copies a non-empty result
 * into the static directoryItems list. The static DirectoryPagerAdapter reads that list to build
 * one DirectoryFragment per group. The dots reappear on every page change and a one-second timer
 * hides them, except while the first-visit preference is still set.
 */
package com.eldetor.wearcasts.Activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;
import androidx.wear.widget.SwipeDismissFrameLayout;
import androidx.wear.widget.drawer.WearableActionDrawerView;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.eldetor.wearcasts.R;

import base.BaseActivity;

import fragments.DirectoryFragment;

import java.util.ArrayList;
import java.util.List;

import o8.AppActions;

import core.DirectoryGroup;
import q8.Prefs;

import utils.AppUtils;
import utils.HttpClient;

import viewmodels.DirectoryViewModel;

public final class WearDirectoryActivity extends BaseActivity implements MenuItem.OnMenuItemClickListener {
    /**
     * Static so that the static adapter class can read it. It is shared by every instance of this
     * activity and replaced in full on each non-empty load.
     */
    private static final List<DirectoryGroup> directoryItems = new ArrayList<>();
    private TabLayout pagerDots;
    /**
     * One-second countdown that hides the dots. Page changes restart it, and onDestroy cancels it.
     */
    private CountDownTimer hideDotsTimer;
    private final Activity activity = this;
    private WearableActionDrawerView navDrawer;
    private CircularProgressIndicator progressBar;
    private ViewPager2 pager;
    private ActivityResultLauncher<Intent> settingsLauncher;

    private void loadDirectories() {
        // The spinner stays visible and the pager hidden until onDirectoriesLoaded swaps them.
        progressBar.setVisibility(View.VISIBLE);
        pager.setVisibility(View.GONE);

        // The ViewModel is scoped to this activity. observe ties the callback to the activity's
        // lifecycle, so results stop arriving once it is destroyed.
        new ViewModelProvider(this)
                .get(DirectoryViewModel.class)
                .getDirectories()
                .observe(this, this::onDirectoriesLoaded);
    }

    // Page dots are indicators only, so the tabs are not clickable
    private static void disableTab(TabLayout.Tab tab, int position) {
        tab.setText(null);
        tab.view.setClickable(false);
    }

    private void onDirectoriesLoaded(List<DirectoryGroup> data) {
        // An empty list counts as failure: the general error alert is shown and the activity
        // closes.
        if (data.size() > 0) {
            // Clearing before adding means the adapter created next sees only this result.
            directoryItems.clear();
            directoryItems.addAll(data);
            pager.setAdapter(new DirectoryPagerAdapter(this));
            pager.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            pagerDots.setVisibility(View.VISIBLE);
            // The mediator makes one dot per adapter page. It is attached after setAdapter because
            // TabLayoutMediator needs the adapter when it attaches.
            new TabLayoutMediator(pagerDots, pager, (tab, position) -> disableTab(tab, position)).attach();
        } else {
            AppActions.showAlert(activity, getString(R.string.general_error));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wear_directory);

        pagerDots = findViewById(R.id.wear_directory_pager_dots);
        pagerDots.getChildAt(0).setBackgroundColor(Color.TRANSPARENT);

        pager = findViewById(R.id.wear_directory_pager);
        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // Each page change refreshes the drawer and shows the dots again.
                AppActions.updateDrawer(navDrawer);

                pagerDots.setVisibility(View.VISIBLE);

                // hideDotsTimer is assigned later in onCreate, so this check covers a page
                // selection that fires before it exists.
                if (hideDotsTimer != null) {
                    hideDotsTimer.cancel();
                    // While the flag is still true, the page change leaves the dots up and stores
                    // false. Every later change starts the one-second hide.
                    if (!Prefs.getBooleanOrDefault(activity, "directory_first_visit", true)) {
                        hideDotsTimer.start();
                    } else {
                        Prefs.putValue(activity, "directory_first_visit", false);
                    }
                }
            }
        });

        SwipeDismissFrameLayout layout = findViewById(R.id.wear_directory_swipe_dismiss);

        // Swiping the page away finishes the activity.
        layout.addCallback(new SwipeDismissFrameLayout.Callback() {
            @Override
            public void onDismissed(SwipeDismissFrameLayout layout) {
                WearDirectoryActivity.this.finish();
            }
        });

        // 1000 ms with a single 1000 ms tick; only onFinish acts.
        hideDotsTimer = new CountDownTimer(1000L, 1000) {
            public void onTick(long milisecondsUntilDone) {}
            public void onFinish() {
                pagerDots.setVisibility(View.GONE);
            }
        };

        progressBar = findViewById(R.id.wear_directory_progress_bar);

        navDrawer = findViewById(R.id.drawer_nav_directory);
        navDrawer.setOnMenuItemClickListener(this);

        // Offline shows the Wi-Fi prompt; online loads right away.
        if (!HttpClient.isConnected(activity)) {
            // The prompt appears only if the activity is not already finishing. Otherwise the
            // network state is cleared and nothing loads.
            if (!isFinishing()) {
                View dialogWispr = View.inflate(activity, R.layout.alert_dialog_yesno, null);
                Dialog dialog = new Dialog(this);
                ((TextView) dialogWispr.findViewById(R.id.alert_dialog_yesno_title)).setText(getString(R.string.alert_episode_network_notfound));

                dialogWispr.findViewById(R.id.alert_dialog_yes).setOnClickListener((view) -> {
                    // settingsLauncher is assigned further down in onCreate, but a click can only
                    // come after onCreate returns, so the launcher is set by then.
                    settingsLauncher.launch(new Intent("com.google.android.clockwork.settings.connectivity.wifi.ADD_NETWORK_SETTINGS"));
                    dialog.dismiss();
                });

                dialogWispr.findViewById(R.id.alert_dialog_no).setOnClickListener((view) -> {
                    // Declining closes the activity without loading anything.
                    finish();
                    dialog.dismiss();
                });

                dialog.setContentView(dialogWispr);
                dialog.show();
                AppUtils.updateNetworkState(activity);
            } else {
                AppUtils.clearNetworkState(activity);
            }
        } else {
            loadDirectories();
        }

        // The swipe hint toast shows once; the stored flag stops it on later launches.
        if (!Prefs.getBoolean(activity, "directory_swipe_alert_shown")) {
            AppUtils.showToast(activity, getString(R.string.alert_directory_swipe), 1);
            Prefs.putValue(activity, "directory_swipe_alert_shown", true);
        }

        // RESULT_OK loads the directories. Any other result, such as backing out of settings,
        // closes the activity.
        settingsLauncher = this.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), (result) -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                loadDirectories();
            } else {
                finish();
            }
        });

    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Only the search item does anything. Returning false for every item reports the click as
        // not consumed.
        if (menuItem.getItemId() == R.id.menu_drawer_directory_search) {
            startActivity(new Intent(activity, SearchDirectoryActivity.class));
        }

        return false;
    }

    @Override
    protected void onDestroy() {
        // Stops a pending hide so its onFinish cannot change the dots after the activity is
        // destroyed.
        if (hideDotsTimer != null) {
            hideDotsTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Page count and content come from the static directoryItems list, so this adapter is only set
     * after onDirectoriesLoaded has filled that list.
     */
    private static class DirectoryPagerAdapter extends FragmentStateAdapter {
        DirectoryPagerAdapter(androidx.fragment.app.FragmentActivity fa) {
            super(fa);
        }

        @Override
        public Fragment createFragment(int position) {
            // Each page is a DirectoryFragment built from one group's data, in list order.
            return DirectoryFragment.newInstance(directoryItems.get(position).getData());
        }

        @Override
        public int getItemCount() {
            return directoryItems.size();
        }
    }
}
