/*
 * Immutable record of one song from the top-songs JSON, built in ActivityMain.loadSongs. It is
 * Serializable so that an ArrayList of songs can travel in the intent that starts PlayerService.
 */
package com.brarolix.pojo;

import java.io.Serializable;

/**
 * One song of a list, as the API gives it. The duration is in milliseconds, as a string.
 */
public class Song implements Serializable {

    private final String id;
    private final String song;
    private final String album;
    private final String artist;
    private final String image;
    private final String mp3;
    private final String duration;

    /**
     * Album and duration may be absent from the JSON, since loadSongs reads them with optString;
     * the other fields are required there.
     */
    public Song(String id, String song, String album, String artist, String image, String mp3, String duration) {
        this.id = id;
        this.song = song;
        this.album = album;
        this.artist = artist;
        this.image = image;
        this.mp3 = mp3;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    public String getSong() {
        return song;
    }

    public String getAlbum() {
        return album;
    }

    public String getArtist() {
        return artist;
    }

    public String getImage() {
        return image;
    }

    public String getMp3() {
        return mp3;
    }

    public String getDuration() {
        return duration;
    }
}
