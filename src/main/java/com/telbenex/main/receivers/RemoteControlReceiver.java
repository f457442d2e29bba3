package com.telbenex.main.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

import unnamed.SongPlayEvent;
import unnamed.bhb;

public class RemoteControlReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (KeyEvent.KEYCODE_MEDIA_PLAY == keyEvent.getKeyCode()) {
            }
        }

        // Fires when audio output is about to change, such as headphones being unplugged. It posts
        // a SongPlayEvent(true) through bhb.
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
            bhb.a().d(new SongPlayEvent(true));
        }
    }
}
