/*
 * Binds the playlist screen layout to typed fields. inflate inflates R.layout.activity_playlist
 * and passes the root to bind. bind takes the root itself as aboutRoot and looks up six required
 * descendants by ID before calling the private constructor. Fields are public final and fixed
 * after construction, and bind returns a fully filled binding or throws, naming the first ID it
 * could not find.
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

public final class ActivityPlaylistBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Same object as rootView, since bind stores the root under both names; aboutRoot and getRoot()
   * are interchangeable.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final ImageView btnPlaylistBack;

  @NonNull
  public final ImageView btnPlaylistSearch;

  @NonNull
  public final EditText etPlaylistSearch;

  @NonNull
  public final RecyclerView recyclerPlaylist;

  @NonNull
  public final LinearLayout title;

  @NonNull
  public final TextView tvPlaylistTitle;

  /**
   * Called only from bind, after every lookup succeeded. The two ImageView parameters must stay in
   * the same order as bind's call, or the back and search fields would swap without a compile
   * error.
   */
  private ActivityPlaylistBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout aboutRoot, @NonNull ImageView btnPlaylistBack,
      @NonNull ImageView btnPlaylistSearch, @NonNull EditText etPlaylistSearch,
      @NonNull RecyclerView recyclerPlaylist, @NonNull LinearLayout title,
      @NonNull TextView tvPlaylistTitle) {
    this.rootView = rootView;
    this.aboutRoot = aboutRoot;
    this.btnPlaylistBack = btnPlaylistBack;
    this.btnPlaylistSearch = btnPlaylistSearch;
    this.etPlaylistSearch = etPlaylistSearch;
    this.recyclerPlaylist = recyclerPlaylist;
    this.title = title;
    this.tvPlaylistTitle = tvPlaylistTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPlaylistBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false even when attaching; parent only supplies layout params. The
    // addView below does the attaching and requires a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_playlist, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPlaylistBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // This cast runs before any lookup and no ID is checked for the root. A root that is not a
      // LinearLayout therefore throws ClassCastException at once, ahead of any missing-view check.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_playlist_back;
      ImageView btnPlaylistBack = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylistBack == null) {
        break missingId;
      }

      id = R.id.btn_playlist_search;
      ImageView btnPlaylistSearch = ViewBindings.findChildViewById(rootView, id);
      if (btnPlaylistSearch == null) {
        break missingId;
      }

      id = R.id.et_playlist_search;
      EditText etPlaylistSearch = ViewBindings.findChildViewById(rootView, id);
      if (etPlaylistSearch == null) {
        break missingId;
      }

      id = R.id.recycler_playlist;
      RecyclerView recyclerPlaylist = ViewBindings.findChildViewById(rootView, id);
      if (recyclerPlaylist == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_playlist_title;
      TextView tvPlaylistTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvPlaylistTitle == null) {
        break missingId;
      }

      return new ActivityPlaylistBinding((LinearLayout) rootView, aboutRoot, btnPlaylistBack,
          btnPlaylistSearch, etPlaylistSearch, recyclerPlaylist, title, tvPlaylistTitle);
    }
    // id holds the last value set before the break. For example, it is R.id.recycler_playlist if
    // only the RecyclerView is absent, and getResourceName turns that into its
    // "package:id/recycler_playlist" name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
