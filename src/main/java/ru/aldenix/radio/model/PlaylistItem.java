/*
 * Holds a song name and a station name; only the song name has accessors.
 */
package ru.aldenix.radio.model;

public class PlaylistItem {
    private String songName;
    private String stationName;

    public String getSongName() {
        return songName;
    }

    public void setSongName(String songName) {
        this.songName = songName;
    }
}
