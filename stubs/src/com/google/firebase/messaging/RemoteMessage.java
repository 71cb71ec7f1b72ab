/*
 * Stand-in for com.google.firebase.messaging.RemoteMessage (Firebase Cloud Messaging), which is not
 * served here. It is NOT that library: a holder of a notification's title and body, its sent time
 * and its data, built with the public constructor. With neither title nor body it is a data-only
 * message, which has no notification.
 */
package com.google.firebase.messaging;

import java.util.Map;

/**
 * Every getter returns the value given to the constructor, unchanged.
 */
public class RemoteMessage {

    private final Notification notification;
    private final long sentTime;
    private final Map<String, String> data;

    public RemoteMessage(String title, String body, long sentTime, Map<String, String> data) {
        this.notification = title == null && body == null ? null : new Notification(title, body);
        this.sentTime = sentTime;
        this.data = data;
    }

    public Notification getNotification() {
        return notification;
    }

    public long getSentTime() {
        return sentTime;
    }

    /**
     * A null map passed in comes back as null, whereas Firebase's getData never returns null.
     */
    public Map<String, String> getData() {
        return data;
    }

    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
