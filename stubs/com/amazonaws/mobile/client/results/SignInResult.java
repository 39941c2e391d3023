// Stand-in for the AWS mobile client's SignInResult.
package com.amazonaws.mobile.client.results;

public final class SignInResult {
    private final SignInState signInState;

    public SignInResult(SignInState signInState) { this.signInState = signInState; }

    public SignInState getSignInState() { return signInState; }
}
