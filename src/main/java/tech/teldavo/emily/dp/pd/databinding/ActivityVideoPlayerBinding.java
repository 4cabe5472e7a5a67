/*
 * Binds the views of the activity_video_player layout to typed fields, so callers reach them
 * without repeated lookups. A caller either inflates the layout through one of the two inflate
 * methods, which both end in bind, or hands an already inflated root to bind directly. bind looks
 * up twenty-six child views by resource ID in a fixed order and builds the binding only when every
 * lookup succeeds. The first absent view stops the lookups and is turned into an exception naming
 * its ID. The resulting object holds the root LinearLayout plus final view references that are set
 * once and never reassigned.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;
import androidx.viewpager2.widget.ViewPager2;

import com.ixleza.java.kernel.LiquidButton;
import com.ixleza.java.kernel.LiquidGlassView;
import com.ixleza.java.kernel.LiquidSlider;

import tech.teldavo.emily.dp.pd.LiquidShaderView;
import tech.teldavo.emily.dp.pd.R;
import tech.teldavo.emily.dp.pd.VinylRingView;

/**
 * Implements ViewBinding so generic code can reach the root through getRoot without knowing this
 * layout's type.
 */
public final class ActivityVideoPlayerBinding implements ViewBinding {
  /**
   * The root of the inflated layout, exposed only through getRoot. bind casts the given root to
   * LinearLayout, so a layout whose top element is another type fails there with
   * ClassCastException.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final RelativeLayout Aview;

  @NonNull
  public final LinearLayout bj;

  @NonNull
  public final LinearLayout bj2;

  @NonNull
  public final LiquidButton btnSaveVideo;

  @NonNull
  public final FrameLayout btnSaveVideoContainer;

  @NonNull
  public final ImageView full;

  @NonNull
  public final ImageView goBack;

  @NonNull
  public final ImageView ivCheck;

  @NonNull
  public final ImageView musicAlbumArt;

  @NonNull
  public final LiquidGlassView musicAlbumCard;

  @NonNull
  public final LiquidShaderView musicBgShader;

  @NonNull
  public final View musicGestureLayer;

  @NonNull
  public final TextView musicSongTitle;

  @NonNull
  public final RelativeLayout musicUiContainer;

  @NonNull
  public final VinylRingView musicVinylRings;

  @NonNull
  public final TextView tvDetailTitle;

  @NonNull
  public final LinearLayout vControlLayout;

  @NonNull
  public final ProgressBar vLoading;

  @NonNull
  public final ImageView vPlayBtn;

  @NonNull
  public final ImageView vPlayMode;

  @NonNull
  public final LiquidSlider vSeekbar;

  @NonNull
  public final TextView vTimeEnd;

  @NonNull
  public final TextView vTimeNow;

  @NonNull
  public final ViewPager2 vViewPager;

  @NonNull
  public final TextView videoTitle;

  @NonNull
  public final LinearLayout watermarkLayout;

  /**
   * Private, so instances come only from bind, which guarantees each argument is a non-null view
   * found under rootView; it only stores the references and does no lookup of its own.
   */
  private ActivityVideoPlayerBinding(@NonNull LinearLayout rootView, @NonNull RelativeLayout Aview,
      @NonNull LinearLayout bj, @NonNull LinearLayout bj2, @NonNull LiquidButton btnSaveVideo,
      @NonNull FrameLayout btnSaveVideoContainer, @NonNull ImageView full,
      @NonNull ImageView goBack, @NonNull ImageView ivCheck, @NonNull ImageView musicAlbumArt,
      @NonNull LiquidGlassView musicAlbumCard, @NonNull LiquidShaderView musicBgShader,
      @NonNull View musicGestureLayer, @NonNull TextView musicSongTitle,
      @NonNull RelativeLayout musicUiContainer, @NonNull VinylRingView musicVinylRings,
      @NonNull TextView tvDetailTitle, @NonNull LinearLayout vControlLayout,
      @NonNull ProgressBar vLoading, @NonNull ImageView vPlayBtn, @NonNull ImageView vPlayMode,
      @NonNull LiquidSlider vSeekbar, @NonNull TextView vTimeEnd, @NonNull TextView vTimeNow,
      @NonNull ViewPager2 vViewPager, @NonNull TextView videoTitle,
      @NonNull LinearLayout watermarkLayout) {
    this.rootView = rootView;
    this.Aview = Aview;
    this.bj = bj;
    this.bj2 = bj2;
    this.btnSaveVideo = btnSaveVideo;
    this.btnSaveVideoContainer = btnSaveVideoContainer;
    this.full = full;
    this.goBack = goBack;
    this.ivCheck = ivCheck;
    this.musicAlbumArt = musicAlbumArt;
    this.musicAlbumCard = musicAlbumCard;
    this.musicBgShader = musicBgShader;
    this.musicGestureLayer = musicGestureLayer;
    this.musicSongTitle = musicSongTitle;
    this.musicUiContainer = musicUiContainer;
    this.musicVinylRings = musicVinylRings;
    this.tvDetailTitle = tvDetailTitle;
    this.vControlLayout = vControlLayout;
    this.vLoading = vLoading;
    this.vPlayBtn = vPlayBtn;
    this.vPlayMode = vPlayMode;
    this.vSeekbar = vSeekbar;
    this.vTimeEnd = vTimeEnd;
    this.vTimeNow = vTimeNow;
    this.vViewPager = vViewPager;
    this.videoTitle = videoTitle;
    this.watermarkLayout = watermarkLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root is attached nowhere and gets no layout params from a
   * parent; the caller must place getRoot() itself.
   */
  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Always inflates with attachToRoot false and attaches by hand afterwards. With true,
    // LayoutInflater would return the parent rather than the layout root, and bind would then
    // search from the wrong view. The parent is still passed so the root gets layout params that
    // suit it.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    // When attachToParent is true, parent must be non-null, because addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Declared outside the labelled block so that, after a break, it still holds the ID of the
    // lookup that failed.
    int id;
    // A labelled block used as a jump target: each failed lookup breaks out of it and skips the
    // return, so every failure shares the one error path at the end. The later String may also be
    // named missingId because Java keeps labels and variables in separate namespaces.
    missingId: {
      // id is assigned before each lookup, so the value reported on failure always matches the
      // missing view. For example, if bj and watermarkLayout were both absent, lookups stop at bj
      // and only bj is reported.
      id = R.id.Aview;
      // findChildViewById searches the descendants of rootView and returns null when no view
      // carries the ID. Its generic result is cast on assignment, so a view of a different class
      // under this ID raises ClassCastException rather than the missing-view error.
      RelativeLayout Aview = ViewBindings.findChildViewById(rootView, id);
      if (Aview == null) {
        break missingId;
      }

      id = R.id.bj;
      LinearLayout bj = ViewBindings.findChildViewById(rootView, id);
      if (bj == null) {
        break missingId;
      }

      id = R.id.bj2;
      LinearLayout bj2 = ViewBindings.findChildViewById(rootView, id);
      if (bj2 == null) {
        break missingId;
      }

      id = R.id.btn_save_video;
      LiquidButton btnSaveVideo = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveVideo == null) {
        break missingId;
      }

      id = R.id.btn_save_video_container;
      FrameLayout btnSaveVideoContainer = ViewBindings.findChildViewById(rootView, id);
      if (btnSaveVideoContainer == null) {
        break missingId;
      }

      id = R.id.full;
      ImageView full = ViewBindings.findChildViewById(rootView, id);
      if (full == null) {
        break missingId;
      }

      id = R.id.go_back;
      ImageView goBack = ViewBindings.findChildViewById(rootView, id);
      if (goBack == null) {
        break missingId;
      }

      id = R.id.iv_check;
      ImageView ivCheck = ViewBindings.findChildViewById(rootView, id);
      if (ivCheck == null) {
        break missingId;
      }

      id = R.id.music_album_art;
      ImageView musicAlbumArt = ViewBindings.findChildViewById(rootView, id);
      if (musicAlbumArt == null) {
        break missingId;
      }

      id = R.id.music_album_card;
      LiquidGlassView musicAlbumCard = ViewBindings.findChildViewById(rootView, id);
      if (musicAlbumCard == null) {
        break missingId;
      }

      id = R.id.music_bg_shader;
      LiquidShaderView musicBgShader = ViewBindings.findChildViewById(rootView, id);
      if (musicBgShader == null) {
        break missingId;
      }

      id = R.id.music_gesture_layer;
      View musicGestureLayer = ViewBindings.findChildViewById(rootView, id);
      if (musicGestureLayer == null) {
        break missingId;
      }

      id = R.id.music_song_title;
      TextView musicSongTitle = ViewBindings.findChildViewById(rootView, id);
      if (musicSongTitle == null) {
        break missingId;
      }

      id = R.id.music_ui_container;
      RelativeLayout musicUiContainer = ViewBindings.findChildViewById(rootView, id);
      if (musicUiContainer == null) {
        break missingId;
      }

      id = R.id.music_vinyl_rings;
      VinylRingView musicVinylRings = ViewBindings.findChildViewById(rootView, id);
      if (musicVinylRings == null) {
        break missingId;
      }

      id = R.id.tv_detail_title;
      TextView tvDetailTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvDetailTitle == null) {
        break missingId;
      }

      id = R.id.v_control_layout;
      LinearLayout vControlLayout = ViewBindings.findChildViewById(rootView, id);
      if (vControlLayout == null) {
        break missingId;
      }

      id = R.id.v_loading;
      ProgressBar vLoading = ViewBindings.findChildViewById(rootView, id);
      if (vLoading == null) {
        break missingId;
      }

      id = R.id.v_play_btn;
      ImageView vPlayBtn = ViewBindings.findChildViewById(rootView, id);
      if (vPlayBtn == null) {
        break missingId;
      }

      id = R.id.v_play_Mode;
      ImageView vPlayMode = ViewBindings.findChildViewById(rootView, id);
      if (vPlayMode == null) {
        break missingId;
      }

      id = R.id.v_seekbar;
      LiquidSlider vSeekbar = ViewBindings.findChildViewById(rootView, id);
      if (vSeekbar == null) {
        break missingId;
      }

      id = R.id.v_time_end;
      TextView vTimeEnd = ViewBindings.findChildViewById(rootView, id);
      if (vTimeEnd == null) {
        break missingId;
      }

      id = R.id.v_time_now;
      TextView vTimeNow = ViewBindings.findChildViewById(rootView, id);
      if (vTimeNow == null) {
        break missingId;
      }

      id = R.id.v_view_pager;
      ViewPager2 vViewPager = ViewBindings.findChildViewById(rootView, id);
      if (vViewPager == null) {
        break missingId;
      }

      id = R.id.video_title;
      TextView videoTitle = ViewBindings.findChildViewById(rootView, id);
      if (videoTitle == null) {
        break missingId;
      }

      id = R.id.watermark_layout;
      LinearLayout watermarkLayout = ViewBindings.findChildViewById(rootView, id);
      if (watermarkLayout == null) {
        break missingId;
      }

      // Reached only when all twenty-six lookups returned non-null. The root is cast to
      // LinearLayout here, so bind also requires the layout root to be of that type.
      return new ActivityVideoPlayerBinding((LinearLayout) rootView, Aview, bj, bj2, btnSaveVideo,
          btnSaveVideoContainer, full, goBack, ivCheck, musicAlbumArt, musicAlbumCard,
          musicBgShader, musicGestureLayer, musicSongTitle, musicUiContainer, musicVinylRings,
          tvDetailTitle, vControlLayout, vLoading, vPlayBtn, vPlayMode, vSeekbar, vTimeEnd,
          vTimeNow, vViewPager, videoTitle, watermarkLayout);
    }
    // getResourceName turns the numeric ID into its full resource name for the message, so the
    // failure names the view instead of showing a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    // No partial binding is ever returned: a layout lacking any required view ends in this
    // exception.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
