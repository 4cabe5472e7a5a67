/*
 * Gives typed access to the views of the activity_image_compress layout: a quality seek bar and
 * its value label, start and stop buttons, a progress bar, an upload area and status text. Both
 * inflate paths finish in bind, which checks nine child ids in a fixed order and casts the root to
 * LinearLayout. If a lookup fails, bind throws a NullPointerException with that id's resource
 * name. Otherwise all the references go to the private constructor. getRoot and aboutRoot return
 * the same outer view.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityImageCompressBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Same object as rootView, because bind casts the one root view for both.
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
  public final SeekBar seekbarQuality;

  @NonNull
  public final TextView tvQualityValue;

  @NonNull
  public final TextView tvStatus;

  /**
   * Held as a MaterialButton, so the tv_tip view in this layout must be one or binding fails with
   * a ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  private ActivityImageCompressBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView aboutBack, @NonNull LinearLayout aboutRoot,
      @NonNull MaterialButton btnStartCompress, @NonNull MaterialButton btnStopCompress,
      @NonNull LinearLayout layoutUpload, @NonNull ProgressBar progressBar,
      @NonNull SeekBar seekbarQuality, @NonNull TextView tvQualityValue, @NonNull TextView tvStatus,
      @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStartCompress = btnStartCompress;
    this.btnStopCompress = btnStopCompress;
    this.layoutUpload = layoutUpload;
    this.progressBar = progressBar;
    this.seekbarQuality = seekbarQuality;
    this.tvQualityValue = tvQualityValue;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageCompressBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent and no attaching, so the caller must put the returned root into a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageCompressBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false so inflate returns the layout root rather than the parent. A requested
    // attach is done by addView, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_image_compress, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageCompressBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each id is stored before its lookup, so when the block is left early, id names the view that
    // was missing.
    missingId: {
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The root is cast rather than looked up. This throws ClassCastException for a root that is
      // not a LinearLayout, and only after about_back has been found.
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

      // Resource ids are shared across the app, so the same layout_upload id also serves the other
      // layouts that use it. Here it must resolve to a LinearLayout under this root.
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

      id = R.id.seekbar_quality;
      SeekBar seekbarQuality = ViewBindings.findChildViewById(rootView, id);
      if (seekbarQuality == null) {
        break missingId;
      }

      id = R.id.tv_quality_value;
      TextView tvQualityValue = ViewBindings.findChildViewById(rootView, id);
      if (tvQualityValue == null) {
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

      // Reaching this point means none of the nine lookups returned null.
      return new ActivityImageCompressBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStartCompress, btnStopCompress, layoutUpload, progressBar, seekbarQuality,
          tvQualityValue, tvStatus, tvTip);
    }
    // getResourceName turns the failing numeric id into a package:type/entry name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
