/*
 * A minimal null-or-value holder: ofNullable and empty wrap a reference, and the methods test it
 * against null.
 */
package org.zalderen.cordova;

class Optional<T> {
    private final T ref;

    static <T> Optional<T> ofNullable(T ref) {
        return new Optional<>(ref);
    }

    static <T> Optional<T> empty() {
        return new Optional<>(null);
    }

    private Optional(T ref) {
        this.ref = ref;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        // A null consumer is skipped rather than called.
        if (consumer != null && isPresent()) {
            consumer.accept(ref);
        }
    }

    public T orElse(T other) {
        return isPresent() ? ref : other;
    }

    public boolean isPresent() {
        return this.ref != null;
    }
}
