package com.dravaren.sparkpromo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;

import com.dravaren.sparkpromo.google.push.NotificationClickedIntentService;
import com.dravaren.sparkpromo.google.push.SparkPromoFirebaseMessagingService;
import com.dravaren.sparkpromo.interfaces.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class SparkPromoPushServicesTest {
    private final Application m_App = RuntimeEnvironment.getApplication();

    /**
     * Polls every 10 ms until the service stops itself or timeout ms pass. Returns true only if it
     * stopped.
     */
    private static boolean waitUntilStopped(Service service, long timeout) throws Exception {
        for (long end = System.currentTimeMillis() + timeout; !shadowOf(service).isStoppedBySelf() && System.currentTimeMillis() < end; )
            Thread.sleep(10);
        return shadowOf(service).isStoppedBySelf();
    }

    /** Delivers a data message as the messaging service does and waits until it has been handled. */
    private Notification deliver(String... keysAndValues) throws Exception {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", "m1");
        // Arguments come as key and value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        // Handling ends when the service stops itself. The result is ignored, so this waits at
        // most 10 s either way.
        waitUntilStopped(Robolectric.buildService(SparkPromoFirebaseMessagingService.class, intent).create().startCommand(0, 1).get(), 10000);
        // Null when nothing was posted under NOTIFICATION_ID.
        return shadowOf((NotificationManager)m_App.getSystemService(Application.NOTIFICATION_SERVICE)).getNotification(SparkPromoFirebaseMessagingService.NOTIFICATION_ID);
    }

    @Test
    public void dataMessagePostsNotificationWithDownloadedIconAndLinkTap() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try (InputStream in = m_App.getResources().openRawResource(R.mipmap.notif_icon)) {
            in.transferTo(png);
        }
        // Port 0 takes any free port. The server hands back the app's own icon, so the download
        // decodes as an image.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/icon.png", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        Notification notification;
        try {
            notification = deliver("recipient", "player", "msg", "A new chapter awaits", "title", "News",
                "icon", "http://127.0.0.1:" + server.getAddress().getPort() + "/icon.png", "link", "https://example.com/chapter");
        } finally {
            server.stop(0);
        }
        assertEquals("default", notification.getChannelId());
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new chapter awaits", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertEquals(R.mipmap.notif_icon, notification.getSmallIcon().getResId());
        // The downloaded image becomes the large icon, while the small icon stays the app's
        // resource.
        assertNotNull(notification.getLargeIcon());

        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // The tap goes to NotificationClickedIntentService, carrying the link and a click value of
        // 1.
        assertTrue(tap.isServiceIntent());
        Intent clicked = tap.getSavedIntent();
        assertEquals(new ComponentName(m_App, NotificationClickedIntentService.class), clicked.getComponent());
        assertEquals("https://example.com/chapter", clicked.getStringExtra("link"));
        assertEquals(1, clicked.getIntExtra("click", 0));
    }

    @Test
    public void withoutLinkTheTapLaunchesTheAppAndWithoutTitleTheAppNameShows() throws Exception {
        Notification notification = deliver("recipient", "player", "msg", "Hello");
        // Without a title the app name is used, and without an icon there is no large icon.
        assertEquals("Spark Game", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNull(notification.getLargeIcon());
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivityIntent());
        // Without a link, the tap starts the app's own launch intent.
        assertTrue(m_App.getPackageManager().getLaunchIntentForPackage(m_App.getPackageName()).filterEquals(tap.getSavedIntent()));
    }

    @Test
    public void messagesWithoutRecipientOrMsgPostNothing() throws Exception {
        // Each message lacks one of the two required fields.
        assertNull(deliver("msg", "Hello", "title", "News"));
        assertNull(deliver("recipient", "player", "title", "News"));
    }

    private Intent tap(String link) {
        return new Intent(m_App, NotificationClickedIntentService.class).putExtra("click", 1).putExtra("link", link);
    }

    private void addBrowser() throws Exception {
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        // A browser that resolves https VIEW intents. The DEFAULT category is needed for an
        // implicit activity intent to match.
        shadowOf(m_App.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("https");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(m_App.getPackageManager()).addIntentFilterForActivity(browser, filter);
    }

    private Intent handleTap(String link) {
        Robolectric.buildIntentService(NotificationClickedIntentService.class, tap(link)).create().handleIntent();
        return shadowOf(m_App).getNextStartedActivity();
    }

    @Test
    public void tapOpensTheLinkWhenAnAppCanHandleIt() throws Exception {
        addBrowser();

        Intent opened = handleTap("https://example.com/chapter");
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(Uri.parse("https://example.com/chapter"), opened.getData());
    }

    @Test
    public void tapWithoutAnAppForTheLinkOnlyLogs() {
        // No app handles this scheme, so nothing is started.
        assertNull(handleTap("unknown-scheme://chapter"));
    }

    @Test
    public void tapWhileLockedWaitsForTheUnlock() throws Exception {
        addBrowser();
        KeyguardManager keyguard = (KeyguardManager)m_App.getSystemService(Application.KEYGUARD_SERVICE);
        // Restricted input mode stands for a locked keyguard.
        shadowOf(keyguard).setinRestrictedInputMode(true);

        Service service = Robolectric.buildService(NotificationClickedIntentService.class, tap("https://example.com/x")).create().startCommand(0, 1).get();
        // Within 300 ms the service has neither stopped nor opened the link.
        assertFalse(waitUntilStopped(service, 300));
        assertNull(shadowOf(m_App).getNextStartedActivity());

        shadowOf(keyguard).setinRestrictedInputMode(false);
        // After the unlock, the waiting service opens the link and stops.
        assertTrue(waitUntilStopped(service, 10000));
        assertEquals(Uri.parse("https://example.com/x"), shadowOf(m_App).getNextStartedActivity().getData());
    }
}
