/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: it keeps the topics this app is
 * subscribed to.
 * Push messages come from Firebase's push server, which isn't here.
 */
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = Collections.synchronizedSet(new LinkedHashSet<>());

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /**
     * Any name is taken and nothing reaches a server, unlike Firebase, which rejects invalid topic
     * names.
     */
    public void subscribeToTopic(String topic) {
        topics.add(topic);
    }

    public void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
    }

    /** The topics subscribed to now. */
    public Set<String> getTopics() {
        return new LinkedHashSet<>(topics);
    }
}
