/*
 * Binds the views of the sync_dark_orange layout into typed fields. Its fields and lookups match
 * SyncBinding's exactly; only the layout resource that inflate loads is different. inflate builds
 * the tree and passes its root to bind, and bind finds eight child ids in a fixed order before
 * calling the private constructor. This layout must therefore define every one of those eight ids
 * for bind to succeed.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ZoomButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class SyncDarkOrangeBinding implements ViewBinding {
  /**
   * Holds the root that bind cast to ScrollView; getRoot returns it, and each public field below
   * is a view inside it.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout LinearLayout01;

  @NonNull
  public final Button btnBack;

  @NonNull
  public final Button btnSettings;

  @NonNull
  public final TextView lbl2;

  @NonNull
  public final TextView lbl3;

  @NonNull
  public final TextView lblError;

  @NonNull
  public final TextView lblText;

  @NonNull
  public final ZoomButton zoomButton;

  /**
   * Reachable only through bind, so every argument has already passed its null check.
   */
  private SyncDarkOrangeBinding(@NonNull ScrollView rootView, @NonNull LinearLayout LinearLayout01,
      @NonNull Button btnBack, @NonNull Button btnSettings, @NonNull TextView lbl2,
      @NonNull TextView lbl3, @NonNull TextView lblError, @NonNull TextView lblText,
      @NonNull ZoomButton zoomButton) {
    this.rootView = rootView;
    this.LinearLayout01 = LinearLayout01;
    this.btnBack = btnBack;
    this.btnSettings = btnSettings;
    this.lbl2 = lbl2;
    this.lbl3 = lbl3;
    this.lblError = lblError;
    this.lblText = lblText;
    this.zoomButton = zoomButton;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncDarkOrangeBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with a null parent and no attachment, leaving it to the caller to place getRoot()
    // in a hierarchy.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncDarkOrangeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view, because attachment is handled just below. A true
    // attachToParent with a null parent makes parent.addView throw NullPointerException.
    View root = inflater.inflate(R.layout.sync_dark_orange, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncDarkOrangeBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup below either continues or breaks here. After a break, id still holds the
    // constant that failed, so the first absent view in listed order is the one reported.
    missingId: {
      id = R.id.LinearLayout01;
      LinearLayout LinearLayout01 = ViewBindings.findChildViewById(rootView, id);
      if (LinearLayout01 == null) {
        break missingId;
      }

      id = R.id.btnBack;
      Button btnBack = ViewBindings.findChildViewById(rootView, id);
      if (btnBack == null) {
        break missingId;
      }

      id = R.id.btnSettings;
      Button btnSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnSettings == null) {
        break missingId;
      }

      id = R.id.lbl2;
      TextView lbl2 = ViewBindings.findChildViewById(rootView, id);
      if (lbl2 == null) {
        break missingId;
      }

      id = R.id.lbl3;
      TextView lbl3 = ViewBindings.findChildViewById(rootView, id);
      if (lbl3 == null) {
        break missingId;
      }

      id = R.id.lblError;
      TextView lblError = ViewBindings.findChildViewById(rootView, id);
      if (lblError == null) {
        break missingId;
      }

      id = R.id.lblText;
      TextView lblText = ViewBindings.findChildViewById(rootView, id);
      if (lblText == null) {
        break missingId;
      }

      id = R.id.zoomButton;
      ZoomButton zoomButton = ViewBindings.findChildViewById(rootView, id);
      if (zoomButton == null) {
        break missingId;
      }

      // Requires the root element of sync_dark_orange to be a ScrollView, or the cast throws
      // ClassCastException.
      return new SyncDarkOrangeBinding((ScrollView) rootView, LinearLayout01, btnBack, btnSettings,
          lbl2, lbl3, lblError, lblText, zoomButton);
    }
    // Maps the failing id to its resource name, for example a name ending in id/zoomButton, so the
    // NullPointerException message identifies the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
