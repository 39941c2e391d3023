// Stand-in for Amplify's AuthPlugin: a plugin of the Auth category, found by its key.
package com.amplifyframework.auth;

public abstract class AuthPlugin<E> {
    public abstract String getPluginKey();

    /** The plugin's underlying client. */
    public abstract E getEscapeHatch();
}
