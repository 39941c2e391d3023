/*
 * Binds the demologin layout, a ScrollView root with nineteen required children: four TextViews, a
 * Button and an ImageButton, six LinearLayouts, five radio buttons, a radio group and a check box,
 * each held in a final public field. Both inflate methods inflate the layout without attaching it,
 * attach by hand when asked and then call bind, which checks the children one by one in field
 * order. A binding is therefore either complete, with every field non-null, or never created,
 * because the first missing child ends bind with an exception.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class DemologinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  /**
   * The four TextView fields (about, agreement1, agreement2, skipdemo) are found by id only; this
   * binding sets no text or listeners on them.
   */
  @NonNull
  public final TextView about;

  @NonNull
  public final TextView agreement1;

  @NonNull
  public final TextView agreement2;

  @NonNull
  public final Button btnLogin;

  @NonNull
  public final ImageButton btnSettings;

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

  /**
   * The five RadioButton fields and rgDemoScenario are looked up independently by id, so the
   * binding itself does not tie any button to the group.
   */
  @NonNull
  public final RadioButton radioButton;

  @NonNull
  public final RadioButton radioButton2;

  @NonNull
  public final RadioButton radioButton3;

  @NonNull
  public final RadioButton radioButton4;

  @NonNull
  public final RadioButton radioButton5;

  @NonNull
  public final RadioGroup rgDemoScenario;

  @NonNull
  public final TextView skipdemo;

  /**
   * Declared as CheckBox, so callers read its state with isChecked.
   */
  @NonNull
  public final CheckBox swLicenseAgreement;

  /**
   * Parameters come in the same order as the lookups in bind; all of them must be non-null, which
   * bind checks before calling.
   */
  private DemologinBinding(@NonNull ScrollView rootView, @NonNull TextView about,
      @NonNull TextView agreement1, @NonNull TextView agreement2, @NonNull Button btnLogin,
      @NonNull ImageButton btnSettings, @NonNull LinearLayout footer,
      @NonNull LinearLayout footerSeparator, @NonNull LinearLayout header,
      @NonNull LinearLayout headerSeparator, @NonNull LinearLayout linearLayout,
      @NonNull LinearLayout panelAcceptLicense, @NonNull RadioButton radioButton,
      @NonNull RadioButton radioButton2, @NonNull RadioButton radioButton3,
      @NonNull RadioButton radioButton4, @NonNull RadioButton radioButton5,
      @NonNull RadioGroup rgDemoScenario, @NonNull TextView skipdemo,
      @NonNull CheckBox swLicenseAgreement) {
    this.rootView = rootView;
    this.about = about;
    this.agreement1 = agreement1;
    this.agreement2 = agreement2;
    this.btnLogin = btnLogin;
    this.btnSettings = btnSettings;
    this.footer = footer;
    this.footerSeparator = footerSeparator;
    this.header = header;
    this.headerSeparator = headerSeparator;
    this.linearLayout = linearLayout;
    this.panelAcceptLicense = panelAcceptLicense;
    this.radioButton = radioButton;
    this.radioButton2 = radioButton2;
    this.radioButton3 = radioButton3;
    this.radioButton4 = radioButton4;
    this.radioButton5 = radioButton5;
    this.rgDemoScenario = rgDemoScenario;
    this.skipdemo = skipdemo;
    this.swLicenseAgreement = swLicenseAgreement;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    // Returns the ScrollView root, the view to hand to setContentView or add to a container.
    return rootView;
  }

  @NonNull
  public static DemologinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DemologinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent only for layout params and never attached by the inflater; with
    // attachToParent true the branch adds it, which requires a non-null parent.
    View root = inflater.inflate(R.layout.demologin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DemologinBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each block looks up one child and, if it is null, stores its id and breaks out, so later
    // lookups are skipped; e.g. if only radioButton3 and skipdemo are absent, the first thirteen
    // lookups succeed and the message names radioButton3.
    missingId: {
      TextView about = ViewBindings.findChildViewById(rootView, R.id.about);
      if (about == null) {
        id = R.id.about;
        break missingId;
      }

      TextView agreement1 = ViewBindings.findChildViewById(rootView, R.id.agreement1);
      if (agreement1 == null) {
        id = R.id.agreement1;
        break missingId;
      }

      TextView agreement2 = ViewBindings.findChildViewById(rootView, R.id.agreement2);
      if (agreement2 == null) {
        id = R.id.agreement2;
        break missingId;
      }

      Button btnLogin = ViewBindings.findChildViewById(rootView, R.id.btnLogin);
      if (btnLogin == null) {
        id = R.id.btnLogin;
        break missingId;
      }

      ImageButton btnSettings = ViewBindings.findChildViewById(rootView, R.id.btnSettings);
      if (btnSettings == null) {
        id = R.id.btnSettings;
        break missingId;
      }

      LinearLayout footer = ViewBindings.findChildViewById(rootView, R.id.footer);
      if (footer == null) {
        id = R.id.footer;
        break missingId;
      }

      LinearLayout footerSeparator = ViewBindings.findChildViewById(rootView, R.id.footerSeparator);
      if (footerSeparator == null) {
        id = R.id.footerSeparator;
        break missingId;
      }

      // header uses the same id name as the header field in ChangepassBinding; lookups search only
      // under this root, so the two do not collide.
      LinearLayout header = ViewBindings.findChildViewById(rootView, R.id.header);
      if (header == null) {
        id = R.id.header;
        break missingId;
      }

      LinearLayout headerSeparator = ViewBindings.findChildViewById(rootView, R.id.headerSeparator);
      if (headerSeparator == null) {
        id = R.id.headerSeparator;
        break missingId;
      }

      LinearLayout linearLayout = ViewBindings.findChildViewById(rootView, R.id.linearLayout);
      if (linearLayout == null) {
        id = R.id.linearLayout;
        break missingId;
      }

      LinearLayout panelAcceptLicense = ViewBindings.findChildViewById(rootView, R.id.panelAcceptLicense);
      if (panelAcceptLicense == null) {
        id = R.id.panelAcceptLicense;
        break missingId;
      }

      RadioButton radioButton = ViewBindings.findChildViewById(rootView, R.id.radioButton);
      if (radioButton == null) {
        id = R.id.radioButton;
        break missingId;
      }

      RadioButton radioButton2 = ViewBindings.findChildViewById(rootView, R.id.radioButton2);
      if (radioButton2 == null) {
        id = R.id.radioButton2;
        break missingId;
      }

      RadioButton radioButton3 = ViewBindings.findChildViewById(rootView, R.id.radioButton3);
      if (radioButton3 == null) {
        id = R.id.radioButton3;
        break missingId;
      }

      RadioButton radioButton4 = ViewBindings.findChildViewById(rootView, R.id.radioButton4);
      if (radioButton4 == null) {
        id = R.id.radioButton4;
        break missingId;
      }

      RadioButton radioButton5 = ViewBindings.findChildViewById(rootView, R.id.radioButton5);
      if (radioButton5 == null) {
        id = R.id.radioButton5;
        break missingId;
      }

      // rgDemoScenario is checked after the five radio buttons, so a layout missing both the group
      // and a button reports the button.
      RadioGroup rgDemoScenario = ViewBindings.findChildViewById(rootView, R.id.rgDemoScenario);
      if (rgDemoScenario == null) {
        id = R.id.rgDemoScenario;
        break missingId;
      }

      TextView skipdemo = ViewBindings.findChildViewById(rootView, R.id.skipdemo);
      if (skipdemo == null) {
        id = R.id.skipdemo;
        break missingId;
      }

      CheckBox swLicenseAgreement = ViewBindings.findChildViewById(rootView, R.id.swLicenseAgreement);
      if (swLicenseAgreement == null) {
        id = R.id.swLicenseAgreement;
        break missingId;
      }

      // The ScrollView cast runs only after all nineteen lookups succeed, so a wrong root type
      // shows up as ClassCastException, not as a missing-view message.
      return new DemologinBinding((ScrollView) rootView, about, agreement1, agreement2, btnLogin,
          btnSettings, footer, footerSeparator, header, headerSeparator, linearLayout,
          panelAcceptLicense, radioButton, radioButton2, radioButton3, radioButton4, radioButton5,
          rgDemoScenario, skipdemo, swLicenseAgreement);
    }
    // Resolves the id to its full resource name for the message; with skipdemo missing, the text
    // is Missing required view with ID: followed by the package and :id/skipdemo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
