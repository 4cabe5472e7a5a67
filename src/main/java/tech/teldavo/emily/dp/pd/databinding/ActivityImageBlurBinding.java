/*
 * Gives typed access to the views of the activity_image_blur layout: a preview image, a seek bar
 * with its radius label, start and stop buttons, an upload area and status text. The inflate
 * methods produce the layout root and pass it to bind. bind checks nine child ids in a fixed
 * order, casts the root to LinearLayout, and builds the object only if every view is present.
 * Otherwise it throws a NullPointerException naming the first id it could not find. aboutRoot and
 * the value returned by getRoot are the same view.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityImageBlurBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Same instance as rootView, because both come from the view passed to bind.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStartBlur;

  @NonNull
  public final MaterialButton btnStopBlur;

  @NonNull
  public final ImageView ivPreview;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final SeekBar seekbarBlur;

  @NonNull
  public final TextView tvBlurRadius;

  @NonNull
  public final TextView tvStatus;

  /**
   * Typed as MaterialButton, so the view with id tv_tip must be a MaterialButton or bind throws a
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  private ActivityImageBlurBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStartBlur,
      @NonNull MaterialButton btnStopBlur, @NonNull ImageView ivPreview,
      @NonNull LinearLayout layoutUpload, @NonNull SeekBar seekbarBlur,
      @NonNull TextView tvBlurRadius, @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStartBlur = btnStartBlur;
    this.btnStopBlur = btnStopBlur;
    this.ivPreview = ivPreview;
    this.layoutUpload = layoutUpload;
    this.seekbarBlur = seekbarBlur;
    this.tvBlurRadius = tvBlurRadius;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageBlurBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attaching, so the root stands alone until the caller places
    // it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageBlurBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent only supplies layout parameters, because attach is always false. That keeps the
    // returned view the layout root and leaves attaching to addView, which fails with a
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.activity_image_blur, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageBlurBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // The lookups run in the field order, so with several views absent, the message names the
    // first one. For example, if both iv_preview and tv_status are missing, iv_preview is
    // reported.
    missingId: {
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The root is cast rather than looked up. A root that is not a LinearLayout throws a
      // ClassCastException, and only after about_back has been found.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start_blur;
      MaterialButton btnStartBlur = ViewBindings.findChildViewById(rootView, id);
      if (btnStartBlur == null) {
        break missingId;
      }

      id = R.id.btn_stop_blur;
      MaterialButton btnStopBlur = ViewBindings.findChildViewById(rootView, id);
      if (btnStopBlur == null) {
        break missingId;
      }

      id = R.id.iv_preview;
      ImageView ivPreview = ViewBindings.findChildViewById(rootView, id);
      if (ivPreview == null) {
        break missingId;
      }

      id = R.id.layout_upload;
      LinearLayout layoutUpload = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpload == null) {
        break missingId;
      }

      id = R.id.seekbar_blur;
      SeekBar seekbarBlur = ViewBindings.findChildViewById(rootView, id);
      if (seekbarBlur == null) {
        break missingId;
      }

      id = R.id.tv_blur_radius;
      TextView tvBlurRadius = ViewBindings.findChildViewById(rootView, id);
      if (tvBlurRadius == null) {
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

      // Only reached when all nine lookups returned views.
      return new ActivityImageBlurBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStartBlur, btnStopBlur, ivPreview, layoutUpload, seekbarBlur, tvBlurRadius, tvStatus,
          tvTip);
    }
    // The id left by the break becomes a package:type/entry name in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
