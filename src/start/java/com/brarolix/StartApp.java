/*
 * Robolectric run with ApiServer over stubs/data that waits for ActivityMain to show the songs and
 * prints the rows or the status text. It then taps the first row, starts PlayerService with the
 * intent the tap produced, advances the main looper past preparation and the first progress
 * report, and prints the player panel.
 */
package com.brarolix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarolix.services.PlayerService;
import com.brarolix.stubs.ApiServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Paths;

/**
 * The start: runs the app in its host, Robolectric, with the API stand-in of stubs/ up, and prints
 * what ActivityMain's screen shows, then what it shows once the first song is tapped.
 * Run it with: mvn -B -ntp -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        ApiServer server = new ApiServer(Paths.get("stubs/data"));
        server.useAsProxy();
        // The audio device: a song prepares in 300 ms and lasts four minutes.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(240000, 300));
        try {
            ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
            ListView list = activity.findViewById(R.id.songs_list);
            TextView status = activity.findViewById(R.id.songs_status);
            // Polls every 50 ms for up to 10 s and stops once rows appear or the status hides; the
            // sleep gives Volley's threads time, and idle runs what they posted to the main
            // looper.
            for (int waited = 0; waited < 10000 && list.getChildCount() == 0 && status.getVisibility() == View.VISIBLE; waited += 50) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A status that is still shown means the load failed or had not finished in time, and
            // its text says which.
            if (status.getVisibility() == View.VISIBLE) {
                System.out.println(status.getText());
            }
            for (int i = 0; i < list.getChildCount(); i++) {
                System.out.println(((TextView) list.getChildAt(i).findViewById(R.id.song_title)).getText());
            }
            if (list.getChildCount() == 0) {
                return;
            }

            // Goes through the list's click listener, which is ActivityMain.play(0).
            list.performItemClick(list.getChildAt(0), 0, 0);
            // The system starts the service that the tap asked for.
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            // Robolectric doesn't run started services by itself, so the service is created and
            // given its command here, with flags 0 and start id 1.
            Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1);
            // Prepared at 300 ms, first progress at 1300 ms; time moves in two steps, as covers
            // still arrive from Volley's threads.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1000));
            System.out.println("Player: " + ((TextView) activity.findViewById(R.id.player_song)).getText()
                    + " [" + ((TextView) activity.findViewById(R.id.player_play_pause)).getText() + "]");
        } finally {
            // Stopped in finally, so the server also goes down on an early return or a failure.
            server.stop();
        }
    }
}
