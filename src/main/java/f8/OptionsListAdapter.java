package f8;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.eldetor.wearcasts.R;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import q8.Episode;
import q8.Prefs;

import utils.AppUtils;
import utils.PrefKeys;

/**
 * The rows of a settings choice list (SettingsListActivity, SettingsSecondsActivity): one radio row per option, the
 * current value checked. A tap stores the option's value and closes the screen with RESULT_OK: under key; for an
 * episode (item) under its own playback-speed key (the local file's, the episode's when it has no podcast, else
 * its podcast's). Numeric and seconds values are stored as numbers (read back with Prefs.getInt/getFloat), others
 * as text. A generic list is a one-off choice (the sleep timer, key pref_sleep_timer): the value also goes to
 * sleep_timer_time, where the player reads it, and sleep_timer_option_selected tells the caller a choice was made.
 */
public class OptionsListAdapter extends RecyclerView.Adapter<OptionsListAdapter.ViewHolder> {
    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton radioButton;

        ViewHolder(View view) {
            super(view);
            radioButton = view.findViewById(R.id.watch_option_radio);
        }
    }

    private final Activity activity;
    private final String key;
    private final Episode item;
    private final String currentValue;
    public final List<String> optionValues;
    private final String[] optionTexts;
    private final boolean numeric;
    private final boolean seconds;
    private final boolean genericList;

    public OptionsListAdapter(Activity activity, String key, Episode item, String currentValue, String[] optionValues,
                              String[] optionTexts, boolean numeric, boolean seconds, boolean genericList) {
        this.activity = activity;
        this.key = key;
        this.item = item;
        this.currentValue = currentValue;
        this.optionValues = Arrays.asList(optionValues);
        this.optionTexts = optionTexts;
        this.numeric = numeric;
        this.seconds = seconds;
        this.genericList = genericList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.watch_option_row, parent, false));
        holder.itemView.setOnClickListener(v -> select(holder.getBindingAdapterPosition()));
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.radioButton.setText(position < optionTexts.length ? optionTexts[position] : optionValues.get(position));
        holder.radioButton.setChecked(isCurrent(optionValues.get(position)));
    }

    @Override
    public int getItemCount() {
        return optionValues.size();
    }

    /** Numbers match by value ("1.0f" is "1.0"), other values as text. */
    private boolean isCurrent(String value) {
        if (Objects.equals(currentValue, value))
            return true;
        if (numeric && currentValue != null && value != null) {
            try {
                return Float.parseFloat(currentValue.trim()) == Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return false;
    }

    private void select(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        String value = optionValues.get(position);
        Object stored = numeric || seconds ? toNumber(value) : value;
        Prefs.put(activity, item != null ? getItemKey() : key, stored);
        if (genericList) {
            Prefs.put(activity, "sleep_timer_time", toNumber(value));
            Prefs.put(activity, "sleep_timer_option_selected", true);
        } else {
            AppUtils.notifySettingsChanged(activity);
        }
        AppUtils.vibrate(activity);
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    /** The keys EpisodeActivity reads an episode's playback speed from. */
    private String getItemKey() {
        if (!TextUtils.isEmpty(item.getLocalFile()))
            return PrefKeys.getPlaybackSpeedKey(item.getTitle());
        if (item.getPodcastId() <= 0 || item.getPodcastId() == activity.getResources().getInteger(R.integer.episode_with_no_podcast_id))
            return "pref_" + item.getEpisodeId() + "_playback_speed";
        return "pref_" + item.getPodcastId() + "_playback_speed";
    }

    /** The value as an int, or a float ("1.5f"), or the text when it is no number. */
    private static Object toNumber(String value) {
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            try {
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e2) {
                return value;
            }
        }
    }
}
