// Stand-in for Firebase Cloud Messaging topics: records the topics subscribed to; there is no server to tell.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;
    private final Set<String> topics = new HashSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging();
        return instance;
    }

    /** Subscribes to a topic. */
    public synchronized void a(String topic) {
        topics.add(topic);
    }
}
