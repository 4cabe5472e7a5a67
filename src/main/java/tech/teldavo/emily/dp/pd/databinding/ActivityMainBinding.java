/*
 * Binds the main screen layout to typed fields. inflate inflates R.layout.activity_main and hands
 * the root to bind, which looks up twenty-one required descendants by ID and passes them, with the
 * root, to the private constructor. Each view is stored in a public final field, so callers use it
 * without further lookups and the set of views cannot change once built. bind is the only place an
 * instance is made, and it either returns a binding whose every field is non-null or throws.
 * getRoot returns the FrameLayout root that inflate produced or that the caller gave to bind.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.materialswitch.MaterialSwitch;
import com.ixleza.java.kernel.LiquidBottomTabs;
import com.ixleza.java.kernel.LiquidGlassView;
import com.ixleza.java.kernel.LiquidSlider;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout bottomPlayerBar;

  @NonNull
  public final LiquidGlassView btnCast;

  @NonNull
  public final LiquidGlassView btnMenu;

  @NonNull
  public final ImageView btnOpenPlaylist;

  @NonNull
  public final LiquidGlassView btnStop;

  @NonNull
  public final DrawerLayout ch;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final LiquidGlassView fileCast;

  @NonNull
  public final LiquidBottomTabs liquidTabBar;

  @NonNull
  public final FrameLayout liquidTabContainer;

  @NonNull
  public final ListView list;

  @NonNull
  public final ViewPager2 mainPager;

  @NonNull
  public final MaterialSwitch mySwitch;

  /**
   * Typed as plain View, so any widget class with the remote_dial_bg2 ID is accepted here; the
   * typed fields' lookups throw ClassCastException on assignment when their ID names a view of
   * another class.
   */
  @NonNull
  public final View remoteDialBg2;

  @NonNull
  public final LinearLayout row;

  @NonNull
  public final LiquidSlider seekProgress;

  @NonNull
  public final MaterialSwitch switchCloseAd;

  @NonNull
  public final LinearLayout title;

  @NonNull
  public final TextView titlez;

  @NonNull
  public final TextView tvCurrentTime;

  @NonNull
  public final TextView tvTotalTime;

  /**
   * Only bind calls this, and only after every lookup has succeeded, so no argument is null. Many
   * parameters share a type, so the order here must match the call in bind exactly: swapping
   * btnCast and btnMenu would still compile but bind each field to the other view.
   */
  private ActivityMainBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout bottomPlayerBar, @NonNull LiquidGlassView btnCast,
      @NonNull LiquidGlassView btnMenu, @NonNull ImageView btnOpenPlaylist,
      @NonNull LiquidGlassView btnStop, @NonNull DrawerLayout ch,
      @NonNull FrameLayout contentContainer, @NonNull LiquidGlassView fileCast,
      @NonNull LiquidBottomTabs liquidTabBar, @NonNull FrameLayout liquidTabContainer,
      @NonNull ListView list, @NonNull ViewPager2 mainPager, @NonNull MaterialSwitch mySwitch,
      @NonNull View remoteDialBg2, @NonNull LinearLayout row, @NonNull LiquidSlider seekProgress,
      @NonNull MaterialSwitch switchCloseAd, @NonNull LinearLayout title, @NonNull TextView titlez,
      @NonNull TextView tvCurrentTime, @NonNull TextView tvTotalTime) {
    this.rootView = rootView;
    this.bottomPlayerBar = bottomPlayerBar;
    this.btnCast = btnCast;
    this.btnMenu = btnMenu;
    this.btnOpenPlaylist = btnOpenPlaylist;
    this.btnStop = btnStop;
    this.ch = ch;
    this.contentContainer = contentContainer;
    this.fileCast = fileCast;
    this.liquidTabBar = liquidTabBar;
    this.liquidTabContainer = liquidTabContainer;
    this.list = list;
    this.mainPager = mainPager;
    this.mySwitch = mySwitch;
    this.remoteDialBg2 = remoteDialBg2;
    this.row = row;
    this.seekProgress = seekProgress;
    this.switchCloseAd = switchCloseAd;
    this.title = title;
    this.titlez = titlez;
    this.tvCurrentTime = tvCurrentTime;
    this.tvTotalTime = tvTotalTime;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent, so the root gets no layout params from a container and is not
    // attached; the caller must add getRoot() to a hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here. A non-null parent still lets the inflater build layout
    // params for the root. Attaching is left to the addView below, which needs a non-null parent
    // whenever attachToParent is true, or it throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    // Each step sets id before its lookup and breaks out on null, so after the block id holds the
    // ID that failed. Reaching the return inside means all 21 lookups succeeded.
    missingId: {
      id = R.id.bottom_player_bar;
      // findChildViewById searches below rootView, not the root itself, and its generic result is
      // cast to the declared type on assignment.
      LinearLayout bottomPlayerBar = ViewBindings.findChildViewById(rootView, id);
      if (bottomPlayerBar == null) {
        break missingId;
      }

      id = R.id.btn_cast;
      LiquidGlassView btnCast = ViewBindings.findChildViewById(rootView, id);
      if (btnCast == null) {
        break missingId;
      }

      id = R.id.btn_menu;
      LiquidGlassView btnMenu = ViewBindings.findChildViewById(rootView, id);
      if (btnMenu == null) {
        break missingId;
      }

      id = R.id.btn_open_playlist;
      ImageView btnOpenPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenPlaylist == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      LiquidGlassView btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
        break missingId;
      }

      id = R.id.ch;
      DrawerLayout ch = ViewBindings.findChildViewById(rootView, id);
      if (ch == null) {
        break missingId;
      }

      id = R.id.content_container;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.file_cast;
      LiquidGlassView fileCast = ViewBindings.findChildViewById(rootView, id);
      if (fileCast == null) {
        break missingId;
      }

      id = R.id.liquid_tab_bar;
      LiquidBottomTabs liquidTabBar = ViewBindings.findChildViewById(rootView, id);
      if (liquidTabBar == null) {
        break missingId;
      }

      id = R.id.liquid_tab_container;
      FrameLayout liquidTabContainer = ViewBindings.findChildViewById(rootView, id);
      if (liquidTabContainer == null) {
        break missingId;
      }

      id = R.id.list;
      ListView list = ViewBindings.findChildViewById(rootView, id);
      if (list == null) {
        break missingId;
      }

      id = R.id.main_pager;
      ViewPager2 mainPager = ViewBindings.findChildViewById(rootView, id);
      if (mainPager == null) {
        break missingId;
      }

      id = R.id.my_switch;
      MaterialSwitch mySwitch = ViewBindings.findChildViewById(rootView, id);
      if (mySwitch == null) {
        break missingId;
      }

      id = R.id.remote_dial_bg2;
      View remoteDialBg2 = ViewBindings.findChildViewById(rootView, id);
      if (remoteDialBg2 == null) {
        break missingId;
      }

      id = R.id.row;
      LinearLayout row = ViewBindings.findChildViewById(rootView, id);
      if (row == null) {
        break missingId;
      }

      id = R.id.seek_progress;
      LiquidSlider seekProgress = ViewBindings.findChildViewById(rootView, id);
      if (seekProgress == null) {
        break missingId;
      }

      id = R.id.switch_close_ad;
      MaterialSwitch switchCloseAd = ViewBindings.findChildViewById(rootView, id);
      if (switchCloseAd == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.titlez;
      TextView titlez = ViewBindings.findChildViewById(rootView, id);
      if (titlez == null) {
        break missingId;
      }

      id = R.id.tv_current_time;
      TextView tvCurrentTime = ViewBindings.findChildViewById(rootView, id);
      if (tvCurrentTime == null) {
        break missingId;
      }

      id = R.id.tv_total_time;
      TextView tvTotalTime = ViewBindings.findChildViewById(rootView, id);
      if (tvTotalTime == null) {
        break missingId;
      }

      // The cast to FrameLayout comes only after all lookups. A root of another class that
      // contains every child fails here with ClassCastException rather than with the missing-view
      // message.
      return new ActivityMainBinding((FrameLayout) rootView, bottomPlayerBar, btnCast, btnMenu,
          btnOpenPlaylist, btnStop, ch, contentContainer, fileCast, liquidTabBar,
          liquidTabContainer, list, mainPager, mySwitch, remoteDialBg2, row, seekProgress,
          switchCloseAd, title, titlez, tvCurrentTime, tvTotalTime);
    }
    // getResourceName turns the numeric ID into a name of the form "package:id/entry". For
    // example, if btn_cast was the first one absent, the message ends in ":id/btn_cast".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
