package ru.aldenix.radio.model;

import android.text.TextUtils;

/**
 * A song found by the music search or playing on the station.
 */
public class Song {
    private String artist, title, url;

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * "artist - title", or the title alone when there is no artist.
     */
    public String getFullName() {
        // A null or empty artist gives the title alone, e.g. "Song". A null title with an artist
        // gives "Artist - null".
        return TextUtils.isEmpty(artist) ? title : artist + " - " + title;
    }
}
