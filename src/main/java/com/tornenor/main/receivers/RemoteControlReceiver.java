/*
 * Reacts to system playback broadcasts: when audio output is about to become noisy, it pauses the
 * app's playback service if one exists, then posts a PlayStartEvent on the default EventBus so
 * subscribers hear of the change.
 */
package com.tornenor.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import com.tornenor.main.player.PlaybackService;

import org.greenrobot.eventbus.EventBus;

import unnamed.AppHelper;
import unnamed.PlayStartEvent;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()) {
            }
        }

        // Fires when audio output is about to change, such as headphones being unplugged. It
        // pauses playback and posts a PlayStartEvent(true).
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            PlaybackService service = AppHelper.get().getPlayService();
            // The service can be absent; pausing is then skipped, but the event below is still
            // posted.
            if (service != null) {
                service.pause();
            }
            EventBus.getDefault().post(new PlayStartEvent(true));
        }
    }
}
