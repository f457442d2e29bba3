/*
 * update rebuilds the whole notification from the stored song and service.isPlaying each time, so
 * setSong must come first or update does nothing. The same ID is used for foreground, notify and
 * cancel, so each post replaces the last.
 */
package unnamed;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.tornenor.main.R;
import com.tornenor.main.notification.NotificationStatusBarReceiver;
import com.tornenor.main.player.PlaybackService;

/**
 * The playing song's notification. Its prev / play-pause / next / close buttons are broadcasts to
 * NotificationStatusBarReceiver, naming the command in the extra "extra". While a song plays it
 * keeps the service in the foreground.
 */
public class PlaybackNotification {

    private static final int ID = 1001;
    private static final String CHANNEL = "playback";

    private final PlaybackService service;
    private final NotificationManager manager;
    private MusicItem song;

    public PlaybackNotification(PlaybackService service) {
        this.service = service;
        manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Before that, the channel name is ignored by the
        // builder.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL,
                    service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public void setSong(MusicItem song) {
        this.song = song;
    }

    public void update() {
        if (song == null) {
            return;
        }
        boolean playing = service.isPlaying();
        Notification notification = new NotificationCompat.Builder(service, CHANNEL)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(song.getName())
                .setContentText(song.getAuthor())
                .setOngoing(playing)
                .addAction(android.R.drawable.ic_media_previous, service.getString(R.string.str_notification_prev),
                        button("TYPE_PREV", 1))
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        service.getString(playing ? R.string.str_notification_pause : R.string.str_notification_play),
                        button("TYPE_PLAY_PAUSE", 2))
                .addAction(android.R.drawable.ic_media_next, service.getString(R.string.str_notification_next),
                        button("TYPE_NEXT", 3))
                .addAction(android.R.drawable.ic_menu_close_clear_cancel,
                        service.getString(R.string.str_notification_close), button("TYPE_CLOSE", 4))
                .build();
        // While playing, startForeground keeps the service from being stopped and posts the
        // notification.
        if (playing) {
            service.startForeground(ID, notification);
        } else {
            // stopForeground(false) leaves the notification up, and notify re-posts it.
            // setOngoing(false) lets the user dismiss it.
            service.stopForeground(false);
            manager.notify(ID, notification);
        }
    }

    public void cancel() {
        service.stopForeground(true);
        manager.cancel(ID);
    }

    /**
     * Each button gets its own request code. Intents that differ only in extras would otherwise
     * share one PendingIntent, and FLAG_UPDATE_CURRENT would overwrite the command.
     */
    private PendingIntent button(String command, int requestCode) {
        Intent intent = new Intent(service, NotificationStatusBarReceiver.class)
                .setAction("com.tornenor.main.NOTIFICATION_BUTTON")
                .putExtra("extra", command);
        return PendingIntent.getBroadcast(service, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
