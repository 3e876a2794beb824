/*
 * Stand-in for the component framework the library part plugs into (its host), under the
 * minified names its code uses: a component's need for the set of values of a type.
 */
package com.google.firebase.components;

public final class Dependency {
    final Class<?> type;

    private Dependency(Class<?> type) {
        this.type = type;
    }

    /** A dependency on every value of the type. */
    public static Dependency c(Class<?> type) {
        return new Dependency(type);
    }
}
