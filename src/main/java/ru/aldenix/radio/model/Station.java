/*
 * Plain data holder for a radio station. It has an id, a name, a main link, low, medium and high
 * link variants, a type and a returnSongInfo value. Fields change only through setters, and string
 * conversion yields the name.
 */
package ru.aldenix.radio.model;

import androidx.annotation.NonNull;

public class Station {
    private long id;
    private String name, link, lowLink, mediumLink, highLink, type;
    /**
     * Starts at 1 until setReturnSongInfo changes it.
     */
    private int returnSongInfo = 1;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getLowLink() {
        return lowLink;
    }

    public void setLowLink(String lowLink) {
        this.lowLink = lowLink;
    }

    public String getMediumLink() {
        return mediumLink;
    }

    public void setMediumLink(String mediumLink) {
        this.mediumLink = mediumLink;
    }

    public String getHighLink() {
        return highLink;
    }

    public void setHighLink(String highLink) {
        this.highLink = highLink;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getReturnSongInfo() {
        return returnSongInfo;
    }

    public void setReturnSongInfo(int returnSongInfo) {
        this.returnSongInfo = returnSongInfo;
    }

    @NonNull
    @Override
    public String toString() {
        // Returns the name, so code that lists or prints a Station through toString shows its
        // name. The name is null until setName runs.
        return name;
    }
}
