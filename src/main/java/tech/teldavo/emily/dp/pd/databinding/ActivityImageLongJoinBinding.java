/*
 * Inflates or binds the long-image join screen layout and looks up each of its required views by
 * id once, holding them in public final fields so callers avoid repeated searches. A caller first
 * gets an instance from inflate, or from bind on a view that is already inflated, then passes
 * getRoot() to the screen and works with the fields directly. bind checks the views in a fixed
 * order and stops at the first one it cannot find. It then throws a NullPointerException naming
 * that view's resource, so a partly bound instance is never returned.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityImageLongJoinBinding implements ViewBinding {
  /**
   * The inflated root, reachable only through getRoot; bind stores the same object in aboutRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Not found by id: bind casts the root view itself into this field, so aboutRoot and getRoot()
   * return the same LinearLayout.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnClearList;

  @NonNull
  public final MaterialButton btnStartJoin;

  @NonNull
  public final MaterialButton btnStopJoin;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final MaterialRadioButton rbBlack;

  @NonNull
  public final MaterialRadioButton rbHorizontal;

  @NonNull
  public final MaterialRadioButton rbVertical;

  @NonNull
  public final MaterialRadioButton rbWhite;

  @NonNull
  public final RadioGroup rgBgColor;

  @NonNull
  public final RadioGroup rgJoinDirection;

  @NonNull
  public final SeekBar seekbarGap;

  @NonNull
  public final TextView tvGapSize;

  @NonNull
  public final TextView tvSelectedCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Typed as MaterialButton, so the view with id tv_tip in the layout must be a MaterialButton or
   * a subclass, or bind fails with a ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private ActivityImageLongJoinBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aboutBack, @NonNull LinearLayout aboutRoot,
      @NonNull MaterialButton btnClearList, @NonNull MaterialButton btnStartJoin,
      @NonNull MaterialButton btnStopJoin, @NonNull LinearLayout layoutUpload,
      @NonNull MaterialRadioButton rbBlack, @NonNull MaterialRadioButton rbHorizontal,
      @NonNull MaterialRadioButton rbVertical, @NonNull MaterialRadioButton rbWhite,
      @NonNull RadioGroup rgBgColor, @NonNull RadioGroup rgJoinDirection,
      @NonNull SeekBar seekbarGap, @NonNull TextView tvGapSize, @NonNull TextView tvSelectedCount,
      @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnClearList = btnClearList;
    this.btnStartJoin = btnStartJoin;
    this.btnStopJoin = btnStopJoin;
    this.layoutUpload = layoutUpload;
    this.rbBlack = rbBlack;
    this.rbHorizontal = rbHorizontal;
    this.rbVertical = rbVertical;
    this.rbWhite = rbWhite;
    this.rgBgColor = rgBgColor;
    this.rgJoinDirection = rgJoinDirection;
    this.seekbarGap = seekbarGap;
    this.tvGapSize = tvGapSize;
    this.tvSelectedCount = tvSelectedCount;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageLongJoinBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the root gets no layout params from a container and is not attached
    // anywhere; the caller adds getRoot() itself, for example as the activity's content view.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageLongJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates unattached and lets parent supply only layout params, because inflating with
    // attach set to true would return the parent rather than the layout's own root, which bind
    // needs.
    View root = inflater.inflate(R.layout.activity_image_long_join, parent, false);
    if (attachToParent) {
      // When attachToParent is true, parent must be non-null, or this call throws a
      // NullPointerException.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageLongJoinBinding bind(@NonNull View rootView) {
    // Set before every lookup, so after a break it still holds the id of the view that was not
    // found.
    int id;
    // Each failed lookup breaks out of this labeled block to the error path below; only a run in
    // which every view is found reaches the return.
    missingId: {
      id = R.id.about_back;
      // findChildViewById is generic, so its result is cast to the declared type; a view of
      // another type with this id throws a ClassCastException instead of yielding null.
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // Throws a ClassCastException if the layout's root is not a LinearLayout, before any later
      // lookups run.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_clear_list;
      MaterialButton btnClearList = ViewBindings.findChildViewById(rootView, id);
      if (btnClearList == null) {
        break missingId;
      }

      id = R.id.btn_start_join;
      MaterialButton btnStartJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnStartJoin == null) {
        break missingId;
      }

      id = R.id.btn_stop_join;
      MaterialButton btnStopJoin = ViewBindings.findChildViewById(rootView, id);
      if (btnStopJoin == null) {
        break missingId;
      }

      id = R.id.layout_upload;
      LinearLayout layoutUpload = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpload == null) {
        break missingId;
      }

      id = R.id.rb_black;
      MaterialRadioButton rbBlack = ViewBindings.findChildViewById(rootView, id);
      if (rbBlack == null) {
        break missingId;
      }

      id = R.id.rb_horizontal;
      MaterialRadioButton rbHorizontal = ViewBindings.findChildViewById(rootView, id);
      if (rbHorizontal == null) {
        break missingId;
      }

      id = R.id.rb_vertical;
      MaterialRadioButton rbVertical = ViewBindings.findChildViewById(rootView, id);
      if (rbVertical == null) {
        break missingId;
      }

      id = R.id.rb_white;
      MaterialRadioButton rbWhite = ViewBindings.findChildViewById(rootView, id);
      if (rbWhite == null) {
        break missingId;
      }

      id = R.id.rg_bg_color;
      RadioGroup rgBgColor = ViewBindings.findChildViewById(rootView, id);
      if (rgBgColor == null) {
        break missingId;
      }

      id = R.id.rg_join_direction;
      RadioGroup rgJoinDirection = ViewBindings.findChildViewById(rootView, id);
      if (rgJoinDirection == null) {
        break missingId;
      }

      id = R.id.seekbar_gap;
      SeekBar seekbarGap = ViewBindings.findChildViewById(rootView, id);
      if (seekbarGap == null) {
        break missingId;
      }

      id = R.id.tv_gap_size;
      TextView tvGapSize = ViewBindings.findChildViewById(rootView, id);
      if (tvGapSize == null) {
        break missingId;
      }

      id = R.id.tv_selected_count;
      TextView tvSelectedCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSelectedCount == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      MaterialButton tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // Reached only when all seventeen child views were found; the root is passed twice, once as
      // rootView and once as aboutRoot.
      return new ActivityImageLongJoinBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnClearList, btnStartJoin, btnStopJoin, layoutUpload, rbBlack, rbHorizontal, rbVertical,
          rbWhite, rgBgColor, rgJoinDirection, seekbarGap, tvGapSize, tvSelectedCount, tvStatus,
          tvTip);
    }
    // Turns the numeric id into its full resource name for the message. For example, if
    // btn_stop_join is absent, id was last set to R.id.btn_stop_join, and the message ends in the
    // package name followed by ":id/btn_stop_join". Views later in the order are never checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
