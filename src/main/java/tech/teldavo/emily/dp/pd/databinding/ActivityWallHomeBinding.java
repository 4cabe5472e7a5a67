/*
 * Binds the activity_wall_home layout's views to typed fields. bind first casts the root to
 * CoordinatorLayout and keeps it both as the root and as aboutRoot. It then looks up seven child
 * views by ID in order and builds the binding only if all of them are present. A missing ID stops
 * the lookups and surfaces as a NullPointerException naming that ID.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityWallHomeBinding implements ViewBinding {
  @NonNull
  private final CoordinatorLayout rootView;

  /**
   * The same object as rootView and getRoot; bind takes it from the root instead of looking it up.
   */
  @NonNull
  public final CoordinatorLayout aboutRoot;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout layoutTabs;

  @NonNull
  public final LinearLayout layoutTitle;

  /**
   * tabFirst, tabScreen and tabSecond are separate TabLayout instances, each found under its own
   * ID and checked on its own.
   */
  @NonNull
  public final TabLayout tabFirst;

  @NonNull
  public final TabLayout tabScreen;

  @NonNull
  public final TabLayout tabSecond;

  @NonNull
  public final ViewPager2 viewPager2;

  private ActivityWallHomeBinding(@NonNull CoordinatorLayout rootView,
      @NonNull CoordinatorLayout aboutRoot, @NonNull ImageView ivBack,
      @NonNull LinearLayout layoutTabs, @NonNull LinearLayout layoutTitle,
      @NonNull TabLayout tabFirst, @NonNull TabLayout tabScreen, @NonNull TabLayout tabSecond,
      @NonNull ViewPager2 viewPager2) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.ivBack = ivBack;
    this.layoutTabs = layoutTabs;
    this.layoutTitle = layoutTitle;
    this.tabFirst = tabFirst;
    this.tabScreen = tabScreen;
    this.tabSecond = tabSecond;
    this.viewPager2 = viewPager2;
  }

  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWallHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWallHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and attaches by hand, so that bind receives the layout root rather than
    // the parent. Passing parent still gives the root layout params that suit it.
    View root = inflater.inflate(R.layout.activity_wall_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWallHomeBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The cast runs before any lookup, so a root that is not a CoordinatorLayout fails with
      // ClassCastException before any missing-view check. id is still unassigned here, which
      // compiles because no break can happen before its next assignment.
      CoordinatorLayout aboutRoot = (CoordinatorLayout) rootView;

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layout_tabs;
      LinearLayout layoutTabs = ViewBindings.findChildViewById(rootView, id);
      if (layoutTabs == null) {
        break missingId;
      }

      id = R.id.layout_title;
      LinearLayout layoutTitle = ViewBindings.findChildViewById(rootView, id);
      if (layoutTitle == null) {
        break missingId;
      }

      id = R.id.tab_first;
      TabLayout tabFirst = ViewBindings.findChildViewById(rootView, id);
      if (tabFirst == null) {
        break missingId;
      }

      id = R.id.tab_screen;
      TabLayout tabScreen = ViewBindings.findChildViewById(rootView, id);
      if (tabScreen == null) {
        break missingId;
      }

      id = R.id.tab_second;
      TabLayout tabSecond = ViewBindings.findChildViewById(rootView, id);
      if (tabSecond == null) {
        break missingId;
      }

      id = R.id.view_pager2;
      ViewPager2 viewPager2 = ViewBindings.findChildViewById(rootView, id);
      if (viewPager2 == null) {
        break missingId;
      }

      // All seven lookups succeeded. The root is cast again to fit the constructor's
      // CoordinatorLayout parameter.
      return new ActivityWallHomeBinding((CoordinatorLayout) rootView, aboutRoot, ivBack,
          layoutTabs, layoutTitle, tabFirst, tabScreen, tabSecond, viewPager2);
    }
    // id holds the last ID assigned before the break, which is the one whose lookup returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
