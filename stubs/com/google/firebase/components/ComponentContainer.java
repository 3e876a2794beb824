/*
 * Stand-in for the component framework the library part plugs into (its host), under the
 * minified names its code uses: what a factory can ask for.
 */
package com.google.firebase.components;

import java.util.Set;

public interface ComponentContainer {
    /** The values of every component that provides the type. */
    <T> Set<T> d(Class<T> type);
}
