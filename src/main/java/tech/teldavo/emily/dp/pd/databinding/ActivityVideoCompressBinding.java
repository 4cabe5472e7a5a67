/*
 * Binds the activity_video_compress layout to final typed fields: a back image, start and stop
 * buttons, an upload area, a progress bar, a status text and a tip button. Instances come only
 * from inflate or bind, because the constructor is private. bind resolves every required child in
 * a fixed order, and the whole tree must match before any field is usable: one missing id makes
 * bind throw instead of returning a partly filled binding.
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

public final class ActivityVideoCompressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Refers to the same view as rootView. Both are taken from the inflated root rather than from a
   * child lookup.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStartCompress;

  @NonNull
  public final MaterialButton btnStopCompress;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvStatus;

  /**
   * Declared as MaterialButton, so the view with id tv_tip must be a MaterialButton or the lookup
   * fails with ClassCastException when its result is assigned.
   */
  @NonNull
  public final MaterialButton tvTip;

  private ActivityVideoCompressBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aboutBack, @NonNull LinearLayout aboutRoot,
      @NonNull MaterialButton btnStartCompress, @NonNull MaterialButton btnStopCompress,
      @NonNull LinearLayout layoutUpload, @NonNull ProgressBar progressBar,
      @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStartCompress = btnStartCompress;
    this.btnStopCompress = btnStopCompress;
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
  public static ActivityVideoCompressBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, inflated views get default layout params and nothing is attached. The caller
    // then usually passes getRoot() to setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoCompressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false here so that bind always receives the layout's own root, which may
    // differ from parent if the inflater attached it. Attaching is done explicitly below, and that
    // needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_video_compress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoCompressBinding bind(@NonNull View rootView) {
    int id;
    // A break leaves this labeled block with id still set to the lookup that failed. A normal pass
    // returns from inside, so the throw below is reached only when some view is missing.
    missingId: {
      // about_back is checked first, so its absence is reported as a missing view even when the
      // root is also the wrong type.
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The cast comes after the first lookup. A root that is not a LinearLayout surfaces as
      // ClassCastException only once about_back has been found.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start_compress;
      MaterialButton btnStartCompress = ViewBindings.findChildViewById(rootView, id);
      if (btnStartCompress == null) {
        break missingId;
      }

      id = R.id.btn_stop_compress;
      MaterialButton btnStopCompress = ViewBindings.findChildViewById(rootView, id);
      if (btnStopCompress == null) {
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
      // The generic return type is inferred from the variable, so a view of another class under
      // this id throws ClassCastException here rather than a missing-view error.
      MaterialButton tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      return new ActivityVideoCompressBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStartCompress, btnStopCompress, layoutUpload, progressBar, tvStatus, tvTip);
    }
    // Reports only the first missing id. If both tv_status and tv_tip are absent, the message
    // names tv_status because it is checked earlier.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
