/*
 * Stand-in for the LINE SDK's permission scope (com.linecorp.linesdk.Scope): the LINE SDK is not
 * served here. Only the scope the project asks for.
 */
package com.linecorp.linesdk;

public class Scope {
    public static final Scope PROFILE = new Scope();

    private Scope() {
    }
}
