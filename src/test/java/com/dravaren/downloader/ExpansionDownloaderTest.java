package com.dravaren.downloader;

import static com.dravaren.downloader.DownloaderActivityTest.*;
import static com.dravaren.downloader.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.dravaren.downloader.google.GoogleExpansionPolicy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderTest {
    final CountDownLatch half = new CountDownLatch(1), go = new CountDownLatch(1);
    HttpServer server;

    /** Serves `served` bytes at /main, holding after half of them until go; licenses a 4096-byte main file there. */
    void serve(final int served) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main", ex -> {
            ex.sendResponseHeaders(200, served);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[served / 2]);
                out.flush();
                half.countDown();
                go.await(10, TimeUnit.SECONDS);
                out.write(new byte[served - served / 2]);
            } catch (Exception e) { }
        });
        server.start();
        licensed("FILE_URL1=http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fmain&FILE_NAME1=" + MAIN + "&FILE_SIZE1=4096");
        grant(READ, WRITE);
    }

    @After
    public void stop() {
        if (null != server)
            server.stop(0);
    }

    static int finish(DownloaderActivity a) throws Exception {
        ReflectionHelpers.<Thread>getField(a, "m_Downloader").join(10000);
        shadowOf(Looper.getMainLooper()).idle();
        return ReflectionHelpers.getField(a, "m_State");
    }

    @Test
    public void downloadsMissingFilesThenLaunchesTheGame() throws Exception {
        serve(4096);
        go.countDown();
        DownloaderActivity a = create();
        assertEquals(5, finish(a));
        assertEquals(4096, new File(ExpansionDownloader.getSaveFilePath(app()), MAIN).length());
        assertEquals(16, ((android.widget.ProgressBar)a.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith("TheSecretOrder8Activity"));
    }

    @Test
    public void licenceAnswerIsKeptObfuscatedForTheDownload() throws Exception {
        licensed("FILE_URL1=http%3A%2F%2F127.0.0.1%2Fm&FILE_NAME1=" + MAIN + "&FILE_SIZE1=4096&LU=http%3A%2F%2F127.0.0.1%2Flu");
        GoogleExpansionPolicy download = new GoogleExpansionPolicy(app(), false);
        assertTrue(download.allowAccess());
        assertEquals("http://127.0.0.1/m", download.getExpansionURL(0));
        assertEquals(4096, download.getExpansionFileSize(0));
        String kept = app().getSharedPreferences(GoogleExpansionPolicy.class.getName(), 0).getAll().toString();
        assertFalse(kept, kept.contains("127.0.0.1") || kept.contains("256"));
        download.processServerResponse(Policy.NOT_LICENSED, ResponseData.parse("1|7|p|1|u|0:LU=http%3A%2F%2F127.0.0.1%2Flu"));
        GoogleExpansionPolicy check = new GoogleExpansionPolicy(app(), true);
        assertFalse(check.allowAccess());
        DownloaderActivity a = create();
        check.followLastLicensingUrl(a);
        assertEquals("http://127.0.0.1/lu", shadowOf(a).getNextStartedActivity().getDataString());
        licensed("");
        assertTrue(new GoogleExpansionPolicy(app(), true).allowAccess());
        assertFalse(new GoogleExpansionPolicy(app(), false).allowAccess()); // the download needs the files
    }

    @Test
    public void cancelThenRetryDownloads() throws Exception {
        serve(4096);
        DownloaderActivity a = create();
        assertTrue(half.await(10, TimeUnit.SECONDS));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cancel_download_button).getVisibility());
        a.findViewById(R.id.cancel_download_button).performClick();
        go.countDown();
        assertEquals(18, finish(a));
        assertFalse(ExpansionDownloader.doesFileExist(app(), MAIN, 4096, false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.retry_buttons).getVisibility());
        a.findViewById(R.id.retry_download_button).performClick();
        assertEquals(5, finish(a));
    }

    @Test
    public void wrongSizeAndUnlicensedFail() throws Exception {
        serve(100);
        go.countDown();
        DownloaderActivity a = create();
        assertEquals(19, finish(a));
        assertFalse(new File(ExpansionDownloader.getSaveFilePath(app()), MAIN).exists());
        new GoogleExpansionPolicy(app(), true).processServerResponse(Policy.NOT_LICENSED, null);
        a.startDownload();
        assertEquals(15, finish(a));
        Set<Integer> strings = new HashSet<>();
        for (int state : new int[] { 1, 2, 3, 4, 5, 15, 16, 17, 18, 19 })
            strings.add(ExpansionDownloader.getDownloaderStringResourceIDFromState(state));
        assertEquals(10, strings.size());
    }
}
