package com.garlaren.efs_market;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Cancels the notification whose id is passed in the intent, then closes itself.
 */
public class NotificationActivity extends Activity
{

    public static final String NOTIFICATION_ID = "NOTIFICATION_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The window is closed right after the cancel, so nothing is ever shown.
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // If the extra is missing, -1 is passed to cancel.
        notificationManager.cancel(getIntent().getIntExtra(NOTIFICATION_ID, -1));
        this.finish();
    }

    /**
     * Builds the tap action that opens this activity to cancel notification notificationId.
     */
    public static PendingIntent getDismissIntent(int notificationId, Context context) {
        Intent intent = new Intent(context, NotificationActivity.class);
        intent.putExtra(NOTIFICATION_ID, notificationId);
        // The notification id is the request code, so each notification keeps its own
        // PendingIntent and the id it carries.
        return PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
