/*
 * Hosts one WebView for the site named by the hub24_url resource. Links to that site's host or
 * subdomains, to google.com, or ending in .pdf stay inside the view, mailto links become email
 * intents, and other links open in outside apps. onCreate builds the notification channel and
 * FileDownloadExecutor first, then SetupWebView wires up the clients, settings and download
 * listener, and loads the start URL only when there is no saved state. Downloads run off the main
 * thread and report back on the main looper. A stored version code decides whether the WebView
 * cache and the app cache directory are wiped on this launch.
 */
package au.com.talmezo.www.myhub;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.EdgeToEdge;
import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MainActivity extends AppCompatActivity
{
    /**
     * Built in onCreate from the notification manager, the cookie manager, this activity and the
     * id of the channel registered there, and then shared by every download the WebView starts.
     */
    private FileDownloadExecutor _fileDownloadExecutor;
    private CookieManager _cookieManager;
    private NotificationManager _notificationManager;
    private NotificationChannel _notificationChannel;
    /**
     * Read from an integer resource and passed straight to Toast.makeText as its duration.
     */
    private int _toastMessageDuration;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        _cookieManager = CookieManager.getInstance();
        _notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is built and registered before the download executor, which gets only the
        // channel's id.
        _notificationChannel = SetupNotificationChannel();

        // create the notification channel
        _notificationManager.createNotificationChannel(_notificationChannel);

        _fileDownloadExecutor = new FileDownloadExecutor(_notificationManager, _cookieManager, this, _notificationChannel.getId());
        _toastMessageDuration = getResources().getInteger(R.integer.download_message_duration);

        EdgeToEdge.enable(this);

        setContentView(R.layout.activity_main);

        // Pads the WebView by the system bar insets so its content sits clear of the status and
        // navigation bars once edge-to-edge is on; the insets are returned so the listener does
        // not consume them.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.webView), (v, insets) -> {

            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);

            return insets;
        });

        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);

        // setup the webview
        _webView = SetupWebView(savedInstanceState);
    }

    /**
     * Assigned at the end of onCreate and used by state save and restore; the back callback looks
     * the view up by id instead.
     */
    private WebView _webView;

    /**
     * Enabled from construction, so the dispatcher sends every back press here; when the WebView
     * has no history the press does nothing and the activity stays open.
     */
    OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true)
    {
        @Override
        public void handleOnBackPressed()
        {
            WebView wv = findViewById(R.id.webView);

            if (wv.canGoBack())
                wv.goBack();
        }
    };

    // save the app state prior to closing in case we get restarted so we can load the previous page
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The history written here comes back as onCreate's bundle, and a non-null bundle makes
        // SetupWebView skip loading the start URL.
        _webView.saveState(outState);
    }

    @Override
    protected void onRestoreInstanceState(@NonNull Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);

        // Runs after onCreate, so the WebView already exists when its history is put back.
        _webView.restoreState(savedInstanceState);
    }

    private WebView SetupWebView(Bundle savedInstanceState)
    {
        // Runs on every onCreate, including recreation after a configuration change, and drops
        // cookies without an expiry; the null callback means the result is not reported.
        _cookieManager.removeSessionCookies(null);

        final WebView wv = findViewById(R.id.webView);
        final WebChromeClient chromeClient = new WebChromeClient() {

            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {

                handler.cancel();
            }
        };
        wv.setWebViewClient(new WebViewClient(){

            // The message/rfc822 type steers the chooser toward mail apps; To and Cc are each
            // wrapped in a one-element array as EXTRA_EMAIL and EXTRA_CC expect.
            private Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
                intent.putExtra(Intent.EXTRA_TEXT, body);
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                intent.putExtra(Intent.EXTRA_CC, new String[] { cc });
                intent.setType("message/rfc822");
                return intent;
            }

            @Override
            public void onPageFinished(WebView view, String url)
            {
                // The progress bar is shown in onPageStarted and hidden here, and a finished
                // download hides it too.
                ProgressBar progressBar = findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                ProgressBar progressBar = findViewById(R.id.progressBar1);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                try {

                    String url = request.getUrl().toString();

                    // this is an email link
                    Log.d("Log url: ", url);
                    // Tested before the host check because a mailto URI has no host to compare.
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent emailIntent = newEmailIntent(MainActivity.this, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
                        startActivity(emailIntent);
                        return true;
                    }

                    String host = request.getUrl().getHost();
                    // The app host is parsed from the resource again on each link; if that string
                    // is not a valid URL, the catch below returns false and the WebView handles
                    // the link itself.
                    String appHost = new URL(getString(R.string.hub24_url)).getHost();

                    // With app host h, both h and mail.h stay in the view, but xh does not,
                    // because isHostOrSubdomain requires the dot.
                    if (isHostOrSubdomain(host, appHost) || url.endsWith(".pdf") || isHostOrSubdomain(host, "google.com")) {

                        view.loadUrl(url);

                        return false; // Returns false to let the WebView load the URL.
                    } else {
                        // Any other scheme or host is handed to whatever app takes ACTION_VIEW.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        return true; // Returns true to indicate that the host application has handled the URL.
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                    return false;
                } catch (ActivityNotFoundException e) {
                    // no installed app takes the link, so the tap is dropped
                    e.printStackTrace();
                    return true;
                }
            }
        });
        wv.setWebChromeClient(chromeClient);

        WebSettings settings = wv.getSettings();

        // JavaScript and DOM storage are on so the site's scripts and local storage work.
        settings.setJavaScriptEnabled(true);
        settings.setSupportMultipleWindows(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setDomStorageEnabled(true);

        wv.setDownloadListener(new DownloadListener() {

            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype, long contentLength){
                try
                {
                    // use the default download path

                    // todo read value from config
                    final File destinationFolder = (Environment.getExternalStorageState() == null)
                            ? (new File(Environment.getDataDirectory() + File.separator + getString(R.string.default_download_folder) + File.separator))
                            : (new File(Environment.getExternalStorageDirectory() + File.separator + getString(R.string.default_download_folder) + File.separator));

                    // guessFileName builds a name from the Content-Disposition header, the URL and
                    // the MIME type.
                    final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);
                    final String filenameFriendly = ConvertToFilenameFriendlyString(filename);

                    if (filenameFriendly != null)
                    {
                        showToast(getString(R.string.download_message), _toastMessageDuration);

                        // A new single-thread executor per download keeps several downloads from
                        // sharing one queue.
                        ExecutorService executorService = Executors.newSingleThreadExecutor();

                        // A handler that is associated with an activity's UI thread's looper.
                        Handler handler = new Handler(Looper.getMainLooper());

                        executorService.execute(() ->
                        {
                            // use a random download id
                            int downloadID = new Random().nextInt(1000);

                            // initiate the file download
                            boolean downloaded = _fileDownloadExecutor.DownloadFile(url, destinationFolder.getPath(), filenameFriendly, downloadID, mimetype, contentLength);

                            // Toasts and the progress bar belong to the UI thread, so the result
                            // is posted to the main looper rather than shown from the worker.
                            handler.post(() ->
                            {
                                showToast(downloaded ? "Download complete" : getString(R.string.download_error_message), _toastMessageDuration);

                                ProgressBar progressBar = findViewById(R.id.progressBar1);
                                progressBar.setVisibility(View.INVISIBLE);
                            });
                        });
                        // shutdown only stops new tasks; the download already queued still runs to
                        // the end.
                        executorService.shutdown();
                    }
                    else
                    {
                        showToast(getString(R.string.download_error_read_filename), _toastMessageDuration);
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();

                    showToast(getString(R.string.download_error_message), _toastMessageDuration);
                }
            }});

        // clear the application cache if the installed app version has changed
        if (requireClearCache())
        {
            // true also removes the disk cache files, not just the in-memory cache.
            wv.clearCache(true);

            try
            {
                // trimCache deletes the whole cache directory, including the directory itself.
                trimCache(this);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // if no saved state is present for some reason then load the default url
        if (savedInstanceState == null)
            wv.loadUrl(getString(R.string.hub24_url));

        wv.requestFocusFromTouch();

        return wv;
    }

    /**
     * Case-insensitive. For example, host Mail.Google.com against google.com lowercases to
     * mail.google.com and matches by suffix. A null host or an empty domain gives false.
     */
    private static boolean isHostOrSubdomain(String host, String domain)
    {
        if (host == null || domain == null || domain.isEmpty())
            return false;

        String h = host.toLowerCase();
        String d = domain.toLowerCase();

        return h.equals(d) || h.endsWith("." + d);
    }

    private void showToast(String message, int duration)
    {
        // The application context keeps the toast from holding a reference to this activity.
        Toast.makeText(getApplicationContext(), message, duration).show();
    }

    /**
     * Returns true when the installed version code differs from the stored one, and stores the new
     * code. For example, stored 5 and installed 6 stores 6 and returns true; the next launch reads
     * 6 against 6 and returns false. On a first run the missing key reads as -1, so it also
     * returns true.
     */
    private boolean requireClearCache()
    {
        SharedPreferences settings = getSharedPreferences(getString(R.string.shared_preference_key), Context.MODE_PRIVATE);

        long currentVersion = getVersionCode();
        long foundVersion = settings.getLong(getString(R.string.last_installed_version_code), -1);

        Log.d(getString(R.string.shared_preference_key), "version: " + currentVersion + " | " + foundVersion);

        if (currentVersion != foundVersion)
        {
            SharedPreferences.Editor editor = settings.edit();
            // clear() empties every key in this preferences file, not only the version code.
            editor.clear().apply(); // clear the old values

            editor.putLong(getString(R.string.last_installed_version_code), currentVersion);
            editor.commit();  // apply changes

            return true;
        }

        return false;
    }

    private long getVersionCode()
    {
        // Kept apart from the -1 default above, so a failed lookup still counts as a version
        // change.
        long versionCode = -100;

        try
        {
            PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);

            versionCode = packageInfo.getLongVersionCode();

        }
        catch (PackageManager.NameNotFoundException e)
        {
            // the package isn't found, so assume a bad install or something similar
            e.printStackTrace();
        }

        return versionCode;
    }

    private long lastInstalledVersionCode()
    {
        // Reads the activity's own preferences file, not the shared_preference_key file that
        // requireClearCache writes.
        SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);

        return pref.getLong(getString(R.string.last_installed_version_code), -1);
    }

    private NotificationChannel SetupNotificationChannel()
    {
        final String CHANNEL_ID = getString(R.string.notification_channel_id);
        final String CHANNEL_NAME = getString(R.string.notification_channel_name);
        final String CHANNEL_DESCRIPTION = getString(R.string.notification_channel_desc);

        // create the main notification channel
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);

        // add the description
        channel.setDescription(CHANNEL_DESCRIPTION);

        return channel;
    }

    /**
     * Only replaces slashes, so a/b.pdf becomes a-b.pdf; other characters pass through unchanged.
     */
    private String ConvertToFilenameFriendlyString(String inputPath)
    {
        // todo remove invalid values

        return inputPath.replace("/", "-");
    }

    private void trimCache(Context context) {
        // The check skips cases where the cache directory is missing or is not a directory.
        File dir = context.getCacheDir();
        if (dir != null && dir.isDirectory()) {
            deleteDir(dir);
        }
    }

    /**
     * Deletes depth first and stops at the first child that cannot be removed, returning false and
     * leaving that directory in place. Files and emptied directories are removed by the final
     * delete.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        return dir.delete();
    }
}
