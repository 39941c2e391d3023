/*
 * Binds the camera screen layout: a ConstraintLayout root with two image buttons, a guideline and
 * a PreviewView, each exposed as a final field. Both inflate methods end in bind, which looks up
 * the four children in a fixed order and either builds the binding or throws an exception naming
 * the first child that was not found.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class ActivityCameraBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ImageButton backButton;

  @NonNull
  public final ImageButton imageCaptureButton;

  @NonNull
  public final Guideline verticalCenterline;

  @NonNull
  public final PreviewView viewFinder;

  private ActivityCameraBinding(@NonNull ConstraintLayout rootView,
      @NonNull ImageButton backButton, @NonNull ImageButton imageCaptureButton,
      @NonNull Guideline verticalCenterline, @NonNull PreviewView viewFinder) {
    this.rootView = rootView;
    this.backButton = backButton;
    this.imageCaptureButton = imageCaptureButton;
    this.verticalCenterline = verticalCenterline;
    this.viewFinder = viewFinder;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCameraBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with parent only for its layout params and is not attached;
    // attachToParent then adds it by hand, so a true flag with a null parent throws.
    View root = inflater.inflate(R.layout.activity_camera, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCameraBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Lookups run in field order, so when several views are absent the first one wins; for
    // example, with back_button present but image_capture_button and viewFinder absent, the
    // message names image_capture_button.
    missingId: {
      ImageButton backButton = ViewBindings.findChildViewById(rootView, R.id.back_button);
      if (backButton == null) {
        id = R.id.back_button;
        break missingId;
      }

      ImageButton imageCaptureButton = ViewBindings.findChildViewById(rootView, R.id.image_capture_button);
      if (imageCaptureButton == null) {
        id = R.id.image_capture_button;
        break missingId;
      }

      Guideline verticalCenterline = ViewBindings.findChildViewById(rootView, R.id.vertical_centerline);
      if (verticalCenterline == null) {
        id = R.id.vertical_centerline;
        break missingId;
      }

      PreviewView viewFinder = ViewBindings.findChildViewById(rootView, R.id.viewFinder);
      if (viewFinder == null) {
        id = R.id.viewFinder;
        break missingId;
      }

      // The cast fails with ClassCastException for a root that is not a ConstraintLayout.
      return new ActivityCameraBinding((ConstraintLayout) rootView, backButton, imageCaptureButton,
          verticalCenterline, viewFinder);
    }
    // getResourceName gives the full package:type/entry form, so the message ends in something
    // like :id/viewFinder.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
