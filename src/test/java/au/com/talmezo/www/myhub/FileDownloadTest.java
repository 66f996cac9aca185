/*
 * Robolectric tests drive MainActivity's download path the way the WebView would, against a local
 * HttpServer on a free loopback port, then check the saved bytes, the cookie the request carried,
 * the notification and the intent it opens. Each test gets a fresh server and activity from setUp,
 * while the external storage folder is shared across tests through a static field. awaitToast is
 * the sync point: it keeps idling the main looper until the expected toast appears, and only then
 * do the tests inspect files and notifications.
 */
package au.com.talmezo.www.myhub;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FileDownloadTest
{
    /**
     * Served by the good endpoint and also passed as the content length to the download listener.
     */
    private static final byte[] BODY = "the report's bytes".getBytes(UTF_8);

    // FileProvider keeps the roots it resolved for an authority in a static cache, so the tests
    // share one external storage folder.
    private static Path _externalStorage;

    private HttpServer _server;
    /**
     * The handler appends from the server's thread while the test thread reads, hence a concurrent
     * list.
     */
    private final List<String> _cookies = new CopyOnWriteArrayList<>();
    private MainActivity _activity;
    private File _folder;

    @Before
    public void setUp() throws Exception
    {
        // Paths other than /files/report.pdf get the server's own 404.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/files/report.pdf", exchange -> {
            // getFirst yields null when no Cookie header was sent, which would then appear in the
            // list.
            _cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
            exchange.sendResponseHeaders(200, BODY.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(BODY);
            }
        });
        // The connection drops after the first part of the body.
        _server.createContext("/files/cut.pdf", exchange -> {
            // A length of 0 selects chunked streaming, so throwing before the final chunk leaves
            // the client with an incomplete body rather than a clean end.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(BODY);
            exchange.getResponseBody().flush();
            throw new IOException("connection dropped");
        });
        _server.start();

        // Created once for the whole run and reused, so later tests see files written by earlier
        // ones.
        if (_externalStorage == null)
            _externalStorage = Files.createTempDirectory("external-storage");
        ShadowEnvironment.setExternalStorageDirectory(_externalStorage);

        _activity = Robolectric.setupActivity(MainActivity.class);
        // The location the downloads are expected in: the default download folder under external
        // storage.
        _folder = new File(Environment.getExternalStorageDirectory(), _activity.getString(R.string.default_download_folder));
    }

    @After
    public void tearDown()
    {
        _server.stop(0);
    }

    private String url(String path)
    {
        return "http://127.0.0.1:" + _server.getAddress().getPort() + path;
    }

    // as the WebView does when the page offers a file
    private void startDownload(String url)
    {
        WebView webView = _activity.findViewById(R.id.webView);
        // Content disposition is null, so the saved name has to come from the URL path, e.g.
        // report.pdf.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "agent", null, "application/pdf", BODY.length);
    }

    private void awaitToast(String text) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!text.equals(ShadowToast.getTextOfLatestToast())) {
            assertTrue("no toast after the download", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
            // Runs work posted to the main thread so a toast posted from elsewhere is shown; the
            // 10 second deadline fails the test instead of hanging.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void aFileThePageOffersIsSavedAnnouncedAndOpened() throws Exception
    {
        String url = url("/files/report.pdf");
        CookieManager.getInstance().setCookie(url, "session=42");

        startDownload(url);
        awaitToast("Download complete");

        File file = new File(_folder, "report.pdf");
        assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
        // The cookie set for the URL must reach the server exactly once.
        assertEquals(List.of("session=42"), _cookies);

        NotificationManager manager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> notifications = shadowOf(manager).getAllNotifications();
        // One entry means progress updates reused a single notification rather than stacking new
        // ones.
        assertEquals(1, notifications.size());
        Notification last = notifications.get(0);
        assertEquals(100, last.extras.getInt(Notification.EXTRA_PROGRESS));
        assertEquals("Download complete.", last.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The finished notification must not stay ongoing, so the user can dismiss it.
        assertEquals(0, last.flags & Notification.FLAG_ONGOING_EVENT);

        Intent open = shadowOf(last.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The file is shared through the FileProvider authority as a content URI, not a file path.
        assertEquals(FileProvider.getUriForFile(_activity, "au.com.talmezo.www.myhub.provider", file), open.getData());
        assertEquals("content", open.getData().getScheme());
        assertEquals("application/pdf", open.getType());
    }

    @Test
    public void aMissingFileACutDownloadOrANameOutsideTheFolderLeavesNothingBehind() throws Exception
    {
        NotificationManager manager = (NotificationManager)_activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // missing.pdf gets the server's 404; cut.pdf drops mid-body.
        for (String name : new String[] { "missing.pdf", "cut.pdf" })
        {
            startDownload(url("/files/" + name));
            awaitToast(_activity.getString(R.string.download_error_message));

            assertFalse(name, new File(_folder, name).exists());
            // A failed download must leave no file and no notification.
            assertTrue(name, shadowOf(manager).getAllNotifications().isEmpty());
        }
        assertFalse(_activity.isFinishing());

        FileDownloadExecutor executor = new FileDownloadExecutor(manager, CookieManager.getInstance(), _activity, "downloads");
        // "../report.pdf" would resolve into the folder's parent.
        executor.DownloadFile(url("/files/report.pdf"), _folder.getPath(), "../report.pdf", 7, "application/pdf", BODY.length);

        assertFalse(new File(_folder.getParentFile(), "report.pdf").exists());
        // Neither failing endpoint records cookies, so an empty list shows the rejected name never
        // produced a request.
        assertTrue(_cookies.isEmpty());
    }
}
