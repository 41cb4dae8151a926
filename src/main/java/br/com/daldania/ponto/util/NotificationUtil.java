/*
 * Builds and posts the app's notification and sets up the Android 8+ channels it is posted to.
 * Each NotificationType maps to a channel id through its toString(), so on Android 8 or later
 * createNotificationChannels must have run before a notification of that type can appear. There
 * createChannel decides sound, vibration and importance, while the builder settings in
 * showNotification govern older releases. The public create overloads and the action factories all
 * feed showNotification, which posts under the fixed id R.drawable.ic_launcher, so each new
 * notification replaces the last and cancel removes it. createBackgroundServiceNotification
 * returns a notification for the background channel without posting it.
 */
package br.com.daldania.ponto.util;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationCompat.Action;
import androidx.core.app.NotificationCompat.WearableExtender;
import androidx.core.content.ContextCompat;

import br.com.daldania.ponto.R;
import br.com.daldania.ponto.activity.DeleteCheckpointNotificationActivity;
import br.com.daldania.ponto.activity.SaveCheckpointNotificationActivity;
import br.com.daldania.ponto.activity.UpdateCheckpointNotificationActivity;
import br.com.daldania.ponto.enums.NotificationType;
import br.com.daldania.ponto.model.Checkpoint;
import br.com.daldania.ponto.model.NotificationAction;
import br.com.daldania.ponto.receiver.WearableNotificationReceiver;

import java.util.ArrayList;
import java.util.List;

public class NotificationUtil {

    /**
     * Shared by both create overloads. normalActions and wearableActions may be null, and
     * useDefaultSound is false on the first attempt and true only on the single retry made after a
     * SecurityException.
     */
    @SuppressLint("NewApi")
    private static void showNotification(Context context, String title, String message, Intent intent, NotificationType notificationType, NotificationAction[] normalActions, NotificationAction[] wearableActions, boolean useDefaultSound) {
        Notification notification;
        // Request code 0 with FLAG_CANCEL_CURRENT cancels any earlier PendingIntent matching this
        // intent, so the tap target carries the extras of the newest notification.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        // The channel id is the type's toString(), matching the ids createChannel gives the
        // channels.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, notificationType.toString());

        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setContentTitle(title);
        // BigTextStyle lets a long message expand past one line; a null message skips the style
        // and leaves the content text empty.
        if (message != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }
        notificationBuilder.setContentText(message);
        notificationBuilder.setSmallIcon(R.drawable.ic_notification);
        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher));
        // Android reads this pattern in milliseconds, alternating wait and vibrate; createChannel
        // sets the same pattern for Android 8+.
        notificationBuilder.setVibrate(new long[]{100, 250, 100, 500});

        // Silent notices get no sound here. Other types use the sound chosen in Settings, or the
        // default sound on the retry path.
        if (notificationType != NotificationType.SILENT_NOTICE) {
            if (useDefaultSound) {
                notificationBuilder.setSound(Settings.getDefaultNotificationSound());
            } else {
                notificationBuilder.setSound(Settings.getNotificationSound());
            }
        }

        // Blue light on for 1000 ms and off for 1000 ms, repeating.
        notificationBuilder.setLights(Color.BLUE, 1000, 1000);
        notificationBuilder.setContentIntent(contentIntent);
        notificationBuilder.setColor(ContextCompat.getColor(context, R.color.primary));

        // Only ALARM and REMINDER are raised to high priority with a matching category; other
        // types keep the builder's default priority.
        if (notificationType == NotificationType.ALARM) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setCategory(Notification.CATEGORY_ALARM);
        } else if (notificationType == NotificationType.REMINDER) {
            notificationBuilder.setPriority(Notification.PRIORITY_HIGH);
            notificationBuilder.setCategory(Notification.CATEGORY_REMINDER);
        }

        // Actions are attached only from Jelly Bean on; older releases build through the
        // deprecated getNotification and get no actions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (normalActions != null) {
                for (NotificationAction action : normalActions) {
                    // From KitKat Watch on, each action is wrapped in an Action object; before
                    // that the icon, label and intent overload is used.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                        Action compat = new Action.Builder(action.getIconId(), action.getLabel(), action.getIntent()).build();
                        notificationBuilder.addAction(compat);
                    } else {
                        notificationBuilder.addAction(action.getIconId(), action.getLabel(), action.getIntent());
                    }
                }
            }
            // Wearable actions go into a WearableExtender, so a paired wearable shows them in
            // place of the normal actions; below KitKat Watch they are dropped.
            if (wearableActions != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                WearableExtender extender = new WearableExtender();
                for (NotificationAction action : wearableActions) {
                    Action compat = new Action.Builder(action.getIconId(), action.getLabel(), action.getIntent()).build();
                    extender.addAction(compat);
                }
                notificationBuilder.extend(extender);
            }
            notification = notificationBuilder.build();
        } else {
            //noinspection deprecation
            notification = notificationBuilder.getNotification();
        }

        // FLAG_INSISTENT makes the sound repeat until the user responds. It is set only for ALARM
        // and REMINDER, and only when the Settings option allows it.
        boolean isInsistent = notificationType == NotificationType.ALARM || notificationType == NotificationType.REMINDER;
        if (isInsistent && Settings.isNotificationInsistent()) {
            notification.flags |= Notification.FLAG_INSISTENT;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            try {
                // Because the id is fixed, every call replaces the notification currently shown,
                // and cancel(Context) removes it by the same id.
                notificationManager.notify(R.drawable.ic_launcher, notification);
            } catch (SecurityException e) {
                // A SecurityException is retried once with the default sound. The flag check stops
                // the recursion, and a failure on the retry is swallowed, so nothing is shown.
                if (!useDefaultSound) {
                    showNotification(context, title, message, intent, notificationType, normalActions, wearableActions, true);
                }
            }
        }
    }

    /**
     * Every channel starts at high importance and is then adjusted by type. Once a channel id
     * exists, Android keeps its sound, so a later change of the sound in Settings does not reach
     * it through this method.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    private static NotificationChannel createChannel(NotificationType notificationType, String channelName, String channelDescription) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel notificationChannel = new NotificationChannel(notificationType.toString(), channelName, importance);
        // The background-service channel gets no lights or vibration. Every other type gets the
        // blue light and the same vibration pattern that showNotification uses.
        if (notificationType != NotificationType.BACKGROUND_SERVICE) {
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 250, 100, 500});
        }
        if (channelDescription != null) {
            notificationChannel.setDescription(channelDescription);
        }
        // ALARM, AUTOMATIC and REMINDER channels take the user's sound, falling back to the
        // default when none is stored, and tag it as sonification for instant communication.
        if (notificationType == NotificationType.ALARM || notificationType == NotificationType.AUTOMATIC || notificationType == NotificationType.REMINDER) {
            Uri notificationSound = Settings.getNotificationSound();
            if (notificationSound == null) {
                notificationSound = Settings.getDefaultNotificationSound();
            }
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                    .build();
            notificationChannel.setSound(notificationSound, audioAttributes);
        } else if (notificationType == NotificationType.SILENT_NOTICE) {
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        } else if (notificationType == NotificationType.BACKGROUND_SERVICE) {
            notificationChannel.setShowBadge(false);
            notificationChannel.setImportance(NotificationManager.IMPORTANCE_LOW);
        }
        return notificationChannel;
    }

    /**
     * Removes the notification posted by showNotification, which always uses this same id.
     */
    public static void cancel(Context context) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.cancel(R.drawable.ic_launcher);
        }
    }

    /**
     * Posts a notification with no action buttons, trying the user's sound first.
     */
    public static void create(Context context, String title, String message, Intent intent, NotificationType notificationType) {
        showNotification(context, title, message, intent, notificationType, null, null, false);
    }

    /**
     * Creates the channels first because the returned notification is bound to the
     * background-service channel. Tapping it opens the system settings screen for that channel.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public static Notification createBackgroundServiceNotification(Context context) {
        createNotificationChannels(context);
        // These action and extra keys are the literal values the system channel-settings screen
        // reads. They name this app's package and the background channel id.
        Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
        intent.putExtra("android.provider.extra.APP_PACKAGE", context.getPackageName());
        intent.putExtra("android.provider.extra.CHANNEL_ID", NotificationType.BACKGROUND_SERVICE.toString());
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        // Built from the application context, and setShowWhen(false) hides the timestamp.
        return new NotificationCompat.Builder(context.getApplicationContext(), NotificationType.BACKGROUND_SERVICE.toString())
                .setContentTitle(context.getString(R.string.backgroundService))
                .setSmallIcon(R.drawable.ic_notification)
                .setContentIntent(contentIntent)
                .setShowWhen(false)
                .build();
    }

    /**
     * Registers all five channels in one call and does nothing below Android 8, where channels do
     * not exist. Repeat calls reuse the same ids instead of adding channels.
     */
    public static void createNotificationChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        List<NotificationChannel> notificationChannels = new ArrayList<>();
        notificationChannels.add(createChannel(NotificationType.ALARM, context.getString(R.string.inputAndOutputNotifications), context.getString(R.string.inputAndOutputNotificationsDescription)));
        notificationChannels.add(createChannel(NotificationType.AUTOMATIC, context.getString(R.string.automaticNotifications), context.getString(R.string.automaticNotificationsDescription)));
        notificationChannels.add(createChannel(NotificationType.SILENT_NOTICE, context.getString(R.string.silenceNotifications), context.getString(R.string.silenceNotificationsDescription)));
        notificationChannels.add(createChannel(NotificationType.REMINDER, context.getString(R.string.reminders), context.getString(R.string.remindersDescription)));
        notificationChannels.add(createChannel(NotificationType.BACKGROUND_SERVICE, context.getString(R.string.backgroundService), context.getString(R.string.backgroundServiceDescription)));

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannels(notificationChannels);
        }
    }

    /**
     * Edit and erase buttons for a notification about a checkpoint. Both intents carry the
     * checkpoint under the extra key checkpoint.
     */
    public static NotificationAction[] getNormalActionsForEdit(Context context, Checkpoint checkpoint) {
        Intent editIntent = new Intent(context, UpdateCheckpointNotificationActivity.class);
        editIntent.putExtra("checkpoint", checkpoint);
        Intent deleteIntent = new Intent(context, DeleteCheckpointNotificationActivity.class);
        deleteIntent.putExtra("checkpoint", checkpoint);
        // Both PendingIntents use request code 0 but target different activities, so they stay
        // distinct. FLAG_CANCEL_CURRENT replaces the earlier one for the same activity, and since
        // each new notification replaces the last, only the current buttons need to stay valid.
        return new NotificationAction[]{
                new NotificationAction(R.drawable.ic_notification_edit, context.getString(R.string.edit), PendingIntent.getActivity(context, 0, editIntent, PendingIntent.FLAG_CANCEL_CURRENT)),
                new NotificationAction(R.drawable.ic_notification_delete, context.getString(R.string.erase), PendingIntent.getActivity(context, 0, deleteIntent, PendingIntent.FLAG_CANCEL_CURRENT))
        };
    }

    /**
     * A single clock-in action for the phone, opening SaveCheckpointNotificationActivity with no
     * extras.
     */
    public static NotificationAction[] getNormalActionsForRegisterNow(Context context) {
        Intent intent = new Intent(context, SaveCheckpointNotificationActivity.class);
        return new NotificationAction[]{
                new NotificationAction(R.drawable.ic_notification_ok, context.getString(R.string.clockinNow), PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        };
    }

    /**
     * The wearable counterpart sends a broadcast to WearableNotificationReceiver instead of
     * opening an activity; pass it as wearableActions.
     */
    public static NotificationAction[] getWearableActionsForRegisterNow(Context context) {
        Intent intent = new Intent(context, WearableNotificationReceiver.class);
        return new NotificationAction[]{
                new NotificationAction(R.drawable.ic_notification_ok, context.getString(R.string.clockinNow), PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
        };
    }

    /**
     * Posts with optional action buttons for the phone and for a wearable; either array may be
     * null.
     */
    public static void create(Context context, String title, String message, Intent intent, NotificationType notificationType, NotificationAction[] normalActions, NotificationAction[] wearableActions) {
        showNotification(context, title, message, intent, notificationType, normalActions, wearableActions, false);
    }
}
