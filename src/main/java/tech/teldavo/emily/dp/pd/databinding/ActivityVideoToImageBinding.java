/*
 * Binds the activity_video_to_image layout's views to typed fields, through the same
 * inflate-then-bind path as the other bindings here. bind looks up twelve child views by ID and
 * treats the root itself as aboutRoot, so that field and getRoot return the same LinearLayout. The
 * first missing ID ends the lookups and is reported by name in a NullPointerException.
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

public final class ActivityVideoToImageBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * The same object as rootView: bind assigns it from the root rather than from a lookup.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final MaterialButton btnStop;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final SeekBar seekBarFrameRate;

  @NonNull
  public final SeekBar seekBarQuality;

  @NonNull
  public final TextView tvFrameRate;

  @NonNull
  public final TextView tvProgress;

  @NonNull
  public final TextView tvQuality;

  @NonNull
  public final TextView tvStatus;

  /**
   * Held as a MaterialButton, so whatever the layout declares under tv_tip must be that type or a
   * subclass; otherwise the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  private ActivityVideoToImageBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStart,
      @NonNull MaterialButton btnStop, @NonNull LinearLayout layoutUpload,
      @NonNull ProgressBar progressBar, @NonNull SeekBar seekBarFrameRate,
      @NonNull SeekBar seekBarQuality, @NonNull TextView tvFrameRate, @NonNull TextView tvProgress,
      @NonNull TextView tvQuality, @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStart = btnStart;
    this.btnStop = btnStop;
    this.layoutUpload = layoutUpload;
    this.progressBar = progressBar;
    this.seekBarFrameRate = seekBarFrameRate;
    this.seekBarQuality = seekBarQuality;
    this.tvFrameRate = tvFrameRate;
    this.tvProgress = tvProgress;
    this.tvQuality = tvQuality;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoToImageBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoToImageBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is false here whatever the caller asks, so inflate returns the layout root
    // itself. Attaching happens on the next lines, and parent must then be non-null.
    View root = inflater.inflate(R.layout.activity_video_to_image, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoToImageBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks out of this block to the single error path below, with id still
    // set to the ID that was missing.
    missingId: {
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // Needs no lookup or null check because it is the root view. The cast throws
      // ClassCastException if the root is not a LinearLayout, and because it runs after the
      // about_back check, a missing about_back is reported first.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.btn_stop;
      MaterialButton btnStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStop == null) {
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

      id = R.id.seek_bar_frame_rate;
      SeekBar seekBarFrameRate = ViewBindings.findChildViewById(rootView, id);
      if (seekBarFrameRate == null) {
        break missingId;
      }

      id = R.id.seek_bar_quality;
      SeekBar seekBarQuality = ViewBindings.findChildViewById(rootView, id);
      if (seekBarQuality == null) {
        break missingId;
      }

      id = R.id.tv_frame_rate;
      TextView tvFrameRate = ViewBindings.findChildViewById(rootView, id);
      if (tvFrameRate == null) {
        break missingId;
      }

      id = R.id.tv_progress;
      TextView tvProgress = ViewBindings.findChildViewById(rootView, id);
      if (tvProgress == null) {
        break missingId;
      }

      id = R.id.tv_quality;
      TextView tvQuality = ViewBindings.findChildViewById(rootView, id);
      if (tvQuality == null) {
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

      // Reached only when every lookup succeeded. rootView reaches the constructor twice: once
      // directly as the root and once as aboutRoot.
      return new ActivityVideoToImageBinding((LinearLayout) rootView, aboutBack, aboutRoot,
          btnStart, btnStop, layoutUpload, progressBar, seekBarFrameRate, seekBarQuality,
          tvFrameRate, tvProgress, tvQuality, tvStatus, tvTip);
    }
    // Converts the failing ID to its resource name so the exception message identifies the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
