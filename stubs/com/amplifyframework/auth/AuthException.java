// Stand-in for Amplify's AuthException.
package com.amplifyframework.auth;

import com.amplifyframework.AmplifyException;

public class AuthException extends AmplifyException {
    public AuthException(String message, String recoverySuggestion) { super(message, recoverySuggestion); }
}
