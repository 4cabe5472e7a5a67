/*
 * Binds the crop-black-edge screen's layout to typed fields for its back icon, upload area, start
 * button, progress bar and two text views. inflate builds the tree from activity_crop_black_edge
 * and passes the root to bind, which looks each required child up by ID and throws naming the
 * first one missing. The root LinearLayout is exposed both through getRoot and as aboutRoot. Every
 * field is final and set once in the private constructor, so a binding exists only when all its
 * views were found.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityCropBlackEdgeBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  @NonNull
  public final LinearLayout aboutRoot;

  /**
   * Typed as MaterialButton, so the layout's btn_start_crop must be that class or a subclass, or
   * the assignment in bind fails.
   */
  @NonNull
  public final MaterialButton btnStartCrop;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvStatus;

  @NonNull
  public final TextView tvTip;

  private ActivityCropBlackEdgeBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aboutBack, @NonNull LinearLayout aboutRoot,
      @NonNull MaterialButton btnStartCrop, @NonNull LinearLayout layoutUpload,
      @NonNull ProgressBar progressBar, @NonNull TextView tvStatus, @NonNull TextView tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStartCrop = btnStartCrop;
    this.layoutUpload = layoutUpload;
    this.progressBar = progressBar;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCropBlackEdgeBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's XML layout parameters are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCropBlackEdgeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards only on request; parent must be non-null when
    // attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_crop_black_edge, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCropBlackEdgeBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID for the error below.
    int id;
    missingId: {
      // about_back is checked first, so a layout missing several views reports this one.
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The root itself carries about_root, so it is cast rather than searched; a root that is not
      // a LinearLayout throws ClassCastException.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start_crop;
      MaterialButton btnStartCrop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCrop == null) {
        break missingId;
      }

      id = R.id.layout_upload;
      LinearLayout layoutUpload = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpload == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      TextView tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // Reached only when every child lookup found its view.
      return new ActivityCropBlackEdgeBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStartCrop, layoutUpload, progressBar, tvStatus, tvTip);
    }
    // id still holds the ID of the failed lookup, which is turned into its resource name for the
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
