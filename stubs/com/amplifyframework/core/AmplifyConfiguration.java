// Stand-in for Amplify's AmplifyConfiguration: the configuration JSON as given.
package com.amplifyframework.core;

import android.content.Context;

import org.json.JSONObject;

public final class AmplifyConfiguration {
    private final JSONObject json;

    private AmplifyConfiguration(JSONObject json) { this.json = json; }

    public static Builder builder(JSONObject json) { return new Builder(json); }

    /** The app's packaged configuration; the stand-in has none, so it is empty. */
    public static Builder builder(Context context) { return new Builder(new JSONObject()); }

    public JSONObject getJson() { return json; }

    public static final class Builder {
        private final JSONObject json;

        private Builder(JSONObject json) { this.json = json; }

        /** The developer menu does not exist in the stand-in. */
        public Builder devMenuEnabled(boolean enabled) { return this; }

        public AmplifyConfiguration build() { return new AmplifyConfiguration(json); }
    }
}
