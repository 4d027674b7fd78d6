package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** STAND-IN for Firebase's messaging service: the app's subclass receives messages and tokens. */
public class FirebaseMessagingService extends Service {

    /**
     * Nothing here calls onMessageReceived or onNewToken; Firebase's service calls them as
     * messages and tokens arrive.
     */
    public void onMessageReceived(RemoteMessage message) { }

    public void onNewToken(String token) { }

    @Override public IBinder onBind(Intent intent) { return null; }
}
