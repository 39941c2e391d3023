/*
 * Binds the sync_widget layout, whose root is a LinearLayout, into typed fields. inflate builds
 * the tree from R.layout.sync_widget and hands it to bind. bind first takes the root itself as the
 * syncWidget field, then looks up four child ids in order before calling the private constructor.
 * A missing child id ends in the same NullPointerException path the other bindings in this package
 * use.
 */
package com.galvovio.navmobile.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.galvovio.navmobile.R;

public final class SyncWidgetBinding implements ViewBinding {
  /**
   * The same object as syncWidget, because bind passes the one cast root for both constructor
   * arguments.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Not found by an id lookup: bind stores the root view here, so syncWidget and getRoot() always
   * refer to the same LinearLayout.
   */
  @NonNull
  public final LinearLayout syncWidget;

  @NonNull
  public final ImageView syncWidgetImgView;

  @NonNull
  public final RelativeLayout syncWidgetLayout;

  @NonNull
  public final TextView syncWidgetTvLastSyncDatetime;

  @NonNull
  public final TextView syncWidgetTvSyncData;

  private SyncWidgetBinding(@NonNull LinearLayout rootView, @NonNull LinearLayout syncWidget,
      @NonNull ImageView syncWidgetImgView, @NonNull RelativeLayout syncWidgetLayout,
      @NonNull TextView syncWidgetTvLastSyncDatetime, @NonNull TextView syncWidgetTvSyncData) {
    this.rootView = rootView;
    this.syncWidget = syncWidget;
    this.syncWidgetImgView = syncWidgetImgView;
    this.syncWidgetLayout = syncWidgetLayout;
    this.syncWidgetTvLastSyncDatetime = syncWidgetTvLastSyncDatetime;
    this.syncWidgetTvSyncData = syncWidgetTvSyncData;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SyncWidgetBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent and no attachment; the caller attaches getRoot() where needed.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SyncWidgetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is told not to attach, and the root is added below instead. That needs a
    // non-null parent whenever attachToParent is true, or addView throws NullPointerException.
    View root = inflater.inflate(R.layout.sync_widget, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SyncWidgetBinding bind(@NonNull View rootView) {
    int id;
    // The root is cast before any lookup runs, so a root that is not a LinearLayout fails with
    // ClassCastException rather than with the missing-view message.
    missingId: {
      // The root view itself is the sync_widget layout
      LinearLayout sync_widget = (LinearLayout) rootView;

      // Lookups start with the children, because the root is already assigned above. id therefore
      // only ever names one of these four child ids when a lookup fails.
      id = R.id.sync_widget_img_view;
      ImageView syncWidgetImgView = ViewBindings.findChildViewById(rootView, id);
      if (syncWidgetImgView == null) {
        break missingId;
      }

      id = R.id.sync_widget_layout;
      RelativeLayout syncWidgetLayout = ViewBindings.findChildViewById(rootView, id);
      if (syncWidgetLayout == null) {
        break missingId;
      }

      id = R.id.sync_widget_tv_last_sync_datetime;
      TextView syncWidgetTvLastSyncDatetime = ViewBindings.findChildViewById(rootView, id);
      if (syncWidgetTvLastSyncDatetime == null) {
        break missingId;
      }

      id = R.id.sync_widget_tv_sync_data;
      TextView syncWidgetTvSyncData = ViewBindings.findChildViewById(rootView, id);
      if (syncWidgetTvSyncData == null) {
        break missingId;
      }

      // The same LinearLayout is passed twice, once as the root and once as syncWidget.
      return new SyncWidgetBinding((LinearLayout) rootView, sync_widget, syncWidgetImgView,
          syncWidgetLayout, syncWidgetTvLastSyncDatetime, syncWidgetTvSyncData);
    }
    // Resolves the first missing child id to its resource name, for example one ending in
    // id/sync_widget_tv_sync_data, so the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
