package com.dravaren.downloader;

import static com.dravaren.downloader.Launcher.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.view.View;
import android.widget.ProgressBar;

import com.android.vending.licensing.Policy;
import com.android.vending.licensing.ResponseData;
import com.dravaren.downloader.google.GoogleExpansionPolicy;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

@RunWith(RobolectricTestRunner.class)
public class ExpansionDownloaderTest {
    /**
     * Both latches are one-shot, and each test gets a fresh instance. half opens once the first
     * half of the body is sent, and go lets the handler send the rest.
     */
    final CountDownLatch half = new CountDownLatch(1), go = new CountDownLatch(1);
    HttpServer server;

    /** Serves `served` bytes, holding after half until go; licenses a 4096-byte main file there; creates the launcher. */
    DownloaderActivity serve(int served) throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the licence answer is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/main", ex -> {
            // The declared length is always `served`, while the licence always says 4096, so
            // serve(100) delivers a complete body of the wrong size.
            ex.sendResponseHeaders(200, served);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(new byte[served / 2]);
                out.flush();
                half.countDown();
                // The 10 s timeout still ends the response in a test that never opens go.
                go.await(10, TimeUnit.SECONDS);
                out.write(new byte[served - served / 2]);
            } catch (Exception e) {
            }
        });
        server.start();
        // The URL is percent-encoded because it travels inside the licence extras, which are
        // decoded as a query string.
        licensed("FILE_URL1=http%3A%2F%2F127.0.0.1%3A" + server.getAddress().getPort() + "%2Fmain&FILE_NAME1=" + MAIN + "&FILE_SIZE1=4096");
        grant(READ, WRITE);
        return create();
    }

    @After
    public void stop() {
        if (null != server)
            server.stop(0);
    }

    /**
     * Joins the download thread for up to 10 s, then drains the main looper so state changes it
     * posted are applied before m_State is read.
     */
    static int end(DownloaderActivity a) throws Exception {
        ((Thread)getField(a, "m_Downloader")).join(10000);
        idle();
        return getField(a, "m_State");
    }

    @Test
    public void downloadsMissingFilesThenLaunchesTheGame() throws Exception {
        // Opened before serving, so the handler sends the whole body without pausing.
        go.countDown();
        DownloaderActivity a = serve(4096);
        assertEquals(5, end(a));
        assertTrue(ExpansionDownloader.doesFileExist(a, MAIN, 4096, false));
        assertEquals(16, ((ProgressBar)a.findViewById(R.id.progress_bar)).getProgress());
        assertTrue(shadowOf(a).getNextStartedActivity().getComponent().getClassName().endsWith("TheSecretOrder8Activity"));
    }

    @Test
    public void licenceAnswerIsKeptObfuscatedForTheDownload() throws Exception {
        licensed("FILE_URL1=http%3A%2F%2F127.0.0.1%2Fm&FILE_NAME1=" + MAIN + "&FILE_SIZE1=4096");
        GoogleExpansionPolicy download = new GoogleExpansionPolicy(app(), false);
        assertTrue(download.allowAccess());
        assertEquals("http://127.0.0.1/m", download.getExpansionURL(0));
        assertEquals(4096, download.getExpansionFileSize(0));
        // The stored preferences must not hold the licensed URL in clear form.
        assertFalse(app().getSharedPreferences(GoogleExpansionPolicy.class.getName(), 0).getAll().toString().contains("127.0.0.1"));
        DownloaderActivity a = create();
        // The licensing URL recorded by this instance is followed through the activity's own
        // policy, so it has to pass through storage.
        download.processServerResponse(Policy.NOT_LICENSED, ResponseData.parse("1|7|p|1|u|0:LU=http%3A%2F%2F127.0.0.1%2Flu"));
        a.getLicensePolicy().followLastLicensingUrl(a);
        assertEquals("http://127.0.0.1/lu", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void cancelThenRetryDownloads() throws Exception {
        DownloaderActivity a = serve(4096);
        // Waits until half the body is out, so the cancel lands mid-download.
        assertTrue(half.await(10, TimeUnit.SECONDS));
        assertEquals(View.VISIBLE, a.findViewById(R.id.cancel_download_button).getVisibility());
        a.findViewById(R.id.cancel_download_button).performClick();
        // Released only after the cancel, so the server thread can finish the response.
        go.countDown();
        assertEquals(18, end(a));
        assertFalse(ExpansionDownloader.doesFileExist(a, MAIN, 4096, false));
        assertEquals(View.VISIBLE, a.findViewById(R.id.retry_buttons).getVisibility());
        // go is already open, so the retried request gets the whole body.
        a.findViewById(R.id.retry_download_button).performClick();
        assertEquals(5, end(a));
    }

    @Test
    public void wrongSizeAndUnlicensedFail() throws Exception {
        go.countDown();
        // 100 bytes are served against a licensed size of 4096.
        DownloaderActivity a = serve(100);
        assertEquals(19, end(a));
        assertFalse(ExpansionDownloader.doesFileExist(a, MAIN, 100, false));
        // A NOT_LICENSED answer recorded through a new policy instance is what the next start
        // reads.
        new GoogleExpansionPolicy(a, true).processServerResponse(Policy.NOT_LICENSED, null);
        a.startDownload();
        assertEquals(15, end(a));
        // Each of these ten states must map to its own string resource.
        assertEquals(10, IntStream.of(1, 2, 3, 4, 5, 15, 16, 17, 18, 19).map(ExpansionDownloader::getDownloaderStringResourceIDFromState).distinct().count());
    }
}
