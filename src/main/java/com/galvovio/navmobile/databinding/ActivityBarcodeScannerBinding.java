/*
 * Holds the inflated barcode scanner layout with its ConstraintLayout root and the one required
 * PreviewView child. Callers either inflate the layout through the two inflate methods, which both
 * end in bind, or bind an existing view directly; bind fails with an exception naming the missing
 * id when the PreviewView is absent.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class ActivityBarcodeScannerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PreviewView cameraView;

  private ActivityBarcodeScannerBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView cameraView) {
    this.rootView = rootView;
    this.cameraView = cameraView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while not attaching lets the inflater build layout params for that parent;
    // attaching is done by hand afterwards, which needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_barcode_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBarcodeScannerBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    missingId: {
      PreviewView cameraView = ViewBindings.findChildViewById(rootView, R.id.cameraView);
      if (cameraView == null) {
        id = R.id.cameraView;
        break missingId;
      }

      // The cast throws if the root view is not a ConstraintLayout.
      return new ActivityBarcodeScannerBinding((ConstraintLayout) rootView, cameraView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
