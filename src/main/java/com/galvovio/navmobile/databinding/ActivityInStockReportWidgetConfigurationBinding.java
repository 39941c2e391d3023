/*
 * Binds the in-stock report widget configuration layout, whose ConstraintLayout root holds a
 * floating action button, a LinearLayout and a TextView. A binding is made either by inflating the
 * layout, which always goes through bind, or by binding a view that already exists; the fields are
 * final and set once, so a binding always holds all three children or is never created.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.galvovio.navmobile.R;

public final class ActivityInStockReportWidgetConfigurationBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final FloatingActionButton fabConfigComplete;

  @NonNull
  public final LinearLayout inStockReportListView;

  @NonNull
  public final TextView tvInStockReportListViewTitle;

  private ActivityInStockReportWidgetConfigurationBinding(@NonNull ConstraintLayout rootView,
      @NonNull FloatingActionButton fabConfigComplete,
      @NonNull LinearLayout inStockReportListView,
      @NonNull TextView tvInStockReportListViewTitle) {
    this.rootView = rootView;
    this.fabConfigComplete = fabConfigComplete;
    this.inStockReportListView = inStockReportListView;
    this.tvInStockReportListViewTitle = tvInStockReportListViewTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityInStockReportWidgetConfigurationBinding inflate(
      @NonNull LayoutInflater inflater) {
    // Without a parent the inflated root gets no parent-derived layout params and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityInStockReportWidgetConfigurationBinding inflate(
      @NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
    // false is passed so the inflater never attaches; the branch below does it instead, and throws
    // on a null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_in_stock_report_widget_configuration, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityInStockReportWidgetConfigurationBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view.
    int id;
    // Each lookup stops the block at the first null, records its id and skips the rest; e.g. a
    // layout lacking both inStockReportListView and tvInStockReportListViewTitle reports only
    // inStockReportListView.
    missingId: {
      FloatingActionButton fabConfigComplete = ViewBindings.findChildViewById(rootView, R.id.fabConfigComplete);
      if (fabConfigComplete == null) {
        id = R.id.fabConfigComplete;
        break missingId;
      }

      LinearLayout inStockReportListView = ViewBindings.findChildViewById(rootView, R.id.inStockReportListView);
      if (inStockReportListView == null) {
        id = R.id.inStockReportListView;
        break missingId;
      }

      TextView tvInStockReportListViewTitle = ViewBindings.findChildViewById(rootView, R.id.tvInStockReportListViewTitle);
      if (tvInStockReportListViewTitle == null) {
        id = R.id.tvInStockReportListViewTitle;
        break missingId;
      }

      return new ActivityInStockReportWidgetConfigurationBinding((ConstraintLayout) rootView,
          fabConfigComplete, inStockReportListView, tvInStockReportListViewTitle);
    }
    // Turns the numeric id back into its resource name so the exception text is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
