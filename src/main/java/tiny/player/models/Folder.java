/*
 * Pairs a folder path with a File built from it (left null when the path is null) and a track list
 * that callers attach afterwards through the setter.
 */
package tiny.player.models;

import java.io.File;
import java.util.List;

public class Folder {
    private String path;
    private List<Track> trackList;
    private File file;


    public Folder(String path) {
        this.path = path;
        if (path != null) {
            file = new File(path);
        }
    }

    public String getPath() {
        return path;
    }

    public File getFile() {
        return file;
    }

    public void setTrackList(List<Track> trackList) {
        this.trackList = trackList;
    }

    public List<Track> getTrackList() {
        return trackList;
    }

}
