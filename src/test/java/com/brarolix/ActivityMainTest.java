/*
 * Robolectric checks of ActivityMain against the data in stubs/data: the song list and its covers,
 * the load error, the player panel following a tapped song, and the panel opened from the
 * notification and from the widget. Each test builds its own server and screen through open, and
 * stopScreen tears both down afterwards.
 */
package com.brarolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.brarolix.extras.Config;
import com.brarolix.extras.NotificationHandler;
import com.brarolix.extras.Utils;
import com.brarolix.stubs.ApiServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

public class ActivityMainTest extends PlayerTestBase {

    private ApiServer server;
    private ActivityController<ActivityMain> screen;

    @After
    public void stopScreen() {
        if (screen != null) {
            // Destroying the screen runs onDestroy, which unregisters the player receiver and
            // stops the request queue before the server goes away.
            screen.destroy();
        }
        server.stop();
    }

    private ActivityMain open(Path data, Intent intent) throws Exception {
        // The server comes first because setup runs onCreate, whose loadSongs sends the request at
        // once.
        server = new ApiServer(data);
        server.useAsProxy();
        screen = Robolectric.buildActivity(ActivityMain.class, intent).setup();
        return screen.get();
    }

    private ActivityMain openWithSongs() throws Exception {
        ActivityMain activity = open(Paths.get("stubs/data"), null);
        ListView list = activity.findViewById(R.id.songs_list);
        // The data holds three songs, so three rows mean the response was applied.
        waitFor(() -> list.getChildCount() == 3);
        return activity;
    }

    /** Volley answers on its own threads: lets the main looper deliver until the condition holds. */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int waited = 0; !condition.getAsBoolean(); waited += 20) {
            // The budget counts only sleep time, 20 ms per round, so the wait fails after 500
            // rounds.
            assertTrue("timed out", waited < 10000);
            Thread.sleep(20);
            idle(0);
        }
    }

    @Test
    public void showsTheTopSongsAndKeepsTheirCoversForThePlayer() throws Exception {
        ActivityMain activity = openWithSongs();
        ListView list = activity.findViewById(R.id.songs_list);

        assertEquals("Morning Light - The Lanterns", text(list.getChildAt(0), R.id.song_title));
        assertEquals("Harbour Road - Mila Stone", text(list.getChildAt(1), R.id.song_title));
        assertEquals("Paper Planes - North Avenue", text(list.getChildAt(2), R.id.song_title));
        assertFalse(shown(activity.findViewById(android.R.id.content), R.id.songs_status));

        String cover = CDN + "lanterns.png";
        // The row's NetworkImageView fetched lanterns.png through Volley, so once its bytes reach
        // the disk cache, getBitmapFormUrl returns the 40-wide cover and not the 64-wide default
        // drawable.
        waitFor(() -> Utils.getBitmapFormUrl(app, cover, R.drawable.ic_default_img_1).getWidth() == 40);
        // A URL that was never requested has no cache entry and falls back to the default
        // drawable.
        assertEquals(64, Utils.getBitmapFormUrl(app, CDN + "unknown.png", R.drawable.ic_default_img_1).getWidth());
    }

    @Test
    public void aFailedLoadSaysSo() throws Exception {
        // An empty data folder gives the server nothing to answer with, so loadSongs ends on an
        // error path.
        ActivityMain activity = open(Files.createTempDirectory("empty"), null);
        View content = activity.findViewById(android.R.id.content);

        waitFor(() -> text(content, R.id.songs_status).equals("The top songs could not be loaded."));
        assertEquals(0, ((ListView) activity.findViewById(R.id.songs_list)).getChildCount());
    }

    @Test
    public void tappingASongPlaysItAndThePanelFollowsThePlayer() throws Exception {
        ActivityMain activity = openWithSongs();
        View content = activity.findViewById(android.R.id.content);
        ListView list = activity.findViewById(R.id.songs_list);

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent started = shadowOf(app).getNextStartedService();
        // play keeps the intent it starts in Config.serviceIntent, so the started intent must
        // equal it.
        assertEquals(Config.serviceIntent, started);
        assertEquals(1, started.getIntExtra(Config.PLAYER_CURRENT_INDEX, -1));
        // The panel shows the tapped song before the service has run, through play's direct
        // showSong call.
        assertTrue(shown(content, R.id.player_panel));
        assertEquals("Harbour Road - Mila Stone", text(content, R.id.player_song));

        start(started);
        // Prepared at 100 ms, first progress at 1100 ms: Volley's threads post meanwhile, so time
        // moves in two steps, each ending with its due tasks run.
        idle(100);
        idle(1000);
        assertEquals(DataSource.toDataSource(CDN + "mila-stone/harbour-road.mp3"), shadowOf(player()).getDataSource());
        assertEquals("Pause", text(content, R.id.player_play_pause));
        ProgressBar progress = activity.findViewById(R.id.player_progress);
        // Max and progress come from the extras of a PLAYER_SERVICE_UPDATE broadcast, set in
        // mPlayerReceiver.
        assertEquals(187000, progress.getMax());
        assertEquals(1000, progress.getProgress());

        // The click toggles the player and redraws the label at once, without a broadcast.
        click(content, R.id.player_play_pause);
        assertFalse(player().isPlaying());
        assertEquals("Play", text(content, R.id.player_play_pause));

        click(content, R.id.player_shuffle);
        assertTrue(Config.playerShufleActive);
    }

    @Test
    public void theNotificationAndWidgetOpenThePanelOnTheCurrentSong() throws Exception {
        int widget = addWidget();
        start(songs(3), 2);
        idle(100);
        ActivityMain activity = open(Paths.get("stubs/data"), null);
        View content = activity.findViewById(android.R.id.content);
        // onCreate calls refreshPanel only for an intent with SHOWBIGPLAYER set, and this one has
        // none, so the playing song isn't shown yet.
        assertFalse(shown(content, R.id.player_panel));

        // Tapped while the screen runs: the notification's intent reaches it again.
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // newIntent runs onNewIntent, whose showBigPlayer redraws the panel from Config's current
        // list at index 2.
        screen.newIntent(shadowOf(shadowOf(notifications).getNotification(NotificationHandler.NOTIFICATION_ID).contentIntent).getSavedIntent());
        assertTrue(shown(content, R.id.player_panel));
        assertEquals("Song 2 - Artist 2", text(content, R.id.player_song));
        screen.destroy();

        click(widget(widget), R.id.widget_container);
        // The widget's tap starts the activity, and Robolectric only records that start, so the
        // screen is built here from the recorded intent.
        screen = Robolectric.buildActivity(ActivityMain.class, shadowOf(app).getNextStartedActivity()).setup();
        content = screen.get().findViewById(android.R.id.content);
        assertTrue(shown(content, R.id.player_panel));
        assertEquals("Pause", text(content, R.id.player_play_pause));

        click(widget(widget), R.id.widget_btn_pause);
        // No click reaches the activity here, so the label changes through a player broadcast
        // caught by mPlayerReceiver.
        assertEquals("Play", text(content, R.id.player_play_pause));
    }
}
