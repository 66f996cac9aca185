package au.com.talmezo.www.myhub;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void startRegistersTheDownloadChannelAndLoadsTheHomeSite()
    {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        NotificationManager manager = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = manager.getNotificationChannel(activity.getString(R.string.notification_channel_id));
        assertEquals(activity.getString(R.string.notification_channel_name), channel.getName().toString());
        assertEquals(activity.getString(R.string.notification_channel_desc), channel.getDescription());

        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(activity.getString(R.string.hub24_url), shadowOf(webView).getLastLoadedUrl());
    }
}
