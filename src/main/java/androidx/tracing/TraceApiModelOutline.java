/*
 * Static helpers that each build and return a new platform object: a job content-trigger URI, a
 * decorated media custom-view notification style, or a WebView tracing config builder.
 */
package androidx.tracing;

import android.app.Notification;
import android.app.job.JobInfo;
import android.net.Uri;
import android.webkit.TracingConfig;

public final class TraceApiModelOutline {
    /**
     * Passes uri and the flags value i straight to the platform constructor, with no checks here.
     */
    public static JobInfo.TriggerContentUri triggerContentUri(Uri uri, int i) {
        return new JobInfo.TriggerContentUri(uri, i);
    }

    public static Notification.DecoratedMediaCustomViewStyle decoratedMediaCustomViewStyle() {
        return new Notification.DecoratedMediaCustomViewStyle();
    }

    public static void empty() {
    }

    public static TracingConfig.Builder tracingConfigBuilder() {
        return new TracingConfig.Builder();
    }
}
