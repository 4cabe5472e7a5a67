/*
 * Gives the home page layout typed fields for fourteen child views: one FrameLayout, one
 * LinearLayout, five TextViews, one ImageView, two Buttons, one Spinner, one EditText, one
 * ScrollView and one plain View. Each inflate overload inflates the page and passes its root to
 * bind, which looks up the children in alphabetical id order and stops at the first one that is
 * absent. A returned binding therefore has every field set, and callers read the public fields and
 * attach the root themselves unless attachToParent was requested.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

/**
 * Every field is final and set once by the private constructor, so new instances come only from
 * bind, and the binding keeps no listeners or other state.
 */
public final class PageHomeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout bannerContainer;

  /**
   * Typed LinearLayout, and the btn-named fields typed TextView or ImageView are likewise not
   * Buttons, so only methods of those declared types are reachable without a cast.
   */
  @NonNull
  public final LinearLayout btnChooseLocal;

  @NonNull
  public final TextView btnForward;

  @NonNull
  public final ImageView btnPlay;

  @NonNull
  public final Button btnPush;

  @NonNull
  public final TextView btnRewind;

  @NonNull
  public final Button btnScan;

  @NonNull
  public final TextView btnVolDown;

  @NonNull
  public final TextView btnVolUp;

  @NonNull
  public final Spinner deviceSpinner;

  @NonNull
  public final EditText editUrl;

  @NonNull
  public final ScrollView mainScroll;

  /**
   * Typed as plain View, so any widget with this id binds, and callers get only View methods.
   */
  @NonNull
  public final View remoteDialBg;

  @NonNull
  public final TextView tvLog;

  private PageHomeBinding(@NonNull LinearLayout rootView, @NonNull FrameLayout bannerContainer,
      @NonNull LinearLayout btnChooseLocal, @NonNull TextView btnForward,
      @NonNull ImageView btnPlay, @NonNull Button btnPush, @NonNull TextView btnRewind,
      @NonNull Button btnScan, @NonNull TextView btnVolDown, @NonNull TextView btnVolUp,
      @NonNull Spinner deviceSpinner, @NonNull EditText editUrl, @NonNull ScrollView mainScroll,
      @NonNull View remoteDialBg, @NonNull TextView tvLog) {
    this.rootView = rootView;
    this.bannerContainer = bannerContainer;
    this.btnChooseLocal = btnChooseLocal;
    this.btnForward = btnForward;
    this.btnPlay = btnPlay;
    this.btnPush = btnPush;
    this.btnRewind = btnRewind;
    this.btnScan = btnScan;
    this.btnVolDown = btnVolDown;
    this.btnVolUp = btnVolUp;
    this.deviceSpinner = deviceSpinner;
    this.editUrl = editUrl;
    this.mainScroll = mainScroll;
    this.remoteDialBg = remoteDialBg;
    this.tvLog = tvLog;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated unattached so that bind always receives the page root itself, and addView below
    // performs the attach, which needs a non-null parent.
    View root = inflater.inflate(R.layout.page_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageHomeBinding bind(@NonNull View rootView) {
    int id;
    // id is overwritten before each lookup, so when the block is left by a break it names the
    // first missing view; for example, with edit_url absent, the ten earlier lookups succeed and
    // the message ends in id/edit_url.
    missingId: {
      id = R.id.banner_container;
      FrameLayout bannerContainer = ViewBindings.findChildViewById(rootView, id);
      if (bannerContainer == null) {
        break missingId;
      }

      id = R.id.btn_choose_local;
      // The generic lookup casts to the local's type, so a child with this id that is not a
      // LinearLayout throws ClassCastException rather than the missing-view error.
      LinearLayout btnChooseLocal = ViewBindings.findChildViewById(rootView, id);
      if (btnChooseLocal == null) {
        break missingId;
      }

      id = R.id.btn_forward;
      TextView btnForward = ViewBindings.findChildViewById(rootView, id);
      if (btnForward == null) {
        break missingId;
      }

      id = R.id.btn_play;
      ImageView btnPlay = ViewBindings.findChildViewById(rootView, id);
      if (btnPlay == null) {
        break missingId;
      }

      id = R.id.btn_push;
      Button btnPush = ViewBindings.findChildViewById(rootView, id);
      if (btnPush == null) {
        break missingId;
      }

      id = R.id.btn_rewind;
      TextView btnRewind = ViewBindings.findChildViewById(rootView, id);
      if (btnRewind == null) {
        break missingId;
      }

      id = R.id.btn_scan;
      Button btnScan = ViewBindings.findChildViewById(rootView, id);
      if (btnScan == null) {
        break missingId;
      }

      id = R.id.btn_vol_down;
      TextView btnVolDown = ViewBindings.findChildViewById(rootView, id);
      if (btnVolDown == null) {
        break missingId;
      }

      id = R.id.btn_vol_up;
      TextView btnVolUp = ViewBindings.findChildViewById(rootView, id);
      if (btnVolUp == null) {
        break missingId;
      }

      id = R.id.device_spinner;
      Spinner deviceSpinner = ViewBindings.findChildViewById(rootView, id);
      if (deviceSpinner == null) {
        break missingId;
      }

      id = R.id.edit_url;
      EditText editUrl = ViewBindings.findChildViewById(rootView, id);
      if (editUrl == null) {
        break missingId;
      }

      id = R.id.main_scroll;
      ScrollView mainScroll = ViewBindings.findChildViewById(rootView, id);
      if (mainScroll == null) {
        break missingId;
      }

      id = R.id.remote_dial_bg;
      View remoteDialBg = ViewBindings.findChildViewById(rootView, id);
      if (remoteDialBg == null) {
        break missingId;
      }

      id = R.id.tv_log;
      TextView tvLog = ViewBindings.findChildViewById(rootView, id);
      if (tvLog == null) {
        break missingId;
      }

      // Arguments follow the constructor's parameter order, and because several are TextViews,
      // swapping two of them would still compile but bind the wrong views.
      return new PageHomeBinding((LinearLayout) rootView, bannerContainer, btnChooseLocal,
          btnForward, btnPlay, btnPush, btnRewind, btnScan, btnVolDown, btnVolUp, deviceSpinner,
          editUrl, mainScroll, remoteDialBg, tvLog);
    }
    // getResourceName yields a package:id/name string, so the message names the view rather than
    // an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
