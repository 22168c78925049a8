package org.zalderen.cordova;

/**
 * Minimal one-argument callback for Optional, since old Android lacks java.util.function.
 */
interface Consumer<T> {
    void accept(T t);
}
