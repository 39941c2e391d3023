// Stand-in for the AWS mobile client (Cognito user pools): no user pool can be reached, so sign-in is refused and nobody is ever signed in.
package com.amazonaws.mobile.client;

import com.amazonaws.mobile.client.results.SignInResult;
import com.amazonaws.mobile.client.results.Tokens;
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException;

import java.util.Map;

public final class AWSMobileClient {
    private static final AWSMobileClient INSTANCE = new AWSMobileClient();

    private AWSMobileClient() {}

    public static AWSMobileClient getInstance() { return INSTANCE; }

    public SignInResult signIn(String username, String password, Map<String, String> validationData) {
        throw new NotAuthorizedException("Cognito user pools are not available.");
    }

    public SignInResult confirmSignIn(String signInChallengeResponse) {
        throw new NotAuthorizedException("There is no sign-in to confirm.");
    }

    public Tokens getTokens() throws Exception {
        throw new Exception("No user is signed in.");
    }

    public void releaseSignInWait() {}

    public void signOut() {}
}
