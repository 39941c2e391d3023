/*
 * Defines a web-view abstraction that callers use instead of a concrete view: setup, page loading,
 * JavaScript bridge registration and script evaluation, focus, cache clearing and reload, plus
 * access to the underlying View, its window token and a version string.
 */
package com.galvovio.navmobile.webViewWrapper;

import android.graphics.Rect;
import android.os.IBinder;
import android.view.View;
import android.webkit.ValueCallback;

public interface IWebViewWrapper {
    void initialize();
    void setLayerType(int layerType);
    void setEnabled(boolean enabled);
    void loadUrl(String url);
    void addJavascriptInterface(Object obj, String interfaceName);
    void removeJavascriptInterface(String interfaceName);
    View getView();
    String getWebViewVersion(Boolean inSfcCompat);
    boolean post(Runnable action);
    IBinder getWindowToken();
    boolean requestFocus(int direction, Rect previouslyFocusedRect);
    void clearCache();
    void evaluateJavascript(String script, ValueCallback<String> resultCallback);
    void reload();
}
