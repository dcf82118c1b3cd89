/*
 * Hands the receiver's ComponentName to AudioManager.registerMediaButtonEventReceiver, which
 * routes media key events to it.
 */
package com.brarolix.extras;

import android.content.ComponentName;
import android.media.AudioManager;

/**
 * Makes a receiver the one that gets the media button (ACTION_MEDIA_BUTTON) key events.
 */
public class MediaButtonHelper {

    public static void registerMediaButtonEventReceiverCompat(AudioManager audioManager, ComponentName receiver) {
        audioManager.registerMediaButtonEventReceiver(receiver);
    }
}
