/*
 * Builds and updates one ongoing media-player notification whose RemoteViews carry play, pause,
 * next, previous and close buttons, each sending a broadcast to NotificationButtons. create must
 * run first: it stores the context, builds the small view and, on Jelly Bean and later, the big
 * view from the current song in Config, then builds and posts the notification. setPause, setPlay
 * and disableButtons then change button visibility on those same static views and repost under the
 * same id, while delete cancels it. All state is static, so the process holds one such
 * notification.
 */
package com.brarolix.extras;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brarolix.ActivityMain;
import com.brarolix.R;
import com.brarolix.pojo.Song;
import com.brarolix.receiver.NotificationButtons;

public class NotificationHandler {

    /**
     * Set by create and never cleared; delete checks it for null, so calling delete before create
     * does nothing.
     */
    private static Context nContext;
    public static NotificationManager nNotificationManager;
    public static Notification nNotification;
    /**
     * Fixed id for every notify and cancel call, so each repost replaces the shown notification
     * instead of adding another.
     */
    public static final Integer NOTIFICATION_ID = 0;
    private static int PRIORITY_HIGH = 1;

    /**
     * The small view is always built; the big view is only built on Jelly Bean and later, stays
     * null below that, and every use of it sits behind the same version check.
     */
    private static RemoteViews nSmallRemoteViews;
    private static RemoteViews nBigRemoteViews;

    /**
     * Requires Config.mCurrentData to hold a song at Config.mCurrentPosition, since both
     * initRemoteViews and createNotificationBuilder read it and the default index of -1 makes get
     * throw.
     */
    public static void create(final Context context)
    {
        nContext = context;

        nNotificationManager = (NotificationManager) nContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // Must run before createNotificationBuilder, which passes nSmallRemoteViews to setContent;
        // in the other order the first call would hand the builder null.
        initRemoteViews();

        nNotification = createNotificationBuilder();
        // OR-ing keeps the flags the builder set and stops a clear-all action from removing the
        // notification.
        nNotification.flags |= Notification.FLAG_NO_CLEAR;

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The builder only receives the small view, so the expanded layout is attached
            // directly to the built notification.
            nNotification.bigContentView = nBigRemoteViews;
        }

        nNotificationManager.notify(NOTIFICATION_ID, nNotification);
    }

    /**
     * Creates the RemoteViews and wires each button to a broadcast PendingIntent for
     * NotificationButtons. All use request code 0, but their intents carry different actions, so
     * the system keeps them as distinct PendingIntents; giving two buttons the same action would
     * make them share one.
     */
    private static void initRemoteViews()
    {
        /** SMALL REMOTE VIEW */
        nSmallRemoteViews =                 new RemoteViews(nContext.getPackageName(), R.layout.notification_small_player);
        nSmallRemoteViews.setOnClickPendingIntent(R.id.not_close,           PendingIntent.getBroadcast(nContext, 0,
                new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_CLOSE), 0));
        nSmallRemoteViews.setOnClickPendingIntent(R.id.not_play,             PendingIntent.getBroadcast(nContext, 0,
                new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PLAY), 0));
        nSmallRemoteViews.setOnClickPendingIntent(R.id.not_pause,            PendingIntent.getBroadcast(nContext, 0,
                new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PAUSE), 0));
        nSmallRemoteViews.setOnClickPendingIntent(R.id.not_next,             PendingIntent.getBroadcast(nContext, 0,
                new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_NEXT), 0));
        nSmallRemoteViews.setOnClickPendingIntent(R.id.not_prev,             PendingIntent.getBroadcast(nContext, 0,
                new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PREVIOUS), 0));

        // Starts with the loading indicator shown and both play and pause hidden; setPlay or
        // setPause must run later to reveal one of them.
        nSmallRemoteViews.setViewVisibility(R.id.not_loading_song, View.VISIBLE);
        nSmallRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_prev, View.VISIBLE);
        nSmallRemoteViews.setViewVisibility(R.id.not_prev_disabled, View.GONE);

        setupUIPlayer(nSmallRemoteViews);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            /** BIG REMOTE VIEW */
            nBigRemoteViews =               new RemoteViews(nContext.getPackageName(), R.layout.notification_big_player);
            nBigRemoteViews.setOnClickPendingIntent(R.id.not_close,             PendingIntent.getBroadcast(nContext, 0,
                    new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_CLOSE), 0));
            nBigRemoteViews.setOnClickPendingIntent(R.id.not_play,           PendingIntent.getBroadcast(nContext, 0,
                    new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PLAY), 0));
            nBigRemoteViews.setOnClickPendingIntent(R.id.not_pause,          PendingIntent.getBroadcast(nContext, 0,
                    new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PAUSE), 0));
            nBigRemoteViews.setOnClickPendingIntent(R.id.not_next,           PendingIntent.getBroadcast(nContext, 0,
                    new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_NEXT), 0));
            nBigRemoteViews.setOnClickPendingIntent(R.id.not_prev,           PendingIntent.getBroadcast(nContext, 0,
                    new Intent(nContext, NotificationButtons.class).setAction(Config.NOTIFICATION_PREVIOUS), 0));

            nBigRemoteViews.setViewVisibility(R.id.not_loading_song, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
            // The big layout also has next and disabled variants of next and previous; only the
            // enabled buttons start visible.
            nBigRemoteViews.setViewVisibility(R.id.not_next, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_next_disabled, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_prev, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_prev_disabled, View.GONE);

            setupUIPlayer(nBigRemoteViews);
        }


    }

    /**
     * Reads the song at Config.mCurrentPosition and writes its title, artist and cover into the
     * given view. A null or empty album hides the album row and clears its text, e.g. album ""
     * gives GONE, album "Live" gives VISIBLE with "Live".
     */
    private static void setupUIPlayer(RemoteViews remoteView)
    {

        Song mSong = Config.mCurrentData.get(Config.mCurrentPosition);

        remoteView.setTextViewText(R.id.not_song, mSong.getSong());
        String album = mSong.getAlbum();
        if(album == null || album.length() == 0) {
            remoteView.setViewVisibility(R.id.not_album, View.GONE);
            remoteView.setTextViewText(R.id.not_album, "");
        }
        else {
            remoteView.setViewVisibility(R.id.not_album, View.VISIBLE);
            remoteView.setTextViewText(R.id.not_album, mSong.getAlbum());
        }

        remoteView.setTextViewText(R.id.not_artist, mSong.getArtist());
        remoteView.setImageViewBitmap(R.id.not_image, Utils.getBitmapFormUrl(nContext, mSong.getImage(), R.drawable.ic_default_img_1) );

    }

    /**
     * Looks the url up only in the cache of a newly created Volley queue, with no network fetch,
     * and stops the queue right after the lookup. A missing entry, or a decode that throws, yields
     * the default drawable instead.
     */
    private static Bitmap getBitmapFormUrl(String url, int defaultIcon)
    {
        Bitmap _bitmap = null;
        RequestQueue mRequestQueue = Volley.newRequestQueue(nContext);
        com.android.volley.Cache.Entry entry = mRequestQueue.getCache().get(url);
        mRequestQueue.stop();

        if(entry!=null){
            try {
                _bitmap = BitmapFactory.decodeByteArray(entry.data, 0, entry.data.length);
            }catch (Exception e)
            {
                _bitmap= BitmapFactory.decodeResource(nContext.getResources(), defaultIcon);
            }
        }else {
            _bitmap= BitmapFactory.decodeResource(nContext.getResources(), defaultIcon);
        }


        return  _bitmap;
    }

    /**
     * Builds the base notification from the current song. Title, text and ticker all join song and
     * artist with " - ", e.g. "Intro - Band". It is ongoing and not auto-cancelled, so tapping it
     * opens the activity without dismissing it.
     */
    private static Notification createNotificationBuilder()
    {
        Song mSong = Config.mCurrentData.get(Config.mCurrentPosition);

        Intent _intent = new Intent(nContext, ActivityMain.class);
        // ActivityMain receives the SHOWBIGPLAYER extra set to true.
        _intent.putExtra(Config.SHOWBIGPLAYER, true);
        // CLEAR_TOP with SINGLE_TOP reuses an ActivityMain already on top of its task, delivering
        // this intent to its onNewIntent instead of creating another instance.
        _intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with request code
        // 1, so the extra stays current across rebuilds.
        PendingIntent _pendingIntent = PendingIntent.getActivity(nContext, 1, _intent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(nContext)
                .setWhen(NOTIFICATION_ID)
                .setContent(nSmallRemoteViews)
                .setContentText(mSong.getSong() + " - " + mSong.getArtist())
                .setContentTitle(mSong.getSong() + " - " + mSong.getArtist())
                .setSmallIcon(R.drawable.icn_notification)
                .setAutoCancel(false)
                .setOngoing(true)
                .setTicker(mSong.getSong() + " - " + mSong.getArtist())
                .setContentIntent(_pendingIntent);

        return builder.build();
    }

    /**
     * Cancels by id and prints then swallows any exception. The static views and nNotification
     * stay assigned, so a later setPlay, setPause or disableButtons posts the notification again.
     */
    public static void delete()
    {
        try{

            if(nContext != null){
                NotificationManager nManager = (NotificationManager)nContext.getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.cancel(NOTIFICATION_ID);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Notification data update
     */
    public static void setPause()
    {
        nNotification.flags |= Notification.FLAG_NO_CLEAR;

        nSmallRemoteViews.setViewVisibility(R.id.not_play, View.VISIBLE);
        nSmallRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_loading_song, View.GONE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            nBigRemoteViews.setViewVisibility(R.id.not_play, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_loading_song, View.GONE);
            nNotification.bigContentView = nBigRemoteViews;
        }

        nNotificationManager.notify(NOTIFICATION_ID, nNotification);
    }

    /**
     * Playing state: pause visible, play and loading hidden. Previous and next buttons are left
     * alone, so the disabled state set by disableButtons remains until create rebuilds the views.
     */
    public static void setPlay()
    {
        nNotification.flags |= Notification.FLAG_NO_CLEAR;

        nSmallRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_pause, View.VISIBLE);
        nSmallRemoteViews.setViewVisibility(R.id.not_loading_song, View.GONE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            nBigRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_pause, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_loading_song, View.GONE);
            nNotification.bigContentView = nBigRemoteViews;
        }
        nNotificationManager.notify(NOTIFICATION_ID, nNotification);
    }

    /**
     * Puts both views into a loading state with play and pause hidden. On the small view, previous
     * and its disabled variant are both hidden, so no previous control shows. The big view swaps
     * next and previous for their disabled variants.
     */
    public static void disableButtons()
    {
        nNotification.flags |= Notification.FLAG_NO_CLEAR;

        nSmallRemoteViews.setViewVisibility(R.id.not_prev, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_prev_disabled, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
        nSmallRemoteViews.setViewVisibility(R.id.not_loading_song, View.VISIBLE);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {

            nBigRemoteViews.setViewVisibility(R.id.not_next, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_next_disabled, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_prev, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_prev_disabled, View.VISIBLE);
            nBigRemoteViews.setViewVisibility(R.id.not_play, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_pause, View.GONE);
            nBigRemoteViews.setViewVisibility(R.id.not_loading_song, View.VISIBLE);
            nNotification.bigContentView = nBigRemoteViews;

        }

        nNotificationManager.notify(NOTIFICATION_ID, nNotification);
    }

}
