/*
 * Robolectric tests of MainActivity: channel registration and the first page load, how its
 * WebViewClient routes tapped links, the progress bar, back navigation, restoring state after
 * recreation, and clearing the cache when the installed version changes. Each test builds its own
 * activity; tap() fakes the request the WebView passes to shouldOverrideUrlLoading. Results are
 * read from shadows: the WebView's last loaded URL and history, and the next activity the activity
 * started.
 */
package au.com.talmezo.www.myhub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    /**
     * The mail test expects this as the last loaded URL after start, while the start test expects
     * R.string.hub24_url, so the two must agree.
     */
    private static final String HOME = "http://localhost:8080/";

    // a link the page's user taps, as the WebView hands it to its client
    private static WebResourceRequest tap(String url)
    {
        // A user-initiated GET in the main frame, not a redirect, with no headers.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void startRegistersTheDownloadChannelAndLoadsTheHomeSite()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when no channel was registered, making the next line fail.
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.notification_channel_id));
        assertEquals(activity.getString(R.string.notification_channel_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.notification_channel_desc), channel.getDescription());

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(activity.getString(R.string.hub24_url), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aMailLinkOpensAMailAppWithTheLinksFields()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // True means the client handled the link itself, so the WebView keeps showing the home
        // site.
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("mailto:help@example.org?subject=Hub&body=Hello&cc=boss@example.org")));

        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] { "help@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hub", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Hello", mail.getStringExtra(Intent.EXTRA_TEXT));
        // Recipient, subject, body and cc are all taken from the mailto URL's parts.
        assertArrayEquals(new String[] { "boss@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_CC));
        assertEquals(HOME, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void theHomeSitePdfsAndGoogleStayInTheWebViewOtherLinksGoToAnotherApp()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Host matching ignores case and accepts subdomains; a PDF link stays even on another
        // host.
        for (String url : new String[] { "http://LocalHost:8080/news", "http://shop.localhost/cart",
                "https://example.org/terms.pdf", "https://google.com/search?q=hub", "https://maps.Google.com/" })
        {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, tap(url)));
            // The shadow records only loadUrl calls, so the client must load these links itself
            // while returning false.
            assertEquals(url, shadowOf(webView).getLastLoadedUrl());
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // xgoogle.com must not count as google.com, so a bare suffix match is not enough; tel: is
        // a non-web scheme.
        for (String url : new String[] { "https://xgoogle.com/", "https://example.org/", "tel:0400000000" })
        {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, tap(url)));
            Intent view = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(Uri.parse(url), view.getData());
        }
        // The WebView still shows the last in-app link, so handing links to other apps loads
        // nothing.
        assertEquals("https://maps.Google.com/", shadowOf(webView).getLastLoadedUrl());

        // with no app for the link, the tap is dropped and the activity stays
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, tap("https://example.org/")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void theProgressBarShowsWhileAPageLoads()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        View progressBar = activity.findViewById(R.id.progressBar1);

        shadowOf(webView).getWebViewClient().onPageStarted(webView, HOME, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());

        shadowOf(webView).getWebViewClient().onPageFinished(webView, HOME);
        // INVISIBLE rather than GONE, so the bar keeps its space in the layout.
        assertEquals(View.INVISIBLE, progressBar.getVisibility());
    }

    @Test
    public void backGoesOnePageBackAndWithNoHistoryKeepsTheActivityOpen()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        shadowOf(webView).pushEntryToHistory(HOME + "news");
        shadowOf(webView).pushEntryToHistory(HOME + "news/1");

        // Two entries pushed, so one back press reaches the first and leaves no history.
        activity.onBackPressed();
        assertEquals(HOME + "news", webView.copyBackForwardList().getCurrentItem().getUrl());

        // Further presses with no history must not fall through to finishing the activity.
        activity.onBackPressed();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreationRestoresThePageWithoutLoadingTheHomeSiteAgain()
    {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf((WebView)first.get().findViewById(R.id.webView)).pushEntryToHistory(HOME + "news");
        Bundle saved = new Bundle();
        // Captures the WebView state holding the news page.
        first.saveInstanceState(saved);

        // as Android recreates it: onCreate, onStart, then onRestoreInstanceState
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).create(saved);
        WebView restored = second.get().findViewById(R.id.webView);
        // Created from a saved bundle, onCreate must not load the home site.
        assertNull(shadowOf(restored).getLastLoadedUrl());

        // The page returns only after restore, which Android calls after onStart.
        second.start().restoreInstanceState(saved);
        assertEquals(HOME + "news", restored.copyBackForwardList().getCurrentItem().getUrl());
    }

    @Test
    public void theCacheIsEmptiedOnTheFirstStartAndWhenTheInstalledVersionChanges() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferences preferences = app.getSharedPreferences(app.getString(R.string.shared_preference_key), Context.MODE_PRIVATE);
        String versionKey = app.getString(R.string.last_installed_version_code);

        File cached = new File(app.getCacheDir(), "page.cache");
        assertTrue(cached.createNewFile());
        // The first start with no stored version clears the cache and stores the installed version
        // code, 1 here.
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(cached.exists());
        assertEquals(1, preferences.getLong(versionKey, -1));

        assertTrue(new File(app.getCacheDir(), "page.cache").createNewFile());
        // Same version as stored, so the new file survives.
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(cached.exists());

        // Changes the version code the package manager reports, so the next start sees 2 against
        // the stored 1 and clears the cache again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).setLongVersionCode(2);
        Robolectric.setupActivity(MainActivity.class);
        assertFalse(cached.exists());
        assertEquals(2, preferences.getLong(versionKey, -1));
    }
}
