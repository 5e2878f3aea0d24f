/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage: one push message with its id, its data
 * and its notification's title and body.
 * Push messages come from Firebase's push server, which isn't here.
 */
package com.google.firebase.messaging;

import java.util.Map;

public class RemoteMessage {

    private final String messageId;
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String messageId, String title, String body, Map<String, String> data) {
        this.messageId = messageId;
        this.notification = title == null && body == null ? null : new Notification(title, body);
        this.data = data;
    }

    public String getMessageId() {
        return messageId;
    }

    public Notification getNotification() {
        return notification;
    }

    public Map<String, String> getData() {
        // Returns null if null was passed in, whereas Firebase's getData always gives a map, empty
        // when there is no data.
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
