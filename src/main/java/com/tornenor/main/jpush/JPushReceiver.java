/*
 * Receives push SDK broadcasts, logs every extra, and turns custom messages into local
 * notifications whose tap opens PushSongActivity. Both the message path and the
 * notification-opened path parse the EXTRA JSON with Gson and share buildIntent, which sets a
 * target activity only when the JSON carries "uni_id". For a custom message, the device ringer
 * mode decides whether the notification vibrates and rings. Each posted notification gets a
 * time-derived id, so new messages usually stack rather than replace one another.
 */
package com.tornenor.main.jpush;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.tornenor.main.R;

import com.google.gson.JsonObject;
import com.google.gson.Gson;
import unnamed.PrefKeys;

public class JPushReceiver extends BroadcastReceiver {

    public static int defaultNotificationId = 4102;//通知栏标识

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle bundle = intent.getExtras();

        Log.d("JPushReceiver", "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + buildExtrasString(bundle));

        // Actions are matched as literal strings; any other action gets only the log line above.
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) {
            bundle.getString("cn.jpush.android.REGISTRATION_ID");
        } else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) {
            // Only custom messages are built into a notification here; NOTIFICATION_RECEIVED is
            // ignored below.
            showNotification(bundle, context);
        } else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) {
            // 不做处理
        } else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) {
            // A tap on a pushed notification goes straight to the target activity without building
            // a notification.
            handleNotificationOpened(bundle, context);
        } else if ("cn.jpush.android.intent.ACTION_RICHPUSH_CALLBACK".equals(intent.getAction())) {
            // 不做处理
        } else if ("cn.jpush.android.intent.CONNECTION".equals(intent.getAction())) {
            intent.getBooleanExtra("cn.jpush.android.CONNECTION_CHANGE", false);
        }
    }

    // 打印所有的 intent extra 数据
    private static String buildExtrasString(Bundle bundle) {
        StringBuilder sb = new StringBuilder();
        // Typed getters are needed because Bundle.getString returns null for a value stored as int
        // or boolean, so those two keys would otherwise log as null.
        for (String key : bundle.keySet()) {
            switch (key) {
                case "cn.jpush.android.NOTIFICATION_ID":
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getInt(key));
                    break;
                case "cn.jpush.android.CONNECTION_CHANGE":
                    sb.append("\nkey:").append(key).append(", value:").append(
                            bundle.getBoolean(key));
                    break;
                default:
                    sb.append("\nkey:").append(key).append(", value:").append(bundle.getString(key));
                    break;
            }
        }
        return sb.toString();
    }

    private void showNotification(Bundle bundle, Context ctx) {
        try {
            // The title comes from PrefKeys, and the message body serves as both the text and the
            // ticker.
            final String appName = PrefKeys.INSTANCE.getAppName();
            final String message = bundle.getString("cn.jpush.android.MESSAGE");
            Gson parser = new Gson();
            // A null or malformed EXTRA makes this parse or a later jsonMessage call throw, and
            // the catch at the end then drops the notification without showing anything.
            final JsonObject jsonMessage = parser.fromJson(bundle.getString("cn.jpush.android.EXTRA"), JsonObject.class);
            Bitmap icon = BitmapFactory.decodeResource(ctx.getResources(), R.mipmap.ic_launcher);
            NotificationCompat.Builder mBuilder;

            // On API 26+ the builder needs a channel id, and "default" must match the channel
            // created before notify.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mBuilder = new NotificationCompat.Builder(ctx, "default");
            } else {
                mBuilder = new NotificationCompat.Builder(ctx);
            }
            mBuilder.setContentTitle(appName)
                    .setContentText(message)
                    .setLargeIcon(icon)
                    .setSmallIcon(getNotificationIcon())
                    .setTicker(message)
                    .setAutoCancel(true)
                    .setOngoing(false);
            Intent resultIntent = buildIntent(jsonMessage, ctx);
            // A unique action makes each intent distinct under Intent.filterEquals, so
            // FLAG_UPDATE_CURRENT with the shared request code 1 does not overwrite the extras
            // behind an earlier notification.
            resultIntent.setAction(Long.toString(System.currentTimeMillis()));
            PendingIntent resultPendingIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 1, resultIntent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);

            Notification notification = mBuilder.build();
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // Both flags start true and are only narrowed by the ringer mode: silent clears both,
            // vibrate clears only the ring, and normal keeps both.
            boolean open_vibrate = "yes".equals("yes") || "yes".equals("");
            boolean open_ring = "yes".equals("yes") || "yes".equals("");
            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_SILENT:
                    Log.e("JPushReceiver", "RINGER_MODE_SILENT");
                    open_vibrate = false;
                    open_ring = false;
                    break;
                case AudioManager.RINGER_MODE_VIBRATE:
                    Log.e("JPushReceiver", "RINGER_MODE_VIBRATE");
                    open_ring = false;
                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    Log.e("JPushReceiver", "RINGER_MODE_NORMAL");
                    break;
            }
            if (open_vibrate) {
                // The pattern waits 1000 ms, vibrates for 200 ms, then pauses 1000 ms; on API 26+
                // the channel's settings govern sound and vibration instead of these fields.
                notification.vibrate = new long[]{1000, 200, 1000};
            }
            if (open_ring) {
                notification.sound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            } else {
                // Clearing the DEFAULT_SOUND bit keeps the system default sound from playing when
                // ringing is off.
                notification.defaults = notification.defaults & ~Notification.DEFAULT_SOUND;
            }
            if (jsonMessage.has("thumbnail")) {
                jsonMessage.get("thumbnail").getAsString();
            }

            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (null != nm) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel(
                            "default",
                            "Primary Channel",
                            NotificationManager.IMPORTANCE_DEFAULT);

                    // Creating a channel whose id already exists leaves its importance unchanged,
                    // so calling this on every message is harmless.
                    nm.createNotificationChannel(channel);
                }

                nm.notify(generateNotificationId(), notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int generateNotificationId() {
        // Keeps the digits from index 11 onward of the millisecond string; for a 13-digit value
        // that is the last two digits, so a value ending in 4587 gives id 87. Ids therefore fall
        // in 0–99, and two messages whose times share those digits replace each other.
        return (int) Long.parseLong(String.valueOf(System.currentTimeMillis()).substring(11));
    }

    /**
     * Without "uni_id" the intent has no component, which handleNotificationOpened uses as its
     * signal to stop; otherwise the id travels under the key from
     * PrefKeys.INSTANCE.getPushMusic().
     */
    private Intent buildIntent(JsonObject jsonMessage, Context context) {
        Intent intent = new Intent();
        if (jsonMessage.has("uni_id")) {
            String uni_id = jsonMessage.get("uni_id").getAsString();
            intent.putExtra(PrefKeys.INSTANCE.getPushMusic(), uni_id);
            intent.setClass(context, PushSongActivity.class);//跳转到播放歌曲的界面
        }
        return intent;
    }


    public static int getNotificationIcon() {
        return R.mipmap.ic_launcher;
    }

    private void handleNotificationOpened(Bundle bundle, Context ctx) {
        String extras = bundle.getString("cn.jpush.android.EXTRA");
        Gson parser = new Gson();
        JsonObject jsonMessage = parser.fromJson(extras, JsonObject.class);
        Intent newIntent = buildIntent(jsonMessage, ctx);
        if (newIntent.getComponent() == null) return; // no uni_id: nothing to open
        // NEW_TASK is required because a receiver's context is not an Activity; CLEAR_TOP with
        // SINGLE_TOP reuses a PushSongActivity already on top, which then gets onNewIntent.
        newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ctx.startActivity(newIntent);
    }

}
