/*
 * Gives typed access to the views of the activity_dlna_renderer layout, so callers use fields
 * instead of repeated id lookups. Both inflate methods end in bind, and a caller can also pass an
 * already inflated view straight to bind. bind looks up each required child by id in a fixed order
 * and stops at the first one it cannot find, throwing an exception that carries that id's resource
 * name. When every lookup succeeds, all the views go to the private constructor, and getRoot
 * returns the outer LinearLayout.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityDlnaRendererBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnPreview;

  /**
   * Same instance as rootView, because bind fills both from the one root view.
   */
  @NonNull
  public final LinearLayout dlnaRoot;

  @NonNull
  public final View dotStatus;

  @NonNull
  public final ImageView ivBack;

  @NonNull
  public final TextView tvDeviceIp;

  @NonNull
  public final TextView tvDeviceName;

  @NonNull
  public final TextView tvDeviceStatus;

  @NonNull
  public final TextView tvMediaFrom;

  @NonNull
  public final TextView tvMediaTitle;

  @NonNull
  public final TextView tvMediaUrl;

  @NonNull
  public final TextView tvPlayState;

  private ActivityDlnaRendererBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnPreview, @NonNull LinearLayout dlnaRoot, @NonNull View dotStatus,
      @NonNull ImageView ivBack, @NonNull TextView tvDeviceIp, @NonNull TextView tvDeviceName,
      @NonNull TextView tvDeviceStatus, @NonNull TextView tvMediaFrom,
      @NonNull TextView tvMediaTitle, @NonNull TextView tvMediaUrl,
      @NonNull TextView tvPlayState) {
    this.rootView = rootView;
    this.btnPreview = btnPreview;
    this.dlnaRoot = dlnaRoot;
    this.dotStatus = dotStatus;
    this.ivBack = ivBack;
    this.tvDeviceIp = tvDeviceIp;
    this.tvDeviceName = tvDeviceName;
    this.tvDeviceStatus = tvDeviceStatus;
    this.tvMediaFrom = tvMediaFrom;
    this.tvMediaTitle = tvMediaTitle;
    this.tvMediaUrl = tvMediaUrl;
    this.tvPlayState = tvPlayState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityDlnaRendererBinding inflate(@NonNull LayoutInflater inflater) {
    // With a null parent, the root takes no layout parameters from a container and is not attached
    // to anything.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityDlnaRendererBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed so the root's layout parameters come from it, but attach is always
    // false. That way inflate returns the layout root rather than the parent, and bind receives
    // that root. If attachToParent is true, parent must not be null or addView throws a
    // NullPointerException.
    View root = inflater.inflate(R.layout.activity_dlna_renderer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityDlnaRendererBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each id is stored before its lookup, so a break leaves id holding the id that was not found.
    // For example, if both tv_device_ip and tv_play_state are absent, the break happens at
    // tv_device_ip and only that id is reported.
    missingId: {
      id = R.id.btn_preview;
      // The lookup result is cast to the variable's type. A view that has the right id but a
      // different class fails here with a ClassCastException, not with the missing-view exception.
      MaterialButton btnPreview = ViewBindings.findChildViewById(rootView, id);
      if (btnPreview == null) {
        break missingId;
      }

      // The root needs no lookup because the bound view is itself the root field. The cast runs
      // only after btn_preview has been found.
      LinearLayout dlnaRoot = (LinearLayout) rootView;

      id = R.id.dot_status;
      View dotStatus = ViewBindings.findChildViewById(rootView, id);
      if (dotStatus == null) {
        break missingId;
      }

      id = R.id.iv_back;
      ImageView ivBack = ViewBindings.findChildViewById(rootView, id);
      if (ivBack == null) {
        break missingId;
      }

      id = R.id.tv_device_ip;
      TextView tvDeviceIp = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceIp == null) {
        break missingId;
      }

      id = R.id.tv_device_name;
      TextView tvDeviceName = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceName == null) {
        break missingId;
      }

      id = R.id.tv_device_status;
      TextView tvDeviceStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvDeviceStatus == null) {
        break missingId;
      }

      id = R.id.tv_media_from;
      TextView tvMediaFrom = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaFrom == null) {
        break missingId;
      }

      id = R.id.tv_media_title;
      TextView tvMediaTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaTitle == null) {
        break missingId;
      }

      id = R.id.tv_media_url;
      TextView tvMediaUrl = ViewBindings.findChildViewById(rootView, id);
      if (tvMediaUrl == null) {
        break missingId;
      }

      id = R.id.tv_play_state;
      TextView tvPlayState = ViewBindings.findChildViewById(rootView, id);
      if (tvPlayState == null) {
        break missingId;
      }

      // Reaching this point means every lookup returned a view, so all arguments are non-null as
      // the field annotations require.
      return new ActivityDlnaRendererBinding((LinearLayout) rootView, btnPreview, dlnaRoot,
          dotStatus, ivBack, tvDeviceIp, tvDeviceName, tvDeviceStatus, tvMediaFrom, tvMediaTitle,
          tvMediaUrl, tvPlayState);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The exception is unchecked, so it also passes out through both inflate methods.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
