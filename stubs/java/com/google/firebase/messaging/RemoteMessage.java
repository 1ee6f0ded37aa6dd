// Stand-in for Firebase's RemoteMessage (Firebase can't be had here): a message as the messaging
// service delivers it in its intent's extras. Its data are the string extras that are not the
// messaging service's own ("google." and "gcm." keys, from, collapse_key); it has a notification
// part when the sender gave one ("gcm.notification." keys).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {
    /**
     * Unlike the real class, this Notification has no getters, such as getTitle or getBody.
     */
    public static class Notification {
        private Notification() {
        }
    }

    private final Bundle m_Extras;

    public RemoteMessage(Bundle extras) {
        m_Extras = (extras != null) ? extras : new Bundle();
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<String, String>();
        for (String key : m_Extras.keySet()) {
            Object value = m_Extras.get(key);
            if ((value instanceof String) && !key.startsWith("google.") && !key.startsWith("gcm.") && !key.equals("from") && !key.equals("collapse_key"))
                data.put(key, (String)value);
        }
        return data;
    }

    public Notification getNotification() {
        for (String key : m_Extras.keySet())
            if (key.startsWith("gcm.notification."))
                return new Notification();
        return null;
    }
}
