/*
 * Builds and posts one custom-layout notification per call. It picks the sound, icon and channel
 * from the channel name: DeliveryInfo, Chat or anything else. The view shows the title, the
 * message and a randomly chosen promotional footer. Tapping the notification opens log_in. On
 * Android O and later, a high-importance channel is created before posting. Each instance holds
 * only the context from its constructor; the builder and manager are rebuilt on every call.
 */
package com.garlaren.efs_market;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.Random;

class NotificationHelper
{

    /**
     * DeliveryInfo appends "10005", giving "1000410005". All other channel names share "10004", so
     * Chat and Information post to one channel.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10004";

    private NotificationManager mNotificationManager;
    private NotificationCompat.Builder mBuilder;
    private Context mContext;


    public NotificationHelper(Context context)
    {
        mContext = context;
    }


    /**
     * Shows notification with the default sound and vibration and onclick release the notification.
     */
    public void createNotification(String title, final String message,String channel_name)
    {
        try {
            Globals globvar = Globals.getInstance();

            // Open log_in on notification click
            Intent intent = new Intent(mContext, log_in.class);
            // The PendingIntent below uses request code 0 with FLAG_UPDATE_CURRENT, so every
            // notification shares one PendingIntent whose intent is replaced on each call.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            // Create PendingIntent
            PendingIntent pIntent = PendingIntent.getActivity(mContext, 0, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT);

            // Create Notification
            String noteadd[] = new String[] {"A Smarter Way To Shop","Price Guarentee","Pay Cash On Delivery","Shop from markets near by",
                    "Fastest checkout ever","Live order tracking and support"};
            String notenote[] = new String[] {"It's so easy. There is no need to call. Only Select, Confirm & Receive.",
                    "Quick Cart is a totally FREE application Prices are absolutely like store prices. No Additional Cost",
                    "Items you order are paid only once received.","QUICK CART is the easiest way to shop your daily needs and groceries in just a few clicks straight from your mobile!",
                    "Save your most used addresses to place orders even faster. See your entire order history","Track your order status with real-time notifications; rely on our express delivery \u2013 your order will always reach you before promised time"};
            Random rand = new Random();
            // Both arrays have six entries, so the index lies in 0..5 and pairs a headline with
            // its matching text.
            int randomNum = rand.nextInt(noteadd.length);
            // The first pair is the fallback if the indexed pick throws.
            String underfooternote = noteadd[0] + "\n" + notenote[0];
            try{
                underfooternote = noteadd[randomNum] + "\n" + notenote[randomNum];
            } catch(Exception exc){}
            Log.d("Rock", "underfooternote");
            Uri notsound;
            if (channel_name.equals("DeliveryInfo")) {
                // Delivery updates use the alarm sound.
                notsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            } else {
                notsound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            // DeliveryInfo gets ic_effort, Chat gets chatcolor, and any other name gets notbell.
            int imageid = channel_name.equals("DeliveryInfo") ? R.drawable.ic_effort : R.drawable.notbell;
            if (channel_name.equals("Chat")) {
                imageid = R.drawable.chatcolor;
            }
            // The same RemoteViews serves as both the collapsed and the expanded layout.
            RemoteViews remoteViews = new RemoteViews(mContext.getPackageName() , R.layout.custompush);
            remoteViews.setImageViewResource(R.id.image,imageid);
            remoteViews.setTextViewText(R.id.footer , underfooternote);
            remoteViews.setTextViewText(R.id.title , title);
            remoteViews.setTextViewText(R.id.text , message);
            mBuilder = new NotificationCompat.Builder(mContext);
            mBuilder.setSmallIcon(R.drawable.es_notif);
            // Auto-cancel removes the notification once it is tapped. The sound set here applies
            // below Android O; from O on, the channel's settings govern.
            mBuilder.setAutoCancel(true)
                    .setCustomContentView(remoteViews)
                   .setCustomBigContentView(remoteViews)
                .setContentIntent(pIntent)
                    .setSound(notsound);

            mNotificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelid = NOTIFICATION_CHANNEL_ID;
                if (channel_name.equals("DeliveryInfo")) {
                    channelid += "10005";
                }
                // The channel name passed in is the label users see for the channel in system
                // settings.
                NotificationChannel notificationChannel = new NotificationChannel(channelid, channel_name, NotificationManager.IMPORTANCE_HIGH);
                notificationChannel.enableLights(true);
                notificationChannel.setLightColor(Color.RED);
                notificationChannel.enableVibration(true);

                AudioAttributes att = new AudioAttributes.Builder().setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                        .setUsage(channel_name.equals("DeliveryInfo")?AudioAttributes.USAGE_ALARM:AudioAttributes.USAGE_NOTIFICATION).build();

                // Only the DeliveryInfo channel gets the alarm sound with alarm usage; other
                // channels keep the default sound.
                if (channel_name.equals("DeliveryInfo")) {
                    notificationChannel.setSound(notsound, att);
                }

                mBuilder.setChannelId(channelid);
                mNotificationManager.createNotificationChannel(notificationChannel);
            }
            // The fixed id 0 means each new notification replaces the one shown before. Exceptions
            // are swallowed, so a failure shows nothing and reaches no caller.
            mNotificationManager.notify(0, mBuilder.build());
        } catch (Exception exc){}
    }
}
