package com.google.android.gms.tasks;

/** STAND-IN for Google Play services' task listener (only what the app calls). */
public interface OnSuccessListener<T> {
    void onSuccess(T result);
}
