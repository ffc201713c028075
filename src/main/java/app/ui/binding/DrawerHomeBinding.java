/*
 * Gives typed access to the views of the drawer_home layout through final fields, so callers don't
 * repeat id lookups. Both inflate overloads build the view tree and pass its root to bind. bind
 * finds each required child by id, uses the root itself as the DrawerLayout, and hands everything
 * to the private constructor. A binding is built only after all lookups succeed. If one fails, the
 * search stops and that id is reported by resource name in a NullPointerException. The fields are
 * set once and never reassigned.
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
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.progressindicator.CircularProgressIndicator;
import com.google.android.material.tabs.TabLayout;

import app.R;

public final class DrawerHomeBinding {

  @NonNull
  private final DrawerLayout rootView;

  @NonNull
  public final LinearLayout panelStart;

  @NonNull
  public final DrawerLayout drawerLayout;

  @NonNull
  public final LinearLayout panelEnd;

  @NonNull
  public final CoordinatorLayout coordinator;

  @NonNull
  public final NavigationView navigationView;

  @NonNull
  public final FloatingActionButton fab;

  @NonNull
  public final TextView titleText;

  @NonNull
  public final FragmentContainerView fragmentContainer;

  @NonNull
  public final ImageView logoImage;

  @NonNull
  public final ViewPager2 viewPager;

  @NonNull
  public final CircularProgressIndicator loadingIndicator;

  @NonNull
  public final TabLayout primaryTabs;

  @NonNull
  public final TabLayout secondaryTabs;

  @NonNull
  public final TextView subtitleText;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final AppBarLayout appBar;

  @NonNull
  public final MaterialButton actionButton;

  /**
   * Private, so instances come only from bind, which passes only views it has already checked for
   * null; the constructor just stores them.
   */
  private DrawerHomeBinding(@NonNull DrawerLayout rootView, @NonNull LinearLayout panelStart,
      @NonNull DrawerLayout drawerLayout, @NonNull LinearLayout panelEnd,
      @NonNull CoordinatorLayout coordinator, @NonNull NavigationView navigationView,
      @NonNull FloatingActionButton fab, @NonNull TextView titleText,
      @NonNull FragmentContainerView fragmentContainer, @NonNull ImageView logoImage,
      @NonNull ViewPager2 viewPager, @NonNull CircularProgressIndicator loadingIndicator,
      @NonNull TabLayout primaryTabs, @NonNull TabLayout secondaryTabs,
      @NonNull TextView subtitleText, @NonNull MaterialToolbar toolbar, @NonNull AppBarLayout appBar,
      @NonNull MaterialButton actionButton) {
    this.rootView = rootView;
    this.panelStart = panelStart;
    this.drawerLayout = drawerLayout;
    this.panelEnd = panelEnd;
    this.coordinator = coordinator;
    this.navigationView = navigationView;
    this.fab = fab;
    this.titleText = titleText;
    this.fragmentContainer = fragmentContainer;
    this.logoImage = logoImage;
    this.viewPager = viewPager;
    this.loadingIndicator = loadingIndicator;
    this.primaryTabs = primaryTabs;
    this.secondaryTabs = secondaryTabs;
    this.subtitleText = subtitleText;
    this.toolbar = toolbar;
    this.appBar = appBar;
    this.actionButton = actionButton;
  }

  @NonNull
  public DrawerLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DrawerHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DrawerHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with false lets the inflater build layout params that fit the parent while
    // still returning the layout's own root. Attaching is done by hand on the next step, so bind
    // always receives that root and never the parent.
    View root = inflater.inflate(R.layout.drawer_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DrawerHomeBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block gives every failed lookup one exit. Each step stores its id before
    // searching, so after any break, id still holds the id that failed. For example, if title_text
    // is absent, id equals R.id.title_text when control reaches the throw.
    missingId: {
      id = R.id.btn_pop;
      LinearLayout panelStart = ViewBindings.findChildViewById(rootView, id);
      if (panelStart == null) {
        break missingId;
      }

      // The root itself serves as drawerLayout and is not searched for. Because this cast comes
      // after the btn_pop lookup, a root of another type without btn_pop gets the
      // NullPointerException instead of a ClassCastException.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.btn_toggle_menu;
      LinearLayout panelEnd = ViewBindings.findChildViewById(rootView, id);
      if (panelEnd == null) {
        break missingId;
      }

      id = R.id.coordinator;
      CoordinatorLayout coordinator = ViewBindings.findChildViewById(rootView, id);
      if (coordinator == null) {
        break missingId;
      }

      id = R.id.navigation_view;
      NavigationView navigationView = ViewBindings.findChildViewById(rootView, id);
      if (navigationView == null) {
        break missingId;
      }

      id = R.id.fab;
      FloatingActionButton fab = ViewBindings.findChildViewById(rootView, id);
      if (fab == null) {
        break missingId;
      }

      id = R.id.title_text;
      TextView titleText = ViewBindings.findChildViewById(rootView, id);
      if (titleText == null) {
        break missingId;
      }

      id = R.id.fragment_container;
      FragmentContainerView fragmentContainer = ViewBindings.findChildViewById(rootView, id);
      if (fragmentContainer == null) {
        break missingId;
      }

      id = R.id.logo_image;
      ImageView logoImage = ViewBindings.findChildViewById(rootView, id);
      if (logoImage == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      id = R.id.loading_indicator;
      CircularProgressIndicator loadingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (loadingIndicator == null) {
        break missingId;
      }

      id = R.id.primary_tabs;
      TabLayout primaryTabs = ViewBindings.findChildViewById(rootView, id);
      if (primaryTabs == null) {
        break missingId;
      }

      id = R.id.secondary_tabs;
      TabLayout secondaryTabs = ViewBindings.findChildViewById(rootView, id);
      if (secondaryTabs == null) {
        break missingId;
      }

      id = R.id.subtitle_text;
      TextView subtitleText = ViewBindings.findChildViewById(rootView, id);
      if (subtitleText == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.app_bar;
      AppBarLayout appBar = ViewBindings.findChildViewById(rootView, id);
      if (appBar == null) {
        break missingId;
      }

      id = R.id.action_button;
      MaterialButton actionButton = ViewBindings.findChildViewById(rootView, id);
      if (actionButton == null) {
        break missingId;
      }

      // Reached only when every lookup above returned a view. rootView is cast again here for the
      // private root field.
      return new DrawerHomeBinding((DrawerLayout) rootView, panelStart, drawerLayout, panelEnd,
          coordinator, navigationView, fab, titleText, fragmentContainer, logoImage, viewPager,
          loadingIndicator, primaryTabs, secondaryTabs, subtitleText, toolbar, appBar, actionButton);
    }
    // getResourceName turns the numeric id into its package:type/name form, so a failed toolbar
    // lookup yields a message ending in id/toolbar.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
