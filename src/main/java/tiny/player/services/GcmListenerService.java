/*
 * Handles incoming push messages: reads type, title, text, url and image_url from the data bundle
 * and, for type "appadv", posts a notification whose tap opens the given URL with campaign
 * parameters appended. Type "remoteaction" is accepted but does nothing, and any other or missing
 * type is ignored.
 */
package tiny.player.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import tiny.player.R;
import tiny.player.utils.Helpers;

public class GcmListenerService extends com.google.android.gms.gcm.GcmListenerService {
    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String type = data.getString("type");
        String title = data.getString("title");
        String text = data.getString("text");
        String url = data.getString("url");
        String imageUrl = data.getString("image_url");


        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Type: " + type);
        Log.d(TAG, "Title: " + title);

        // A switch on a null String throws NullPointerException, so messages without a type are
        // skipped here.
        if(type != null)
        switch (type) {
            case "appadv":
                sendAdNoti(title, text, url, imageUrl);
                break;
            case "remoteaction":
                break;
        }
    }

    private void sendAdNoti(String title, String messageBody, String url, String imgUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Append campaign tracking parameters to the target URL
        String trackedUrl = url + "&referrer=utm_source=" + getApplicationContext().getPackageName() + "&utm_campaign=notification";
        Log.d(TAG, "trackedUrl: " + trackedUrl);
        intent.setData(Uri.parse(trackedUrl));
        // CLEAR_TOP together with SINGLE_TOP reuses a matching activity already at the top instead
        // of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // FLAG_ONE_SHOT lets this pending intent be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 1 , intent,
                PendingIntent.FLAG_ONE_SHOT);

        // The large icon is fetched from imgUrl synchronously, before the notification is built.
        Bitmap icon = Helpers.getBitmapFromURL(imgUrl);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mail)
                .setContentTitle(title)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setLargeIcon(icon);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // A random ID lets several ad notifications show side by side instead of replacing each
        // other; if two draws match, the later notification replaces the earlier one.
        int rand = Helpers.randInt(1, 9999);
        notificationManager.notify(rand /* ID of notification */, notificationBuilder.build());
    }


}
