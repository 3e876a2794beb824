/*
 * Stand-in for the component framework the library part plugs into (its host): holds the
 * registered components and makes their values, each once, with its dependencies resolved.
 */
package com.google.firebase.components;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ComponentRuntime implements ComponentContainer {
    private final List<Component<?>> components;
    private final Map<Component<?>, Object> values = new HashMap<>();

    public ComponentRuntime(List<Component<?>> components) {
        this.components = components;
    }

    @Override
    public <T> Set<T> d(Class<T> type) {
        Set<T> result = new LinkedHashSet<>();
        for (Component<?> component : components) {
            if (component.type == type) {
                result.add(type.cast(get(component)));
            }
        }
        return result;
    }

    /** The value of the first component that provides the type, or null. */
    public <T> T get(Class<T> type) {
        Set<T> all = d(type);
        return all.isEmpty() ? null : all.iterator().next();
    }

    private Object get(Component<?> component) {
        if (!values.containsKey(component)) {
            values.put(component, component.factory.create(this));
        }
        return values.get(component);
    }
}
