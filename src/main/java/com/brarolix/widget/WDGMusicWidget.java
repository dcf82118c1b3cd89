/*
 * Drives a home-screen music widget for the app's player. Button taps come back as broadcasts to
 * onReceive, which calls static PlayerService controls and then sends a Config refresh broadcast.
 * Each static helper builds a fresh RemoteViews for the same layout. updateWidget and clear
 * replace the whole widget. loadSong, setPlay, setPause and startButtons only switch view
 * visibility through partial updates, so they depend on a full update having already set the text,
 * image and click handlers. updateWidget reads the shared Config.mCurrentData list at
 * Config.mCurrentPosition.
 */
package com.brarolix.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.brarolix.ActivityMain;
import com.brarolix.R;
import com.brarolix.extras.Config;
import com.brarolix.extras.NotificationHandler;
import com.brarolix.extras.Utils;
import com.brarolix.pojo.Song;
import com.brarolix.services.PlayerService;

public class WDGMusicWidget extends AppWidgetProvider {
    /**
     * Custom actions matched in onReceive; updateWidget attaches them to broadcast PendingIntents
     * aimed explicitly at this class.
     */
    public static final String WIDGET_ACTION_PLAY = "com.zennevex.widget.PLAY";
    public static final String WIDGET_ACTION_PAUSE = "com.zennevex.widget.PAUSE";
    public static final String WIDGET_ACTION_NEXT = "com.zennevex.widget.NEXT";
    public static final String WIDGET_ACTION_PREVIOUS = "com.zennevex.widget.PREVIOUS";
    /**
     * The platform's own update and enable action strings, so onReceive can handle them in the
     * same switch as the button actions.
     */
    public static final String WIDGET_ACTION_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";
    public static final String WIDGET_ACTION_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED";
    /**
     * Aliases of Config actions, sent after each control call so other listeners can redraw their
     * play/pause or track state.
     */
    public static final String BROADCAST_ACTION_REFRESH_PLAY_PAUSE = Config.PLAYER_SERVICE_REFRESH_PLAY_PAUSE;
    public static final String BROADCAST_ACTION_REFRESH_REPRO = Config.PLAYER_SERVICE_REFRESH_REPRO;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        Log.d("Here", "Updated");
    }

    @Override
    public void onEnabled(Context context) {
        clear(context);
        super.onEnabled(context);
    }

    @Override
    public void onDisabled(Context context) {
        Log.d("Here", "Disabled");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            switch (intent.getAction()) {
                case WIDGET_ACTION_ENABLED:
                    clear(context);
                    break;
                case WIDGET_ACTION_UPDATE:
                    // Order matters here: updateWidget ends in loadSong, which shows the loading
                    // indicator, and setPlay then hides it and shows the pause button. When
                    // nothing is playing, the widget is blanked instead.
                    if (PlayerService.isPlaying) {
                        updateWidget(context);
                        setPlay(context);
                    } else {
                        clear(context);
                    }
                    break;
                case WIDGET_ACTION_PLAY:
                    PlayerService.playSong();
                    context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                    break;
                case WIDGET_ACTION_PAUSE:
                    PlayerService.pause();
                    context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
                    break;
                case WIDGET_ACTION_NEXT:
                    // Notification buttons are disabled before the track change, and the broadcast
                    // that follows signals that the playback state should be refreshed.
                    NotificationHandler.disableButtons();
                    PlayerService.next();
                    context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));
                    break;
                case WIDGET_ACTION_PREVIOUS:
                    NotificationHandler.disableButtons();
                    PlayerService.previous();
                    context.sendBroadcast(new Intent(BROADCAST_ACTION_REFRESH_REPRO));
                    break;
            }
        }
    }

    public static void updateWidget(Context context) {
        // Precondition: mCurrentPosition must be a valid index into mCurrentData, otherwise get
        // throws.
        Song mSong = Config.mCurrentData.get(Config.mCurrentPosition);
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setTextViewText(R.id.widget_song, mSong.getSong());
        String album = mSong.getAlbum();
        // For example, artist "Ann" with album "Blue" gives "Ann - Blue"; a null or empty album
        // gives just "Ann".
        if (album != null && album.length() != 0) {
            album = " - " + album;
        } else {
            album = "";
        }
        remoteView.setTextViewText(R.id.widget_artist, mSong.getArtist() + album);
        // Loads the cover from the song's image URL; the default drawable id is passed to Utils as
        // the fallback.
        remoteView.setImageViewBitmap(R.id.widget_image, Utils.getBitmapFormUrl(context, mSong.getImage(), R.drawable.ic_default_img_1));
        Intent intent = new Intent(context, ActivityMain.class);
        intent.putExtra(Config.SHOWBIGPLAYER, true);
        // CLEAR_TOP with SINGLE_TOP brings an existing ActivityMain to the front rather than
        // stacking a new one. Request code 1 with FLAG_UPDATE_CURRENT keeps this PendingIntent
        // apart from the request code 0 one in clear and refreshes its SHOWBIGPLAYER extra.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteView.setOnClickPendingIntent(R.id.widget_container, pendingIntent);
        // All four button broadcasts share request code 0 but carry different actions, so the
        // system treats them as distinct PendingIntents.
        remoteView.setOnClickPendingIntent(R.id.widget_btn_play_normal, PendingIntent.getBroadcast(context, 0, new Intent(context, WDGMusicWidget.class).setAction(WIDGET_ACTION_PLAY), 0));
        remoteView.setOnClickPendingIntent(R.id.widget_btn_pause, PendingIntent.getBroadcast(context, 0, new Intent(context, WDGMusicWidget.class).setAction(WIDGET_ACTION_PAUSE), 0));
        remoteView.setOnClickPendingIntent(R.id.widget_btn_next_normal, PendingIntent.getBroadcast(context, 0, new Intent(context, WDGMusicWidget.class).setAction(WIDGET_ACTION_NEXT), 0));
        remoteView.setOnClickPendingIntent(R.id.widget_btn_prev_normal, PendingIntent.getBroadcast(context, 0, new Intent(context, WDGMusicWidget.class).setAction(WIDGET_ACTION_PREVIOUS), 0));

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // A full update replaces everything previously set, so these click handlers stay until
        // clear installs its own.
        appWidgetManager.updateAppWidget(widget, remoteView);

        // Puts the widget into the loading state; the caller must follow with setPlay or setPause
        // to replace the indicator with a button.
        loadSong(context);
    }

    public static void loadSong(Context context) {
        // Hides every play/pause variant and shows the loading indicator, while making the normal
        // next and previous buttons usable.
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setViewVisibility(R.id.widget_btn_play_disabled, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_play_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_pause, View.GONE);
        remoteView.setViewVisibility(R.id.widget_loading_song, View.VISIBLE);

        remoteView.setViewVisibility(R.id.widget_btn_next_normal, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_next_disabled, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_prev_normal, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_prev_disabled, View.GONE);

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // Partial updates merge these visibility changes into what each instance of this provider
        // already shows, so text, image and handlers are kept.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteView);
    }

    /**
     * Playing state: only the pause button is visible among the play/pause slot views; next and
     * previous are left as they are.
     */
    public static void setPlay(Context context) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setViewVisibility(R.id.widget_btn_play_disabled, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_play_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_pause, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_loading_song, View.GONE);

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteView);
    }

    /**
     * Paused state: only the normal play button is visible, wired by updateWidget to send the play
     * action.
     */
    public static void setPause(Context context) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setViewVisibility(R.id.widget_btn_play_disabled, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_play_normal, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_pause, View.GONE);
        remoteView.setViewVisibility(R.id.widget_loading_song, View.GONE);

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteView);
    }

    /**
     * Shows the disabled variants of every button while keeping the current text and image, unlike
     * clear, which also blanks them.
     */
    public static void startButtons(Context context) {
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setViewVisibility(R.id.widget_btn_play_disabled, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_play_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_pause, View.GONE);
        remoteView.setViewVisibility(R.id.widget_loading_song, View.GONE);

        remoteView.setViewVisibility(R.id.widget_btn_prev_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_prev_disabled, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_next_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_next_disabled, View.VISIBLE);

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(widget), remoteView);
    }

    /**
     * Rebuilds the whole widget in its empty state: blank text, default image, all buttons
     * disabled and no loading indicator.
     */
    public static void clear(Context context) {
        Log.d("Here", "Entry");
        RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.wdgmusic_widget);
        remoteView.setTextViewText(R.id.widget_song, "");
        remoteView.setTextViewText(R.id.widget_artist, "");
        remoteView.setViewVisibility(R.id.widget_btn_play_disabled, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_play_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_pause, View.GONE);
        remoteView.setViewVisibility(R.id.widget_loading_song, View.GONE);

        remoteView.setViewVisibility(R.id.widget_btn_prev_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_prev_disabled, View.VISIBLE);
        remoteView.setViewVisibility(R.id.widget_btn_next_normal, View.GONE);
        remoteView.setViewVisibility(R.id.widget_btn_next_disabled, View.VISIBLE);
        remoteView.setImageViewResource(R.id.widget_image, R.drawable.ic_default_img_1);

        // With nothing playing, a tap on the widget only opens ActivityMain in a new task, without
        // the SHOWBIGPLAYER extra that updateWidget adds.
        remoteView.setOnClickPendingIntent(R.id.widget_container, PendingIntent.getActivity(context, 0, new Intent(context, ActivityMain.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK), 0));

        ComponentName widget = new ComponentName(context, WDGMusicWidget.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        appWidgetManager.updateAppWidget(widget, remoteView);
    }
}
