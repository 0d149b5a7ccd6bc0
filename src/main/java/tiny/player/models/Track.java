/*
 * Holds one playable file with its title, artist and album; only the File is set at construction,
 * and PlaylistProvider fills the text fields through setters, using empty strings where metadata
 * is missing.
 */
package tiny.player.models;

import java.io.File;

public class Track {
    private String trackName;
    private String trackArtist;
    private String trackAlbum;
    private File file;

    public Track(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public void setTrackName(String trackName) {
        this.trackName = trackName;
    }

    public String getTrackName() {
        return trackName;
    }

    public void setTrackArtist(String trackArtist) {
        this.trackArtist = trackArtist;
    }

    public String getTrackArtist() {
        return trackArtist;
    }

    public void setTrackAlbum(String trackAlbum) {
        this.trackAlbum = trackAlbum;
    }

    public String getTrackAlbum() {
        return trackAlbum;
    }
}
