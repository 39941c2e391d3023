// Stand-in for Amplify's Cognito auth plugin: its client is the AWSMobileClient stand-in, which reaches no user pool.
package com.amplifyframework.auth.cognito;

import com.amazonaws.mobile.client.AWSMobileClient;
import com.amplifyframework.auth.AuthPlugin;

public final class AWSCognitoAuthPlugin extends AuthPlugin<AWSMobileClient> {
    @Override
    public String getPluginKey() { return "awsCognitoAuthPlugin"; }

    @Override
    public AWSMobileClient getEscapeHatch() { return AWSMobileClient.getInstance(); }
}
