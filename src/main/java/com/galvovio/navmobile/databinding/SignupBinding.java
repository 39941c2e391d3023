/*
 * Holds typed references to the views of the signup layout so callers can reach them without their
 * own id lookups. Either inflate overload builds the view tree from R.layout.signup and hands its
 * root to bind. bind resolves twenty child ids in a fixed order and passes them, with the root, to
 * the private constructor. bind can also be called on a tree inflated elsewhere, as long as that
 * tree has the same ids. Every reference is final and set once, so a binding stays tied to the one
 * tree it was built from.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.textfield.TextInputEditText;
import com.galvovio.navmobile.R;

public final class SignupBinding implements ViewBinding {
  /**
   * The outermost view of the layout, returned by getRoot; bind casts the view it receives to
   * ScrollView and stores that same object here, so every other field refers to a descendant of
   * it.
   */
  @NonNull
  private final ScrollView rootView;

  /**
   * Each public field is filled in bind from the R.id constant of the same name. None can be null
   * after construction, because bind throws before reaching the constructor if any lookup comes
   * back empty.
   */
  @NonNull
  public final TextView about;

  @NonNull
  public final TextView agreement1;

  @NonNull
  public final TextView agreement2;

  @NonNull
  public final ImageButton btnConfig;

  @NonNull
  public final ImageButton btnSettings;

  @NonNull
  public final Button btnSignUp;

  @NonNull
  public final LinearLayout footer;

  @NonNull
  public final LinearLayout footerSeparator;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final LinearLayout headerSeparator;

  @NonNull
  public final LinearLayout linearLayout;

  @NonNull
  public final LinearLayout panelAcceptLicense;

  @NonNull
  public final ContentLoadingProgressBar pbProgress;

  @NonNull
  public final CheckBox swLicenseAgreement;

  @NonNull
  public final TextInputEditText tbConfirmPassword;

  @NonNull
  public final TextView tbConfirmPasswordLabel;

  @NonNull
  public final TextView tbNewPasswordLabel;

  @NonNull
  public final TextInputEditText tbPassword;

  @NonNull
  public final EditText tbSingUpCode;

  @NonNull
  public final EditText tbUsername;

  /**
   * Private, so instances come only from bind, which has already checked that every argument was
   * found; the constructor itself only stores the references and checks nothing.
   */
  private SignupBinding(@NonNull ScrollView rootView, @NonNull TextView about,
      @NonNull TextView agreement1, @NonNull TextView agreement2, @NonNull ImageButton btnConfig,
      @NonNull ImageButton btnSettings, @NonNull Button btnSignUp, @NonNull LinearLayout footer,
      @NonNull LinearLayout footerSeparator, @NonNull LinearLayout header,
      @NonNull LinearLayout headerSeparator, @NonNull LinearLayout linearLayout,
      @NonNull LinearLayout panelAcceptLicense, @NonNull ContentLoadingProgressBar pbProgress,
      @NonNull CheckBox swLicenseAgreement, @NonNull TextInputEditText tbConfirmPassword,
      @NonNull TextView tbConfirmPasswordLabel, @NonNull TextView tbNewPasswordLabel,
      @NonNull TextInputEditText tbPassword, @NonNull EditText tbSingUpCode,
      @NonNull EditText tbUsername) {
    this.rootView = rootView;
    this.about = about;
    this.agreement1 = agreement1;
    this.agreement2 = agreement2;
    this.btnConfig = btnConfig;
    this.btnSettings = btnSettings;
    this.btnSignUp = btnSignUp;
    this.footer = footer;
    this.footerSeparator = footerSeparator;
    this.header = header;
    this.headerSeparator = headerSeparator;
    this.linearLayout = linearLayout;
    this.panelAcceptLicense = panelAcceptLicense;
    this.pbProgress = pbProgress;
    this.swLicenseAgreement = swLicenseAgreement;
    this.tbConfirmPassword = tbConfirmPassword;
    this.tbConfirmPasswordLabel = tbConfirmPasswordLabel;
    this.tbNewPasswordLabel = tbNewPasswordLabel;
    this.tbPassword = tbPassword;
    this.tbSingUpCode = tbSingUpCode;
    this.tbUsername = tbUsername;
  }

  /**
   * Narrows the ViewBinding return type, so callers get the ScrollView without casting it
   * themselves.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment, so the root is built without a container's layout
   * parameters and the caller must add getRoot() to a hierarchy itself.
   */
  @NonNull
  public static SignupBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SignupBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater is always told not to attach, even when attachToParent is true, so parent only
    // supplies layout parameters for the root here. Attaching is done separately below, and bind
    // then runs on the same root either way.
    View root = inflater.inflate(R.layout.signup, parent, false);
    if (attachToParent) {
      // Requires a non-null parent whenever attachToParent is true, otherwise this call throws
      // NullPointerException. The view is added before bind runs, so if bind then throws, the root
      // is already inside the parent.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SignupBinding bind(@NonNull View rootView) {
    // Always holds the constant currently being looked up. When a lookup fails and control leaves
    // the block, it therefore names the first missing view in the order below.
    int id;
    // The labeled block gives every failed lookup one shared exit. The return inside is reached
    // only when all lookups succeed, and any break falls through to the error path after the
    // block.
    missingId: {
      id = R.id.about;
      // findChildViewById returns null when no view under rootView has the id. The result is cast
      // to the declared type, so a view of another class under this id fails with
      // ClassCastException rather than the missing-view error.
      TextView about = ViewBindings.findChildViewById(rootView, id);
      if (about == null) {
        break missingId;
      }

      id = R.id.agreement1;
      TextView agreement1 = ViewBindings.findChildViewById(rootView, id);
      if (agreement1 == null) {
        break missingId;
      }

      id = R.id.agreement2;
      TextView agreement2 = ViewBindings.findChildViewById(rootView, id);
      if (agreement2 == null) {
        break missingId;
      }

      id = R.id.btnConfig;
      ImageButton btnConfig = ViewBindings.findChildViewById(rootView, id);
      if (btnConfig == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.btnSignUp;
      Button btnSignUp = ViewBindings.findChildViewById(rootView, id);
      if (btnSignUp == null) {
        break missingId;
      }

      id = R.id.footer;
      LinearLayout footer = ViewBindings.findChildViewById(rootView, id);
      if (footer == null) {
        break missingId;
      }

      id = R.id.footerSeparator;
      LinearLayout footerSeparator = ViewBindings.findChildViewById(rootView, id);
      if (footerSeparator == null) {
        break missingId;
      }

      id = R.id.header;
      LinearLayout header = ViewBindings.findChildViewById(rootView, id);
      if (header == null) {
        break missingId;
      }

      id = R.id.headerSeparator;
      LinearLayout headerSeparator = ViewBindings.findChildViewById(rootView, id);
      if (headerSeparator == null) {
        break missingId;
      }

      id = R.id.linearLayout;
      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, id);
      if (linearLayout == null) {
        break missingId;
      }

      id = R.id.panelAcceptLicense;
      LinearLayout panelAcceptLicense = ViewBindings.findChildViewById(rootView, id);
      if (panelAcceptLicense == null) {
        break missingId;
      }

      id = R.id.pbProgress;
      ContentLoadingProgressBar pbProgress = ViewBindings.findChildViewById(rootView, id);
      if (pbProgress == null) {
        break missingId;
      }

      id = R.id.swLicenseAgreement;
      CheckBox swLicenseAgreement = ViewBindings.findChildViewById(rootView, id);
      if (swLicenseAgreement == null) {
        break missingId;
      }

      id = R.id.tbConfirmPassword;
      TextInputEditText tbConfirmPassword = ViewBindings.findChildViewById(rootView, id);
      if (tbConfirmPassword == null) {
        break missingId;
      }

      id = R.id.tbConfirmPasswordLabel;
      TextView tbConfirmPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (tbConfirmPasswordLabel == null) {
        break missingId;
      }

      id = R.id.tbNewPasswordLabel;
      TextView tbNewPasswordLabel = ViewBindings.findChildViewById(rootView, id);
      if (tbNewPasswordLabel == null) {
        break missingId;
      }

      id = R.id.tbPassword;
      TextInputEditText tbPassword = ViewBindings.findChildViewById(rootView, id);
      if (tbPassword == null) {
        break missingId;
      }

      id = R.id.tbSingUpCode;
      EditText tbSingUpCode = ViewBindings.findChildViewById(rootView, id);
      if (tbSingUpCode == null) {
        break missingId;
      }

      id = R.id.tbUsername;
      EditText tbUsername = ViewBindings.findChildViewById(rootView, id);
      if (tbUsername == null) {
        break missingId;
      }

      // Reached only after all twenty lookups returned non-null; the cast requires the layout's
      // root element to be a ScrollView.
      return new SignupBinding((ScrollView) rootView, about, agreement1, agreement2, btnConfig,
          btnSettings, btnSignUp, footer, footerSeparator, header, headerSeparator, linearLayout,
          panelAcceptLicense, pbProgress, swLicenseAgreement, tbConfirmPassword,
          tbConfirmPasswordLabel, tbNewPasswordLabel, tbPassword, tbSingUpCode, tbUsername);
    }
    // Turns the numeric id back into its resource name in package:id/name form, for example the
    // form ending in id/pbProgress, so the message names the view instead of a number.
    String missingId = rootView.getResources().getResourceName(id);
    // This is the exception callers see when the inflated tree lacks a required id. For example, a
    // layout that omits tbUsername gets through the nineteen earlier lookups and then fails here.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
