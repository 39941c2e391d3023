// Stands in for androidx.webkit.WebViewCompat on android.webkit.WebView.
package androidx.webkit;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.webkit.WebView;

public final class WebViewCompat {
    private WebViewCompat() {}

    public static PackageInfo getCurrentWebViewPackage(Context context) {
        // The context is ignored, and there is no fallback below API 26, unlike the library.
        return WebView.getCurrentWebViewPackage();
    }
}
