/*
 * Gives typed access to the views of the refresh_list layout, whose root is a CoordinatorLayout.
 * The inflate overloads build the tree and pass its root to bind. bind looks up each required
 * child by id in a fixed order and builds the binding only after all lookups succeed. The first
 * missing id is named in a NullPointerException, and the fields are never reassigned.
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import com.eldetor.wearcastslibrary.CustomRecyclerView;

import app.R;

public final class RefreshListBinding {

  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final LinearLayout headerPanel;

  @NonNull
  public final ImageView headerIcon;

  @NonNull
  public final LinearLayout footerPanel;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final CustomRecyclerView recyclerView;

  @NonNull
  public final LinearProgressIndicator progressBar;

  @NonNull
  public final SwipeRefreshLayout swipeRefresh;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances come only from bind, with every view already null-checked.
   */
  private RefreshListBinding(@NonNull CoordinatorLayout rootView,
      @NonNull FragmentContainerView fragmentContainer, @NonNull LinearLayout headerPanel,
      @NonNull ImageView headerIcon, @NonNull LinearLayout footerPanel,
      @NonNull CoordinatorLayout coordinator, @NonNull CustomRecyclerView recyclerView,
      @NonNull LinearProgressIndicator progressBar, @NonNull SwipeRefreshLayout swipeRefresh,
      @NonNull TextView emptyText, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.fragmentContainer = fragmentContainer;
    this.headerPanel = headerPanel;
    this.headerIcon = headerIcon;
    this.footerPanel = footerPanel;
    this.coordinator = coordinator;
    this.recyclerView = recyclerView;
    this.progressBar = progressBar;
    this.swipeRefresh = swipeRefresh;
    this.emptyText = emptyText;
    this.toolbar = toolbar;
  }

  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static RefreshListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static RefreshListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false gives layout params suited to the parent while returning the
    // layout's own root, which bind then searches; attaching is done by hand next.
    View root = inflater.inflate(R.layout.refresh_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static RefreshListBinding bind(@NonNull View rootView) {
    int id;
    // Every failed lookup breaks to the same throw. Because id is set before each search, it names
    // the view that was not found.
    missingId: {
      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.refresh_list_header_panel;
      LinearLayout headerPanel = ViewBindings.findChildViewById(rootView, id);
      if (headerPanel == null) {
        break missingId;
      }

      id = R.id.header_icon;
      ImageView headerIcon = ViewBindings.findChildViewById(rootView, id);
      if (headerIcon == null) {
        break missingId;
      }

      id = R.id.footer_panel;
      LinearLayout footerPanel = ViewBindings.findChildViewById(rootView, id);
      if (footerPanel == null) {
        break missingId;
      }

      // Placed after the footer_panel lookup, so with a wrongly typed root a missing id among the
      // first four is reported before the cast fails.
      CoordinatorLayout coordinator = (CoordinatorLayout) rootView;

      id = R.id.refresh_list_recycler_view;
      CustomRecyclerView recyclerView = ViewBindings.findChildViewById(rootView, id);
      if (recyclerView == null) {
        break missingId;
      }

      id = R.id.refresh_list_progress_bar;
      LinearProgressIndicator progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.refresh_list_swipe_refresh;
      SwipeRefreshLayout swipeRefresh = ViewBindings.findChildViewById(rootView, id);
      if (swipeRefresh == null) {
        break missingId;
      }

      id = R.id.empty_text;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.refresh_list_toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all lookups returned views. rootView is cast again for the root field.
      return new RefreshListBinding((CoordinatorLayout) rootView, fragmentContainer, headerPanel,
          headerIcon, footerPanel, coordinator, recyclerView, progressBar, swipeRefresh, emptyText,
          toolbar);
    }
    // getResourceName gives the package:type/name form of the failing id. For example, a missing
    // empty_text yields a message ending in id/empty_text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
