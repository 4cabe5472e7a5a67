/*
 * Binds the about screen's layout to typed fields so callers reach its views without findViewById.
 * inflate builds the view tree from activity_about and passes its root to bind, which looks up
 * each required child by ID and stops at the first one missing. The root LinearLayout is exposed
 * twice, through getRoot and as aboutRoot. Every field is final and set once in the private
 * constructor, so a binding only exists when all its views were found.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import tech.teldavo.emily.dp.pd.R;

public final class ActivityAboutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ImageView aboutBack;

  @NonNull
  public final LinearLayout aboutRoot;

  @NonNull
  public final RecyclerView rvAbout;

  @NonNull
  public final LinearLayout title;

  @NonNull
  public final TextView tvPrivacyPolicy;

  @NonNull
  public final TextView tvRecordNumber;

  @NonNull
  public final TextView tvServiceAgreement;

  @NonNull
  public final TextView version;

  private ActivityAboutBinding(@NonNull LinearLayout rootView, @NonNull ImageView aboutBack,
      @NonNull LinearLayout aboutRoot, @NonNull RecyclerView rvAbout, @NonNull LinearLayout title,
      @NonNull TextView tvPrivacyPolicy, @NonNull TextView tvRecordNumber,
      @NonNull TextView tvServiceAgreement, @NonNull TextView version) {
    this.rootView = rootView;
    this.aboutBack = aboutBack;
    this.aboutRoot = aboutRoot;
    this.rvAbout = rvAbout;
    this.title = title;
    this.tvPrivacyPolicy = tvPrivacyPolicy;
    this.tvRecordNumber = tvRecordNumber;
    this.tvServiceAgreement = tvServiceAgreement;
    this.version = version;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent the root's XML layout parameters are not resolved against any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAboutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates detached and adds the root afterwards only on request; parent must be non-null when
    // attachToParent is true, or addView fails.
    View root = inflater.inflate(R.layout.activity_about, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAboutBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its ID for the error below.
    int id;
    missingId: {
      // Lookups run in this fixed order, so only the first missing view is reported.
      id = R.id.about_back;
      ImageView aboutBack = ViewBindings.findChildViewById(rootView, id);
      if (aboutBack == null) {
        break missingId;
      }

      // The root itself carries the about_root ID, so it is cast rather than searched; a root that
      // is not a LinearLayout throws ClassCastException.
      LinearLayout aboutRoot = (LinearLayout) rootView;

      id = R.id.rv_about;
      RecyclerView rvAbout = ViewBindings.findChildViewById(rootView, id);
      if (rvAbout == null) {
        break missingId;
      }

      id = R.id.title;
      LinearLayout title = ViewBindings.findChildViewById(rootView, id);
      if (title == null) {
        break missingId;
      }

      id = R.id.tv_privacy_policy;
      TextView tvPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (tvPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.tv_record_number;
      TextView tvRecordNumber = ViewBindings.findChildViewById(rootView, id);
      if (tvRecordNumber == null) {
        break missingId;
      }

      id = R.id.tv_service_agreement;
      TextView tvServiceAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvServiceAgreement == null) {
        break missingId;
      }

      id = R.id.version;
      TextView version = ViewBindings.findChildViewById(rootView, id);
      if (version == null) {
        break missingId;
      }

      // Reached only when every lookup found its view.
      return new ActivityAboutBinding((LinearLayout) rootView, aboutBack, aboutRoot, rvAbout,
          title, tvPrivacyPolicy, tvRecordNumber, tvServiceAgreement, version);
    }
    // id still holds the ID of the failed lookup, so the message names that resource, e.g. its
    // entry for rv_about.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
