/*
 * Turns notification button presses into static PlayerService calls, then broadcasts a refresh
 * action so listeners can redraw. Play, pause and close send the play-pause refresh; next and
 * previous disable the notification buttons before skipping and send the repro refresh instead.
 */
package com.brarolix.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarolix.extras.NotificationHandler;
import com.brarolix.services.PlayerService;

public class NotificationButtons extends BroadcastReceiver {

    public static final String BROADCAST_ACTION_REFRESH_REPRO = "com.brarolix.action.UPDATE_REPRO";
    public static final String BROADCAST_ACTION_REFRESH_PLAY_PAUSE = "com.brarolix.action.UPDATE_PLAY_PAUSE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Actions other than the five listed fall through the switch and do nothing.
        switch (intent.getAction()) {
            case "com.brarolix.notification.PLAY":
                PlayerService.playSong();

                context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case "com.brarolix.notification.PAUSE":
                PlayerService.pause();

                context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case "com.brarolix.notification.CLOSE":
                PlayerService.pause();
                // Close pauses and removes the notification but leaves the service and the loaded
                // song in place.
                NotificationHandler.delete();

                context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                break;
            case "com.brarolix.notification.NEXT":
                // The buttons are disabled first, while next() starts only an asynchronous load of
                // the following song.
                NotificationHandler.disableButtons();
                PlayerService.next();

                context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));
                break;
            case "com.brarolix.notification.PREVIOUS":
                NotificationHandler.disableButtons();
                PlayerService.previous();

                context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));
                break;
        }
    }
}
