/*
 * Feeds call state changes into the same MusicFocusable calls that AudioFocusHelper makes, with
 * mInCall pairing each call's start with one gain at its end.
 */
package com.brarolix.services;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.brarolix.extras.MusicFocusable;

/**
 * A ringing or answered call takes the music's focus without ducking, so playback pauses; the end
 * of the call gives it back.
 */
public class CustomPhoneStateListener extends PhoneStateListener {

    private final MusicFocusable mFocusable;
    /**
     * listen() reports the current state, idle, straight away. Only an idle that ends a call is a
     * gain: else the player would count itself focused and never ask the AudioManager for focus.
     */
    private boolean mInCall = false;

    public CustomPhoneStateListener(MusicFocusable focusable) {
        mFocusable = focusable;
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
            // Ringing and then answering reports the loss twice; mInCall stays true, so the end of
            // the call still gives exactly one gain.
            case TelephonyManager.CALL_STATE_OFFHOOK:
                mInCall = true;
                mFocusable.onLostAudioFocus(false);
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // A later idle with no call in between gives nothing.
                if (mInCall) {
                    mInCall = false;
                    mFocusable.onGainedAudioFocus();
                }
                break;
        }
    }
}
