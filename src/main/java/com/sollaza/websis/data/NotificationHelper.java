/*
 * Builds and posts a notification from a title, message, sub-message, target intent and optional
 * picture URL, following the user's notification, sound and vibration preferences.
 * showNotification picks a big-picture notification when the URL looks valid and the image
 * downloads, and a big-text notification otherwise. It also loads the static preferences field
 * that both show methods read, so they must only be reached through it. The image download is a
 * blocking network call, so when a picture URL is given, showNotification must run off the main
 * thread.
 */
package com.sollaza.websis.data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Patterns;

import com.sollaza.websis.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper {

    /**
     * Static, so it is shared by all instances and reassigned on every showNotification call.
     */
    private static SharedPreferences preferences;
    private final Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    /**
     * Display a notification with the given data.
     *
     * @param intent        The intent to be set for the pending intent
     * @param picture_url   The url of the picture
     */
    public void showNotification(String title, String message, String sub_message, Intent intent, String picture_url) {

        // An empty or null message shows nothing and leaves the intent untouched.
        if (!TextUtils.isEmpty(message)) {

            int smallIcon = R.drawable.websis;
            int largeIcon = R.mipmap.ic_launcher;
            Uri sound = null;

            // CLEAR_TOP together with SINGLE_TOP delivers the intent to an existing instance of
            // the target activity instead of stacking a new copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent, so only
            // the newest notification keeps a live tap target.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
            preferences = PreferenceManager.getDefaultSharedPreferences(context);

            boolean sound_pref = preferences.getBoolean(context.getString(R.string.key_sound), true);

            // Notifications are on by default. When they are turned off, nothing is posted.
            if (preferences.getBoolean(context.getString(R.string.key_notifications), true)) {

                // The sound stays null when disabled, and setSound(null) posts the notification
                // without a sound.
                if (sound_pref) {
                    sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                }

                if (!TextUtils.isEmpty(picture_url)) {

                    // Beyond being non-empty, the URL must be longer than four characters and
                    // match Patterns.WEB_URL. Any failed check falls back to the text
                    // notification.
                    if (!picture_url.isEmpty() && picture_url.length() > 4 && Patterns.WEB_URL.matcher(picture_url).matches()) {

                        Bitmap bitmap = downloadBitmap(picture_url);

                        if (bitmap != null) {
                            showBigPictureNotification(bitmap, notificationBuilder, smallIcon, largeIcon, title, message, sub_message, pendingIntent, sound);
                        } else {
                            showSimpleNotification(notificationBuilder, smallIcon, largeIcon, title, message, sub_message, pendingIntent, sound);
                        }
                    } else {
                        showSimpleNotification(notificationBuilder, smallIcon, largeIcon, title, message, sub_message, pendingIntent, sound);
                    }

                } else {
                    showSimpleNotification(notificationBuilder, smallIcon, largeIcon, title, message, sub_message, pendingIntent, sound);
                }

            }
        }
    }

    /**
     * Returns null on an IOException or when the stream cannot be decoded as an image; the caller
     * then falls back to text.
     */
    private Bitmap downloadBitmap(String url) {
        Bitmap bitmap = null;

        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            try {
                con.setDoInput(true);
                con.connect();
                InputStream input = con.getInputStream();
                bitmap = BitmapFactory.decodeStream(input);
                input.close();
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    /**
     * The parameters are shifted against the caller's arguments: contentTitle receives the
     * message, and message receives the sub-message.
     */
    private void showBigPictureNotification(Bitmap bitmap, NotificationCompat.Builder notificationBuilder, int smallIcon, int largeIcon, String title, String contentTitle, String message, PendingIntent pendingIntent, Uri sound) {

        boolean vibration = preferences.getBoolean(context.getString(R.string.key_vibration), true);
        // The pattern, in milliseconds, is: wait 0, vibrate 250, pause 250, vibrate 250. When
        // vibration is off, null sets no pattern.
        long[] pattern = vibration ? new long[]{0, 250, 250, 250} : null;

        NotificationCompat.BigPictureStyle imgStyle = new NotificationCompat.BigPictureStyle();
        imgStyle.setBigContentTitle(title).setSummaryText(contentTitle).bigPicture(bitmap);

        // The lights blink 1000 ms on and 1000 ms off. The notification is posted with id 101, so
        // it replaces the previous picture notification but not a text one, which uses id 100.
        Notification notification = notificationBuilder
                .setTicker(title)
                .setAutoCancel(true)
                .setLights(Color.argb(0xFF, 0x33, 0x98, 0xDB), 1000, 1000)
                .setContentTitle(title)
                .setSubText(message)
                .setContentIntent(pendingIntent)
                .setSound(sound)
                .setVibrate(pattern)
                .setStyle(imgStyle)
                .setWhen(0L)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setContentText(contentTitle)
                .setColor(ContextCompat.getColor(context, R.color.blue_500))
                .build();

        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(101, notification);
    }

    private void showSimpleNotification(NotificationCompat.Builder notificationBuilder, int smallIcon, int largeIcon, String title, String message, String sub_message, PendingIntent pendingIntent, Uri sound) {

        boolean vibration = preferences.getBoolean(context.getString(R.string.key_vibration), true);
        long[] pattern = vibration ? new long[]{0, 250, 250, 250} : null;

        // The big-text style shows the full message when expanded, while setContentText shows the
        // collapsed line.
        NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().setBigContentTitle(title).bigText(message);

        NotificationCompat.Builder builder = notificationBuilder.setTicker(title)
                .setAutoCancel(true)
                .setLights(Color.argb(0xFF, 0x33, 0x98, 0xDB), 1000, 1000)
                .setContentTitle(title)
                .setContentIntent(pendingIntent)
                .setSound(sound)
                .setSubText(sub_message)
                .setStyle(textStyle)
                .setVibrate(pattern)
                .setWhen(0L)
                .setSmallIcon(smallIcon)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), largeIcon))
                .setColor(ContextCompat.getColor(context, R.color.blue_500))
                .setContentText(message);

        // Priority is only applied on Jelly Bean and later
        Notification notification = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? builder.setPriority(NotificationCompat.PRIORITY_HIGH) : builder).build();

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 100 means each text notification replaces the previous text one.
        notificationManager.notify(100, notification);
    }
}
