/*
 * Registers the client wrapped in a RemoteControlClientCompat with the AudioManager;
 * getActualRemoteControlClient supplies the framework object.
 */
package com.brarolix.extras;

import android.media.AudioManager;

/**
 * Hands a RemoteControlClientCompat's client to the AudioManager, which shows it on the lock screen.
 */
public class RemoteControlHelper {

    public static void registerRemoteControlClient(AudioManager audioManager, RemoteControlClientCompat remoteControlClient) {
        audioManager.registerRemoteControlClient(remoteControlClient.getActualRemoteControlClient());
    }
}
