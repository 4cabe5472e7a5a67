/*
 * Gives typed access to the views of the activity_history layout: back, clear and search icons, a
 * search field, a list and a title. Either inflate method inflates the layout and passes its root
 * to bind, which looks up six children by id in a fixed order. bind throws with the resource name
 * of the first id that is absent. On success, every reference goes to the private constructor, and
 * getRoot returns the outer LinearLayout.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityHistoryBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView btnHistoryBack;

  @NonNull
  public final ImageView btnHistoryClear;

  @NonNull
  public final ImageView btnHistorySearch;

  @NonNull
  public final EditText etHistorySearch;

  /**
   * Same object as rootView. bind casts the given view once for each of them.
   */
  @NonNull
  public final LinearLayout historyRoot;

  @NonNull
  public final RecyclerView recyclerHistory;

  @NonNull
  public final TextView tvHistoryTitle;

  private ActivityHistoryBinding(@NonNull LinearLayout rootView,
      @NonNull ImageView btnHistoryBack, @NonNull ImageView btnHistoryClear,
      @NonNull ImageView btnHistorySearch, @NonNull EditText etHistorySearch,
      @NonNull LinearLayout historyRoot, @NonNull RecyclerView recyclerHistory,
      @NonNull TextView tvHistoryTitle) {
    this.rootView = rootView;
    this.btnHistoryBack = btnHistoryBack;
    this.btnHistoryClear = btnHistoryClear;
    this.btnHistorySearch = btnHistorySearch;
    this.etHistorySearch = etHistorySearch;
    this.historyRoot = historyRoot;
    this.recyclerHistory = recyclerHistory;
    this.tvHistoryTitle = tvHistoryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attaching, so the caller must add the root to a
    // container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHistoryBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is fixed at false so the call returns the inflated root, which bind needs. Attaching,
    // when asked for, happens through addView, and that needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_history, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHistoryBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // A break jumps past the return to the exception code, with id left at the value of the lookup
    // that failed.
    missingId: {
      id = R.id.btn_history_back;
      ImageView btnHistoryBack = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryBack == null) {
        break missingId;
      }

      id = R.id.btn_history_clear;
      ImageView btnHistoryClear = ViewBindings.findChildViewById(rootView, id);
      if (btnHistoryClear == null) {
        break missingId;
      }

      id = R.id.btn_history_search;
      ImageView btnHistorySearch = ViewBindings.findChildViewById(rootView, id);
      if (btnHistorySearch == null) {
        break missingId;
      }

      id = R.id.et_history_search;
      EditText etHistorySearch = ViewBindings.findChildViewById(rootView, id);
      if (etHistorySearch == null) {
        break missingId;
      }

      // The root cast sits between the lookups. A missing view among the four above breaks out
      // first, so that case never reaches a ClassCastException from a root that is not a
      // LinearLayout.
      LinearLayout historyRoot = (LinearLayout) rootView;

      id = R.id.recycler_history;
      RecyclerView recyclerHistory = ViewBindings.findChildViewById(rootView, id);
      if (recyclerHistory == null) {
        break missingId;
      }

      id = R.id.tv_history_title;
      TextView tvHistoryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvHistoryTitle == null) {
        break missingId;
      }

      // Every local here is non-null, because each null result broke out of the block before this
      // point.
      return new ActivityHistoryBinding((LinearLayout) rootView, btnHistoryBack, btnHistoryClear,
          btnHistorySearch, etHistorySearch, historyRoot, recyclerHistory, tvHistoryTitle);
    }
    // getResourceName gives the package:type/entry form of the id for the exception message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
