package com.google.android.gms.tasks;

/** STAND-IN for Google Play services' Task: an already finished result handed to its listener. */
public final class Task<T> {

    private final T result;

    public Task(T result) { this.result = result; }

    /**
     * Calls the listener at once on the caller's thread; Play services' Task calls it on the main
     * thread after success.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        listener.onSuccess(result);
        return this;
    }
}
