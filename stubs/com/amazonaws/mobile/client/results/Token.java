// Stand-in for the AWS mobile client's Token.
package com.amazonaws.mobile.client.results;

public final class Token {
    private final String tokenString;

    public Token(String tokenString) { this.tokenString = tokenString; }

    public String getTokenString() { return tokenString; }
}
