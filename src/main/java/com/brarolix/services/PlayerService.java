/*
 * Plays a list of songs through one static MediaPlayer owned by a started service. A start intent
 * supplies the list and index, and play() resets the player, prepares the song asynchronously and
 * arms a 20-second timeout that skips ahead if preparation never finishes. When preparation
 * completes, playback starts, audio focus is requested, the lock screen, notification and widget
 * are updated, and progress is broadcast every second. Completion, errors and timeouts all advance
 * with next() and broadcast the finish action. Player, list, index and flags are static, so
 * receivers can call playSong, pause, next and previous directly, which do nothing until onCreate
 * has built the player.
 */
package com.brarolix.services;

import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.brarolix.R;
import com.brarolix.extras.AudioFocusHelper;
import com.brarolix.extras.Config;
import com.brarolix.extras.MediaButtonHelper;
import com.brarolix.extras.MusicFocusable;
import com.brarolix.extras.NotificationHandler;
import com.brarolix.extras.RemoteControlClientCompat;
import com.brarolix.extras.RemoteControlHelper;
import com.brarolix.extras.Utils;
import com.brarolix.pojo.Song;
import com.brarolix.receiver.LockScreenMusic;
import com.brarolix.receiver.NotificationButtons;
import com.brarolix.widget.WDGMusicWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MusicFocusable {

    public static final String BROADCAST_ACTION_UPDATE = "com.brarolix.UPDATE_PLAYER";
    public static final String BROADCAST_ACTION_FINISH = "com.brarolix.END_PLAYER";

    /**
     * Replaced by each start intent; when null or empty, checkSongsList() is false and every
     * navigation method does nothing.
     */
    public static ArrayList<Song> songList = null;
    /**
     * Index into songList of the loaded song; navigation methods copy it into
     * Config.mCurrentPosition so LayerLockScreen reads the same entry.
     */
    public static int mCurrentIndex = 0;
    /**
     * True from the start of playback until pause() or the next play() clears it; togglePlayPause
     * and GainedAudioFocus branch on it.
     */
    public static boolean isPlaying = false;
    /**
     * Set to true in onPrepared and reset to false by play() for each song it loads. playSong()
     * does nothing until that song has been prepared.
     */
    public static boolean isPrepared = false;
    /**
     * Applied to both channels while focus is lost but ducking is allowed, in place of the full
     * volume 1.0.
     */
    public static final float DUCK_VOLUME = 0.1f;
    private static MediaPlayer mPlayer;
    private static AudioFocusHelper mAudioFocusHelper = null;
    private static Context mContext;
    /**
     * Runs only the waitNextSong timeout, which play() posts and onPrepared and onDestroy remove.
     */
    private static final Handler mHandlerPlayer = new Handler();
    private static Intent mBroadcastFinishIntent;
    /**
     * Starts with no focus; onCreate sets Focused on versions older than Froyo, where no helper is
     * created and focus is never requested.
     */
    private static AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;
    private final Handler mHandler = new Handler();
    /**
     * Buffered position in the same units as getMusicDuration(), written by the buffering listener
     * and sent with each progress broadcast.
     */
    private int mBufferPosition;
    private Intent mBroadcastUpdateIntent;
    private CustomPhoneStateListener mPhoneStateListener;
    
    //---Skips to the next song if the current one was not prepared in time----//
    private static Runnable waitNextSong = new Runnable() {
        @Override
        public void run() {
            // Fires 20 seconds after play() unless onPrepared removed it first; it shows a toast,
            // skips with next(), which arms a new timeout for that song, and broadcasts the finish
            // action.
            Toast.makeText(mContext, "SONG: ERROR_TIMED_OUT", Toast.LENGTH_SHORT).show();
            PlayerService.next();
            mContext.sendBroadcast(mBroadcastFinishIntent);
        }
    };
    private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Multiplying before dividing keeps integer precision, for example 200000 * 40 / 100 =
            // 80000, whereas 40 / 100 alone would be 0.
            setBufferPosition((getMusicDuration() * percent) / 100);
        }
    };
    private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            // Playback begins as soon as preparation ends, then the flags are set and the
            // one-second progress broadcasts begin.
            mPlayer.start();
            isPlaying = true;
            setupHandler();
            isPrepared = true;
            Log.d("LOG", "SERVICE: OnPreparedListener");
            
            // Records the id of the song that is now actually playing.
            Config.mCurrentId = PlayerService.songList.get(mCurrentIndex).getId();
            // Cancels the timeout so a song that prepared in time is not skipped.
            mHandlerPlayer.removeCallbacks(waitNextSong);
            tryToGetAudioFocus();
            // Reads Config.mCurrentData and Config.mCurrentPosition, which match songList and
            // mCurrentIndex because the navigation methods set both.
            LayerLockScreen();
            NotificationHandler.setPlay();
            WDGMusicWidget.setPlay(mContext);
        }
    };
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            // Converts the error codes into names for the toast; any code not listed shows as "!".
            String errorWhat, errorExtra;
        
            switch (what) {
                case MediaPlayer.MEDIA_ERROR_UNKNOWN:
                    errorWhat = "MEDIA_ERROR_UNKNOWN";
                    break;
                case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
                    errorWhat = "MEDIA_ERROR_SERVER_DIED";
                    break;
                default:
                    errorWhat = "!";
                    break;
            }
        
            switch (extra) {
                case MediaPlayer.MEDIA_ERROR_IO:
                    errorExtra = "MEDIA_ERROR_IO";
                    break;
                case MediaPlayer.MEDIA_ERROR_MALFORMED:
                    errorExtra = "MEDIA_ERROR_MALFORMED";
                    break;
                case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
                    errorExtra = "MEDIA_ERROR_TIMED_OUT";
                    break;
                case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
                    errorExtra = "MEDIA_ERROR_UNSUPPORTED";
                    break;
                default:
                    errorExtra = "!";
                    break;
            }
        
            Toast.makeText(mContext, "Error:\n" + errorWhat + "\n" + errorExtra, Toast.LENGTH_SHORT).show();
        
            // After an error the list moves on and focus is abandoned; onPrepared requests it
            // again once the next song is ready. Returning true marks the error as handled, so
            // MediaPlayer does not also call the completion listener.
            PlayerService.next();
            sendBroadcast(mBroadcastFinishIntent);
            PlayerService.giveUpAudioFocus();
            return true;
        }
    };
    private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            Log.d("LOG", "SERVICE: OnCompletionListener");
            // Advances only when the player exists and the list is non-empty; at the last song
            // getNextIndex() wraps to 0, so the list loops.
            if (mPlayer != null) {
                if (checkSongsList()) {
                    PlayerService.next();
                    sendBroadcast(mBroadcastFinishIntent);
                }
            }
        }
    };
    private Runnable sendUpdatesToUI = new Runnable() {
        public void run() {
            // Send Current Progress
            mBroadcastUpdateIntent.putExtra(Config.CURRENT_DURATION, mPlayer.getCurrentPosition());
            mBroadcastUpdateIntent.putExtra(Config.CURRENT_TOTAL_DURATION, getMusicDuration());
            mBroadcastUpdateIntent.putExtra(Config.CURRENT_BUFFERING, getBufferPosition());
            sendBroadcast(mBroadcastUpdateIntent);
        
            mHandler.postDelayed(this, 1000);
        }
    };
    private static ComponentName mMediaButtonReceiverComponent;
    private static AudioManager mAudioManager;
    private static RemoteControlClientCompat mRemoteControlClientCompat;

    @Override
    public void onCreate() {
        super.onCreate();
        // Kept statically so the static methods can show toasts, update the widget and build the
        // notification.
        mContext = getApplicationContext();
        // Stays true for the life of the service; onDestroy resets it.
        Config.playerServiceStarted = true;
        mPlayer = new MediaPlayer();

        //Keeps the CPU running during playback
        mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

        // Used by LayerLockScreen to register the media button receiver and the remote control
        // client.
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        // Playback goes to the music stream, which the hardware volume keys normally control.
        mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mBroadcastUpdateIntent = new Intent(BROADCAST_ACTION_UPDATE);
        mBroadcastFinishIntent = new Intent(BROADCAST_ACTION_FINISH);
      
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
        } else {
            mAudioFocus = AudioFocus.Focused;
        }
        // Media button intents built in LayerLockScreen are aimed at the LockScreenMusic receiver.
        mMediaButtonReceiverComponent = new ComponentName(this, LockScreenMusic.class);
      
        TelephonyManager telMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        mPhoneStateListener = new CustomPhoneStateListener(this);
        // Listens for call state; onDestroy unregisters it with LISTEN_NONE.
        telMgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service cannot be bound; it is used only by starting it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Each start with an intent replaces the list and index and loads the chosen song at
            // once.
            isPrepared = false;
            mCurrentIndex  = intent.getExtras().getInt("player_current_index");
            songList = (ArrayList<Song>) intent.getSerializableExtra("player_list");
          
            Config.mCurrentPosition = mCurrentIndex;
            Config.mCurrentData = songList;
            
            // The listeners are attached before play() calls prepareAsync, so the prepare, error,
            // completion and buffering callbacks are in place for the first song.
            mPlayer.setOnCompletionListener(mOnCompletionListener);
            mPlayer.setOnErrorListener(mOnErrorListener);
            mPlayer.setOnPreparedListener(mOnPreparedListener);
            mPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
          
            play();
        }
        // With START_NOT_STICKY the system does not recreate the service after killing it until it
        // is started again.
        return START_NOT_STICKY;
    }

    /**
     * Does nothing when the player is gone or the list is empty. If setDataSource throws, the
     * exception is printed and the timeout already posted skips to the next song after 20 seconds.
     */
    private static void play() {
        try {
            if (mPlayer != null) {
                if (checkSongsList()) {
                    Log.d("LOG", "SERVICE: play");
                    isPlaying = false;
                    isPrepared = false;
                    // The timer is posted before prepareAsync so that a preparation that never
                    // completes still leads to a skip. A timer left by the previous song goes first.
                    mHandlerPlayer.removeCallbacks(waitNextSong);
                    mHandlerPlayer.postDelayed(waitNextSong, 20000);
                
                    // Reset returns the player to its idle state, where setDataSource is allowed
                    // whatever the previous song was doing.
                    mPlayer.reset();
                    mPlayer.setDataSource(songList.get(mCurrentIndex).getMp3());
                    mPlayer.prepareAsync();
                    // The notification and widget are refreshed as soon as loading starts, before
                    // the song is actually playing.
                    NotificationHandler.create(mContext);
                    WDGMusicWidget.updateWidget(mContext);
                }
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resumes the loaded song only once it has been prepared; a Play press while loading is
     * ignored. The remote control state is updated only on Ice Cream Sandwich or later and only
     * after LayerLockScreen has created the client.
     */
    public static void playSong() {
        try {
            if (mPlayer != null) {
                if (isPrepared) {
                    isPlaying = true;
                    mPlayer.start();
                
                    tryToGetAudioFocus();
                    NotificationHandler.setPlay();
                    WDGMusicWidget.setPlay(mContext);
                
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (mRemoteControlClientCompat != null)
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only while the player is actually playing; otherwise isPlaying and the notification are
     * left as they are.
     */
    public static void pause() {
        try {
            if (mPlayer != null) {
                if (mPlayer.isPlaying()) {
                    isPlaying = false;
                    mPlayer.pause();
                    NotificationHandler.setPause();
                    WDGMusicWidget.setPause(mContext);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                        if (mRemoteControlClientCompat != null)
                            mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
                    }
                }
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses by the isPlaying flag, not mPlayer.isPlaying(); during loading the flag is false, so
     * a toggle calls playSong, which waits for preparation.
     */
    public static void togglePlayPause() {
        if (!isPlaying) {
            playSong();
        } else {
            pause();
        }
    }

    public static void next() {
        if (checkSongsList()) {
            Config.mCurrentPosition = getNextIndex();
            play();
        }
    }

    /**
     * With 5 songs, index 4 wraps to 0 even when shuffle is on; index 2 becomes 3 in order, or any
     * of 0 to 4, the current one included, in shuffle mode.
     */
    private static int getNextIndex() {
        int result = mCurrentIndex;
        if (mCurrentIndex >= (songList.size() - 1)) {
            result = 0;
        } else if (Config.playerShufleActive) {
            result = new Random().nextInt(songList.size());
        } else {
            result++;
        }
      
        mCurrentIndex = result;
        return mCurrentIndex;
    }

    /**
     * The caller must pass an index from 0 to size - 1; it is not checked here before play() reads
     * songList.get(index).
     */
    public static void play(int index) {
        if (checkSongsList()) {
            mCurrentIndex = index;
            Config.mCurrentPosition = index;
            play();
        }
    }

    /**
     * With 5 songs, index 3 becomes 2, index 0 stays 0 and replays the first song, and an index
     * past the end resets to 0.
     */
    public static void previous() {
        if (checkSongsList()) {
            if (mCurrentIndex > (songList.size() - 1)) {
                mCurrentIndex = 0;
            } else if (mCurrentIndex > 0) {
                mCurrentIndex--;
            }
          
            Config.mCurrentPosition = mCurrentIndex;
            play();
        }
    }

    /**
     * Called from onPrepared, it registers the media button receiver each time, creates the remote
     * control client on the first call and reuses it, then sets the playing state, the play,
     * pause, previous and next controls, and the song's metadata.
     */
    private static void LayerLockScreen() {
        MediaButtonHelper.registerMediaButtonEventReceiverCompat(mAudioManager, mMediaButtonReceiverComponent);
        if (mRemoteControlClientCompat == null) {
            Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
            mediaButtonIntent.setComponent(mMediaButtonReceiverComponent);
            mRemoteControlClientCompat = new RemoteControlClientCompat(PendingIntent.getBroadcast(mContext, 0, mediaButtonIntent, 0));
            RemoteControlHelper.registerRemoteControlClient(mAudioManager, mRemoteControlClientCompat);
        }
        Song mSong = Config.mCurrentData.get(Config.mCurrentPosition);
        mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
        mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE | RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT);
        // editMetadata(true) clears the previous song's metadata before artist, album, title and
        // artwork are written.
        mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mSong.getArtist()).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mSong.getAlbum()).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mSong.getSong()).putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, Utils.getBitmapFormUrl(mContext, mSong.getImage(), R.drawable.ic_default_img_1)).apply();
    }

    protected void setBufferPosition(int progress) {
        mBufferPosition = progress;
    }

    public int getBufferPosition() {
        return mBufferPosition;
    }

    /**
     * Guard for every navigation path: true only when a list exists and holds at least one song.
     */
    public static boolean checkSongsList() {
        return songList != null && songList.size() > 0;
    }

    /**
     * The pending run is removed first, so repeated preparations never start two update chains at
     * once.
     */
    public void setupHandler() {
        mHandler.removeCallbacks(sendUpdatesToUI);
        mHandler.postDelayed(sendUpdatesToUI, 1000); // 1 second
    }

    /**
     * Uses the song's own duration string when it parses to a positive number, otherwise the
     * player's duration: "215000" gives 215000, while "" or "0" falls back to
     * mPlayer.getDuration(). A non-numeric string throws NumberFormatException.
     */
    private int getMusicDuration() {
        String musicDuration = songList.get(mCurrentIndex).getDuration();
        int duration = 0;
        if (musicDuration.length() > 0 || !musicDuration.equals("")) {
            duration = Integer.parseInt(musicDuration);
        }
      
        if (duration <= 0) {
            duration = mPlayer.getDuration();
        }
      
        return duration;
    }

    /**
     * Without focus and without ducking, a playing song is paused. Otherwise the volume is set to
     * 0.1 when ducking or 1.0 when focused, and a stopped player is resumed through playSong,
     * which still requires a prepared song.
     */
    private static void configAndStartMediaPlayer() {
        if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
            // Without audio focus and without being allowed to duck,
            // playback has to pause.
            if (mPlayer.isPlaying()) {
                pause();
                mContext.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
            }
            return;
        }
      
        if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
            // If we're temporarily not focused but we're allowed to
            // duck, we set the
            // media player to low volume and we continue playback.
            mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
        } else {
            mPlayer.setVolume(1.0f, 1.0f);
        }
      
        if (!mPlayer.isPlaying()) {
            playSong();
            mContext.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
        }
    }

    @Override
    public void onGainedAudioFocus() {
        GainedAudioFocus();
    }

    /**
     * Reconfigures only when isPlaying is true. A song paused by a focus loss had isPlaying
     * cleared by pause(), so it stays paused when focus returns, while a ducked song is restored
     * to full volume.
     */
    public static void GainedAudioFocus() {
        mAudioFocus = AudioFocus.Focused;
      
        if (isPlaying) {
            // restart media player with new focus settings
            configAndStartMediaPlayer();
        }
    }

    @Override
    public void onLostAudioFocus(boolean canDuck) {
        LostAudioFocus(canDuck);
    }

    /**
     * Only a player that is currently playing is paused or ducked; otherwise only the recorded
     * focus state changes.
     */
    private static void LostAudioFocus(boolean canDuck) {
        mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
      
        // start/restart/pause media player with new focus settings
        if (mPlayer != null && mPlayer.isPlaying())
            configAndStartMediaPlayer();
    }

    /**
     * Requests focus only when it is not already held and a helper exists; if the request fails
     * the state is left unchanged.
     */
    private static void tryToGetAudioFocus() {
        if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
            mAudioFocus = AudioFocus.Focused;
    }

    /**
     * Abandons focus only when it is held, and records NoFocusNoDuck only if abandoning succeeds.
     */
    private static void giveUpAudioFocus() {
        if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
            mAudioFocus = AudioFocus.NoFocusNoDuck;
    }

    @Override
    public void onDestroy() {
        Config.playerServiceStarted = false;
        // The player is released and dropped here, so the static methods, which check for null,
        // leave it alone until the next onCreate.
        if (mPlayer != null) {
            if (mPlayer.isPlaying()) {
                mPlayer.stop();
            }
            mPlayer.release();
            mPlayer = null;
            
            // The progress updates stop here, since each run reads the player's position.
            mHandler.removeCallbacks(sendUpdatesToUI);
        }
        // Removes a pending timeout so it cannot show a toast and skip after the service has been
        // destroyed.
        mHandlerPlayer.removeCallbacks(waitNextSong);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
      
        // The notification and widget are cleared after focus is given up.
        giveUpAudioFocus();
        NotificationHandler.delete();
        WDGMusicWidget.clear(mContext);
        super.onDestroy();
    }

    /**
     * Focus states: none and playback must pause, none but a lowered volume is allowed, and held.
     */
    enum AudioFocus {NoFocusNoDuck, NoFocusCanDuck, Focused}
}
