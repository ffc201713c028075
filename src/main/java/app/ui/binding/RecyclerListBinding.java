/*
 * Gives typed access to the views of the recycler_list layout, whose root is a CoordinatorLayout,
 * and adds one static pass-through that loads an episode. The inflate overloads build the tree and
 * pass its root to bind. bind looks up each required child by id in a fixed order, keeping the
 * current id so that the first missing view can be named in a NullPointerException. Only after all
 * lookups succeed does the private constructor store the views in final fields. loadEpisode does
 * not use the views or any instance.
 */
package app.ui.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcastslibrary.CustomRecyclerView;

import app.R;

public final class RecyclerListBinding {

  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final LinearLayout headerPanel;

  @NonNull
  public final ImageView firstIcon;

  @NonNull
  public final TextView firstLabel;

  @NonNull
  public final ImageView secondIcon;

  @NonNull
  public final TextView secondLabel;

  @NonNull
  public final ImageView thirdIcon;

  @NonNull
  public final ConstraintLayout emptyPanel;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final CustomRecyclerView recyclerView;

  @NonNull
  public final ImageView emptyIcon;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, after each view has passed its null check.
   */
  private RecyclerListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull LinearLayout headerPanel,
      @NonNull ImageView firstIcon, @NonNull TextView firstLabel, @NonNull ImageView secondIcon,
      @NonNull TextView secondLabel, @NonNull ImageView thirdIcon,
      @NonNull ConstraintLayout emptyPanel, @NonNull CoordinatorLayout coordinator,
      @NonNull CustomRecyclerView recyclerView, @NonNull ImageView emptyIcon,
      @NonNull CircularProgressIndicator loadingIndicator,
      @NonNull LinearProgressIndicator progressBar, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.headerPanel = headerPanel;
    this.firstIcon = firstIcon;
    this.firstLabel = firstLabel;
    this.secondIcon = secondIcon;
    this.secondLabel = secondLabel;
    this.thirdIcon = thirdIcon;
    this.emptyPanel = emptyPanel;
    this.coordinator = coordinator;
    this.recyclerView = recyclerView;
    this.emptyIcon = emptyIcon;
    this.loadingIndicator = loadingIndicator;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RecyclerListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RecyclerListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with false gives the root layout params suited to the parent but
    // returns the layout's own root. Attaching by hand next keeps bind working on that root rather
    // than on the parent.
    View root = inflater.inflate(R.layout.recycler_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RecyclerListBinding bind(@NonNull View rootView) {
    int id;
    // One exit for all failed lookups. id is assigned before each search, so it still names the
    // failing id after the break.
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.recycler_list_header_panel;
      LinearLayout headerPanel = ViewBindings.findChildViewById(rootView, id);
      if (headerPanel == null) {
        break missingId;
      }

      id = R.id.first_icon;
      ImageView firstIcon = ViewBindings.findChildViewById(rootView, id);
      if (firstIcon == null) {
        break missingId;
      }

      id = R.id.first_label;
      TextView firstLabel = ViewBindings.findChildViewById(rootView, id);
      if (firstLabel == null) {
        break missingId;
      }

      id = R.id.second_icon;
      ImageView secondIcon = ViewBindings.findChildViewById(rootView, id);
      if (secondIcon == null) {
        break missingId;
      }

      id = R.id.second_label;
      TextView secondLabel = ViewBindings.findChildViewById(rootView, id);
      if (secondLabel == null) {
        break missingId;
      }

      id = R.id.third_icon;
      ImageView thirdIcon = ViewBindings.findChildViewById(rootView, id);
      if (thirdIcon == null) {
        break missingId;
      }

      id = R.id.empty_panel;
      ConstraintLayout emptyPanel = ViewBindings.findChildViewById(rootView, id);
      if (emptyPanel == null) {
        break missingId;
      }

      // The cast sits between the eighth and ninth lookups. With a wrongly typed root, a missing
      // id among the first eight gives the NullPointerException first; otherwise the cast throws
      // before recycler_list_recycler_view is searched.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.recycler_list_recycler_view;
      CustomRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.empty_icon;
      ImageView emptyIcon = ViewBindings.findChildViewById(rootView, id);
      if (emptyIcon == null) {
        break missingId;
      }

      id = R.id.recycler_list_loading_indicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.recycler_list_progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.recycler_list_swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.recycler_list_toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Runs only when all lookups returned views. rootView is cast again for the private root
      // field.
      return new RecyclerListBinding((CoordinatorLayout) rootView, fragmentContainer, headerPanel,
          firstIcon, firstLabel, secondIcon, secondLabel, thirdIcon, emptyPanel, coordinator,
          recyclerView, emptyIcon, loadingIndicator, progressBar, swipeRefresh, toolbar);
    }
    // Converts the failing id to its package:type/name resource name for the message. For example,
    // a missing empty_icon gives a message ending in id/empty_icon.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }

  /** The watch's episode with this id (BluetoothReceiver's resume): hands on to EpisodeDao.getEpisode. */
  public static q8.Episode loadEpisode(android.content.Context context, int episodeId) {
    // Static and independent of any views, so callers need no binding instance. The result, or any
    // exception, comes from getEpisode unchanged.
    return data.EpisodeDao.getEpisode(context, episodeId);
  }
}
