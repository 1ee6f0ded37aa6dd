// Stand-in for Firebase's FirebaseMessagingService (Firebase can't be had here): the service that
// the messaging client starts with action com.google.firebase.MESSAGING_EVENT for each message.
// It hands the messages, one at a time, to onMessageReceived on its worker thread and stops
// itself after each.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseMessagingService extends Service {
    private static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    private final ExecutorService m_Worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        m_Worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction()))
                        onMessageReceived(new RemoteMessage(intent.getExtras()));
                } finally {
                    stopSelf(startId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        m_Worker.shutdown();
        super.onDestroy();
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
