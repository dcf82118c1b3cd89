/*
 * Plays a list of songs, received in the start intent, through one MediaPlayer. State is kept in
 * static fields so receivers and widgets can call static controls such as pause, next and
 * previous. onStartCommand stores the list and index, mirrors them into Config, attaches listeners
 * and calls play(), which resets the player, arms a 20-second timeout and prepares asynchronously.
 * onPrepared then starts playback, cancels the timeout, requests audio focus, fills the
 * lock-screen controls, notification and widget, and starts a once-a-second progress broadcast.
 * Completion, errors and the timeout all move on through next(), and audio focus changes pass
 * through configAndStartMediaPlayer.
 */
package com.zennevex.services;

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
import com.brarolix.services.CustomPhoneStateListener;
import com.brarolix.widget.WDGMusicWidget;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class PlayerService extends Service implements MusicFocusable {
	/**
	 * Replaced by each start intent; checkSongsList guards every use that could meet a null or
	 * empty list.
	 */
	public static ArrayList<Song> songList = null;
	public static int mCurrentIndex = 0;
	/**
	 * Set true by onPrepared and playSong, and false by play() and pause(). togglePlayPause and
	 * GainedAudioFocus decide from this flag rather than from the player's own state.
	 */
	public static boolean isPlaying = false;
	/**
	 * Set true only once a track has been prepared. playSong() will not start the player until
	 * then, and play() clears it for each track it loads.
	 */
	public static boolean isPrepared = false;

	/**
	 * UPDATE carries position, duration and buffering each second. FINISH is sent after a track
	 * ends, fails or times out.
	 */
	public final static String BROADCAST_ACTION_UPDATE = "com.zennevex.UPDATE_PLAYER";
	public final static String BROADCAST_ACTION_FINISH = "com.zennevex.END_PLAYER";
	/**
	 * Static because the static waitNextSong runnable sends it.
	 */
	private static Intent mBroadcastFinishIntent;
	private Intent mBroadcastUpdateIntent;

	/**
	 * Created in onCreate and set to null in onDestroy; the static controls check for null, so
	 * calls arriving after destruction do nothing.
	 */
	private static MediaPlayer mPlayer;

	/**
	 * Application context that lets static methods show toasts and update the notification and
	 * widget.
	 */
	private static Context mContext;

	private final Handler mHandler = new Handler();
	/**
	 * Static handler for the load timeout, separate from the per-instance handler that drives UI
	 * updates.
	 */
	private static final Handler mHandlerPlayer = new Handler();

	private static AudioFocusHelper mAudioFocusHelper = null;
	/**
	 * NoFocusNoDuck forces a pause, NoFocusCanDuck plays at DUCK_VOLUME, and Focused plays at full
	 * volume.
	 */
	enum AudioFocus {
		NoFocusNoDuck, NoFocusCanDuck, Focused
	}

	private static ComponentName mMediaButtonReceiverComponent;
	private static AudioManager mAudioManager;
	private static RemoteControlClientCompat mRemoteControlClientCompat;

	public final static float DUCK_VOLUME = 0.1f;

	private static AudioFocus mAudioFocus = AudioFocus.NoFocusNoDuck;

	private CustomPhoneStateListener mPhoneStateListener;

	@Override
	public void onCreate() {
		super.onCreate();
		mContext = getApplicationContext();

		Config.playerServiceStarted = true;

		mPlayer = new MediaPlayer();
		// The partial wake lock keeps the CPU running while audio plays with the screen off.
		mPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);

		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Intent para enviar mensajes con broadcast
		mBroadcastUpdateIntent = new Intent(BROADCAST_ACTION_UPDATE);
		mBroadcastFinishIntent = new Intent(BROADCAST_ACTION_FINISH);

		// Below API 8 there is no focus helper, so the state is fixed at Focused and the focus
		// request and release methods do nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			mAudioFocusHelper = new AudioFocusHelper(getApplicationContext(), this);
		} else {
			mAudioFocus = AudioFocus.Focused; // no hacen falta focos en
												// versiones < 8.
		}

		mMediaButtonReceiverComponent = new ComponentName(this, LockScreenMusic.class);

		TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		mPhoneStateListener = new CustomPhoneStateListener(this);
		// Unregistered in onDestroy with LISTEN_NONE.
		phoneManager.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

	}

	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPlayer.start();
			isPlaying = true;
			setupHandler();
			// Only from here can playSong resume the player after a pause.
			isPrepared = true;

			Log.d("LOG", "SERVICE: OnPreparedListener");

			Config.mCurrentId = songList.get(mCurrentIndex).getId();

			// Without this the timeout armed in play() would skip a track that loaded
			// successfully, 20 seconds later.
			mHandlerPlayer.removeCallbacks(waitNextSong);

			tryToGetAudioFocus();

			// LayerLockScreen reads Config.mCurrentData and Config.mCurrentPosition, so these must
			// match songList and mCurrentIndex.
			LayerLockScreen();
			
			NotificationHandler.setPlay();
			
			WDGMusicWidget.setPlay(mContext);
		}
	};

	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			// Integer math multiplies first: duration 180000 at 37 percent gives 66600.
			setBufferPosition((getMusicDuration() * percent) / 100);
		}
	};

	/**
	 * Fires 20 seconds after play() unless onPrepared cancels it. next() re-arms it, so a run of
	 * unloadable tracks is skipped one every 20 seconds.
	 */
	private static Runnable waitNextSong = new Runnable() {
		@Override
		public void run() {
			Toast.makeText(mContext, "SONG: ERROR_TIMED_OUT", Toast.LENGTH_SHORT).show();

			next();
			mContext.sendBroadcast(mBroadcastFinishIntent);
		}
	};

	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {

			// "!" stays when the code is none of those listed.
			String what_text = "!", extra_text = "!";
			switch (what) {
				case MediaPlayer.MEDIA_ERROR_UNKNOWN:
					what_text = "MEDIA_ERROR_UNKNOWN";
					break;
				case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
					what_text = "MEDIA_ERROR_SERVER_DIED";
					break;
			}

			switch (extra) {
				case MediaPlayer.MEDIA_ERROR_IO:
					extra_text = "MEDIA_ERROR_IO";
					break;
				case MediaPlayer.MEDIA_ERROR_MALFORMED:
					extra_text = "MEDIA_ERROR_MALFORMED";
					break;
				case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
					extra_text = "MEDIA_ERROR_TIMED_OUT";
					break;
				case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
					extra_text = "MEDIA_ERROR_UNSUPPORTED";
					break;
			}

			Toast.makeText(mContext, "Error:\n" + what_text + "\n" + extra_text, Toast.LENGTH_SHORT).show();

			next();
			sendBroadcast(mBroadcastFinishIntent);

			giveUpAudioFocus();

			// Returning true marks the error as handled, so MediaPlayer does not also call
			// onCompletion and advance a second time.
			return true;
		}
	};

	/**
	 * Gestiona el evento que produce la finalización de una pista en
	 * reproducción.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			Log.d("LOG", "SERVICE: OnCompletionListener");

			if (mPlayer != null) {
				if (checkSongsList()) {
					// next() wraps from the last track to index 0, so the list plays in a loop.
					next();
					sendBroadcast(mBroadcastFinishIntent);
				}
			}
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			isPrepared = false;

			// Expects the int extra "player_current_index" and the serializable extra
			// "player_list".
			mCurrentIndex = intent.getExtras().getInt("player_current_index");
			songList = (ArrayList<Song>) intent.getSerializableExtra("player_list");

			Config.mCurrentPosition = mCurrentIndex;
			Config.mCurrentData = songList;

			mPlayer.setOnCompletionListener(mOnCompletionListener);
			mPlayer.setOnErrorListener(mOnErrorListener);
			mPlayer.setOnPreparedListener(mOnPreparedListener);
			mPlayer.setOnBufferingUpdateListener(mOnBufferingUpdateListener);

			play();
		}
		// START_NOT_STICKY: if the system kills the service, it is not recreated until it is
		// started again with a list.
		return START_NOT_STICKY;
	}

	/**
	 * Loads songList at mCurrentIndex. If setDataSource throws, the exception is only printed and
	 * the armed timeout later moves on to the next track.
	 */
	private static void play() {
		try {
			// Check if list of songs exists.
			if (mPlayer != null && checkSongsList()) {
				Log.d("LOG", "SERVICE: play");

				isPlaying = false;
				isPrepared = false;
				// The timeout is armed before prepareAsync, and onPrepared cancels it. A timeout left
				// by the previous track is dropped first.
				mHandlerPlayer.removeCallbacks(waitNextSong);
				mHandlerPlayer.postDelayed(waitNextSong, 20000);
				// reset() returns the player to its idle state, so setDataSource is valid whatever
				// state the previous track left it in.
				mPlayer.reset();
				mPlayer.setDataSource(songList.get(mCurrentIndex).getMp3());
				mPlayer.prepareAsync();

				// The notification and widget are updated before preparation completes.
				NotificationHandler.create(mContext);
				
				WDGMusicWidget.updateWidget(mContext);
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

	public static void playSong() {
		try {
			// Before onPrepared has run for the current track, a play request does nothing;
			// onPrepared starts playback itself.
			if (mPlayer != null && isPrepared) {
				isPlaying = true;
				mPlayer.start();

				tryToGetAudioFocus();

				NotificationHandler.setPlay();

				WDGMusicWidget.setPlay(mContext);
				
				// The remote control client exists only after the first LayerLockScreen call,
				// hence the null check.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mRemoteControlClientCompat != null)
					mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PLAYING);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Pausa la reproducción de una canción en curso.
	 */
	public static void pause() {
		try {
			// When the player is not actually playing, nothing changes, including isPlaying.
			if (mPlayer != null && mPlayer.isPlaying()) {
				isPlaying = false;
				mPlayer.pause();

				NotificationHandler.setPause();

				WDGMusicWidget.setPause(mContext);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && mRemoteControlClientCompat != null)
					mRemoteControlClientCompat.setPlaybackState(RemoteControlClient.PLAYSTATE_PAUSED);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public static void togglePlayPause() {
		if (!isPlaying)
			playSong();
		else
			pause();
	}

	/**
	 * Avanza una canción en la lista y pasa a reproducir.
	 */
	public static void next() {
		if (checkSongsList()) {
			Config.mCurrentPosition = getNextIndex();
			play();
		}
	}

	/**
	 * Example with 5 songs: index 4 gives 0 even when shuffle is on; index 2 gives 3, or with
	 * shuffle a random 0..4 that may repeat the current track.
	 */
	private static int getNextIndex() {
		int index;

		if (mCurrentIndex >= songList.size() - 1)
			index = 0;
		else
			if (Config.playerShufleActive) {
				index = new Random().nextInt(songList.size());
			} else
				index = mCurrentIndex + 1;
		mCurrentIndex = index;
		return mCurrentIndex;
	}

	/**
	 * Reproduce una canción según la posición en la lista.
	 * 
	 * @param index
	 *            : posición.
	 */
	public static void play(int index) {
		// Sets both the service index and the Config mirror before loading.
		if (checkSongsList()) {
			mCurrentIndex = index;
			Config.mCurrentPosition = index;
			play();
		}
	}

	/**
	 * Retrocede una canción en la lista y pasa a reproducir.
	 */
	public static void previous() {
		// Example with 5 songs: index 3 gives 2, index 0 stays 0 and restarts the first track, and
		// an index past the end resets to 0. It never wraps to the last track.
		if (checkSongsList()) {
			if (mCurrentIndex > songList.size() - 1)
				mCurrentIndex = 0;
			else
				if (mCurrentIndex > 0)
					mCurrentIndex--;

			Config.mCurrentPosition = mCurrentIndex;
			play();
		}
	}

	/**
	 * Started service only; binding is not supported.
	 */
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The media button receiver is registered on each call. The remote control client is created
	 * once, with a broadcast PendingIntent aimed at LockScreenMusic, then reused for state,
	 * transport flags and metadata.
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
		mRemoteControlClientCompat.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS | RemoteControlClient.FLAG_KEY_MEDIA_NEXT | RemoteControlClient.FLAG_KEY_MEDIA_PLAY | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE);

		// editMetadata(true) starts from empty metadata, so no fields of the previous track
		// remain. Artwork falls back to the default drawable.
		mRemoteControlClientCompat.editMetadata(true).putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, mSong.getArtist()).putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, mSong.getAlbum()).putString(MediaMetadataRetriever.METADATA_KEY_TITLE, mSong.getSong())
			.putBitmap(RemoteControlClient.MetadataEditor.BITMAP_KEY_ARTWORK, Utils.getBitmapFormUrl(mContext, mSong.getImage(), R.drawable.ic_default_img_1)).apply();
	}

	/**
	 * Buffered amount, in the same units as getMusicDuration; set by the buffering listener.
	 */
	private int mBufferPosition;

	protected void setBufferPosition(int progress) {
		mBufferPosition = progress;
	}

	public int getBufferPosition() {
		return mBufferPosition;
	}

	/**
	 * Comprueba si exite información sobre la lista de canciones, es decir, que
	 * no sea null o no tenga elementos.
	 * 
	 * @return un verdadero o falso según si existen elementos.
	 */
	public static boolean checkSongsList() {
		return songList != null && songList.size() > 0;
	}

	/**
	 * Programa en el Handler una acción que se repite cada cierto tiempo.
	 */
	public void setupHandler() {
		// Removing first keeps a single update loop when onPrepared runs for each new track.
		mHandler.removeCallbacks(sendUpdatesToUI);
		mHandler.postDelayed(sendUpdatesToUI, 1000); // 1 second
	}

	/**
	 * Actualiza información de cara a la interfaz de usuario.
	 */
	private Runnable sendUpdatesToUI = new Runnable() {
		public void run() {
			mBroadcastUpdateIntent.putExtra(Config.CURRENT_DURATION, mPlayer.getCurrentPosition());
			mBroadcastUpdateIntent.putExtra(Config.CURRENT_TOTAL_DURATION, getMusicDuration());
			mBroadcastUpdateIntent.putExtra(Config.CURRENT_BUFFERING, getBufferPosition());

			sendBroadcast(mBroadcastUpdateIntent);

			mHandler.postDelayed(this, 1000); // 1 seconds
		}
	};

	/**
	 * Example: a stored duration "215000" is used as is; "0" or an empty string falls back to
	 * mPlayer.getDuration().
	 */
	private int getMusicDuration() {
		String str_duration = songList.get(mCurrentIndex).getDuration();
		int duration = 0;

		if (str_duration.length() > 0 || !str_duration.equals("")) {
			duration = Integer.parseInt(str_duration);
		}

		if (duration <= 0) {
			duration = mPlayer.getDuration();
		}

		return duration;
	}

	/**
	 * Teardown order: stop and release the player, stop the UI loop, cancel the timeout, stop
	 * call-state listening, release focus, then remove the notification and clear the widget.
	 */
	public void onDestroy() {
		Config.playerServiceStarted = false;

		if (mPlayer != null) {
			if (mPlayer.isPlaying())
				mPlayer.stop();

			mPlayer.release();
			mPlayer = null;

			mHandler.removeCallbacks(sendUpdatesToUI);
		}
		mHandlerPlayer.removeCallbacks(waitNextSong);
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);

		giveUpAudioFocus();
		
		NotificationHandler.delete();
		
		WDGMusicWidget.clear(mContext);
		
		super.onDestroy();
	}

	/**
	 * Called when audio focus is gained.
	 */
	public void onGainedAudioFocus() {
		// The MusicFocusable callbacks forward to static versions so focus handling can use the
		// static player state.
		GainedAudioFocus();
	}

	public static void GainedAudioFocus() {
		mAudioFocus = AudioFocus.Focused;
		// Resumes only when the isPlaying flag was set, i.e. playback had not been paused by the
		// user.
		if (isPlaying)
			configAndStartMediaPlayer();
	}

	public void onLostAudioFocus(boolean canDuck) {
		LostAudioFocus(canDuck);
	}

	private static void LostAudioFocus(boolean canDuck) {
		mAudioFocus = canDuck ? AudioFocus.NoFocusCanDuck : AudioFocus.NoFocusNoDuck;
		// Acts only while the player is actually sounding; a paused player stays paused.
		if (mPlayer != null && mPlayer.isPlaying())
			configAndStartMediaPlayer();
	}

	/**
	 * Example: NoFocusNoDuck pauses and returns; NoFocusCanDuck sets volume 0.1, and Focused sets
	 * 1.0, both then starting the player if it is stopped.
	 */
	private static void configAndStartMediaPlayer() {
		if (mAudioFocus == AudioFocus.NoFocusNoDuck) {
			// si no tenemos el foco, es necesario callar el reproductor, si
			// está sonando
			if (mPlayer.isPlaying()) {
				pause();

				mContext.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
			}
			return;
		} else
			if (mAudioFocus == AudioFocus.NoFocusCanDuck) {
				mPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME); // we'll be relatively quiet
			} else
				mPlayer.setVolume(1.0f, 1.0f); // we can be loud

		if (!mPlayer.isPlaying()) {
			// playSong starts nothing until the current track is prepared.
			playSong();
			
			mContext.sendBroadcast(new Intent(NotificationButtons.BROADCAST_ACTION_REFRESH_PLAY_PAUSE));
		}
	}

	private static void tryToGetAudioFocus() {
		// The state becomes Focused only when the request succeeds; otherwise it is unchanged.
		if (mAudioFocus != AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.requestFocus())
			mAudioFocus = AudioFocus.Focused;
	}

	private static void giveUpAudioFocus() {
		if (mAudioFocus == AudioFocus.Focused && mAudioFocusHelper != null && mAudioFocusHelper.abandonFocus())
			mAudioFocus = AudioFocus.NoFocusNoDuck;
	}

}
