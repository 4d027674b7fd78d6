package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

/** STAND-IN for Firebase Cloud Messaging: a push token made once per install (this process). */
public final class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    /**
     * A random token, fresh each process; Firebase's persists across restarts and is fetched
     * asynchronously.
     */
    private final String token = "stand-in:" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() { return INSTANCE; }

    public Task<String> getToken() { return new Task<>(token); }
}
