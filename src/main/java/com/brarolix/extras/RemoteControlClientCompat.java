/*
 * Thin wrapper over a RemoteControlClient built from the media button PendingIntent. State and
 * flags pass straight through, and metadata goes through an editor wrapper whose setters chain and
 * take effect only on apply.
 */
package com.brarolix.extras;

import android.app.PendingIntent;
import android.graphics.Bitmap;
import android.media.RemoteControlClient;

/**
 * The lock screen's remote control: playback state, transport buttons and the song's metadata,
 * put on an android.media.RemoteControlClient whose button presses go to the media button intent.
 */
public class RemoteControlClientCompat {

    private final RemoteControlClient mRemoteControlClient;

    public RemoteControlClientCompat(PendingIntent mediaButtonIntent) {
        mRemoteControlClient = new RemoteControlClient(mediaButtonIntent);
    }

    /**
     * One of RemoteControlClient's PLAYSTATE_ values.
     */
    public void setPlaybackState(int state) {
        mRemoteControlClient.setPlaybackState(state);
    }

    /**
     * RemoteControlClient's FLAG_KEY_MEDIA_ values, or-ed together.
     */
    public void setTransportControlFlags(int transportControlFlags) {
        mRemoteControlClient.setTransportControlFlags(transportControlFlags);
    }

    /**
     * With startEmpty, the metadata given before is dropped when the editor applies.
     */
    public MetadataEditorCompat editMetadata(boolean startEmpty) {
        // Each call starts a new editor, and nothing it holds reaches the client until apply.
        return new MetadataEditorCompat(mRemoteControlClient.editMetadata(startEmpty));
    }

    /**
     * Used by RemoteControlHelper, which registers the framework client with the AudioManager.
     */
    public RemoteControlClient getActualRemoteControlClient() {
        return mRemoteControlClient;
    }

    /**
     * An inner class with a private constructor, so editors come only from editMetadata on a given
     * instance.
     */
    public class MetadataEditorCompat {

        private final RemoteControlClient.MetadataEditor mEditor;

        private MetadataEditorCompat(RemoteControlClient.MetadataEditor editor) {
            mEditor = editor;
        }

        /**
         * key is one of MediaMetadataRetriever's METADATA_KEY_ values.
         */
        public MetadataEditorCompat putString(int key, String value) {
            mEditor.putString(key, value);
            // Returning this lets calls chain, as in
            // editMetadata(true).putString(...).putBitmap(...).apply().
            return this;
        }

        /**
         * key is MetadataEditor.BITMAP_KEY_ARTWORK (100).
         */
        public MetadataEditorCompat putBitmap(int key, Bitmap bitmap) {
            mEditor.putBitmap(key, bitmap);
            return this;
        }

        public void apply() {
            mEditor.apply();
        }
    }
}
