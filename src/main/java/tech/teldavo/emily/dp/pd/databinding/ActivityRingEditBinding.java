/*
 * Binds the ring-edit screen layout to typed fields. inflate inflates R.layout.activity_ring_edit
 * and passes the root to bind. bind looks up twenty-four required descendants by ID, takes the
 * root itself as aboutRoot, and hands all of them to the private constructor. Each public final
 * field is set once there, giving callers the TextViews, SeekBars, MaterialButtons and CardViews
 * without further lookups. bind either returns an instance whose every field is non-null or
 * throws, naming the first ID it failed to find; getRoot returns the LinearLayout root.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityRingEditBinding implements ViewBinding {
  /**
   * The root as cast in bind; it is the same object stored in aboutRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Not a child lookup: bind stores the root view itself here, so this equals what getRoot
   * returns.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final TextView bigTime;

  @NonNull
  public final CardView cardEditor;

  @NonNull
  public final TextView cutDurationText;

  /**
   * Declared as plain View, so any view class with the editor_view ID is accepted. Typed fields
   * instead throw ClassCastException when their ID names a view of a different class.
   */
  @NonNull
  public final View editorView;

  @NonNull
  public final TextView endMinus;

  @NonNull
  public final TextView endPlus;

  @NonNull
  public final TextView endTimeVal;

  @NonNull
  public final TextView fileTitle;

  @NonNull
  public final MaterialButton previewBtn;

  @NonNull
  public final MaterialButton saveBtn;

  @NonNull
  public final SeekBar seekbarFadeIn;

  @NonNull
  public final SeekBar seekbarFadeOut;

  @NonNull
  public final MaterialButton setEndBtn;

  @NonNull
  public final MaterialButton setStartBtn;

  @NonNull
  public final TextView startMinus;

  @NonNull
  public final TextView startPlus;

  @NonNull
  public final TextView startTimeVal;

  @NonNull
  public final TextView timeLeft;

  @NonNull
  public final TextView timeRight;

  @NonNull
  public final CardView titleCard;

  @NonNull
  public final CardView titleCard2;

  @NonNull
  public final TextView tvFadeInValue;

  @NonNull
  public final TextView tvFadeOutValue;

  /**
   * Called only from bind once all lookups succeed. Many parameters share the TextView,
   * MaterialButton or SeekBar type, so this order must match bind's call exactly. A swap such as
   * startMinus with startPlus, or seekbarFadeIn with seekbarFadeOut, would still compile and bind
   * each field to the other view.
   */
  private ActivityRingEditBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull TextView bigTime, @NonNull CardView cardEditor,
      @NonNull TextView cutDurationText, @NonNull View editorView, @NonNull TextView endMinus,
      @NonNull TextView endPlus, @NonNull TextView endTimeVal, @NonNull TextView fileTitle,
      @NonNull MaterialButton previewBtn, @NonNull MaterialButton saveBtn,
      @NonNull SeekBar seekbarFadeIn, @NonNull SeekBar seekbarFadeOut,
      @NonNull MaterialButton setEndBtn, @NonNull MaterialButton setStartBtn,
      @NonNull TextView startMinus, @NonNull TextView startPlus, @NonNull TextView startTimeVal,
      @NonNull TextView timeLeft, @NonNull TextView timeRight, @NonNull CardView titleCard,
      @NonNull CardView titleCard2, @NonNull TextView tvFadeInValue,
      @NonNull TextView tvFadeOutValue) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.bigTime = bigTime;
    this.cardEditor = cardEditor;
    this.cutDurationText = cutDurationText;
    this.editorView = editorView;
    this.endMinus = endMinus;
    this.endPlus = endPlus;
    this.endTimeVal = endTimeVal;
    this.fileTitle = fileTitle;
    this.previewBtn = previewBtn;
    this.saveBtn = saveBtn;
    this.seekbarFadeIn = seekbarFadeIn;
    this.seekbarFadeOut = seekbarFadeOut;
    this.setEndBtn = setEndBtn;
    this.setStartBtn = setStartBtn;
    this.startMinus = startMinus;
    this.startPlus = startPlus;
    this.startTimeVal = startTimeVal;
    this.timeLeft = timeLeft;
    this.timeRight = timeRight;
    this.titleCard = titleCard;
    this.titleCard2 = titleCard2;
    this.tvFadeInValue = tvFadeInValue;
    this.tvFadeOutValue = tvFadeOutValue;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRingEditBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the root has no container layout params until the
    // caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRingEditBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false; a non-null parent only supplies layout params for the root.
    // When attachToParent is true, the explicit addView attaches the root, and a null parent then
    // throws NullPointerException.
    View root = inflater.inflate(R.layout.activity_ring_edit, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRingEditBinding bind(@NonNull View rootView) {
    // Each required child is looked up in turn; the first missing one is reported by its ID.
    int id;
    missingId: {
      // about_back is the first lookup, so its absence is the one reported even if later IDs are
      // missing too.
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The root is cast after the about_back check but before the rest. A non-LinearLayout root
      // with about_back missing reports the missing view; otherwise it throws ClassCastException
      // here before any later ID is checked.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.big_time;
      TextView bigTime = ViewBindings.findChildViewById(rootView, id);
      if (bigTime == null) {
        break missingId;
      }

      id = R.id.card_editor;
      CardView cardEditor = ViewBindings.findChildViewById(rootView, id);
      if (cardEditor == null) {
        break missingId;
      }

      id = R.id.cut_duration_text;
      TextView cutDurationText = ViewBindings.findChildViewById(rootView, id);
      if (cutDurationText == null) {
        break missingId;
      }

      id = R.id.editor_view;
      // Unlike the typed lookups, this assignment cannot fail on class, only on absence.
      View editorView = ViewBindings.findChildViewById(rootView, id);
      if (editorView == null) {
        break missingId;
      }

      id = R.id.end_minus;
      TextView endMinus = ViewBindings.findChildViewById(rootView, id);
      if (endMinus == null) {
        break missingId;
      }

      id = R.id.end_plus;
      TextView endPlus = ViewBindings.findChildViewById(rootView, id);
      if (endPlus == null) {
        break missingId;
      }

      id = R.id.end_time_val;
      TextView endTimeVal = ViewBindings.findChildViewById(rootView, id);
      if (endTimeVal == null) {
        break missingId;
      }

      id = R.id.file_title;
      TextView fileTitle = ViewBindings.findChildViewById(rootView, id);
      if (fileTitle == null) {
        break missingId;
      }

      id = R.id.preview_btn;
      MaterialButton previewBtn = ViewBindings.findChildViewById(rootView, id);
      if (previewBtn == null) {
        break missingId;
      }

      id = R.id.save_btn;
      MaterialButton saveBtn = ViewBindings.findChildViewById(rootView, id);
      if (saveBtn == null) {
        break missingId;
      }

      id = R.id.seekbar_fade_in;
      SeekBar seekbarFadeIn = ViewBindings.findChildViewById(rootView, id);
      if (seekbarFadeIn == null) {
        break missingId;
      }

      id = R.id.seekbar_fade_out;
      SeekBar seekbarFadeOut = ViewBindings.findChildViewById(rootView, id);
      if (seekbarFadeOut == null) {
        break missingId;
      }

      id = R.id.set_end_btn;
      MaterialButton setEndBtn = ViewBindings.findChildViewById(rootView, id);
      if (setEndBtn == null) {
        break missingId;
      }

      id = R.id.set_start_btn;
      MaterialButton setStartBtn = ViewBindings.findChildViewById(rootView, id);
      if (setStartBtn == null) {
        break missingId;
      }

      id = R.id.start_minus;
      TextView startMinus = ViewBindings.findChildViewById(rootView, id);
      if (startMinus == null) {
        break missingId;
      }

      id = R.id.start_plus;
      TextView startPlus = ViewBindings.findChildViewById(rootView, id);
      if (startPlus == null) {
        break missingId;
      }

      id = R.id.start_time_val;
      TextView startTimeVal = ViewBindings.findChildViewById(rootView, id);
      if (startTimeVal == null) {
        break missingId;
      }

      id = R.id.time_left;
      TextView timeLeft = ViewBindings.findChildViewById(rootView, id);
      if (timeLeft == null) {
        break missingId;
      }

      id = R.id.time_right;
      TextView timeRight = ViewBindings.findChildViewById(rootView, id);
      if (timeRight == null) {
        break missingId;
      }

      id = R.id.title_card;
      CardView titleCard = ViewBindings.findChildViewById(rootView, id);
      if (titleCard == null) {
        break missingId;
      }

      id = R.id.title_card2;
      CardView titleCard2 = ViewBindings.findChildViewById(rootView, id);
      if (titleCard2 == null) {
        break missingId;
      }

      id = R.id.tv_fade_in_value;
      TextView tvFadeInValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeInValue == null) {
        break missingId;
      }

      id = R.id.tv_fade_out_value;
      TextView tvFadeOutValue = ViewBindings.findChildViewById(rootView, id);
      if (tvFadeOutValue == null) {
        break missingId;
      }

      // Reaching this line means all 24 lookups returned non-null. The root is cast again for
      // rootView, so rootView and aboutRoot are the same object.
      return new ActivityRingEditBinding((LinearLayout) rootView, aboutBack, aboutRoot, bigTime,
          cardEditor, cutDurationText, editorView, endMinus, endPlus, endTimeVal, fileTitle,
          previewBtn, saveBtn, seekbarFadeIn, seekbarFadeOut, setEndBtn, setStartBtn, startMinus,
          startPlus, startTimeVal, timeLeft, timeRight, titleCard, titleCard2, tvFadeInValue,
          tvFadeOutValue);
    }
    // getResourceName maps id to a "package:type/entry" string. For example, if only the last
    // lookup fails, id is R.id.tv_fade_out_value and the message ends in ":id/tv_fade_out_value".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
