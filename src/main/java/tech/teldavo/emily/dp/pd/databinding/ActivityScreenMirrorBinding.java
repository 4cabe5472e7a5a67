/*
 * Keeps typed references to the views of the activity_screen_mirror layout so an activity reaches
 * them without repeated lookups. inflate builds the view tree and hands its root to bind, and bind
 * can also be called directly on a root that is already inflated. bind checks each required child
 * in a fixed order and either builds the instance or throws, naming the first id it could not
 * find.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityScreenMirrorBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView: bind casts the root itself into this field instead of looking it up,
   * so a root that is not a LinearLayout fails with ClassCastException before any child is
   * checked.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStartMirror;

  @NonNull
  public final ImageView castBack;

  @NonNull
  public final LinearLayout layoutDiagram;

  private ActivityScreenMirrorBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStartMirror,
      @NonNull ImageView castBack, @NonNull LinearLayout layoutDiagram) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnStartMirror = btnStartMirror;
    this.castBack = castBack;
    this.layoutDiagram = layoutDiagram;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityScreenMirrorBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityScreenMirrorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent lets the inflater take layout params from it, while false leaves attaching to
    // the branch below. When attachToParent is true, parent must be non-null.
    View root = inflater.inflate(R.layout.activity_screen_mirror, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityScreenMirrorBinding bind(@NonNull View rootView) {
    LinearLayout aboutRoot = (LinearLayout) rootView;

    int id;
    // Each step writes id before it searches, so after a break id holds the first missing view.
    // For example, if btn_start_mirror is found but cast_back is not, id is R.id.cast_back and the
    // exception names that resource.
    missingId: {
      id = R.id.btn_start_mirror;
      MaterialButton btnStartMirror = ViewBindings.findChildViewById(rootView, id);
      if (btnStartMirror == null) {
        break missingId;
      }

      id = R.id.cast_back;
      ImageView castBack = ViewBindings.findChildViewById(rootView, id);
      if (castBack == null) {
        break missingId;
      }

      id = R.id.layout_diagram;
      LinearLayout layoutDiagram = ViewBindings.findChildViewById(rootView, id);
      if (layoutDiagram == null) {
        break missingId;
      }

      return new ActivityScreenMirrorBinding((LinearLayout) rootView, aboutRoot, btnStartMirror,
          castBack, layoutDiagram);
    }
    // getResourceName turns the numeric id into its package:type/name form, so the message names
    // the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
