/*
 * Immutable holder for one class loader, set at construction and never replaced; it does no
 * loading of its own.
 */
package com.quanorix.internal;

/**
 * A plugin known to PluginManager: the class loader that LoadClass resolves its classes through.
 */
public class Plugin {
    private final ClassLoader mClassLoader;

    public Plugin(ClassLoader classLoader) {
        mClassLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return mClassLoader;
    }
}
