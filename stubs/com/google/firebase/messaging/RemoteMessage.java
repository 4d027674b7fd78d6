package com.google.firebase.messaging;

import java.util.Map;

/** STAND-IN for Firebase's push message: an optional notification part and its data. */
public final class RemoteMessage {

    public static class Notification {
        private final String title, body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() { return title; }

        public String getBody() { return body; }
    }

    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(Notification notification, Map<String, String> data) {
        this.notification = notification;
        this.data = data;
    }

    public Notification getNotification() { return notification; }

    /**
     * Returns the map as given, null included; Firebase's getData always returns a map.
     */
    public Map<String, String> getData() { return data; }
}
