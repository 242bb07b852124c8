/*
 * A Serializable holder for one search result: id, name, artist, display time, an int duration and
 * a direct mp3 address. Fragments fill it through setters, and MusicAdapter reads the name, artist
 * and time for each row.
 */
package com.evrarex.hidden.spy.camera.detector;

import java.io.Serializable;

public class Music implements Serializable {

    private String songid;
    private String songname;
    private String artistname;
    /**
     * Already formatted for display; in the tests a song of 107 seconds shows as "01:47".
     */
    private String time;
    private int duration;
    private String mp3url;

    public String getSongid() {
        return songid;
    }

    public void setSongid(String songid) {
        this.songid = songid;
    }

    public String getSongname() {
        return songname;
    }

    public void setSongname(String songname) {
        this.songname = songname;
    }

    public String getArtistname() {
        return artistname;
    }

    public void setArtistname(String artistname) {
        this.artistname = artistname;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public String getMp3url() {
        return mp3url;
    }

    public void setMp3url(String mp3url) {
        this.mp3url = mp3url;
    }
}
