// Stand-in for Firebase Cloud Messaging, which is not served here: no server is contacted, topic
// (un)subscriptions are only logged and complete at once.
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class FirebaseMessaging {
    private static final String TAG = "FirebaseMessaging";

    private static volatile FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        if (instance == null) {
            synchronized (FirebaseMessaging.class) {
                if (instance == null) {
                    instance = new FirebaseMessaging();
                }
            }
        }
        return instance;
    }

    /**
     * Any topic is accepted; the SDK throws on an invalid name.
     */
    public Task<Void> subscribeToTopic(String topic) {
        Log.d(TAG, "subscribe " + topic + " (local only)");
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        Log.d(TAG, "unsubscribe " + topic + " (local only)");
        return Tasks.forResult(null);
    }
}
