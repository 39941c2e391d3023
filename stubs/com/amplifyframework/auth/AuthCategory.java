// Stand-in for Amplify's Auth category: holds the added auth plugins; with no user pool there is never a signed-in user.
package com.amplifyframework.auth;

import com.amplifyframework.core.Action;
import com.amplifyframework.core.Consumer;

import java.util.LinkedHashMap;
import java.util.Map;

public final class AuthCategory {
    private final Map<String, AuthPlugin<?>> plugins = new LinkedHashMap<>();

    public synchronized void addPlugin(AuthPlugin<?> plugin) { plugins.put(plugin.getPluginKey(), plugin); }

    public synchronized void removePlugin(AuthPlugin<?> plugin) { plugins.remove(plugin.getPluginKey()); }

    public synchronized AuthPlugin<?> getPlugin(String pluginKey) {
        AuthPlugin<?> plugin = plugins.get(pluginKey);
        if (plugin == null) throw new IllegalStateException("Tried to get a plugin but that plugin was not present: " + pluginKey);
        return plugin;
    }

    /**
     * This always reports the error at once on the calling thread and never asks an added plugin,
     * unlike the library, which passes the call to the Cognito plugin.
     */
    public void rememberDevice(Action onSuccess, Consumer<AuthException> onError) {
        onError.accept(new AuthException("There is no user signed in to Cognito.", "Sign in through the app's server."));
    }
}
