/*
 * Wraps AudioManager focus for the music stream and turns the system's focus callbacks into the
 * two MusicFocusable calls, passing whether the loss allows ducking.
 */
package com.brarolix.extras;

import android.content.Context;
import android.media.AudioManager;

/**
 * Requests and abandons the music stream's audio focus, and reports each change of focus to the
 * MusicFocusable.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {

    private final AudioManager mAudioManager;
    private final MusicFocusable mFocusable;

    public AudioFocusHelper(Context context, MusicFocusable focusable) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mFocusable = focusable;
    }

    /**
     * True when the focus was granted.
     */
    public boolean requestFocus() {
        // AUDIOFOCUS_GAIN asks for focus of unknown length; this object is the listener, and
        // abandonFocus passes the same one so the system can match the two calls.
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                == mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * True when the focus was given up.
     */
    public boolean abandonFocus() {
        return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A lasting loss and a transient loss both report false; only CAN_DUCK reports true, and
        // any other value, such as a transient gain, is ignored.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                mFocusable.onGainedAudioFocus();
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                mFocusable.onLostAudioFocus(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                mFocusable.onLostAudioFocus(true);
                break;
        }
    }
}
