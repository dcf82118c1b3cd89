/*
 * Robolectric checks that the notification buttons, the home screen widget and the media keys all
 * drive PlayerService, and that the notification, the widget, the lock screen state and the
 * refresh broadcasts follow. Each test starts the service on a three-song list at a chosen index
 * and lets 100 ms pass so the song is prepared before any control is used.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.brarolix.extras.Config;
import com.brarolix.services.PlayerService;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ControlsTest extends PlayerTestBase {

    private void key(int action, int keyCode) {
        // Sends the key as an ACTION_MEDIA_BUTTON broadcast carrying a KeyEvent, the form
        // LockScreenMusic reads.
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, keyCode)));
        idle(0);
    }

    private void press(int keyCode) {
        // A real press sends both events, and only the down acts, so each press must change the
        // player exactly once.
        key(KeyEvent.ACTION_DOWN, keyCode);
        key(KeyEvent.ACTION_UP, keyCode);
    }

    @Test
    public void notificationButtonsDriveThePlayer() {
        int widget = addWidget();
        start(songs(3), 1);
        idle(100);

        click(notification(), R.id.not_pause);
        assertFalse(PlayerService.isPlaying);
        assertFalse(player().isPlaying());
        assertTrue(shown(notification(), R.id.not_play));
        assertTrue(shown(widget(widget), R.id.widget_btn_play_normal));
        // The lock screen's remote control reports paused as well.
        assertEquals(RemoteControlClient.PLAYSTATE_PAUSED, lockScreenState());
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_REFRESH_PLAY_PAUSE));

        click(notification(), R.id.not_play);
        assertTrue(player().isPlaying());
        assertTrue(shown(notification(), R.id.not_pause));

        click(notification(), R.id.not_next);
        assertEquals(2, Config.mCurrentPosition);
        // Right after next, the notification shows its loading state until the new song prepares,
        // which the idle(100) below allows.
        assertTrue(shown(notification(), R.id.not_loading_song));
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_REFRESH_REPRO));
        idle(100);
        assertEquals("Song 2", text(notification(), R.id.not_song));

        click(notification(), R.id.not_prev);
        assertEquals(1, Config.mCurrentPosition);
        idle(100);

        // Close stops playback and removes the notification altogether.
        click(notification(), R.id.not_close);
        assertFalse(player().isPlaying());
        assertNull(notification());
    }

    @Test
    public void widgetButtonsDriveThePlayer() {
        int widget = addWidget();
        start(songs(3), 0);
        idle(100);

        click(widget(widget), R.id.widget_btn_pause);
        assertFalse(player().isPlaying());
        assertTrue(shown(notification(), R.id.not_play));
        assertTrue(shown(widget(widget), R.id.widget_btn_play_normal));

        click(widget(widget), R.id.widget_btn_play_normal);
        assertTrue(player().isPlaying());
        assertTrue(shown(widget(widget), R.id.widget_btn_pause));

        // The position moves from 0 to 1 and back, and the title follows only after the new song
        // has had 100 ms to prepare.
        click(widget(widget), R.id.widget_btn_next_normal);
        assertEquals(1, Config.mCurrentPosition);
        idle(100);
        assertEquals("Song 1", text(widget(widget), R.id.widget_song));

        click(widget(widget), R.id.widget_btn_prev_normal);
        assertEquals(0, Config.mCurrentPosition);
        idle(100);
        assertEquals("Song 0", text(widget(widget), R.id.widget_song));
    }

    @Test
    public void aWidgetUpdateShowsThePlayingSongAndClearsOtherwise() {
        int widget = addWidget();
        start(songs(3), 2);
        idle(100);

        PlayerService.pause();
        // A system widget update reads the player's current state: paused clears the title and
        // disables play, while playing shows the song and the pause button.
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        idle(0);
        assertEquals("", text(widget(widget), R.id.widget_song));
        assertTrue(shown(widget(widget), R.id.widget_btn_play_disabled));

        PlayerService.playSong();
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
        idle(0);
        assertEquals("Song 2", text(widget(widget), R.id.widget_song));
        assertTrue(shown(widget(widget), R.id.widget_btn_pause));
    }

    @Test
    public void mediaKeysDriveThePlayerOncePerPress() {
        start(songs(3), 0);
        idle(100);
        // As a device does, the player reports a call that its state doesn't allow as an error.
        shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);

        // Starting from playing, PLAY_PAUSE pauses, the headset hook resumes, and the PAUSE and
        // PLAY keys do what they say.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(player().isPlaying());
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_REFRESH_PLAY_PAUSE));
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        assertTrue(player().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(player().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(player().isPlaying());

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals(1, Config.mCurrentPosition);
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_REFRESH_REPRO));
        // Play while the next song still prepares waits for it, and skips nothing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        idle(100);
        // The index is still 1 after 100 ms, so the early play waited for preparation instead of
        // moving on.
        assertEquals(1, Config.mCurrentPosition);
        assertTrue(player().isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(0, Config.mCurrentPosition);
    }
}
