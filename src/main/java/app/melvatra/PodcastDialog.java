/*
 * Shows a podcast in a full-screen dialog and fills it through a chain of asynchronous loads.
 * onViewCreated loads the artwork bitmap, and its callback applyPalette derives colours from it,
 * tints the views, and then starts two more loads: the feed's title and description, and the
 * filtered episode list. Each of these loads is paired with a CountDownTimer that the load's
 * callback cancels: HideProgressTimer only hides a spinner, while TimeoutTimer dismisses the
 * dialog. The arguments come from the factory methods under the keys "podcast", "playlists" and
 * optionally "episodes". On dismissal the episode adapter's session callback and then the dismiss
 * listener are notified.
 */
package app.melvatra;

import listeners.DragStartListener;

import app.download.DownloadHelper;
import app.download.SubscriptionStore;
import app.media.util.ArtworkLoader;
import app.media.util.ThemeColors;
import app.media.util.WearCastsUtils;
import app.task.BackgroundTask;
import app.task.FilterListTask;
import app.task.LoadBitmapTask;
import app.task.LoadStationTask;
import app.ui.adapters.EpisodeListAdapter2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.textfield.TextInputEditText;
import com.eldetor.wearcastslibrary.Feed;
import com.eldetor.wearcastslibrary.ItemInfo;
import com.eldetor.wearcastslibrary.PrefsHelper;
import com.eldetor.wearcasts.R;

import callbacks.SwipeCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

public final class PodcastDialog extends DialogFragment implements DragStartListener {
    public interface DismissListener {
        void onDismiss();
    }
    /**
     * Called from onDismiss after the episode adapter has been notified; when this is null,
     * nothing outside the dialog is told.
     */
    public DismissListener dismissListener = null;

    /**
     * Stays null until populateEpisodes receives a non-empty list, so onDismiss must check it
     * before use.
     */
    EpisodeListAdapter2 adapter;

    /**
     * Enables the vertical scroll bar on the first scroll event; after that the check is false and
     * later events change nothing.
     */
    private static void onScrollChanged(RecyclerView recyclerView, View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        if(recyclerView.isVerticalScrollBarEnabled() == false){
            recyclerView.setVerticalScrollBarEnabled(true);
        }
    }
    private void onCloseClicked(View v) {
        dismiss();
    }

    /**
     * Callback of LoadStationTask. It cancels the 10-second HideProgressTimer first so that the
     * timer cannot fire afterwards. An empty description falls back to the no-description text,
     * and an empty title hides the title view instead of showing blank text.
     */
    private static void showPodcastInfo(CountDownTimer countDownTimer, TextView txtDescription, Context context, TextView txtTitle, ProgressBar progressbar, Feed feed) {
        countDownTimer.cancel();
        txtDescription.setText(!TextUtils.isEmpty(feed.getDescription()) ? feed.getDescription() : context.getString(R.string.desc_no_description));
        if(!TextUtils.isEmpty(feed.getTitle())){
            txtTitle.setText(feed.getTitle());
            txtTitle.setSelected(true);
        } else {
            txtTitle.setVisibility(View.GONE);
        }
        progressbar.setVisibility(View.GONE);
    }

    /**
     * Receives the Boolean from BackgroundTask. True leads to addPodcast: success shows a
     * confirmation and swaps the image to the subscribed icon, while a false result from
     * addPodcast is reported as a duplicate with a vibration. False from the task reports a
     * missing feed URL and adds nothing.
     */
    private static void showSubscriptionResult(Context context, ItemInfo podcast, View v, ImageView imagePodcastSubsription, Boolean lv_value) {

        if(lv_value) {
            if (DownloadHelper.addPodcast(context, podcast)) {
                WearCastsUtils.showSnackbar(v,context.getString(R.string.message_list_name_add_successful));
                imagePodcastSubsription.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.ic_subscribed_white_24dp));
                imagePodcastSubsription.clearColorFilter();
            } else {
                WearCastsUtils.showSnackbar(v,context.getString(R.string.message_podcast_name_duplicate_error));
                WearCastsUtils.vibrate(context);
            }
        } else {
            WearCastsUtils.showSnackbar(v,context.getString(R.string.missing_feed_url));
        }
    }

    /**
     * The ImageView passed in is btnAddToList from applyPalette, so that is the view whose
     * drawable changes on success.
     */
    private static void toggleSubscription(Context context, ItemInfo podcast, ImageView imagePodcastSubsription, View v) {
        WearCastsUtils.runAsync(new BackgroundTask(context), lv_value -> showSubscriptionResult(context, podcast, v, imagePodcastSubsription, (Boolean) lv_value));
    }

    /**
     * Stores the playback speed preference on the episode through setZoom.
     */
    private static void setPlaybackSpeed(float fl_playback_speed, ItemInfo episode) {
        episode.setZoom(fl_playback_speed);
    }

    /**
     * Callback of FilterListTask. Cancelling the TimeoutTimer first keeps its toast and dismiss
     * from firing once any result, empty or not, has arrived. The textColor parameter receives
     * mRgbSecondary from applyPalette.
     */
    private void populateEpisodes(CountDownTimer countDownTimer, Context context, View v, int textColor, RecyclerView rvEpisodes, CircularProgressIndicator progressbar, Resources res, ConstraintLayout constraintLayout, List lv_list_episodes) {
        countDownTimer.cancel();
        if(!lv_list_episodes.isEmpty()) {
            //Playback Speed
            float fl_playback_speed = PrefsHelper.getFloat2(context, "pref_playback_speed");
            // Reads the preference once and applies the same value to every episode.
            lv_list_episodes.forEach((Consumer<ItemInfo>) episode -> setPlaybackSpeed(fl_playback_speed, episode));

            //Playing flag
            String lv_last_played_url = PrefsHelper.getString2(context, "last_played_url");
            boolean lv_audio_playing = PrefsHelper.getBoolean2(context, "audio_playing");
            // Marks at most one episode as playing, and only when audio_playing is set. It is the
            // first episode whose URL string equals last_played_url; the break stops the search
            // there, so a later duplicate stays inactive.
            if (lv_audio_playing) {
                for (Object object : lv_list_episodes) {
                    ItemInfo episode = ((ItemInfo) object);
                    if (episode.getImageUrl() != null && Objects.equals(lv_last_played_url, episode.getImageUrl().toString())) {
                        episode.setActive(true);
                        break;
                    }
                }
            }

            // Collects the URL strings of the "episodes" argument, which only
            // newInstanceWithEpisodes supplies. When that argument is absent, an empty list is
            // passed to the adapter.
            ArrayList lv_list_download_urls = new ArrayList<String>();
            if (this.getArguments().getSerializable("episodes") != null) {
                for (Object object : ((List) this.getArguments().getSerializable("episodes"))) {
                    lv_list_download_urls.add(((ItemInfo) object).getImageUrl().toString());
                }
            }

            // The adapter gets the episodes, the "playlists" argument, the collected URLs, the
            // root view, the colour, and this dialog as its DragStartListener.
            adapter = new EpisodeListAdapter2(context, lv_list_episodes, (List) this.getArguments().getSerializable("playlists"), lv_list_download_urls, 0, v, textColor, this);
            rvEpisodes.setAdapter(adapter);
            rvEpisodes.setVisibility(View.VISIBLE);
            progressbar.setVisibility(View.GONE);

            //swipe
            int pref_episodes_swipe_action = PrefsHelper.getIntWithDefault(context, "pref_episodes_swipe_action",  Integer.valueOf(res.getInteger(R.integer.preference_episodes_swipe_action_default)));
            // A stored value of 0 disables swiping; any other value attaches the swipe helper.
            // When the preference is unset, the resource default is used.
            if(pref_episodes_swipe_action != 0) {
                SwipeCallback swipeCallback = new SwipeCallback(context, 0, adapter, null);
                new ItemTouchHelper(swipeCallback).attachToRecyclerView(rvEpisodes);
            }
        } else {
            // An empty list shows a toast and closes the dialog. Any exception thrown by dismiss
            // is swallowed so that the async callback does not throw.
            WearCastsUtils.showToast(context, context.getString(R.string.message_no_episodes));
            try {
                dismiss();
            } catch (Exception ex) {}
        }
        // Runs on both branches, including after dismiss() on an empty list.
        constraintLayout.setBackgroundColor(ThemeColors.getColorRes(context, R.color.secondary));
    }

    /**
     * Callback of LoadBitmapTask, and the point where the UI setup and both follow-up loads start.
     * The primary palette colour of the artwork colours the episode area, and the fallback palette
     * colour colours the info panel and its texts.
     */
    private void applyPalette(Context context, View v, ItemInfo podcast, Resources res, CircularProgressIndicator progressbar, Bitmap thumbnail) {
        //Colouring
        int mRgbPrimary = ThemeColors.getPaletteColor(context, thumbnail);
        // Picks the text colour by contrast: a dark primary gets textColorPrimaryDark and a light
        // one gets textColorPrimary.
        int textColor = ThemeColors.isDarkColor(mRgbPrimary) ? ThemeColors.getColorRes(context, R.color.textColorPrimaryDark) : ThemeColors.getColorRes(context, R.color.textColorPrimary);
        int mRgbSecondary = ThemeColors.getFallbackPaletteColor(context, thumbnail);

        //Views
        ConstraintLayout constraintLayout = v.findViewById(R.id.constraint_layout_main);
        TextInputEditText txtSearch = v.findViewById(R.id.text_input_edit_text_search);
        RecyclerView rvEpisodes = v.findViewById(R.id.recycler_view_episodes);
        ImageView btnClose = v.findViewById(R.id.image_clear);
        ImageView btnSearchSettings = v.findViewById(R.id.image_search_settings);
        ImageView btnAddEpisode = v.findViewById(R.id.button_add_episode);
        ImageView btnPlay = v.findViewById(R.id.image_play);
        ImageView imagePodcastSubsription = v.findViewById(R.id.image_podcast_subscription);
        ConstraintLayout constraintLayoutEpisodePlayer = v.findViewById(R.id.constraint_episode_list);
        ConstraintLayout constraintLayoutMelvaTra = v.findViewById(R.id.constraint_layout_podcast_info);
        TextView txtDescription = v.findViewById(R.id.text_view_description);
        TextView txtTitle = v.findViewById(R.id.text_view_title);
        TextView txtAuthor = v.findViewById(R.id.text_view_author);
        ImageView imagePodcastThumbnail = v.findViewById(R.id.image_podcast_thumbnail);
        ImageView btnAddToList = v.findViewById(R.id.button_add_podcast);
        ProgressBar progressbarPodcastInfo = v.findViewById(R.id.progressbar_podcast_info);

        // Reveals the episode area now that it has a colour; the list itself stays empty until
        // populateEpisodes sets the adapter.
        constraintLayoutEpisodePlayer.setVisibility(View.VISIBLE);

        //Show the scrollbar once scrolled; disable onItemChange Animation
        rvEpisodes.setOnScrollChangeListener((view1, scrollX, scrollY, oldScrollX, oldScrollY) -> onScrollChanged(rvEpisodes, view1, scrollX, scrollY, oldScrollX, oldScrollY));
        ((SimpleItemAnimator) rvEpisodes.getItemAnimator()).setSupportsChangeAnimations(false);

        //Set Color and Background
        constraintLayoutEpisodePlayer.setBackgroundColor(mRgbPrimary);
        txtSearch.setTextColor(textColor);
        txtAuthor.setTextColor(textColor);
        ThemeColors.tintDrawable(txtSearch.getBackground(), textColor);
        txtSearch.setHintTextColor(textColor);
        ThemeColors.tintImageView(btnClose, textColor);
        ThemeColors.tintImageView(btnSearchSettings, textColor);
        ThemeColors.tintImageView(btnAddEpisode, textColor);
        ThemeColors.tintImageView(btnPlay, textColor);
        ThemeColors.tintImageView(imagePodcastSubsription, textColor);

        // The info panel background is the secondary colour passed through blendColor with 0.85f,
        // while its title and description use the unblended secondary colour.
        constraintLayoutMelvaTra.setBackgroundColor(ThemeColors.blendColor(context, mRgbSecondary, 0.85f));
        txtDescription.setTextColor(mRgbSecondary);
        txtTitle.setTextColor(mRgbSecondary);

        ImageView imageBack = v.findViewById(R.id.image_back);
        ThemeColors.tintImageView(imageBack, textColor);

        ImageView imagePodcastImage = v.findViewById(R.id.image_podcast_image);
        ThemeColors.tintImageView(imagePodcastImage, textColor);

        //Subscribe button logic
        if (podcast.getCallback().getFeedUrl() != null && SubscriptionStore.isSubscribed(context, podcast.getCallback().getFeedUrl().toString())) {
            // Shows the subscribed icon only when the feed URL is non-null and SubscriptionStore
            // reports it as subscribed; a null feed URL always gets the subscribable icon.
            imagePodcastSubsription.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.ic_subscribed_24dp));
            imagePodcastSubsription.setContentDescription(context.getString(R.string.contentDescription_subscribed));
        } else {
            imagePodcastSubsription.setImageDrawable(WearCastsUtils.getDrawable(context, R.drawable.ic_subscribable_24dp));
            imagePodcastSubsription.setContentDescription(context.getString(R.string.contentDescription_subscribe));
        }

        //Handle top actions
        btnClose.setOnClickListener(view -> onCloseClicked(view));

        //Populate image
        imagePodcastThumbnail.setImageDrawable(ArtworkLoader.createRoundedDrawable(context, thumbnail));
        // The content description embeds the podcast title from the callback object.
        String msgAdd = context.getString(R.string.button_add_to_list, podcast.getCallback().getTitle());
        btnAddToList.setContentDescription(msgAdd);
        ThemeColors.tintImageView(btnAddToList, ThemeColors.getFallbackPaletteColor(context, thumbnail));
        // Shown here and hidden either by showPodcastInfo or by HideProgressTimer, whichever runs
        // first.
        progressbarPodcastInfo.setVisibility(View.VISIBLE);

        //Retrieve podcast info (title, desc)
        if (podcast.getCallback().getFeedUrl() != null) {
            // 10 * 1000L gives a 10000 ms limit with 1000 ms ticks. If the feed info takes longer,
            // the spinner is hidden anyway, and showPodcastInfo can still fill in the texts when
            // the feed info arrives.
            CountDownTimer countDownTimerPodcastInfo = new HideProgressTimer(this, 10 * 1000L, 1000, progressbarPodcastInfo);
            countDownTimerPodcastInfo.start();
            WearCastsUtils.runAsync(new LoadStationTask(podcast.getCallback().getFeedUrl().toString()), lv_result -> showPodcastInfo(countDownTimerPodcastInfo, txtDescription, context, txtTitle, progressbarPodcastInfo, (Feed) lv_result));
        }

        //Subscribe
        btnAddToList.setOnClickListener(view -> toggleSubscription(context, podcast, btnAddToList, view));

        constraintLayoutMelvaTra.setVisibility(View.VISIBLE);

        //Timeout
        CountDownTimer countDownTimer = new TimeoutTimer(this,res.getInteger(R.integer.constant_control_timeout), 1000, context);
        // The timeout length comes from the constant_control_timeout resource. The same timer
        // object is captured by the list callback below so that populateEpisodes can cancel it.
        countDownTimer.start();

        //Load list
        WearCastsUtils.runAsync(new FilterListTask(podcast, res.getInteger(R.integer.filter_state_all)), lv_result -> populateEpisodes(countDownTimer, context, v, mRgbSecondary, rvEpisodes, progressbar, res, constraintLayout, (List) lv_result));
    }

    /**
     * Bundles only the podcast and playlists, so no download URLs are passed to the episode
     * adapter.
     */
    public static PodcastDialog newInstance(ItemInfo podcast, List playlists) {
        PodcastDialog frag = new PodcastDialog();
        HashMap data = new HashMap(2);
        data.put("podcast", podcast);
        data.put("playlists", playlists);
        frag.setArguments(WearCastsUtils.toBundle(data));
        return frag;
    }

    /**
     * Also bundles episodes; their URL strings become the list handed to EpisodeListAdapter2 in
     * populateEpisodes.
     */
    public static PodcastDialog newInstanceWithEpisodes(ItemInfo podcast, List playlists, List episodes) {
        PodcastDialog frag = new PodcastDialog();
        HashMap data = new HashMap(3);
        data.put("podcast", podcast);
        data.put("playlists", playlists);
        data.put("episodes", episodes);
        frag.setArguments(WearCastsUtils.toBundle(data));
        return frag;
    }

    /**
     * Dragging needs no extra work here, so the callback is empty.
     */
    @Override
    public void onStartDrag() { }

    public void setDismissListener(DismissListener listener) {
        this.dismissListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fullscreen, container);
        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The base class handles the dismissal first; after that, the adapter's session callback
        // runs, then the external listener.
        super.onDismiss(dialog);
        // The list's player connection goes with the dialog, as when the session ends.
        if (adapter != null) {
            adapter.mediaControllerCallback.onSessionDestroyed();
        }
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    @Override
    public void onViewCreated(View v, Bundle savedInstanceState) {
        // Starts the load chain: bitmap, then palette and views, then feed info and episodes.
        super.onViewCreated(v, savedInstanceState);
        Context context = v.getContext();
        final Resources res = context.getResources();

        //Set Dialog
        if (getDialog() != null) {
            // Stretches the dialog window to the full display width and height from the resources'
            // display metrics.
            getDialog().getWindow().setLayout(res.getDisplayMetrics().widthPixels, res.getDisplayMetrics().heightPixels);
        }

        // Both factory methods put "podcast", and the code below reads its callback's image URL
        // without a null check.
        ItemInfo podcast = (ItemInfo) getArguments().getSerializable("podcast");
        CircularProgressIndicator progressbarMain = v.findViewById(R.id.progress_bar_main);
        // The main spinner is hidden only by populateEpisodes when episodes arrive. The bitmap
        // load uses the podcast image URL, with ic_rss_feed_90 as the fallback drawable.
        progressbarMain.setVisibility(View.VISIBLE);

        //Get bitmap for color and image
        WearCastsUtils.runAsync(
                new LoadBitmapTask(context, podcast.getCallback().getImageUrl(), R.drawable.ic_rss_feed_90, 50),
                lv_result -> applyPalette(context, v, podcast, res, progressbarMain, (Bitmap) lv_result));
    }
}
