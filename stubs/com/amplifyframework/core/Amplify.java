// Stand-in for Amplify's entry point: keeps the plugins and the configuration, which can be set once per process.
package com.amplifyframework.core;

import android.content.Context;

import com.amplifyframework.AmplifyException;
import com.amplifyframework.auth.AuthCategory;
import com.amplifyframework.auth.AuthPlugin;

public final class Amplify {
    public static final AuthCategory Auth = new AuthCategory();

    private static AmplifyConfiguration configuration;

    private Amplify() {}

    public static void addPlugin(AuthPlugin<?> plugin) throws AmplifyException {
        Auth.addPlugin(plugin);
    }

    public static void removePlugin(AuthPlugin<?> plugin) throws AmplifyException {
        Auth.removePlugin(plugin);
    }

    public static synchronized void configure(AmplifyConfiguration config, Context context) throws AmplifyException {
        if (configuration != null) throw new AlreadyConfiguredException("The client tried to call configure() twice.");
        // This only records the configuration; unlike the library, it configures no plugins and
        // does not use the context.
        configuration = config;
    }

    public static final class AlreadyConfiguredException extends AmplifyException {
        public AlreadyConfiguredException(String message) {
            super(message, "Remove the duplicate call to Amplify.configure().");
        }
    }
}
