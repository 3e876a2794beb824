/*
 * Stand-in for the component framework the library part plugs into (its host), under the
 * minified names its code uses: makes a component's value from the container.
 */
package com.google.firebase.components;

public interface ComponentFactory {
    Object create(ComponentContainer container);
}
