/*
 * Builds track lists for a folder. getSongsFromFolder asks the MediaStore for music files lying
 * directly in the folder, keeps those whose file exists and whose extension is listed in EXTS,
 * takes title, artist and album from the index, and sorts them; when that yields nothing it falls
 * back to loadFileList, which lists the directory itself and uses file names as titles.
 * getFileCount counts playable files by the same extension rules without building tracks. Numbered
 * .adbk files get a formatted part title on both paths.
 */
package tiny.player.providers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import tiny.player.R;
import tiny.player.models.Track;
import tiny.player.utils.CustomComparator;

/**
 * Helper class for querying files on SDCard.
 */
public class PlaylistProvider {
    private final static String TAG = "PlaylistProvider";
    /**
     * Created once with the first context passed in; later getInstance calls ignore their argument
     * and reuse that instance.
     */
    private static PlaylistProvider instance;
    private Context context;

    private PlaylistProvider(Context context) {
        this.context = context;
    }

    public static PlaylistProvider getInstance(Context context) {
        if (instance == null) {
            instance = new PlaylistProvider(context);
        }
        return instance;
    }

    /**
     * Matched exactly and case-sensitively against the text from the last dot, so "song.MP3" is
     * not accepted.
     */
    private static String[] EXTS = {".adbk", ".mp3", ".3gp", ".mp4", ".m4a",".aac",".flac",".mkv",".ogg",".wav"};


    /**
     * Builds a selection matching music rows under path but not under any of its direct
     * subdirectories. Example: /sdcard/Books holding file a.mp3 and folder Part1 gives
     * "is_music!=0 AND (_data LIKE ? AND _data NOT LIKE ?)" with arguments "%/sdcard/Books/%" and
     * "%/sdcard/Books/Part1/%".
     */
    private Cursor getAllSongsFromFolder(Context context, String[] projection, String sortOrder, File path) {
        Log.d(TAG, "getAllSongsFromFolder(): " + path);
        ContentResolver contentResolver = context.getContentResolver();
        Uri musicUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // music files inside the folder, but not inside its subfolders
        List<String> whereArgs = new ArrayList<>();
        String where = MediaStore.Audio.AudioColumns.IS_MUSIC + "!=0 AND (" + MediaStore.Files.FileColumns.DATA + " LIKE ?";
        whereArgs.add("%" + path.getAbsolutePath() + "/%");
        // listFiles returns null when path is not a readable directory; that counts as no files.
        File[] files = path.listFiles();
        if (files == null) files = new File[0];
        Log.d(TAG, "len:" + files.length);
        if (files.length > 0) {
            for (int i = 0; i < files.length; i++) {
                File f = files[i];
                Log.d(TAG, f.getName() + " isfile:" + f.isFile() + " filePath:" + f.getPath());
                // Plain files add nothing; only directories append a NOT LIKE clause together with
                // a matching argument, keeping placeholders and arguments equal in number.
                String notIn = "";
                if (f.isDirectory()) {
                    notIn = " AND " + MediaStore.Files.FileColumns.DATA + " NOT LIKE ?";
                    whereArgs.add("%" + f.getPath() + "/%");
                }
                where = where + notIn;
            }
        }
        where = where + ")";
        Log.d(TAG, where);
        // Each argument fills one ? in order, so path text is bound as a value rather than spliced
        // into the SQL.
        return contentResolver.query(musicUri, projection, where, whereArgs.toArray(new String[0]), sortOrder);
    }


   public List<Track> getSongsFromFolder(File path) {
        Log.d(TAG, "getSongsFromFolder(): " + path);
        List<Track> tracks = new ArrayList<>();
        String sortOrder = null;
        // Column order matters: the loop below reads title, artist, album and path by indexes 0 to
        // 3.
        String[] projection = {
                MediaStore.Audio.AudioColumns.TITLE,
                MediaStore.Audio.AudioColumns.ARTIST,
                MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DATA
        };
        Cursor mediaStoreCursor = getAllSongsFromFolder(context, projection, sortOrder, path);
        Log.d(TAG, "mediaStoreCursor.size: " + mediaStoreCursor.getCount());
         while (mediaStoreCursor.moveToNext()) {
            File file = new File(mediaStoreCursor.getString(3));
                // Index rows can outlive their files, so a row is used only when its path is a
                // file on disk.
                if (file.isFile()) {
                    String filename = file.getName();
                    int idx = filename.lastIndexOf(".");//the most right
                    // idx > 0 skips names with no dot or whose only dot is the first character,
                    // such as ".mp3".
                    if (idx > 0) {
                        String ext = filename.substring(filename.lastIndexOf("."));//takes out the ext of a file
                        if (Arrays.asList(EXTS).contains(ext)) {
                            Log.d(TAG, "name " + filename + "; ext: " + ext);
                            String trackTitle = mediaStoreCursor.getString(0);
                            String trackArtist = mediaStoreCursor.getString(1);
                            String trackAlbum = mediaStoreCursor.getString(2);
                            // The placeholder text "<unknown>" and null are both shown as an empty
                            // string.
                            if (trackArtist == null || trackArtist.equals("<unknown>")) trackArtist = "";
                            if (trackAlbum == null || trackAlbum.equals("<unknown>")) trackAlbum = "";
                            Track track = new Track(file);
                            String fileName = file.getName();
                            // Only names made entirely of digits plus .adbk match. Example:
                            // "007.adbk" gives digits "007", number 7, and the part_nr resource
                            // formatted with 7 replaces the indexed title.
                            Pattern p = Pattern.compile("^[0-9]+\\.adbk$");
                            Matcher m = p.matcher(fileName);
                            if (m.find()) {//if file name is a number
                                String str = m.group();
                                String digits = str.substring(0, str.indexOf("."));
                                long number = Long.parseLong(digits);
                                trackTitle = String.format(context.getString(R.string.part_nr),number);
                            }
                            track.setTrackName(trackTitle);
                            track.setTrackArtist(trackArtist);
                            track.setTrackAlbum(trackAlbum);
                            tracks.add(track);
                        }
                    }
                }
            }
        mediaStoreCursor.close();
        // An empty result, whether the query matched nothing or every row was filtered out, falls
        // back to scanning the directory directly.
        if (tracks.size() > 0) {
                Collections.sort(tracks, new CustomComparator());
            } else {
            Log.d(TAG, "LoadfileList");
                tracks = loadFileList(path, context);
            }
        return tracks;
    }


    /**
     * Lists the directory without the MediaStore: every non-directory entry with a listed
     * extension becomes a track named by its file name, with empty artist and album. A path that
     * cannot be listed gives an empty list.
     */
    public static List<Track> loadFileList(File filesPath, Context context) {
        Log.d(TAG, "loadFileList(): " + filesPath);
        List<Track> tracks;
        File[] files = filesPath.listFiles();
        if (files != null) {
            tracks = new ArrayList<>();
            Log.d(TAG, "path:  " + filesPath.getAbsolutePath());
            for (File file : files) {
                if (!file.isDirectory()) {
                    String filename = file.getName();
                    int idx = filename.lastIndexOf(".");//the most right
                    if (idx > 0) {
                        String ext = filename.substring(filename.lastIndexOf("."));//takes out the ext of a file
                        if (Arrays.asList(EXTS).contains(ext)) {
                            Track track = new Track(file);
                            track.setTrackName(filename);//take the filename
                            // Same numbered-part renaming as getSongsFromFolder; other .adbk names
                            // keep their file name.
                            if (ext.equals(".adbk")) {
                                Pattern p = Pattern.compile("^[0-9]+\\.adbk$");
                                Matcher m = p.matcher(filename);
                                if (m.find()) {//if file name is a number
                                    String str = m.group();
                                    String digits = str.substring(0, str.indexOf("."));
                                    long number = Long.parseLong(digits);
                                    track.setTrackName(String.format(context.getString(R.string.part_nr), number));
                                }
                            }
                            track.setTrackArtist("");//not available
                            track.setTrackAlbum("");//not available
                            tracks.add(track);
                        }
                    }
                }
            }
            if (tracks.size() > 0) {
                Collections.sort(tracks, new CustomComparator());
            }
        } else {
            tracks = new ArrayList<>();
        }
        return tracks;
    }

    /**
     * Counts direct entries that are not directories and have a listed extension, using the same
     * dot rules as loadFileList; returns 0 for a non-directory or an unreadable one.
     */
    public static int getFileCount(File filesPath) {
        Log.d(TAG, "getFileCount(): " + filesPath);
        int fileCount = 0;
        if (filesPath.isDirectory()) {
            File[] files = filesPath.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (!file.isDirectory()) {
                        String filename = file.getName();
                        int idx = filename.lastIndexOf(".");//the most right
                        if (idx > 0) {
                            String ext = filename.substring(filename.lastIndexOf("."));//takes out the ext of a file
                            if (Arrays.asList(EXTS).contains(ext)) {
                                fileCount = fileCount + 1;
                            }
                        }
                    }
                }
            }
        }
        return fileCount;
    }
}
