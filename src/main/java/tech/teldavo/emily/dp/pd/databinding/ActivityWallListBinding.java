/*
 * Binds the activity_wall_list layout's views to typed fields: an ImageView, two TabLayouts and a
 * ViewPager2 under a LinearLayout root. bind reuses the root as aboutRoot, checks the four lookups
 * in order and reports the first missing one by resource name in a NullPointerException.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityWallListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * The same view as rootView, assigned from the root in bind rather than found by ID.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TabLayout tabFirst;

  @NonNull
  public final TabLayout tabSecond;

  @NonNull
  public final ViewPager2 viewPager2;

  private ActivityWallListBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutRoot,
      @NonNull ImageView ivBack, @NonNull TabLayout tabFirst, @NonNull TabLayout tabSecond,
      @NonNull ViewPager2 viewPager2) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.ivBack = ivBack;
    this.tabFirst = tabFirst;
    this.tabSecond = tabSecond;
    this.viewPager2 = viewPager2;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWallListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWallListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself, so the returned root is the layout's
    // LinearLayout. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_wall_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWallListBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // Casting before the lookups means a root of another type throws ClassCastException, not the
      // missing-view exception.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tab_first;
      TabLayout tabFirst = ViewBindings.findChildViewById(rootView, id);
      if (tabFirst == null) {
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

      return new ActivityWallListBinding((LinearLayout) rootView, aboutRoot, ivBack, tabFirst,
          tabSecond, viewPager2);
    }
    // Reached only by a break, with id set to the lookup that returned null.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
