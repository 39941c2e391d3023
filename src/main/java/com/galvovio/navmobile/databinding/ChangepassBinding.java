/*
 * Binds the changepass layout, whose root is a ScrollView rather than a ConstraintLayout, and
 * exposes three EditText fields, a button, a LinearLayout, an ImageView and a TextView. Inflation
 * always ends in bind, which finds all seven children below the root in a fixed order; the binding
 * exists only when every one is found, otherwise an exception names the first missing id.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class ChangepassBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final Button btnChangePass;

  @NonNull
  public final LinearLayout header;

  @NonNull
  public final ImageView imageView;

  /**
   * The three EditText fields are separate views, and this binding does no comparison between
   * them; that is left to the code using it.
   */
  @NonNull
  public final EditText tbChangePasswordCode;

  @NonNull
  public final EditText tbConfirmPassword;

  @NonNull
  public final EditText tbPassword;

  @NonNull
  public final TextView textView;

  private ChangepassBinding(@NonNull ScrollView rootView, @NonNull Button btnChangePass,
      @NonNull LinearLayout header, @NonNull ImageView imageView,
      @NonNull EditText tbChangePasswordCode, @NonNull EditText tbConfirmPassword,
      @NonNull EditText tbPassword, @NonNull TextView textView) {
    this.rootView = rootView;
    this.btnChangePass = btnChangePass;
    this.header = header;
    this.imageView = imageView;
    this.tbChangePasswordCode = tbChangePasswordCode;
    this.tbConfirmPassword = tbConfirmPassword;
    this.tbPassword = tbPassword;
    this.textView = textView;
  }

  /**
   * Returns the ScrollView root, the view to pass to setContentView or add to a parent.
   */
  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChangepassBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChangepassBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build matching layout params; the inflater
    // never attaches, and the branch below throws on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.changepass, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChangepassBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Seven lookups run in field order and the first null stops the block; e.g. with btnChangePass
    // found but header and tbPassword missing, id holds R.id.header and the message names only
    // header.
    missingId: {
      Button btnChangePass = ViewBindings.findChildViewById(rootView, R.id.btnChangePass);
      if (btnChangePass == null) {
        id = R.id.btnChangePass;
        break missingId;
      }

      LinearLayout header = ViewBindings.findChildViewById(rootView, R.id.header);
      if (header == null) {
        id = R.id.header;
        break missingId;
      }

      ImageView imageView = ViewBindings.findChildViewById(rootView, R.id.imageView);
      if (imageView == null) {
        id = R.id.imageView;
        break missingId;
      }

      EditText tbChangePasswordCode = ViewBindings.findChildViewById(rootView, R.id.tbChangePasswordCode);
      if (tbChangePasswordCode == null) {
        id = R.id.tbChangePasswordCode;
        break missingId;
      }

      EditText tbConfirmPassword = ViewBindings.findChildViewById(rootView, R.id.tbConfirmPassword);
      if (tbConfirmPassword == null) {
        id = R.id.tbConfirmPassword;
        break missingId;
      }

      EditText tbPassword = ViewBindings.findChildViewById(rootView, R.id.tbPassword);
      if (tbPassword == null) {
        id = R.id.tbPassword;
        break missingId;
      }

      TextView textView = ViewBindings.findChildViewById(rootView, R.id.textView);
      if (textView == null) {
        id = R.id.textView;
        break missingId;
      }

      // The ScrollView cast throws ClassCastException for any other root type, even when every
      // child was found.
      return new ChangepassBinding((ScrollView) rootView, btnChangePass, header, imageView,
          tbChangePasswordCode, tbConfirmPassword, tbPassword, textView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
