/*
 * Binds the activity_video_parse layout to final typed fields: a URL field, parse, clear and
 * save-all buttons, select-all and invert texts, a selection header, an image container, and
 * progress, percent, status, size, type, count and speed texts. inflate inflates the layout and
 * passes its root to bind, which casts the root and then checks seventeen children in a fixed
 * order. It returns a fully filled binding or throws on the first id it cannot find, so a caller
 * never receives one with unset fields.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public final class ActivityVideoParseBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView. bind casts the root into this field instead of looking it up among
   * the children.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnClear;

  /**
   * Typed TextView, not MaterialButton, so any view of a TextView class under btn_invert_select
   * satisfies the lookup.
   */
  @NonNull
  public final TextView btnInvertSelect;

  @NonNull
  public final MaterialButton btnParse;

  @NonNull
  public final MaterialButton btnSaveAll;

  /**
   * Also a TextView. The layout may place any TextView subclass at btn_select_all without breaking
   * bind.
   */
  @NonNull
  public final TextView btnSelectAll;

  @NonNull
  public final ProgressBar downloadProgress;

  @NonNull
  public final EditText etVideoUrl;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final LinearLayout layoutSelectionHeader;

  /**
   * Typed LinearLayout. Children added to it at run time follow its orientation and the other
   * settings from the layout.
   */
  @NonNull
  public final LinearLayout llImgContainer;

  @NonNull
  public final TextView tvAlbumCount;

  @NonNull
  public final TextView tvDownloadPercent;

  @NonNull
  public final TextView tvDownloadStatus;

  @NonNull
  public final TextView tvFileSize;

  @NonNull
  public final TextView tvResultType;

  @NonNull
  public final TextView tvSpeed;

  /**
   * Argument order must match the constructor call at the end of bind. Many parameters are
   * TextViews, so swapping two compiles and silently binds the wrong views.
   */
  private ActivityVideoParseBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout aboutRoot,
      @NonNull MaterialButton btnClear, @NonNull TextView btnInvertSelect,
      @NonNull MaterialButton btnParse, @NonNull MaterialButton btnSaveAll,
      @NonNull TextView btnSelectAll, @NonNull ProgressBar downloadProgress,
      @NonNull EditText etVideoUrl, @NonNull ImageView ivBack,
      @NonNull LinearLayout layoutSelectionHeader, @NonNull LinearLayout llImgContainer,
      @NonNull TextView tvAlbumCount, @NonNull TextView tvDownloadPercent,
      @NonNull TextView tvDownloadStatus, @NonNull TextView tvFileSize,
      @NonNull TextView tvResultType, @NonNull TextView tvSpeed) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnClear = btnClear;
    this.btnInvertSelect = btnInvertSelect;
    this.btnParse = btnParse;
    this.btnSaveAll = btnSaveAll;
    this.btnSelectAll = btnSelectAll;
    this.downloadProgress = downloadProgress;
    this.etVideoUrl = etVideoUrl;
    this.ivBack = ivBack;
    this.layoutSelectionHeader = layoutSelectionHeader;
    this.llImgContainer = llImgContainer;
    this.tvAlbumCount = tvAlbumCount;
    this.tvDownloadPercent = tvDownloadPercent;
    this.tvDownloadStatus = tvDownloadStatus;
    this.tvFileSize = tvFileSize;
    this.tvResultType = tvResultType;
    this.tvSpeed = tvSpeed;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoParseBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means default layout params and no attaching. The caller places getRoot()
    // itself, for example through setContentView.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoParseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout's own root, which
    // bind requires. parent only supplies layout params here, and when attachToParent is true it
    // must be non-null for the addView below.
    View root = inflater.inflate(R.layout.activity_video_parse, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoParseBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a root that is not a LinearLayout fails with
    // ClassCastException even if every child exists.
    LinearLayout aboutRoot = (LinearLayout) rootView;

    int id;
    // id is assigned before each search, so leaving this block by break carries the failing id to
    // the throw. If btn_parse and tv_speed are both absent, btn_parse is checked first and is the
    // one reported.
    missingId: {
      id = R.id.btn_clear;
      MaterialButton btnClear = ViewBindings.findChildViewById(rootView, id);
      if (btnClear == null) {
        break missingId;
      }

      id = R.id.btn_invert_select;
      TextView btnInvertSelect = ViewBindings.findChildViewById(rootView, id);
      if (btnInvertSelect == null) {
        break missingId;
      }

      id = R.id.btn_parse;
      MaterialButton btnParse = ViewBindings.findChildViewById(rootView, id);
      if (btnParse == null) {
        break missingId;
      }

      id = R.id.btn_save_all;
      MaterialButton btnSaveAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveAll == null) {
        break missingId;
      }

      // The variable's TextView type fixes the generic result, so a view here that is not a
      // TextView throws ClassCastException at this assignment.
      id = R.id.btn_select_all;
      TextView btnSelectAll = ViewBindings.findChildViewById(rootView, id);
      if (btnSelectAll == null) {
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

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.layout_selection_header;
      LinearLayout layoutSelectionHeader = ViewBindings.findChildViewById(rootView, id);
      if (layoutSelectionHeader == null) {
        break missingId;
      }

      id = R.id.ll_img_container;
      LinearLayout llImgContainer = ViewBindings.findChildViewById(rootView, id);
      if (llImgContainer == null) {
        break missingId;
      }

      id = R.id.tv_album_count;
      TextView tvAlbumCount = ViewBindings.findChildViewById(rootView, id);
      if (tvAlbumCount == null) {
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

      id = R.id.tv_result_type;
      TextView tvResultType = ViewBindings.findChildViewById(rootView, id);
      if (tvResultType == null) {
        break missingId;
      }

      id = R.id.tv_speed;
      TextView tvSpeed = ViewBindings.findChildViewById(rootView, id);
      if (tvSpeed == null) {
        break missingId;
      }

      // Reached only when every one of the seventeen lookups has returned a view, which is what
      // makes the NonNull annotations on the fields hold.
      return new ActivityVideoParseBinding((LinearLayout) rootView, aboutRoot, btnClear,
          btnInvertSelect, btnParse, btnSaveAll, btnSelectAll, downloadProgress, etVideoUrl, ivBack,
          layoutSelectionHeader, llImgContainer, tvAlbumCount, tvDownloadPercent, tvDownloadStatus,
          tvFileSize, tvResultType, tvSpeed);
    }
    // Converts the stored id to its resource name for the message. Only the first missing view is
    // named, even if later ones are also absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
