/*
 * Downloads one URL into a file under a given folder while keeping a progress notification up to
 * date, and reports success as a boolean. The constructor's notification manager, cookie manager,
 * context and channel id are shared by all calls. DownloadFile opens the connection with the
 * WebView's cookies for that URL, streams the body to disk, and rebuilds the notification through
 * BuildProgressNotification and SendNotification at the start, about every two seconds while
 * reading, and at the end. On any exception the notification is cancelled and false is returned.
 */
package au.com.talmezo.www.myhub;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;

public class FileDownloadExecutor {
    private NotificationManager _notifyManager;
    private CookieManager _cookieManager;
    private Context _context;
    private String _notificationChannelId;

    public FileDownloadExecutor(NotificationManager notifyManager, CookieManager cookieManager, Context context, String notificationChannelId) {
        _notifyManager = notifyManager;
        _cookieManager = cookieManager;
        _context = context;
        _notificationChannelId = notificationChannelId;
    }

    /**
     * Blocks until the whole body is read, so call it off the main thread. totalSize is only used
     * to work out the percentage. Returns false when the download fails.
     */
    public boolean DownloadFile(String url, String location, String filename, int notificationId, String downloadMimeType, long totalSize) {

        InputStream input;
        OutputStream output = null;
        File file = null;

        try {

            URL fileUrl = new URL(url);

            File dir = new File(location);
            if (!dir.exists()) {
                dir.mkdirs();
            }

            file = new File(dir, filename);
            // Canonicalising both paths resolves "..", so a filename such as "../x" under /d gives
            // /x, which fails the "/d/" prefix test; the appended separator also stops a sibling
            // folder like /d2 from passing.
            if (!file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                throw new IOException("File name resolves outside the download folder: " + filename);
            }

            HttpURLConnection connection = (HttpURLConnection) fileUrl.openConnection();

            // The cookie comes from the WebView's CookieManager for this exact URL, so the
            // download carries the same session as the app's web pages.
            connection.setRequestProperty("Cookie", GetCookieFromAppCookieManager(fileUrl));

            // Progress 0 makes the bar indeterminate until the first timed update.
            Notification notification = BuildProgressNotification(_notificationChannelId, filename, "", 0, file, downloadMimeType);

            SendNotification(notificationId, notification);

            LocalDateTime lastTime = LocalDateTime.now();

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);

            // The chunk size is read from the integer resource file_buffer_size.
            byte[] buffer = new byte[_context.getResources().getInteger(R.integer.file_buffer_size)];

            long downloaded = 0;
            int count;

            while ((count = input.read(buffer)) != -1) {
                downloaded += count;
                output.write(buffer, 0, count);

                // The double division keeps precision; e.g. 512 of 2048 bytes gives 25. If
                // totalSize is 0 the result is Infinity and the cast yields Integer.MAX_VALUE.
                int percentage = (int)(downloaded * 100.0 / totalSize);

                LocalDateTime now = LocalDateTime.now();

                Log.d("debug", String.format("Second diff: %d", ChronoUnit.SECONDS.between(lastTime, now)));

                // Only update the progress notification after more than a second has passed
                if (ChronoUnit.SECONDS.between(lastTime, now) > 1) {
                    // SECONDS.between truncates, so "> 1" needs two whole seconds: from
                    // 10:00:00.5, 10:00:02.4 gives 1 and no update, while 10:00:02.5 gives 2.
                    notification = BuildProgressNotification(_notificationChannelId, filename, "", percentage, file, downloadMimeType);
                    SendNotification(notificationId, notification);
                    lastTime = LocalDateTime.now();
                }
            }

            // Progress 100 switches the notification to its finished, dismissible form.
            notification = BuildProgressNotification(_notificationChannelId, filename, "Download complete.", 100, file, downloadMimeType);
            SendNotification(notificationId, notification);

            output.flush();
            output.close();
            input.close();

            connection.disconnect();

            return true;

        } catch (Exception e) {
            e.printStackTrace();

            // Take down the progress notification and the part of the file that was written.
            _notifyManager.cancel(notificationId);
            // A non-null output means the FileOutputStream was created, so a file exists on disk;
            // failures before that point leave no file to remove.
            if (output != null) {
                file.delete();
            }

            return false;
        }
    }

    private String GetCookieFromAppCookieManager(URL url) throws MalformedURLException {
        return _cookieManager == null ? null : _cookieManager.getCookie(url.toString());
    }

    private void SendNotification(int notificationId, Notification notification) {
        // BuildProgressNotification returns null under the same condition, so this early return
        // keeps a null notification away from notify.
        if (_context == null) {
            return;
        }

        try {
            _notifyManager.notify(notificationId, notification);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Notification BuildProgressNotification(String notificationChannelId, String filename, String messageText, int progress, File downloadedFile, String downloadMimeType) {
        if (_context == null) {
            return null;
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context, notificationChannelId);
        builder.setContentTitle(filename);
        builder.setAutoCancel(false)
                .setSmallIcon(R.mipmap.hub_launcher)
                .setProgress(100, progress, progress <= 0)
                .setContentText(messageText)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setSilent(true);

        // Ongoing, low-priority and silent suit the running download; at completion the
        // notification can be swiped away and may sound.
        if (progress == 100) {
            builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
            builder.setOngoing(false);
            builder.setSilent(false);
        }

        Intent fileIntent = new Intent(Intent.ACTION_VIEW);
        // The authority is the package name plus ".provider", which must match a FileProvider
        // declared for the app; the read grant lets the viewing app open the file.
        Uri path = FileProvider.getUriForFile(_context, _context.getApplicationContext().getPackageName() + ".provider", downloadedFile);
        fileIntent.setDataAndType(path, downloadMimeType);
        fileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        PendingIntent fileDownloadIntent = PendingIntent.getActivity(_context, 0, fileIntent, PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(fileDownloadIntent);

        return builder.build();
    }
}
