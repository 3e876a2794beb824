/*
 * Stand-in for the component framework the library part plugs into (its host), under the
 * minified names its code uses: a component provides one type, from a fixed value or from a
 * factory given its dependencies.
 */
package com.google.firebase.components;

import java.util.ArrayList;
import java.util.List;

public final class Component<T> {
    final Class<T> type;
    final List<Dependency> dependencies;
    final ComponentFactory factory;

    private Component(Class<T> type, List<Dependency> dependencies, ComponentFactory factory) {
        this.type = type;
        this.dependencies = dependencies;
        this.factory = factory;
    }

    /** A component whose value is the given instance. */
    public static <T> Component<T> a(T instance, Class<T> type) {
        return new Component<>(type, new ArrayList<>(), container -> instance);
    }

    public static <T> Builder<T> a(Class<T> type) {
        return new Builder<>(type);
    }

    public static final class Builder<T> {
        private final Class<T> type;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory factory;

        private Builder(Class<T> type) {
            this.type = type;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory factory) {
            this.factory = factory;
            return this;
        }

        /** Builds the component. */
        public Component<T> b() {
            return new Component<>(type, dependencies, factory);
        }
    }
}
