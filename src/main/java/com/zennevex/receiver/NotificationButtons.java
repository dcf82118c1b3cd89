/*
 * Turns taps on the playback notification's buttons into calls on the static controls of
 * PlayerService, chosen by the intent's action string. After each call it broadcasts a refresh
 * action so other components can redraw. Play, pause and close send the play/pause refresh; next
 * and previous send the track refresh. Any other action is ignored.
 */
package com.zennevex.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brarolix.extras.NotificationHandler;
import com.zennevex.services.PlayerService;

/**
 * Receptor de eventos de los botones del Service de la Notificación.
 * 
 */
public class NotificationButtons extends BroadcastReceiver {

	/**
	 * Sent after next or previous, when the loaded track has changed rather than only its
	 * play/pause state.
	 */
	public static final String BROADCAST_ACTION_REFRESH_REPRO = "com.zennevex.action.UPDATE_REPRO";
	public static final String BROADCAST_ACTION_REFRESH_PLAY_PAUSE = "com.zennevex.action.UPDATE_PLAY_PAUSE";
	
	@Override
	public void onReceive(Context context, Intent intent) {

		switch (intent.getAction()) {
		case "com.zennevex.notification.CLOSE":

			PlayerService.pause();
			// Close pauses first, so playback stops before the notification is removed.
			NotificationHandler.delete();

			context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));

			break;

		case "com.zennevex.notification.PLAY":

			PlayerService.playSong();

			context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));

			break;
		case "com.zennevex.notification.PAUSE":

			PlayerService.pause();

			context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));

			break;
		case "com.zennevex.notification.NEXT":

			// The buttons are disabled before next() starts loading the new track asynchronously
			// through prepareAsync.
			NotificationHandler.disableButtons();
			PlayerService.next();

			context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));

			break;
		case "com.zennevex.notification.PREVIOUS":

			NotificationHandler.disableButtons();
			PlayerService.previous();

			context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));

			break;
		default:
			break;
		}
	}

}
