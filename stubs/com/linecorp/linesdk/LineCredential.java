/*
 * Stand-in for the LINE SDK's login credential (com.linecorp.linesdk.LineCredential): the LINE SDK
 * is not served here. Holds the access token.
 */
package com.linecorp.linesdk;

public class LineCredential {
    private final LineAccessToken accessToken;

    public LineCredential(LineAccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public LineAccessToken getAccessToken() {
        return accessToken;
    }
}
