/*
 * Handles each pushed message in two steps. First it confirms receipt to the server through the
 * push client. Then it posts a notification whose title is the app name and whose text is the
 * message text; tapping it opens MainActivity and clears it. On Android O and later it first
 * creates the "push" channel and attaches the notification to it. The message id is used as the
 * notification id, so a later message with the same id replaces the earlier notification.
 */
package com.cytafen.kongressapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.jalvafen.LPGCMService;
import com.jalvafen.LPPushClient;
import com.jalvafen.rpc.model.LPMessage;

/**
 * The app's push receiver: tells the server that a message arrived and shows its text as a
 * notification that opens the app.
 */
public class GCMIntentService extends LPGCMService
{
    private static final String CHANNEL_ID = "push";

    @Override
    protected void onMessage(Context ctx, LPMessage message)
    {
        // PushClientTest checks this confirmation: one shown message raises today's opened count
        // on the server to 1.
        LPPushClient.getInstance().notifyMessageHasBeenReceived(ctx, message);

        String appName = ctx.getString(R.string.app_name);
        NotificationManager manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The platform requires a mutability flag on pending intents from Android 12 on.
        // FLAG_IMMUTABLE also keeps the fixed MainActivity intent unchanged.
        PendingIntent openApp = PendingIntent.getActivity(ctx, 0, new Intent(ctx, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = new Notification.Builder(ctx)
                .setSmallIcon(R.drawable.icon)
                .setContentTitle(appName)
                .setContentText(message.getContent())
                .setContentIntent(openApp)
                .setAutoCancel(true);
        // Notification channels exist only from API 26, and on those versions a notification
        // without a channel is not shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder.setChannelId(CHANNEL_ID);
        }
        // An unset message id is 0, so all messages without an id share one notification slot.
        manager.notify(message.getMessageId(), builder.build());
    }
}
