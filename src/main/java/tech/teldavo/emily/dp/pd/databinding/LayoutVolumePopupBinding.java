/*
 * Wraps the volume popup layout, which holds a SeekBar for the level and a TextView for its label.
 * inflate produces the view and hands it to bind, which resolves the SeekBar first and then the
 * label and returns a binding only when both exist. Callers then read or wire the two public
 * fields, and the root is exposed through getRoot.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

/**
 * 音量调节弹层：SeekBar + 音量标签。
 */
public final class LayoutVolumePopupBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final SeekBar seekVolume;

  @NonNull
  public final TextView tvVolume;

  private LayoutVolumePopupBinding(@NonNull LinearLayout rootView, @NonNull SeekBar seekVolume,
      @NonNull TextView tvVolume) {
    this.rootView = rootView;
    this.seekVolume = seekVolume;
    this.tvVolume = tvVolume;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static LayoutVolumePopupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static LayoutVolumePopupBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.layout_volume_popup, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static LayoutVolumePopupBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in field order, so if both views are missing, id still holds seek_volume when
    // the block is left and only the SeekBar is reported.
    missingId: {
      id = R.id.seek_volume;
      SeekBar seekVolume = ViewBindings.findChildViewById(rootView, id);
      if (seekVolume == null) {
        break missingId;
      }

      id = R.id.tv_volume;
      TextView tvVolume = ViewBindings.findChildViewById(rootView, id);
      if (tvVolume == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException.
      return new LayoutVolumePopupBinding((LinearLayout) rootView, seekVolume, tvVolume);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
