/*
 * Maps the key events of ACTION_MEDIA_BUTTON broadcasts to PlayerService's static controls, acting
 * on key down only. Play, pause and toggle are followed by a play/pause refresh broadcast. Next
 * and previous first disable the notification's buttons, then move the player, then send the
 * playback refresh broadcast. Other keys and other actions are ignored.
 */
package com.brarolix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.brarolix.extras.NotificationHandler;
import com.brarolix.services.PlayerService;

/**
 * Takes the media button key events (headset, lock screen) and drives PlayerService as the
 * notification buttons do, with the same refresh broadcasts.
 */
public class LockScreenMusic extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the media button action is handled, so any other broadcast routed here does
        // nothing.
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        // A broadcast without a key event is dropped instead of failing.
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // A press sends a down and an up event: acting on the down alone keeps it one action.
        if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
            return;
        }

        switch (event.getKeyCode()) {
            // The single headset button is treated as play/pause.
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                PlayerService.togglePlayPause();
                context.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                PlayerService.playSong();
                context.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                PlayerService.pause();
                context.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                NotificationHandler.disableButtons();
                PlayerService.next();
                context.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_REPRO));
                break;
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                NotificationHandler.disableButtons();
                PlayerService.previous();
                context.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_REPRO));
                break;
        }
    }
}
