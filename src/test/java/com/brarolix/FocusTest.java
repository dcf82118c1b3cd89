/*
 * Drives PlayerService's audio-focus and phone-call handling through Robolectric shadows. Each
 * test starts a three-song list at index 0 and idles 100 ms so the first song prepares. It then
 * calls the captured focus listener, or changes the shadow call state, and checks the player's
 * volume and play state, the notification's play button and the broadcasts sent.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import com.brarolix.extras.Config;

import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;

public class FocusTest extends PlayerTestBase {

    @Test
    public void aFocusLossDucksOrPausesAndAGainRestoresTheVolume() {
        start(songs(3), 0);
        idle(100);
        // The last focus request is the one the service made on starting. Its listener is called
        // directly, as the system would call it when focus changes.
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audioManager()).getLastAudioFocusRequest();
        assertNotNull(request);
        assertEquals(AudioManager.STREAM_MUSIC, request.streamType);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertTrue(player().isPlaying());
        // Ducking must keep playback going at a left volume of exactly 0.1, since the delta is 0.
        assertEquals(0.1f, shadowOf(player()).getLeftVolume(), 0f);

        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player()).getLeftVolume(), 0f);

        // A transient loss must pause playback, bring the play button back on the notification and
        // broadcast a play/pause refresh.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(player().isPlaying());
        assertTrue(shown(notification(), R.id.not_play));
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_REFRESH_PLAY_PAUSE));
    }

    @Test
    public void aRingingCallPausesAndItsEndDoesNotRestart() {
        start(songs(3), 0);
        idle(100);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "555");
        // Checked without an idle, so the pause must follow the call-state change synchronously.
        assertFalse(player().isPlaying());
        assertTrue(shown(notification(), R.id.not_play));

        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // This idle gives any posted restart time to run, so the next assertion shows that none
        // happens once the call ends.
        idle(100);
        assertFalse(player().isPlaying());
    }
}
