/*
 * Wraps the second page layout, whose single required child is a RecyclerView. inflate builds the
 * view and routes it through bind, which returns a binding holding the root and the list, or
 * throws when the list is not found. This class sets no adapter or layout manager on the list.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

/**
 * 第二页布局：一个 RecyclerView 列表。
 */
public final class PageSecondBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RecyclerView rvFunc;

  private PageSecondBinding(@NonNull LinearLayout rootView, @NonNull RecyclerView rvFunc) {
    this.rootView = rootView;
    this.rvFunc = rvFunc;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PageSecondBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PageSecondBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.page_second, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PageSecondBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.rv_func;
      // A view with this id but another type throws ClassCastException here, while a missing one
      // breaks to the NullPointerException below.
      RecyclerView rvFunc = ViewBindings.findChildViewById(rootView, id);
      if (rvFunc == null) {
        break missingId;
      }

      // The root must be a LinearLayout for this cast to succeed.
      return new PageSecondBinding((LinearLayout) rootView, rvFunc);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
