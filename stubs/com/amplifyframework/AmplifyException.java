// Stand-in for Amplify's AmplifyException.
package com.amplifyframework;

public class AmplifyException extends Exception {
    private final String recoverySuggestion;

    public AmplifyException(String message, String recoverySuggestion) {
        super(message);
        this.recoverySuggestion = recoverySuggestion;
    }

    public String getRecoverySuggestion() { return recoverySuggestion; }
}
