/*
 * Display settings screen. onCreate builds parallel value and label arrays for the home-screen and
 * tile-screen choices from the stored playlists plus fixed entries. It then wires each row either
 * to a list or colour-picker activity, launched with extras, or to a toggle of a boolean
 * preference. For non-premium users it disables five rows and labels them as locked. onResume
 * refreshes the summaries and switches from Prefs each time the screen returns, so a choice made
 * in a launched picker shows up when the user comes back. Each toggle flips both the switch and
 * the stored value, vibrates, and then triggers a refresh or sets restart flags.
 */
package com.eldetor.wearcasts.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.eldetor.wearcasts.R;
import com.eldetor.wearcasts.Services.MediaTileService;

import base.BaseActivity;

import java.util.List;

import androidx.wear.tiles.TileService;

import o8.AppActions;
import data.PlaylistStore;

import q8.Playlist;
import q8.Prefs;

import utils.ColorUtils;
import utils.AppUtils;

public class SettingsDisplayActivity extends BaseActivity  {
    private final Context context = this;
    private Resources resources;
    /**
     * Home arrays hold the playlist count plus 9 entries: index 0 is the default, then one entry
     * per playlist, then eight fixed options. With 2 playlists the length is 11.
     */
    private String[] homeScreenValues;
    private String[] homeScreenText;
    /**
     * Tile arrays are three entries shorter: the default, the playlists, then the first five fixed
     * home options. With 2 playlists the length is 8.
     */
    private String[] tileScreenValues;
    private String[] tileScreenText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.settings_display);

        this.resources = this.getResources();
        final List<Playlist> playlists = PlaylistStore.getPlaylists(this.context);
        // The value and label arrays are always built together with equal lengths, because
        // onResume and the pickers rely on the same index meaning the same option in both.
        homeScreenValues = new String[playlists.size() + 9];
        homeScreenText = new String[homeScreenValues.length];
        tileScreenValues = new String[homeScreenValues.length - 3];
        tileScreenText = new String[tileScreenValues.length];

        // Playlists are read a second time. The loop takes IDs from this list and names from the
        // first one, so both reads must return the same playlists in the same order.
        final List<Playlist> playlistList2 = PlaylistStore.getPlaylists(this.context);
        // Both defaults share one label, but the home default stores the playlist_episodes value
        // while the tile default stores default_tile_screen.
        homeScreenValues[0] = String.valueOf(this.resources.getInteger(R.integer.playlist_episodes));
        homeScreenText[0] = getString(R.string.settings_podcasts_home_screen_default);
        tileScreenValues[0] = String.valueOf(this.resources.getInteger(R.integer.default_tile_screen));
        tileScreenText[0] = getString(R.string.settings_podcasts_home_screen_default);
        // Fills indices 1 through the playlist count. With no playlists the loop is skipped, and
        // the fixed options start at index 1.
        for (int i = 0; i <= playlists.size() - 1; i++) {
            homeScreenValues[i + 1] = String.valueOf(playlistList2.get(i).getId());
            // Playlist names are shown wrapped in single quotes.
            homeScreenText[i + 1] = "'".concat(playlists.get(i).getName()).concat("'");
            tileScreenValues[i + 1] = String.valueOf(playlistList2.get(i).getId());
            tileScreenText[i + 1] = "'".concat(playlists.get(i).getName()).concat("'");
        }
        // Eight fixed home options follow the playlists, in the same order as their labels below.
        homeScreenValues[playlists.size() + 1] = String.valueOf(this.resources.getInteger(R.integer.playlist_new_episodes));
        homeScreenValues[playlists.size() + 2] = String.valueOf(this.resources.getInteger(R.integer.playlist_latest_episodes));
        homeScreenValues[playlists.size() + 3] = String.valueOf(this.resources.getInteger(R.integer.playlist_local));
        homeScreenValues[playlists.size() + 4] = String.valueOf(this.resources.getInteger(R.integer.playlist_inprogress));
        homeScreenValues[playlists.size() + 5] = String.valueOf(this.resources.getInteger(R.integer.playlist_downloads));
        homeScreenValues[playlists.size() + 6] = String.valueOf(this.resources.getInteger(R.integer.home_screen_option_playing_Screen));
        homeScreenValues[playlists.size() + 7] = String.valueOf(this.resources.getInteger(R.integer.home_screen_option_last_opened_podcast));
        homeScreenValues[playlists.size() + 8] = String.valueOf(this.resources.getInteger(R.integer.playlist_radio));
        homeScreenText[playlists.size() + 1] = getString(R.string.settings_podcasts_home_screen_new_episodes);
        homeScreenText[playlists.size() + 2] = getString(R.string.settings_podcasts_home_screen_latest_episodes);
        homeScreenText[playlists.size() + 3] = getString(R.string.settings_podcasts_home_screen_local);
        homeScreenText[playlists.size() + 4] = getString(R.string.settings_podcasts_home_screen_inprogress);
        homeScreenText[playlists.size() + 5] = getString(R.string.settings_podcasts_home_screen_downloads);
        homeScreenText[playlists.size() + 6] = getString(R.string.settings_podcasts_home_screen_playing_screen);
        homeScreenText[playlists.size() + 7] = getString(R.string.settings_podcasts_home_screen_last_opened_podcast);
        homeScreenText[playlists.size() + 8] = getString(R.string.settings_podcasts_home_screen_radio);

        // The tile list reuses only the first five fixed home options, with matching labels.
        tileScreenValues[playlists.size() + 1] = String.valueOf(this.resources.getInteger(R.integer.playlist_new_episodes));
        tileScreenValues[playlists.size() + 2] = String.valueOf(this.resources.getInteger(R.integer.playlist_latest_episodes));
        tileScreenValues[playlists.size() + 3] = String.valueOf(this.resources.getInteger(R.integer.playlist_local));
        tileScreenValues[playlists.size() + 4] = String.valueOf(this.resources.getInteger(R.integer.playlist_inprogress));
        tileScreenValues[playlists.size() + 5] = String.valueOf(this.resources.getInteger(R.integer.playlist_downloads));
        tileScreenText[playlists.size() + 1] = getString(R.string.settings_podcasts_home_screen_new_episodes);
        tileScreenText[playlists.size() + 2] = getString(R.string.settings_podcasts_home_screen_latest_episodes);
        tileScreenText[playlists.size() + 3] = getString(R.string.settings_podcasts_home_screen_local);
        tileScreenText[playlists.size() + 4] = getString(R.string.settings_podcasts_home_screen_inprogress);
        tileScreenText[playlists.size() + 5] = getString(R.string.settings_podcasts_home_screen_downloads);

        // Every row's click goes to one handler below. Rows disabled for non-premium users do not
        // deliver clicks.
        this.findViewById(R.id.settings_display_home_screen_layout).setOnClickListener(this::openHomeScreenOptions);
        this.findViewById(R.id.settings_display_theme_layout).setOnClickListener(this::openThemeOptions);
        this.findViewById(R.id.settings_display_tile_screen_layout).setOnClickListener(this::openTileScreenOptions);
        this.findViewById(R.id.settings_display_header_color_layout).setOnClickListener(this::openHeaderColorPicker);
        this.findViewById(R.id.settings_display_disable_colors_layout).setOnClickListener(this::toggleDisableColors);
        this.findViewById(R.id.settings_display_ambient_layout).setOnClickListener(this::openAmbientSettings);
        this.findViewById(R.id.settings_display_show_downloaded_episodes_layout).setOnClickListener(this::toggleShowDownloadedEpisodes);
        this.findViewById(R.id.settings_display_hide_paging_indicator_layout).setOnClickListener(this::togglePagingIndicator);
        this.findViewById(R.id.settings_display_hide_seekbar_layout).setOnClickListener(this::toggleShowSeekbar);

        // Theme, header colour, tile screen, seekbar and colour-toggle rows are locked. onResume
        // refreshes these rows only for premium users, so the locked text set here is never
        // overwritten.
        if (! AppUtils.isPremium(this.context)) {
            int preferenceDisabled = ColorUtils.getColor(this.context, R.color.preference_disabled);

            ((TextView) findViewById(R.id.settings_display_disable_colors_summary)).setText(this.context.getString(R.string.premium_locked));
            this.findViewById(R.id.settings_display_disable_colors_layout).setEnabled(false);
            ((TextView) findViewById(R.id.settings_display_disable_colors)).setTextColor(preferenceDisabled);
            ((TextView) findViewById(R.id.settings_display_disable_colors_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView) findViewById(R.id.settings_display_theme_summary)).setText(this.context.getString(R.string.premium_locked));
            this.findViewById(R.id.settings_display_theme_layout).setEnabled(false);
            ((TextView) findViewById(R.id.settings_display_theme_label)).setTextColor(preferenceDisabled);
            ((TextView) findViewById(R.id.settings_display_theme_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView) findViewById(R.id.settings_display_header_color_summary)).setText(this.context.getString(R.string.premium_locked));
            this.findViewById(R.id.settings_display_header_color_layout).setEnabled(false);
            ((TextView) findViewById(R.id.settings_display_header_color_label)).setTextColor(preferenceDisabled);
            ((TextView) findViewById(R.id.settings_display_header_color_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView) findViewById(R.id.settings_display_tile_screen_summary)).setText(this.context.getString(R.string.premium_locked));
            this.findViewById(R.id.settings_display_tile_screen_layout).setEnabled(false);
            ((TextView) findViewById(R.id.settings_display_tile_screen)).setTextColor(preferenceDisabled);
            ((TextView) findViewById(R.id.settings_display_tile_screen_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);

            ((TextView) findViewById(R.id.settings_display_show_seekbar_summary)).setText(this.context.getString(R.string.premium_locked));
            this.findViewById(R.id.settings_display_hide_seekbar_layout).setEnabled(false);
            ((SwitchCompat) findViewById(R.id.settings_display_show_seekbar)).setTextColor(preferenceDisabled);
            ((TextView) findViewById(R.id.settings_display_show_seekbar_summary)).setTextAppearance(R.style.PreferenceSummaryDisabled);
        }
    }

    /**
     * Runs on first display and on each return from a launched picker, picking up values those
     * pickers stored.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Each summary is found by looking up the stored integer in a values array and taking the
        // label at the same index in the parallel text array. For example, a tile value equal to
        // tileScreenValues[3] shows tileScreenText[3]. When the tile preference is unset, the
        // lookup falls back to playlist_episodes.
        if (AppUtils.isPremium(this.context)) {
            ((TextView) findViewById(R.id.settings_display_theme_summary)).setText(this.resources.getStringArray(R.array.theme_options_text)
                    [AppActions.indexOf(this.resources.getStringArray(R.array.theme_options_values), Prefs.getIntOrDefault(this.context, "pref_theme", this.resources.getInteger(R.integer.default_theme)))]);
            ((TextView) findViewById(R.id.settings_display_tile_screen_summary)).setText(this.tileScreenText[AppActions.indexOf(this.tileScreenValues,
                            Prefs.getIntOrDefault(this.context, "pref_display_tile_screen", this.resources.getInteger(R.integer.playlist_episodes)))]);
            // The header colour summary is replaced only once the preference exists, so the
            // layout's own summary text stays until a colour has been chosen.
            if (Prefs.contains(this.context, "pref_header_color")) {
                ((TextView) findViewById(R.id.settings_display_header_color_summary)).setText(this.resources.getStringArray(R.array.header_color_text)
                        [AppActions.indexOf(this.resources.getStringArray(R.array.header_color_values), Prefs.getIntOrDefault(this.context, "pref_header_color", this.resources.getInteger(R.integer.default_header_color)))]);
            }
            ((SwitchCompat) findViewById(R.id.settings_display_show_seekbar)).setChecked(Prefs.getBoolean(this.context, "pref_display_show_seekbar"));
            ((SwitchCompat) findViewById(R.id.settings_display_disable_colors)).setChecked(Prefs.getBoolean(this.context, "pref_display_dynamic_text_colors"));
        }

        // The home summary is set for every user, but only once the preference has been stored.
        if (Prefs.contains(this.context, "pref_display_home_screen")) {
            ((TextView) findViewById(R.id.settings_display_home_screen_summary)).setText(this.homeScreenText[AppActions.indexOf(this.homeScreenValues,
                    Prefs.getIntOrDefault(this.context, "pref_display_home_screen", this.resources.getInteger(R.integer.playlist_episodes)))]);
        }

        ((SwitchCompat) findViewById(R.id.settings_display_show_downloaded_episodes)).setChecked(Prefs.getBoolean(this.context, "pref_display_show_downloaded_episodes"));
        ((SwitchCompat) findViewById(R.id.settings_display_hide_paging_indicator)).setChecked(Prefs.getBoolean(this.context, "pref_paging_indicator"));
    }

    /**
     * Sends the arrays built in onCreate, using the same extra names that ColorPickerActivity
     * reads. The default is the string form of the playlist_episodes integer.
     */
    private void openHomeScreenOptions(View view) {
        final Intent intent = new Intent(this.context, SettingsListActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("key", "pref_display_home_screen");
        extras.putStringArray("options_values", this.homeScreenValues);
        extras.putStringArray("options_text", this.homeScreenText);
        extras.putString("default", String.valueOf(this.resources.getInteger(R.integer.playlist_episodes)));
        extras.putString("title", this.getString(R.string.settings_podcasts_label_home_screen));
        intent.putExtras(extras);

        this.startActivity(intent);
    }

    /**
     * Theme choices come straight from resource arrays, with default_theme as the default.
     */
    private void openThemeOptions(View view) {
        final Intent intent = new Intent(this.context, SettingsListActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("key", "pref_theme");
        extras.putStringArray("options_values", this.resources.getStringArray(R.array.theme_options_values));
        extras.putStringArray("options_text", this.resources.getStringArray(R.array.theme_options_text));
        extras.putString("default", String.valueOf(this.resources.getInteger(R.integer.default_theme)));
        extras.putString("title", this.getString(R.string.settings_podcasts_label_header_theme));
        intent.putExtras(extras);

        this.startActivity(intent);
    }

    /**
     * Uses the shorter tile arrays. Its default is default_tile_screen, while onResume falls back
     * to playlist_episodes when showing the summary.
     */
    private void openTileScreenOptions(View view) {
        final Intent intent = new Intent(this.context, SettingsListActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("key", "pref_display_tile_screen");
        extras.putStringArray("options_values", this.tileScreenValues);
        extras.putStringArray("options_text", this.tileScreenText);
        extras.putString("default", String.valueOf(this.resources.getInteger(R.integer.default_tile_screen)));
        extras.putString("title", this.getString(R.string.settings_podcasts_label_tile_screen));
        intent.putExtras(extras);

        this.startActivity(intent);
    }

    /**
     * Header colours open ColorPickerActivity instead of the settings list, and the value and
     * label arrays come from resources.
     */
    private void openHeaderColorPicker(View view) {
        final Intent intent = new Intent(this.context, ColorPickerActivity.class);
        final Bundle extras = new Bundle();
        extras.putString("key", "pref_header_color");
        extras.putStringArray("options_values", this.resources.getStringArray(R.array.header_color_values));
        extras.putStringArray("options_text", this.resources.getStringArray(R.array.header_color_text));
        extras.putString("default", String.valueOf(this.resources.getInteger(R.integer.default_header_color)));
        extras.putString("title", this.getString(R.string.settings_podcasts_label_header_color));
        intent.putExtras(extras);

        this.startActivity(intent);
    }

    /**
     * Both reads happen before the write, so the switch and the stored value get the same negated
     * state. Afterwards the media tile is asked to update and the display is refreshed. The switch
     * reflects "pref_display_dynamic_text_colors".
     */
    private void toggleDisableColors(View view) {
        ((SwitchCompat) this.findViewById(R.id.settings_display_disable_colors)).setChecked(!Prefs.getBoolean(this.context, "pref_display_dynamic_text_colors"));
        Prefs.put(this.context, "pref_display_dynamic_text_colors", !Prefs.getBoolean(this.context, "pref_display_dynamic_text_colors"));
        AppUtils.vibrate(this.context);
        TileService.getUpdater(this.context).requestUpdate(MediaTileService.class);
        AppActions.refreshDisplay(this.context);
    }

    private void openAmbientSettings(View view) {
        this.startActivity(new Intent(this.context, SettingsDisplayAmbientActivity.class));
    }

    /**
     * Besides the display refresh, also triggers an episode refresh, since this setting affects
     * which episodes are listed.
     */
    private void toggleShowDownloadedEpisodes(View view) {
        ((SwitchCompat) this.findViewById(R.id.settings_display_show_downloaded_episodes)).setChecked(!Prefs.getBoolean(this.context, "pref_display_show_downloaded_episodes"));
        Prefs.put(this.context, "pref_display_show_downloaded_episodes", !Prefs.getBoolean(this.context, "pref_display_show_downloaded_episodes"));
        AppUtils.vibrate(this.context);
        AppActions.refreshEpisodes(this.context);
        AppActions.refreshDisplay(this.context);
    }

    /**
     * Flips "pref_paging_indicator", then stores a restart flag and resets "home_id" to the
     * playlist_episodes value. No refresh is triggered here.
     */
    private void togglePagingIndicator(View view) {
        ((SwitchCompat) this.findViewById(R.id.settings_display_hide_paging_indicator)).setChecked(! Prefs.getBoolean(this.context, "pref_paging_indicator"));
        Prefs.put(this.context, "pref_paging_indicator", ! Prefs.getBoolean(this.context, "pref_paging_indicator"));
        Prefs.put(this.context, "restart_app", Boolean.TRUE);
        Prefs.put(this.context, "home_id", this.resources.getInteger(R.integer.playlist_episodes));
        AppUtils.vibrate(this.context);
    }

    /**
     * Only the switch and the stored value change, and nothing is refreshed.
     */
    private void toggleShowSeekbar(View view) {
        ((SwitchCompat) this.findViewById(R.id.settings_display_show_seekbar)).setChecked(!Prefs.getBoolean(this.context, "pref_display_show_seekbar"));
        Prefs.put(this.context, "pref_display_show_seekbar", !Prefs.getBoolean(this.context, "pref_display_show_seekbar"));
        AppUtils.vibrate(this.context);
    }
}
