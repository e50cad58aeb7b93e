/*
 * Stand-in for the LINE SDK's login parameters (com.linecorp.linesdk.auth.LineAuthenticationParams):
 * the LINE SDK is not served here. The stand-in's login asks for the profile whatever is given.
 */
package com.linecorp.linesdk.auth;

import com.linecorp.linesdk.Scope;

import java.util.List;

public class LineAuthenticationParams {
    public static class Builder {
        public Builder scopes(List<Scope> scopes) {
            return this;
        }

        public LineAuthenticationParams build() {
            return new LineAuthenticationParams();
        }
    }
}
