/*
 * Binds the print layout, which exposes only its ConstraintLayout root and no child views.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.galvovio.navmobile.R;

public final class ActivityPrintBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  private ActivityPrintBinding(@NonNull ConstraintLayout rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityPrintBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching so parent only supplies layout params; attaching is done by hand
    // and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_print, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityPrintBinding bind(@NonNull View rootView) {
    // No children are looked up here, so the only checks are this explicit null test, despite the
    // @NonNull annotation, and the ConstraintLayout cast below, which throws for any other root
    // type.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }

    return new ActivityPrintBinding((ConstraintLayout) rootView);
  }
}
