/*
 * Inflates or binds the LAN transfer screen layout and looks up its share-mode radios, password
 * and manage switches, password field, progress bar, status texts and start button into public
 * final fields. A caller obtains an instance through inflate or bind, shows getRoot(), and then
 * reads or wires up the fields. bind checks views one by one in a fixed order. At the first
 * missing view it throws a NullPointerException carrying that view's resource name instead of
 * returning a partial binding.
 */
package tech.teldavo.emily.dp.pd.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.radiobutton.MaterialRadioButton;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityLanTransferBinding implements ViewBinding {
  /**
   * The inflated root; bind also stores the same object in aboutRoot.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  /**
   * Holds the root view itself rather than a child found by id, so it is the same object that
   * getRoot() returns.
   */
  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final MaterialButton btnStart;

  @NonNull
  public final EditText etPassword;

  @NonNull
  public final LinearLayout layoutManage;

  @NonNull
  public final LinearLayout layoutUpload;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final MaterialRadioButton rbModeManual;

  @NonNull
  public final MaterialRadioButton rbModeStorage;

  @NonNull
  public final RadioGroup rgShareMode;

  @NonNull
  public final MaterialSwitch switchManage;

  @NonNull
  public final MaterialSwitch switchPassword;

  @NonNull
  public final TextView tvManageTip;

  @NonNull
  public final TextView tvModeTip;

  @NonNull
  public final TextView tvStatus;

  /**
   * Declared as MaterialButton, so the tv_tip view in the layout has to be a MaterialButton or a
   * subclass, or bind throws a ClassCastException.
   */
  @NonNull
  public final MaterialButton tvTip;

  /**
   * Private: bind is the only caller, and it passes only non-null views.
   */
  private ActivityLanTransferBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull MaterialButton btnStart,
      @NonNull EditText etPassword, @NonNull LinearLayout layoutManage,
      @NonNull LinearLayout layoutUpload, @NonNull ProgressBar progressBar,
      @NonNull MaterialRadioButton rbModeManual, @NonNull MaterialRadioButton rbModeStorage,
      @NonNull RadioGroup rgShareMode, @NonNull MaterialSwitch switchManage,
      @NonNull MaterialSwitch switchPassword, @NonNull TextView tvManageTip,
      @NonNull TextView tvModeTip, @NonNull TextView tvStatus, @NonNull MaterialButton tvTip) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.btnStart = btnStart;
    this.etPassword = etPassword;
    this.layoutManage = layoutManage;
    this.layoutUpload = layoutUpload;
    this.progressBar = progressBar;
    this.rbModeManual = rbModeManual;
    this.rbModeStorage = rbModeStorage;
    this.rgShareMode = rgShareMode;
    this.switchManage = switchManage;
    this.switchPassword = switchPassword;
    this.tvManageTip = tvManageTip;
    this.tvModeTip = tvModeTip;
    this.tvStatus = tvStatus;
    this.tvTip = tvTip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLanTransferBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root is neither attached nor given container layout params; the caller
    // places getRoot() itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLanTransferBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches here, so the result is the layout's own root, which bind expects;
    // parent, if present, only shapes the layout params.
    View root = inflater.inflate(R.layout.activity_lan_transfer, parent, false);
    if (attachToParent) {
      // A null parent combined with attachToParent set to true throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLanTransferBinding bind(@NonNull View rootView) {
    // Assigned just before each lookup so that, after a break, it names the view that failed.
    int id;
    // Labeled block: any failed lookup jumps past the return to the error path, so no instance is
    // built from a partial set of views.
    missingId: {
      id = R.id.about_back;
      // The generic lookup casts to the declared type; a view of the wrong class under this id
      // throws a ClassCastException rather than producing null.
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // Casting the root here throws a ClassCastException if it is not a LinearLayout; no lookup
      // is needed for it.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.btn_start;
      MaterialButton btnStart = ViewBindings.findChildViewById(rootView, id);
      if (btnStart == null) {
        break missingId;
      }

      id = R.id.et_password;
      EditText etPassword = ViewBindings.findChildViewById(rootView, id);
      if (etPassword == null) {
        break missingId;
      }

      id = R.id.layout_manage;
      LinearLayout layoutManage = ViewBindings.findChildViewById(rootView, id);
      if (layoutManage == null) {
        break missingId;
      }

      id = R.id.layout_upload;
      LinearLayout layoutUpload = ViewBindings.findChildViewById(rootView, id);
      if (layoutUpload == null) {
        break missingId;
      }

      id = R.id.progress_bar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.rb_mode_manual;
      MaterialRadioButton rbModeManual = ViewBindings.findChildViewById(rootView, id);
      if (rbModeManual == null) {
        break missingId;
      }

      id = R.id.rb_mode_storage;
      MaterialRadioButton rbModeStorage = ViewBindings.findChildViewById(rootView, id);
      if (rbModeStorage == null) {
        break missingId;
      }

      id = R.id.rg_share_mode;
      RadioGroup rgShareMode = ViewBindings.findChildViewById(rootView, id);
      if (rgShareMode == null) {
        break missingId;
      }

      id = R.id.switch_manage;
      MaterialSwitch switchManage = ViewBindings.findChildViewById(rootView, id);
      if (switchManage == null) {
        break missingId;
      }

      id = R.id.switch_password;
      MaterialSwitch switchPassword = ViewBindings.findChildViewById(rootView, id);
      if (switchPassword == null) {
        break missingId;
      }

      id = R.id.tv_manage_tip;
      TextView tvManageTip = ViewBindings.findChildViewById(rootView, id);
      if (tvManageTip == null) {
        break missingId;
      }

      id = R.id.tv_mode_tip;
      TextView tvModeTip = ViewBindings.findChildViewById(rootView, id);
      if (tvModeTip == null) {
        break missingId;
      }

      id = R.id.tv_status;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      id = R.id.tv_tip;
      MaterialButton tvTip = ViewBindings.findChildViewById(rootView, id);
      if (tvTip == null) {
        break missingId;
      }

      // Reached only after all fifteen child lookups succeed.
      return new ActivityLanTransferBinding((LinearLayout) rootView, aboutBack, aboutRoot, btnStart,
          etPassword, layoutManage, layoutUpload, progressBar, rbModeManual, rbModeStorage,
          rgShareMode, switchManage, switchPassword, tvManageTip, tvModeTip, tvStatus, tvTip);
    }
    // Converts the last id tried into its resource name. For example, a missing switch_password
    // yields a message ending in ":id/switch_password", and the views after it are not checked.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
