/*
 * Inflates or binds the local media screen layout and looks up its title bar, search field,
 * buttons, tab bar, pager and bottom overlay into public final fields. A caller gets an instance
 * from inflate or from bind on an inflated view, shows getRoot(), and uses the fields from then
 * on. bind walks the ids in a fixed order. It throws a NullPointerException naming the first view
 * it cannot find, so a returned instance always has every field set.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.ixleza.java.kernel.LiquidBottomTabs;
import com.ixleza.java.kernel.LiquidButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityLocalMediaBinding implements ViewBinding {
  /**
   * The inflated root, exposed through getRoot; unlike some other bindings, it has no separate
   * public field.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  @NonNull
  public final LinearLayout bottomOverlay;

  @NonNull
  public final LiquidButton btnAdd;

  @NonNull
  public final LiquidButton btnPlay;

  @NonNull
  public final ImageView btnSearch;

  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final EditText etSearch;

  /**
   * Typed as LiquidBottomTabs, so the liquid_tab_bar view in the layout must be of that class or a
   * subclass, or bind throws a ClassCastException.
   */
  @NonNull
  public final LiquidBottomTabs liquidTabBar;

  @NonNull
  public final LinearLayout pagehome;

  @NonNull
  public final LinearLayout title;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final ViewPager2 viewPager;

  /**
   * Private so that only bind, after checking every view, can create an instance.
   */
  private ActivityLocalMediaBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout bottomOverlay, @NonNull LiquidButton btnAdd,
      @NonNull LiquidButton btnPlay, @NonNull ImageView btnSearch, @NonNull TextView btnSelectAll,
      @NonNull EditText etSearch, @NonNull LiquidBottomTabs liquidTabBar,
      @NonNull LinearLayout pagehome, @NonNull LinearLayout title, @NonNull TextView tvTitle,
      @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.bottomOverlay = bottomOverlay;
    this.btnAdd = btnAdd;
    this.btnPlay = btnPlay;
    this.btnSearch = btnSearch;
    this.btnSelectAll = btnSelectAll;
    this.etSearch = etSearch;
    this.liquidTabBar = liquidTabBar;
    this.pagehome = pagehome;
    this.title = title;
    this.tvTitle = tvTitle;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLocalMediaBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent: the root is not attached and gets no container layout params, so
    // the caller must place getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLocalMediaBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Never attaches during inflation, so the returned view is the layout root that bind expects;
    // parent only supplies layout params when given.
    View root = inflater.inflate(R.layout.activity_local_media, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLocalMediaBinding bind(@NonNull View rootView) {
    // Reassigned before each lookup, so on failure it still identifies the view that was not
    // found.
    int id;
    // Every null lookup breaks out of this block; only a complete set of twelve views reaches the
    // return.
    missingId: {
      id = R.id.about_back;
      // The generic lookup casts to the declared type, so a view of another class under this id
      // throws a ClassCastException instead of returning null.
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      id = R.id.bottom_overlay;
      LinearLayout bottomOverlay = ViewBindings.findChildViewById(rootView, id);
      if (bottomOverlay == null) {
        break missingId;
      }

      id = R.id.btn_add;
      LiquidButton btnAdd = ViewBindings.findChildViewById(rootView, id);
      if (btnAdd == null) {
        break missingId;
      }

      id = R.id.btn_play;
      LiquidButton btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_search;
      ImageView btnSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnSearch == null) {
        break missingId;
      }

      id = R.id.btn_select_all;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
        break missingId;
      }

      id = R.id.et_search;
      EditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.liquid_tab_bar;
      LiquidBottomTabs liquidTabBar = ViewBindings.findChildViewById(rootView, id);
      if (liquidTabBar == null) {
        break missingId;
      }

      id = R.id.pagehome;
      LinearLayout pagehome = ViewBindings.findChildViewById(rootView, id);
      if (pagehome == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_title;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // This resource id is spelled viewPager, unlike the snake_case ids above it, so the layout
      // must use exactly that name.
      id = R.id.viewPager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to LinearLayout here, so a layout with another root type throws a
      // ClassCastException.
      return new ActivityLocalMediaBinding((LinearLayout) rootView, aboutBack, bottomOverlay, btnAdd,
          btnPlay, btnSearch, btnSelectAll, etSearch, liquidTabBar, pagehome, title, tvTitle,
          viewPager);
    }
    // Converts the failing id to its resource name. For example, a missing btn_play produces a
    // message ending in ":id/btn_play", and the later ids are never looked up.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
