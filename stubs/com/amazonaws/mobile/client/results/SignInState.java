// Stand-in for the AWS mobile client's SignInState.
package com.amazonaws.mobile.client.results;

public enum SignInState {
    NEW_PASSWORD_REQUIRED,
    DONE
}
