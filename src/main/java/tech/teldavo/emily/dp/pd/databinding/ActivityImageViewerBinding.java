/*
 * Inflates or binds the image viewer layout and gathers its save container, save button, index
 * label and pager into public final fields. Callers get an instance from inflate, or from bind on
 * an existing view, then use getRoot() as the content view. bind fails with a NullPointerException
 * naming the first view it cannot find, so it never returns an instance with missing views.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.ixleza.java.kernel.LiquidButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnSaveContainer;

  @NonNull
  public final LiquidButton btnSaveImage;

  @NonNull
  public final TextView tvIndex;

  @NonNull
  public final ViewPager2 viewPager;

  private ActivityImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull LinearLayout btnSaveContainer, @NonNull LiquidButton btnSaveImage,
      @NonNull TextView tvIndex, @NonNull ViewPager2 viewPager) {
    this.rootView = rootView;
    this.btnSaveContainer = btnSaveContainer;
    this.btnSaveImage = btnSaveImage;
    this.tvIndex = tvIndex;
    this.viewPager = viewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates without attaching, so parent only supplies layout params and the returned view is
    // the layout's own root; attaching happens in the next step when asked.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    if (attachToParent) {
      // parent must be non-null whenever attachToParent is true.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // Updated before each lookup, so the failure path reports the view that was actually missing.
    int id;
    // Any null lookup leaves this block early; the return below runs only after all four views are
    // found.
    missingId: {
      id = R.id.btn_save_container;
      LinearLayout btnSaveContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveContainer == null) {
        break missingId;
      }

      id = R.id.btn_save_image;
      LiquidButton btnSaveImage = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveImage == null) {
        break missingId;
      }

      id = R.id.tv_index;
      TextView tvIndex = ViewBindings.findChildViewById(rootView, id);
      if (tvIndex == null) {
        break missingId;
      }

      id = R.id.view_pager;
      ViewPager2 viewPager = ViewBindings.findChildViewById(rootView, id);
      if (viewPager == null) {
        break missingId;
      }

      // The root is cast to FrameLayout, so a layout whose root is another type throws a
      // ClassCastException here.
      return new ActivityImageViewerBinding((FrameLayout) rootView, btnSaveContainer, btnSaveImage,
          tvIndex, viewPager);
    }
    // Looks up the resource name of the last id tried, such as ":id/tv_index" after the package
    // name when the index label is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
