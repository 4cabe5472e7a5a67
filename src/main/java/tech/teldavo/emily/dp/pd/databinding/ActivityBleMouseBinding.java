/*
 * Binds the BLE mouse screen's layout to typed fields: its buttons, status texts, a scroll view
 * and a touchpad view. inflate builds the tree from activity_ble_mouse and hands the root to bind,
 * which looks up each required child by ID in a fixed order and throws on the first one missing.
 * The root LinearLayout is exposed both through getRoot and as aboutRoot. Every field is final and
 * set once in the private constructor, so a binding exists only when all its views were found.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityBleMouseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final Button btnLeftClick;

  @NonNull
  public final Button btnRightClick;

  @NonNull
  public final Button btnStartAdvertise;

  @NonNull
  public final ImageView downloadBack;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTouchpadTip;

  /**
   * Typed as plain View, so the layout may place any view class under view_touchpad.
   */
  @NonNull
  public final View viewTouchpad;

  private ActivityBleMouseBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutRoot,
      @NonNull Button btnLeftClick, @NonNull Button btnRightClick,
      @NonNull Button btnStartAdvertise, @NonNull ImageView downloadBack,
      @NonNull ScrollView scrollView, @NonNull TextView tvStatus, @NonNull TextView tvTouchpadTip,
      @NonNull View viewTouchpad) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnLeftClick = btnLeftClick;
    this.btnRightClick = btnRightClick;
    this.btnStartAdvertise = btnStartAdvertise;
    this.downloadBack = downloadBack;
    this.scrollView = scrollView;
    this.tvStatus = tvStatus;
    this.tvTouchpadTip = tvTouchpadTip;
    this.viewTouchpad = viewTouchpad;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBleMouseBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's XML layout parameters are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBleMouseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards only on request; parent must be non-null when
    // attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_ble_mouse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBleMouseBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID for the error below.
    int id;
    missingId: {
      // The root itself is about_root, so it is cast before any child search; a root of another
      // class throws ClassCastException rather than the missing-view error.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      // Each lookup first stores its ID in id, so a break leaves the failing ID there for the
      // message below.
      id = R.id.btn_left_click;
      Button btnLeftClick = ViewBindings.findChildViewById(rootView, id);
      if (btnLeftClick == null) {
        break missingId;
      }

      id = R.id.btn_right_click;
      Button btnRightClick = ViewBindings.findChildViewById(rootView, id);
      if (btnRightClick == null) {
        break missingId;
      }

      id = R.id.btn_start_advertise;
      Button btnStartAdvertise = ViewBindings.findChildViewById(rootView, id);
      if (btnStartAdvertise == null) {
        break missingId;
      }

      id = R.id.download_back;
      ImageView downloadBack = ViewBindings.findChildViewById(rootView, id);
      if (downloadBack == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_touchpad_tip;
      TextView tvTouchpadTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTouchpadTip == null) {
        break missingId;
      }

      id = R.id.view_touchpad;
      // findChildViewById searches descendants of the root, so the touchpad may sit at any depth
      // inside the layout.
      View viewTouchpad = ViewBindings.findChildViewById(rootView, id);
      if (viewTouchpad == null) {
        break missingId;
      }

      // Reached only when all seven child lookups succeeded.
      return new ActivityBleMouseBinding((LinearLayout) rootView, aboutRoot, btnLeftClick,
          btnRightClick, btnStartAdvertise, downloadBack, scrollView, tvStatus, tvTouchpadTip,
          viewTouchpad);
    }
    // Converts the numeric ID to its resource name so the error reads as a layout entry, e.g. the
    // name for tv_status.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
