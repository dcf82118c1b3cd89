/*
 * Gives each player test a fresh Robolectric run. setUpPlayer clears the static state that
 * PlayerService and Config keep between tests and makes every media source prepare in 100 ms.
 * start builds the service and sends one start command, and idle moves the main looper's clock so
 * posted work comes due. stopPlayer destroys any service still running. The player and the
 * lock-screen client are read from PlayerService's private static fields by reflection.
 */
package com.brarolix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.brarolix.extras.Config;
import com.brarolix.extras.NotificationHandler;
import com.brarolix.extras.RemoteControlClientCompat;
import com.brarolix.pojo.Song;
import com.brarolix.services.PlayerService;
import com.brarolix.widget.WDGMusicWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays the system's part around the app: starts PlayerService with a list, moves time, presses
 * what the user sees, and reads what the notification, the widget and the lock screen show.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = WidgetHost.class)
public abstract class PlayerTestBase {

    /**
     * Base of every song and cover URL in songs(). Tests compare data sources against it.
     */
    static final String CDN = "http://cdn.audiostream.example/artists/";
    /**
     * Every song lasts one minute. The value is the shadow's duration and, as text, each Song's
     * duration.
     */
    static final int SONG_MS = 60000;

    Application app;
    /**
     * Null when no service is running. destroy() clears it so stopPlayer does not destroy the
     * service twice.
     */
    private ServiceController<PlayerService> service;

    @Before
    public void setUpPlayer() {
        app = RuntimeEnvironment.getApplication();
        // A new process: the player's state is static.
        PlayerService.songList = null;
        PlayerService.isPlaying = false;
        PlayerService.isPrepared = false;
        // Config's list and position are static too. They are reset to an empty list and -1 so no
        // earlier test's index remains.
        Config.mCurrentData = new ArrayList<>();
        Config.mCurrentPosition = -1;
        Config.playerShufleActive = false;
        // The audio device: every song prepares in 100 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(SONG_MS, 100));
    }

    @After
    public void stopPlayer() {
        if (service != null) {
            service.destroy();
        }
    }

    /** Song i of n: the second has no album. */
    static ArrayList<Song> songs(int n) {
        ArrayList<Song> list = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Arguments as used here: id, title, album, artist, cover URL, song URL and duration
            // in ms as text. i == 1 gives an empty album, so songs(3) has the albums "Album 0", ""
            // and "Album 2".
            list.add(new Song("" + i, "Song " + i, i == 1 ? "" : "Album " + i, "Artist " + i,
                    CDN + "cover" + i + ".png", CDN + "song" + i + ".mp3", "" + SONG_MS));
        }
        return list;
    }

    void start(ArrayList<Song> list, int index) {
        start(new Intent(app, PlayerService.class)
                .putExtra(Config.PLAYER_LIST, list)
                .putExtra(Config.PLAYER_CURRENT_INDEX, index));
    }

    /** Starts PlayerService as the system does with a start intent. */
    void start(Intent intent) {
        // create and startCommand(0, 1) run onCreate and onStartCommand synchronously. Anything
        // they post waits until idle.
        service = Robolectric.buildService(PlayerService.class, intent).create().startCommand(0, 1);
    }

    void destroy() {
        service.destroy();
        service = null;
    }

    static void idle(long ms) {
        // idleFor moves the paused main looper's clock ahead and runs every task due in that span,
        // delayed ones included. For example, idle(100) completes a 100 ms prepare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static MediaPlayer player() {
        // Reads the instance the service holds at the time of the call, so tests that keep it
        // across destroy must store it first.
        return ReflectionHelpers.getStaticField(PlayerService.class, "mPlayer");
    }

    AudioManager audioManager() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    /** The notification's big view as the status bar shows it, or null when there is none. */
    View notification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(NotificationHandler.NOTIFICATION_ID);
        // The big view is inflated into a throwaway FrameLayout so the test can read real
        // TextViews and their visibility.
        return notification == null ? null : notification.bigContentView.apply(app, new FrameLayout(app));
    }

    int addWidget() {
        // As on the system, a full update replaces the widget's views.
        shadowOf(AppWidgetManager.getInstance(app)).setAlwaysRecreateViewsDuringUpdate(true);
        // Creates one widget of WDGMusicWidget with its layout and returns its id, which
        // widget(id) later reads.
        return shadowOf(AppWidgetManager.getInstance(app)).createWidget(WDGMusicWidget.class, R.layout.wdgmusic_widget);
    }

    View widget(int id) {
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static boolean shown(View root, int id) {
        return root.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void click(View root, int id) {
        root.findViewById(id).performClick();
        // idle(0) runs what the click posted without moving time.
        idle(0);
    }

    /** The lock screen's metadata, keyed by MediaMetadataRetriever's keys as strings. */
    static Bundle lockScreen() {
        // The compat wrapper's underlying client keeps its last metadata in a private field, read
        // by reflection.
        return ReflectionHelpers.getField(remoteControlClient().getActualRemoteControlClient(), "mMetadata");
    }

    static int lockScreenState() {
        return ReflectionHelpers.getField(remoteControlClient().getActualRemoteControlClient(), "mPlaybackState");
    }

    private static RemoteControlClientCompat remoteControlClient() {
        return ReflectionHelpers.getStaticField(PlayerService.class, "mRemoteControlClientCompat");
    }

    List<String> broadcasts() {
        // Every broadcast action in send order, duplicates included, from the whole test.
        List<String> actions = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        return actions;
    }
}
