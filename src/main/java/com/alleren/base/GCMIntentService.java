/*
 * Handles the push library's callbacks. Registration results keep or drop the registration id in
 * AllerenApp._settings. Each message goes through onMessage, which records that pushes arrive,
 * starts the syncs its keys ask for and hands any text to showNotification. showNotification picks
 * the screen a tap opens and posts the notification, creating its channel first where the platform
 * needs one.
 */
package com.alleren.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.alleren.base.activities.Home;
import com.alleren.base.activities.numbers.ConversationsContact;
import com.alleren.base.services.DataService;
import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * Receives the push registration and the push messages (keys in Constants.NOTIFICATIONS). The
 * registration id is kept as pref GCM_Token, which the sign-out (DELETE /sessions/<token>) and
 * Home (Mixpanel's push id) read.
 */
public class GCMIntentService extends GCMBaseIntentService implements Constants {

    private static final String TAG = GCMIntentService.class.getName();
    private static final String CHANNEL = "events";

    public GCMIntentService() {
        super(GCM_SENDER_ID);
    }

    @Override
    protected void onRegistered(Context context, String registrationId) {
        Log.i(TAG, "Registered for push messages.");
        AllerenApp._settings.edit().putString("GCM_Token", registrationId).commit();
        // The stored id is what later readers of GCM_Token get; GCMRegistrar's
        // registered-on-server flag is set at once, with no server call here.
        GCMRegistrar.setRegisteredOnServer(context, true);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
        AllerenApp._settings.edit().remove("GCM_Token").commit();
        GCMRegistrar.setRegisteredOnServer(context, false);
    }

    @Override
    protected void onError(Context context, String errorId) {
        Log.e(TAG, "Push registration failed: " + errorId);
    }

    /**
     * Any push that arrives shows that pushes reach the device, which is what the ping of
     * AllerenApp.checkNotificationEnabled waits for. A message about a number (a text, call or
     * voicemail) syncs the events and, with the "notification" setting on, shows its text; an
     * expiry level syncs the numbers; credits or a referral sync the account's balance.
     */
    @Override
    protected void onMessage(Context context, Intent intent) {
        // Set before the checks below, so a push with no extras, or one that comes while signed
        // out, still counts as arrived.
        AllerenApp.isNotificationEnabled = true;

        Bundle data = intent.getExtras();
        if (data == null || !AllerenApp.isAuthorized()) {
            return;
        }

        // Each key is tested on its own, so one push can start several syncs: a push with both a
        // number and credits starts the event sync and the account thread.
        if (data.getString(NOTIFICATIONS.NUMBER) != null) {
            context.startService(new Intent(context, DataService.class)
                    .putExtra(DataService.COMMAND, DataService.COMMAND_SYNCHRONIZE_EVENTS));
        }
        if (data.getString(NOTIFICATIONS.EXPIRY_LEVEL) != null) {
            context.startService(new Intent(context, DataService.class)
                    .putExtra(DataService.COMMAND, DataService.COMMAND_SYNCHRONIZE_NUMBERS));
        }
        if (data.getString(NOTIFICATIONS.CREDITS) != null || data.getString(NOTIFICATIONS.REFERAL) != null) {
            new DataService.SynchronizeAccountsThread(context).start();
        }

        String text = data.getString(NOTIFICATIONS.TEXT);
        // A missing "notification" setting reads as true, so notifications show until the user
        // turns them off.
        if (text != null && AllerenApp._settings.getBoolean("notification", true)) {
            showNotification(context, data, text);
        }
    }

    private void showNotification(Context context, Bundle data, String text) {
        String number = data.getString(NOTIFICATIONS.NUMBER), otherNumber = data.getString(NOTIFICATIONS.OTHER_NUMBER);
        // The conversation opens only when both numbers are present; a push missing either one
        // opens Home instead.
        Intent open = number != null && otherNumber != null
                ? new Intent(context, ConversationsContact.class).putExtra(XTRAS.NUMBER, number)
                        .putExtra(XTRAS.OTHER_NUMBER, otherNumber).putExtra(XTRAS.FROM_NOTIFICATION, true)
                : new Intent(context, Home.class);
        // The intent starts from a notification, outside any activity, so it needs NEW_TASK;
        // CLEAR_TOP drops the screens above an existing instance of the target.
        open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        // From API 26 a notification needs a channel; creating it again on every push is allowed
        // and leaves an existing channel in place.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL);
        } else {
            builder = new Notification.Builder(context);
        }
        builder.setSmallIcon(R.drawable.app_icon)
                .setContentTitle(otherNumber != null ? otherNumber : context.getString(R.string.app_name))
                .setContentText(text)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // The id is the other number's hash, so a new push from the same number replaces its
        // earlier notification, while every push without one shares id 0 and replaces the last of
        // those.
        manager.notify(otherNumber != null ? otherNumber.hashCode() : 0, builder.build());
    }
}
