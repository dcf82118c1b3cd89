/*
 * Checks PlayerService's playback through PlayerTestBase. A test starts a song list, then advances
 * the main looper with idle so that due events run: the 100 ms preparation, the one-second
 * progress updates, scheduled errors and the 20-second prepare timeout. It then reads the player's
 * shadow, Config's static position, toasts, broadcasts and the notification, widget and
 * lock-screen views. Some tests replace the shadow's media info for one data source to make a song
 * end early, fail or never prepare.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.view.View;

import com.brarolix.extras.Config;
import com.brarolix.services.PlayerService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

public class PlaybackTest extends PlayerTestBase {

    private static String title(Bundle metadata) {
        // The lock-screen bundle is keyed by the retriever's int keys turned into strings, so the
        // title is read under "" + METADATA_KEY_TITLE.
        return metadata.getString("" + MediaMetadataRetriever.METADATA_KEY_TITLE);
    }

    @Test
    public void startPlaysTheChosenSongOnNotificationWidgetAndLockScreen() {
        int widget = addWidget();
        start(songs(3), 2);

        // Before the looper runs, the song is not yet prepared: not playing, with the loading
        // views shown and the widget's pause button hidden.
        assertFalse(PlayerService.isPlaying);
        assertTrue(shown(notification(), R.id.not_loading_song));
        assertTrue(shown(widget(widget), R.id.widget_loading_song));
        assertFalse(shown(widget(widget), R.id.widget_btn_pause));

        // 100 ms is the default prepare time set in the base class, so the song is playing
        // afterwards.
        idle(100);
        assertTrue(player().isPlaying());
        assertEquals(DataSource.toDataSource(CDN + "song2.mp3"), shadowOf(player()).getDataSource());
        View notification = notification();
        assertEquals("Song 2", text(notification, R.id.not_song));
        assertEquals("Artist 2", text(notification, R.id.not_artist));
        assertEquals("Album 2", text(notification, R.id.not_album));
        assertTrue(shown(notification, R.id.not_pause));
        assertFalse(shown(notification, R.id.not_loading_song));
        assertEquals("Song 2", text(widget(widget), R.id.widget_song));
        // The widget joins artist and album with " - ".
        assertEquals("Artist 2 - Album 2", text(widget(widget), R.id.widget_artist));
        assertTrue(shown(widget(widget), R.id.widget_btn_pause));
        Bundle lockScreen = lockScreen();
        assertEquals("Song 2", title(lockScreen));
        assertEquals("Artist 2", lockScreen.getString("" + MediaMetadataRetriever.METADATA_KEY_ARTIST));
        assertEquals("Album 2", lockScreen.getString("" + MediaMetadataRetriever.METADATA_KEY_ALBUM));
        assertEquals(RemoteControlClient.PLAYSTATE_PLAYING, lockScreenState());
    }

    @Test
    public void anEmptyAlbumIsHiddenInTheNotificationAndLeftOutOnTheWidget() {
        int widget = addWidget();
        // Index 1 is the song whose album is empty in songs(). The checks come without an idle, on
        // the views drawn by the start itself.
        start(songs(3), 1);

        assertFalse(shown(notification(), R.id.not_album));
        assertEquals("Artist 1", text(widget(widget), R.id.widget_artist));
    }

    @Test
    public void progressIsBroadcastEachSecondWithTheBufferedPosition() {
        start(songs(3), 0);
        idle(100);
        // The device reports half of the song buffered.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player(), "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player(), 50);
        idle(1000);

        Intent update = null;
        // Keeps the last update broadcast. If none was sent, update stays null and the next line
        // throws.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (Config.PLAYER_SERVICE_UPDATE.equals(intent.getAction())) {
                update = intent;
            }
        }
        assertEquals(1000, update.getIntExtra(Config.CURRENT_DURATION, -1));
        assertEquals(SONG_MS, update.getIntExtra(Config.CURRENT_TOTAL_DURATION, -1));
        // Buffering is expected in ms: 50 percent of SONG_MS 60000 gives 30000.
        assertEquals(SONG_MS / 2, update.getIntExtra(Config.CURRENT_BUFFERING, -1));
    }

    @Test
    public void theEndOfTheLastSongWrapsToTheFirstEvenWithShuffle() {
        Config.playerShufleActive = true;
        // Every song now lasts 1000 ms and prepares in 100 ms. Started at the last index, the song
        // ends at 100 + 1000 = 1100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 100));
        start(songs(3), 2);
        idle(1100);

        // The position must wrap from 2 to 0, not be picked at random, although shuffle is on. The
        // next song then plays after another 100 ms prepare.
        assertEquals(0, Config.mCurrentPosition);
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_FINISH));
        idle(100);
        assertEquals("Song 0", text(notification(), R.id.not_song));
        assertTrue(player().isPlaying());
    }

    @Test
    public void aPlayerErrorMovesToTheNextSong() {
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(SONG_MS, 100);
        // The error fires 500 ms into song0's playback. With the 100 ms prepare, that is 600 ms
        // after start, within the 700 ms idle.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CDN + "song0.mp3"), broken);
        start(songs(3), 0);
        idle(700);

        // The toast must name both the "what" and the "extra" code, each on its own line.
        assertEquals("Error:\nMEDIA_ERROR_UNKNOWN\nMEDIA_ERROR_IO", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Config.mCurrentPosition);
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_FINISH));
        idle(100);
        assertTrue(player().isPlaying());
        assertEquals("Song 1", text(notification(), R.id.not_song));
    }

    @Test
    public void aSongNotPreparedIn20SecondsIsSkipped() {
        // A preparation delay of -1 makes the shadow never finish preparing song0, so only the
        // service's own timeout can move on.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CDN + "song0.mp3"), new ShadowMediaPlayer.MediaInfo(SONG_MS, -1));
        start(songs(3), 0);
        // At 19900 ms the song is still current. The next 100 ms reach 20000 ms, when the skip
        // must occur.
        idle(19900);
        assertEquals(0, Config.mCurrentPosition);

        idle(100);
        assertEquals("SONG: ERROR_TIMED_OUT", ShadowToast.getTextOfLatestToast());
        assertEquals(1, Config.mCurrentPosition);
        assertTrue(broadcasts().contains(Config.PLAYER_SERVICE_FINISH));
        idle(100);
        assertTrue(player().isPlaying());
    }

    @Test
    public void playIndexShowsTheNewSongEverywhere() {
        int widget = addWidget();
        start(songs(3), 0);
        idle(100);

        PlayerService.play(2);
        // The switch to index 2 needs another 100 ms prepare before the player, notification,
        // widget and lock screen all show the new song.
        idle(100);
        assertEquals(DataSource.toDataSource(CDN + "song2.mp3"), shadowOf(player()).getDataSource());
        assertEquals("Song 2", text(notification(), R.id.not_song));
        assertEquals("Song 2", text(widget(widget), R.id.widget_song));
        assertEquals("Song 2", title(lockScreen()));
    }

    @Test
    public void previousStopsAtTheFirstSong() {
        start(songs(3), 1);
        // From index 1, previous goes to 0, and a second call at 0 stays there. Both are checked
        // before any idle, so the position must change synchronously.
        PlayerService.previous();
        assertEquals(0, Config.mCurrentPosition);
        PlayerService.previous();
        assertEquals(0, Config.mCurrentPosition);
        idle(100);
        assertEquals(DataSource.toDataSource(CDN + "song0.mp3"), shadowOf(player()).getDataSource());
    }

    @Test
    public void destroyReleasesThePlayerAndRemovesNotificationAndWidgetSong() {
        int widget = addWidget();
        start(songs(3), 0);
        idle(100);
        // Destroyed while the next song still prepares.
        PlayerService.next();
        // The instance is kept so its state can still be read after destroy.
        MediaPlayer player = player();

        destroy();
        // END is the shadow's state after release.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertNull(notification());
        assertEquals("", text(widget(widget), R.id.widget_song));
        assertTrue(shown(widget(widget), R.id.widget_btn_play_disabled));
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // LISTEN_NONE shows that the call-state listener was removed.
        assertEquals(PhoneStateListener.LISTEN_NONE, shadowOf(telephony).getEventFlags());
        // Counts the broadcasts, then idles past the 20-second prepare timeout. No new broadcast
        // and no timeout toast may appear, so no timer or update outlives destroy.
        int sent = broadcasts().size();
        idle(20000);
        assertEquals(sent, broadcasts().size());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theSecondServiceTreeMovesThePositionWaitsForPreparationAndStopsItsTimer() {
        // A second PlayerService class in another package, built on its own controller. It shares
        // Config's static position with the first.
        ServiceController<com.zennevex.services.PlayerService> other = Robolectric.buildService(com.zennevex.services.PlayerService.class,
                new Intent().putExtra(Config.PLAYER_LIST, songs(3)).putExtra(Config.PLAYER_CURRENT_INDEX, 0)).create().startCommand(0, 1);
        idle(100);
        com.zennevex.services.PlayerService.play(2);
        assertEquals(2, Config.mCurrentPosition);

        MediaPlayer player = ReflectionHelpers.getStaticField(com.zennevex.services.PlayerService.class, "mPlayer");
        // EMULATE makes the shadow answer calls made in the wrong state as a real player would, by
        // invoking the error listener rather than throwing.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        // The toggle comes while song 2 still prepares. idle(0) runs whatever it posted, and the
        // position must stay 2 rather than an error moving it on.
        com.zennevex.services.PlayerService.togglePlayPause();
        idle(0);
        assertEquals(2, Config.mCurrentPosition);

        other.destroy();
        // Idling 20 s after destroy must produce no timeout toast, so this service's timer is
        // stopped too.
        idle(20000);
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyListPlaysNothing() {
        start(songs(0), 0);
        // Even past the 20-second timeout, nothing may play: the player stays IDLE with no data
        // source and no notification is posted.
        idle(20100);

        assertFalse(PlayerService.isPlaying);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
        assertNull(notification());
    }
}
