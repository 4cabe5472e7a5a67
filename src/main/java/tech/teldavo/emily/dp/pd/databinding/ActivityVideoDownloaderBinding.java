/*
 * Binds the activity_video_downloader layout, which holds a URL field, a thread-count seek bar,
 * start and stop buttons, and progress, percent, status, size and speed texts, to final typed
 * fields. The layout is inflated through inflate, and the resulting root goes to bind, which
 * checks fourteen children in a fixed order. Either all of them are present and a binding is
 * built, or bind throws a NullPointerException naming the first absent id. The binding holds only
 * references: it reads and changes nothing in the views it collects.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityVideoDownloaderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Alias of rootView. bind casts the root into it before any child lookup, so the root's type is
   * checked first.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStartDownload;

  @NonNull
  public final MaterialButton btnStopDownload;

  @NonNull
  public final ImageView downloadBack;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final EditText etVideoUrl;

  @NonNull
  public final LinearLayout layoutInputArea;

  /**
   * Typed SeekBar. The id seek_bar_thread must resolve to a SeekBar, otherwise the assignment in
   * bind fails with ClassCastException.
   */
  @NonNull
  public final SeekBar seekBarThread;

  @NonNull
  public final TextView tvAutoType;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvThreadCount;

  /**
   * Parameter order must match the argument list at the end of bind. Several parameters share the
   * TextView type, so swapped arguments would still compile but would put the wrong view in a
   * field.
   */
  private ActivityVideoDownloaderBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStartDownload,
      @NonNull MaterialButton btnStopDownload, @NonNull ImageView downloadBack,
      @NonNull ProgressBar downloadProgress, @NonNull EditText etVideoUrl,
      @NonNull LinearLayout layoutInputArea, @NonNull SeekBar seekBarThread,
      @NonNull TextView tvAutoType, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvFileSize, @NonNull TextView tvSpeed,
      @NonNull TextView tvThreadCount) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnStartDownload = btnStartDownload;
    this.btnStopDownload = btnStopDownload;
    this.downloadBack = downloadBack;
    this.downloadProgress = downloadProgress;
    this.etVideoUrl = etVideoUrl;
    this.layoutInputArea = layoutInputArea;
    this.seekBarThread = seekBarThread;
    this.tvAutoType = tvAutoType;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvFileSize = tvFileSize;
    this.tvSpeed = tvSpeed;
    this.tvThreadCount = tvThreadCount;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoDownloaderBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and false, so the new tree is detached and uses default layout
    // params until the caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoDownloaderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving parent while passing false makes the inflater create layout params suited to parent
    // without adding the view. The branch below adds it only when asked, which then requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.activity_video_downloader, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoDownloaderBinding bind(@NonNull View rootView) {
    // Casting first means a root of another type throws ClassCastException before any lookup. The
    // same reference is later passed as both rootView and aboutRoot.
    LinearLayout aboutRoot = (LinearLayout) rootView;

    int id;
    // Each lookup sets id, searches below rootView, and leaves the block on null. Lookups run in
    // the declared order, so with download_progress and tv_speed both absent, id ends at
    // R.id.download_progress and the message names it.
    missingId: {
      id = R.id.btn_start_download;
      MaterialButton btnStartDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnStartDownload == null) {
        break missingId;
      }

      id = R.id.btn_stop_download;
      MaterialButton btnStopDownload = ViewBindings.findChildViewById(rootView, id);
      if (btnStopDownload == null) {
        break missingId;
      }

      id = R.id.download_back;
      ImageView downloadBack = ViewBindings.findChildViewById(rootView, id);
      if (downloadBack == null) {
        break missingId;
      }

      id = R.id.download_progress;
      ProgressBar downloadProgress = ViewBindings.findChildViewById(rootView, id);
      if (downloadProgress == null) {
        break missingId;
      }

      id = R.id.et_video_url;
      EditText etVideoUrl = ViewBindings.findChildViewById(rootView, id);
      if (etVideoUrl == null) {
        break missingId;
      }

      id = R.id.layout_input_area;
      LinearLayout layoutInputArea = ViewBindings.findChildViewById(rootView, id);
      if (layoutInputArea == null) {
        break missingId;
      }

      id = R.id.seek_bar_thread;
      // The inferred generic type makes this assignment require a SeekBar; a view of another class
      // under this id raises ClassCastException instead of reaching the null check.
      SeekBar seekBarThread = ViewBindings.findChildViewById(rootView, id);
      if (seekBarThread == null) {
        break missingId;
      }

      id = R.id.tv_auto_type;
      TextView tvAutoType = ViewBindings.findChildViewById(rootView, id);
      if (tvAutoType == null) {
        break missingId;
      }

      id = R.id.tv_download_percent;
      TextView tvDownloadPercent = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadPercent == null) {
        break missingId;
      }

      id = R.id.tv_download_status;
      TextView tvDownloadStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDownloadStatus == null) {
        break missingId;
      }

      id = R.id.tv_file_size;
      TextView tvFileSize = ViewBindings.findChildViewById(rootView, id);
      if (tvFileSize == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      id = R.id.tv_thread_count;
      TextView tvThreadCount = ViewBindings.findChildViewById(rootView, id);
      if (tvThreadCount == null) {
        break missingId;
      }

      // Reached only after all fourteen lookups return non-null, which is what lets every field be
      // declared NonNull.
      return new ActivityVideoDownloaderBinding((LinearLayout) rootView, aboutRoot,
          btnStartDownload, btnStopDownload, downloadBack, downloadProgress, etVideoUrl,
          layoutInputArea, seekBarThread, tvAutoType, tvDownloadPercent, tvDownloadStatus,
          tvFileSize, tvSpeed, tvThreadCount);
    }
    // getResourceName maps the stored id back to its resource name, so the message shows which
    // layout view is missing rather than an integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
