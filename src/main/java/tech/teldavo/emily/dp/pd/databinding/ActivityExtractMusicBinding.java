/*
 * Gives typed access to the views of the activity_extract_music layout. The inflate methods
 * inflate the layout and hand its root to bind. bind checks six child ids in order and casts the
 * root to LinearLayout, and it throws with the name of the first id it cannot find. The root is
 * held twice: once privately for getRoot and once in the public aboutRoot field.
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

public final class ActivityExtractMusicBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Same instance as rootView, because bind takes both from the view it is given.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStartExtract;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final TextView tvStatus;

  /**
   * Held as a MaterialButton, so the view with id tv_tip must be one or bind fails with a
   * ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  private ActivityExtractMusicBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStartExtract,
      @NonNull LinearLayout layoutUpload, @NonNull ProgressBar progressBar,
      @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStartExtract = btnStartExtract;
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
  public static ActivityExtractMusicBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates without a parent, so the root is not attached and gets no container layout
    // parameters.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityExtractMusicBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the returned view is always the layout root. A true
    // attachToParent with a null parent makes addView throw a NullPointerException.
    View root = inflater.inflate(R.layout.activity_extract_music, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityExtractMusicBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // A break skips the return and falls through to the exception below, with id still set to the
    // id that failed.
    missingId: {
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // A root that is not a LinearLayout throws a ClassCastException here, and only after
      // about_back has been found.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start_extract;
      MaterialButton btnStartExtract = ViewBindings.findChildViewById(rootView, id);
      if (btnStartExtract == null) {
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
      MaterialButton tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      return new ActivityExtractMusicBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStartExtract, layoutUpload, progressBar, tvStatus, tvTip);
    }
    // The numeric id becomes a readable resource name such as package:type/entry.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
