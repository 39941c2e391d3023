// Stand-in for the AWS mobile client's Tokens.
package com.amazonaws.mobile.client.results;

/**
 * Unlike the SDK's Tokens, this holds no refresh token.
 */
public final class Tokens {
    private final Token accessToken;
    private final Token idToken;

    public Tokens(Token accessToken, Token idToken) {
        this.accessToken = accessToken;
        this.idToken = idToken;
    }

    public Token getAccessToken() { return accessToken; }

    public Token getIdToken() { return idToken; }
}
