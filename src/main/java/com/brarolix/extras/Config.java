/*
 * Holds app-wide constants and mutable static state: broadcast action strings for the player,
 * notification and widget, data-list identifier keys, and API endpoint URLs built by concatenating
 * one base URL with a path. Player state such as the current song list and index lives in public
 * static fields, so every reader in the process sees the same values and any class can change
 * them. NotificationHandler reads mCurrentData at mCurrentPosition to fill its views. Several URL
 * constants end in an open query parameter and expect a value to be appended.
 */
package com.brarolix.extras;

import android.content.Intent;

import com.brarolix.pojo.Song;

import java.util.ArrayList;

public class Config {

    public static final String SERVER = "audiostream.example";

    /**
     * Derived from SERVER by concatenation, so CacheName is "audiostream.example_CacheWDG" and
     * CacheExpire is "audiostream.example_CacheExpire"; changing SERVER renames both keys.
     */
    public static final String CacheName = SERVER + "_CacheWDG";
    public static final String CacheExpire = SERVER + "_CacheExpire";
    public static final int cacheDuration = 30;
    public static final int MinWidthDevice = 480;
    public static final int timeToLoadAd = 2500;

    /**
     * Non-final device metrics and layout flags; they hold zero or the shown defaults until some
     * other code assigns them.
     */
    public static int deviceDensityDpi;
    public static int deviceWidth;
    public static int deviceHeight;
    public static int imageToLoad = 1;
    public static boolean isMainLayout = false;

    public static Intent serviceIntent;
    /**
     * Action strings for player, notification and lockscreen intents; NotificationHandler puts the
     * NOTIFICATION_ values on broadcasts aimed at NotificationButtons, so the receiving side must
     * match these exact strings.
     */
    public static final String PLAYER_SERVICE_UPDATE = "com.brarolix.UPDATE_PLAYER";
    public static final String PLAYER_SERVICE_FINISH = "com.brarolix.END_PLAYER";
    public static final String PLAYER_SERVICE_REFRESH_PLAY_PAUSE = "com.brarolix.action.UPDATE_PLAY_PAUSE";
    public static final String PLAYER_SERVICE_REFRESH_REPRO = "com.brarolix.action.UPDATE_REPRO";
    public static final String NOTIFICATION_PAUSE = "com.brarolix.notification.PAUSE";
    public static final String NOTIFICATION_PLAY = "com.brarolix.notification.PLAY";
    public static final String NOTIFICATION_NEXT = "com.brarolix.notification.NEXT";
    public static final String NOTIFICATION_PREVIOUS = "com.brarolix.notification.PREVIOUS";
    public static final String NOTIFICATION_CLOSE = "com.brarolix.notification.CLOSE";
    public static final String LOCKSCREEN_PAUSE = "com.brarolix.action.PAUSE";

    public static final String WIDGET_PAUSE = "com.brarolix.widget.PAUSE";
    public static final String WIDGET_PLAY = "com.brarolix.widget.PLAY";
    public static final String WIDGET_NEXT = "com.brarolix.widget.NEXT";
    public static final String WIDGET_PREVIOUS = "com.brarolix.widget.PREVIOUS";
    /**
     * These two equal the platform's AppWidgetManager ACTION_APPWIDGET_ENABLED and
     * ACTION_APPWIDGET_UPDATE strings, unlike the app-specific widget actions above.
     */
    public static final String WIDGET_ENABLED = "android.appwidget.action.APPWIDGET_ENABLED";
    public static final String WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";


    public static boolean playerServiceStarted = false;
    public static final String PLAYER_BASE_SERVICE = "com.brarolix.";
    /**
     * Shared playback queue and cursor. The index starts at -1, so NotificationHandler.create,
     * which calls mCurrentData.get(mCurrentPosition), throws IndexOutOfBoundsException until the
     * list holds a song and the index points inside it.
     */
    public static ArrayList<Song> mCurrentData = new ArrayList<>();
    public static int mCurrentPosition = -1;
    public static String mCurrentId = "";
    public static String mCurrentTitle = "";
    public static boolean playerShufleActive = false;

    public static String CURRENT_DURATION = "currentDuration";
    public static String CURRENT_BUFFERING = "currentBuffering";
    public static String CURRENT_TOTAL_DURATION = "currentTotalDuration";

    public static String GAAd_Category = "MN_App_Ad";

    //INTERSITIAL
    public static String SHOWBIGPLAYER = "showbigplayer";
    public static boolean ShowInterstitial = false;

    public static final int TOTAL_SONGS = 10;

    public static String DEVICE_ID = "0919621C919F8C37E1AD352207BFF8C2";

    /*
    * Identifiers data list
    * */
    public static final String HOME = "home";
    public static final String SETTINGS = "settings";
    public static final String MYPLAYLIST = "my_playlist";
    public static final String OTHER = "other";

    public static final String SONG = "song";
    public static final String ARTIST = "artist";

    public static final String PLAYLIST = "playlist";
    public static final String ALBUM = "album";
    public static final String GENRE = "genre";
    public static final String SEARCH = "search";

    public static final String PLAYER_CURRENT_INDEX = "player_current_index";
    public static final String PLAYER_LIST = "player_list";
    public static final String APP_LIST = "app_list";
    public static final String SONG_TOP_LIST = "songs_top_list";
    public static final String PLAYLIST_LIST = "playlist_list";
    public static final String GENRE_LIST = "genre_list";
    public static final String ALBUM_LIST = "album_list";
    public static final String ARTIST_SONGS = "artist_songs";
    public static final String SONGS_ITEM = "songs";
    /**
     * Left null until assigned elsewhere, unlike the identifier constants above it.
     */
    public static String CURRENT_FRAGMENT;

    private static final String BASE_URL = "http://api.audiostream.example/";

    public static final String WDG_AdList = BASE_URL + "ad-list.json";

    public static final String TOP_URL = BASE_URL + "top.json";
    public static final String PLAYLIST_URL = BASE_URL + "playlist.json";
    public static final String GENRES_URL = BASE_URL + "genres.json";
    public static final String ALBUMS_URL = BASE_URL + "albums.json?artistid=";
    public static final String ARTISTS_URL = BASE_URL + "artists.json";

    /**
     * Each detail and search URL likewise ends in an open query parameter and expects an id, or
     * for the search URLs a query string, appended directly.
     */
    public static final String PLAYLIST_DETAIL_URL = BASE_URL + "playlist-songs.json?playlistid=";
    public static final String GENRE_ARTISTS_URL = BASE_URL + "genre-artists.json?genreid=";
    public static final String ALBUMS_DETAIL_URL = BASE_URL + "album-songs.json?albumid=";
    public static final String ARTISTS_DETAIL_URL = BASE_URL + "artist-songs.json?artistid=";

    public static final String SEARCH_SONGS_URL = BASE_URL + "search.json?q=";
    public static final String SEARCH_ARTISTS_URL = BASE_URL + "artists-search.json?q=";
    public static final String SONG_DETAIL_URL =  BASE_URL + "song-detail.json?id=";

    public static final String CDN_DOMAIN = "http://cdn.audiostream.example/artists/";
    public static final String DOMAIN = "http://www.audiostream.example";

}
