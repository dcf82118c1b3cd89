/*
 * Callbacks for gaining and losing audio focus, where a loss reports whether ducking is allowed.
 */
package com.brarolix.extras;

public interface MusicFocusable {
    public void onGainedAudioFocus();
    public void onLostAudioFocus(boolean canDuck);
}
