/*
 * Robolectric tests of MainActivity's folder list: adding folders from the chooser or an intent,
 * toasts for duplicate, empty and missing folders, restoring saved folders, scanning through
 * MediaStore or file names, track order, removing the playing folder, and the track list view. Row
 * 0 is the add-folder row, and each folder row shows its name and file count. Scans finish off the
 * main thread, so tests poll with awaitRows and awaitToast through Host.await. HeldMediaStore lets
 * a test stop a scan inside its MediaStore query.
 */
package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import tiny.player.activities.MainActivity;
import tiny.player.models.Folder;
import tiny.player.models.Key;
import tiny.player.models.State;
import tiny.player.models.Track;
import tiny.player.providers.PlaylistProvider;
import tiny.player.utils.CustomComparator;

@RunWith(RobolectricTestRunner.class)
public class FolderLibraryTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Creates an empty file for each name. Scans judge files by name, and Host gives every file
     * the same duration. newFolder throws if the name already exists in this test's temporary
     * folder, so each test uses distinct names.
     */
    static File folder(TemporaryFolder tmp, String name, String... files) throws IOException {
        File dir = tmp.newFolder(name);
        for (String file : files) {
            new File(dir, file).createNewFile();
        }
        return dir;
    }

    static List<List<String>> rows(MainActivity activity) {
        return Host.rows((ListView) activity.findViewById(R.id.listView));
    }

    /**
     * Fails unless the list reaches exactly count rows within Host.await's polling, which idles
     * the main looper about 500 times, 10 ms apart.
     */
    static void awaitRows(final MainActivity activity, final int count) throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(activity).size() == count;
            }
        }));
    }

    /**
     * Compares against the latest toast only, so an earlier toast with the same text already
     * satisfies it.
     */
    static void awaitToast(final String text) throws Exception {
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    /** Holds a folder scan in its MediaStore query until the test lets it go on. */
    static class HeldMediaStore extends ContentProvider {
        /**
         * Counted down once a scan reaches query, telling the test the scan is in progress.
         */
        final CountDownLatch mQueried = new CountDownLatch(1);
        /**
         * Counted down by the test; until then, query blocks the scanning thread.
         */
        final CountDownLatch mRelease = new CountDownLatch(1);

        HeldMediaStore() {
            // Registering under MediaStore.AUTHORITY makes Robolectric's content resolver send
            // MediaStore queries here for the rest of the test.
            ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, this);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            mQueried.countDown();
            try {
                mRelease.await();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            // An empty cursor with the requested columns, so the held scan finds no MediaStore
            // rows.
            return new MatrixCursor(projection);
        }

        @Override
        public boolean onCreate() {
            // The remaining overrides are inert stubs; only query matters to these tests.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void aScannedFolderJoinsTheListOnTheMainThread() throws Exception {
        MainActivity activity = Host.launch(null).get();
        HeldMediaStore store = new HeldMediaStore();
        // The scan must run off this thread: if it queried here, query would block on mRelease,
        // which only this thread releases.
        activity.getFolderFragment().onSelectDirectory(folder(mTmp, "Album", "1.mp3").getPath(), false);
        store.mQueried.await();
        // Idling while the scan is held shows that nothing has been posted yet.
        shadowOf(Looper.getMainLooper()).idle();
        store.mRelease.countDown();
        // Waits, up to about five seconds, for the released scan to queue work on the main looper.
        // isIdle turns false once something is queued.
        for (int i = 0; i < 500 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(10);
        }
        // The result is queued but not run, so no folder is saved yet. It is applied only when
        // awaitRows idles the main thread.
        assertEquals(0, activity.getFolderFragment().getFolders().size());
        awaitRows(activity, 2);
    }

    @Test
    public void leavingWhileAMissingFolderIsScannedStillGivesItsToast() throws Exception {
        ActivityController<MainActivity> controller = Host.launch(null);
        HeldMediaStore store = new HeldMediaStore();
        controller.get().getFolderFragment().onSelectDirectory(new File(mTmp.getRoot(), "missing").getPath(), false);
        store.mQueried.await();
        // The activity is destroyed while its scan is held; the toast below must still appear
        // after the scan is released.
        controller.pause().stop().destroy();
        store.mRelease.countDown();
        awaitToast(controller.get().getString(R.string.toast_folder_is_empty));
    }

    @Test
    public void addFromChooserSavesRowAndRejectsDuplicatesAndEmptyFolders() throws Exception {
        MainActivity activity = Host.launch(null).get();
        ListView list = (ListView) activity.findViewById(R.id.listView);
        // Clicking row 0, the add-folder row, must attach a DirectoryChooserFragment as the first
        // fragment.
        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment chooser = activity.getFragmentManager().getFragments().get(0);
        assertTrue(chooser instanceof DirectoryChooserFragment && chooser.isAdded());

        final List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Records each MediaPlayer created, so the test can check that the first one is started
        // once the folder is added.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            @Override
            public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
                sounds.add(shadow);
            }
        });
        // Only the two audio files count, so the row must read "2 files" and cover.jpg is left
        // out.
        File album = folder(mTmp, "Album", "01 a.mp3", "02 b.ogg", "cover.jpg");
        activity.onSelectDirectory(album.getPath());
        awaitRows(activity, 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, sounds.get(0).getState());
        assertEquals(Arrays.asList("Album", "2 files"), rows(activity).get(1));
        assertFalse(chooser.isAdded());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity)
                .getString(Key.FOLDERS_JSON, "").contains(album.getPath()));

        // Adding the same path from the chooser again must raise the already-exists toast.
        activity.onSelectDirectory(album.getPath());
        awaitToast(activity.getString(R.string.toast_folder_exist));

        // A folder without audio and a path that does not exist both give the empty-folder toast.
        activity.onSelectDirectory(folder(mTmp, "Empty", "notes.txt").getPath());
        awaitToast(activity.getString(R.string.toast_folder_is_empty));
        activity.onSelectDirectory(new File(mTmp.getRoot(), "missing").getPath());
        // Clears the earlier empty-folder toast so the wait below can pass only on a new one.
        ShadowToast.reset();
        awaitToast(activity.getString(R.string.toast_folder_is_empty));
        // Only Album was saved; the duplicate, the empty folder and the missing folder add
        // nothing.
        assertEquals(1, State.getFolders(activity).size());

        list.getAdapter().getView(0, null, list).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isAdded());
        // Cancelling must detach the reopened chooser.
        activity.onCancelChooser();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(chooser.isAdded());
    }

    @Test
    public void intentAddsFolderAndIgnoresDuplicatesWithoutToast() throws Exception {
        File album = folder(mTmp, "Album", "1.mp3");
        MainActivity activity = Host.launch(album.getPath()).get();
        awaitRows(activity, 2);
        // The label is checked word for word, including "1 files" for a single file.
        assertEquals(Arrays.asList("Album", "1 files"), rows(activity).get(1));

        ShadowToast.reset();
        // Handling the same intent again must add no row and, unlike the chooser, show no toast.
        activity.handleIntent(activity.getIntent());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(2, rows(activity).size());
    }

    @Test
    public void savedFoldersComeBackAndGoneOnesAreDropped() throws Exception {
        File kept = folder(mTmp, "Kept", "01.mp3", "02.mp3", "03.wav");
        File gone = folder(mTmp, "Gone", "01.mp3");
        State.saveFolders(new ArrayList<>(Arrays.asList(new Folder(kept.getPath()), new Folder(gone.getPath()))));
        // The file goes first because File.delete does not remove a non-empty directory.
        new File(gone, "01.mp3").delete();
        gone.delete();

        MainActivity activity = Host.launch(null).get();
        // Kept's three files include the .wav. The gone folder must leave both the list and the
        // saved JSON.
        assertEquals(Arrays.asList("Kept", "3 files"), rows(activity).get(1));
        assertEquals(2, rows(activity).size());
        String saved = PreferenceManager.getDefaultSharedPreferences(activity).getString(Key.FOLDERS_JSON, "");
        assertTrue(saved.contains(kept.getPath()) && !saved.contains(gone.getPath()));
    }

    /**
     * Builds a fresh row view with no convertView, so its texts and images reflect the adapter's
     * current state; call it again after each change.
     */
    static View row(MainActivity activity, int position) {
        ListView list = (ListView) activity.findViewById(R.id.listView);
        return list.getAdapter().getView(position, null, list);
    }

    /**
     * Returns the resource id behind the play button's drawable, telling the highlighted
     * yellow_circle apart from track_play_button.
     */
    static int image(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.button_play)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void scanReadsMediaStoreRowsAndLeavesOutSubfolders() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The third row sits in a sub/ subfolder of Music/Store, and the second has the artist
        // <unknown>.
        String[][] rows = {{"Two", "Band", "2 Two.mp3", ""}, {"Ten", "<unknown>", "10 Ten.mp3", ""},
                {"Sub", "Band", "3.mp3", "sub/"}};
        for (String[] row : rows) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.AudioColumns.TITLE, row[0]);
            values.put(MediaStore.Audio.AudioColumns.ARTIST, row[1]);
            values.put(MediaStore.Audio.AudioColumns.ALBUM, "Album");
            values.put(MediaStore.Audio.AudioColumns.DISPLAY_NAME, row[2]);
            values.put(MediaStore.Audio.AudioColumns.MIME_TYPE, "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.RELATIVE_PATH, "Music/Store/" + row[3]);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, 1);
            // Reads back the DATA path the provider gave the inserted row and creates that file on
            // disk, so the scan finds both the row and the file.
            Cursor cursor = resolver.query(resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values),
                    new String[] {MediaStore.Audio.AudioColumns.DATA}, null, null, null);
            cursor.moveToFirst();
            File file = new File(cursor.getString(0));
            cursor.close();
            file.getParentFile().mkdirs();
            file.createNewFile();
        }
        File dir = new File(Environment.getExternalStorageDirectory(), "Music/Store");
        // Clears earlier CloseGuard reports, so the check below covers only this scan's cursors
        // and streams.
        ShadowCloseGuard.reset();
        List<Track> tracks = PlaylistProvider.getInstance(RuntimeEnvironment.getApplication()).getSongsFromFolder(dir);

        // The subfolder track is left out, and the <unknown> artist is shown as an empty string.
        assertEquals(Arrays.asList("Two", "Ten"), names(tracks));
        assertEquals(Arrays.asList("Band", ""), artists(tracks));
        assertEquals(0, ShadowCloseGuard.getErrors().size());
    }

    @Test
    public void scanFallsBackToFileNamesWithListedExtensionsSortedByNumber() throws Exception {
        File dir = folder(mTmp, "Files", "1 Intro.mp3", "10 Ten.flac", "2 Two.m4a", "007.adbk",
                "20231105123000.adbk", "a.adbk", "loud.MP3", "notes.txt", ".mp3");
        new File(dir, "9 sub.mp3").mkdir();
        List<Track> tracks = PlaylistProvider.loadFileList(dir, RuntimeEnvironment.getApplication());

        // Sorted by leading number with the unnumbered a.adbk last. Numbered .adbk files show as
        // "Part" plus the number without leading zeros, so 007 becomes Part 7.
        assertEquals(Arrays.asList("1 Intro.mp3", "2 Two.m4a", "Part 7", "10 Ten.flac", "Part 20231105123000", "a.adbk"),
                names(tracks));
        assertEquals(Arrays.asList("", "", "", "", "", ""), artists(tracks));
        // getFileCount must agree with the six tracks listed.
        assertEquals(6, PlaylistProvider.getFileCount(dir));
    }

    static List<String> names(List<Track> tracks) {
        List<String> names = new ArrayList<>();
        for (Track track : tracks) {
            names.add(track.getTrackName());
        }
        return names;
    }

    static List<String> artists(List<Track> tracks) {
        List<String> artists = new ArrayList<>();
        for (Track track : tracks) {
            artists.add(track.getTrackArtist());
        }
        return artists;
    }

    @Test
    public void comparatorSortsByLeadingNumberAndPutsUnnumberedLast() {
        CustomComparator comparator = new CustomComparator();
        // Numbers compare as values, so 3 comes before 10; unnumbered names go after numbered
        // ones; leading zeros and the separator are ignored (05_x equals 5 y). A leading number
        // followed by letters, as in 12a, still counts as 12.
        assertEquals(-1, comparator.compare(new Track(new File("3 b.mp3")), new Track(new File("10 a.mp3"))));
        assertEquals(1, comparator.compare(new Track(new File("Intro.mp3")), new Track(new File("99.mp3"))));
        assertEquals(0, comparator.compare(new Track(new File("05_x.mp3")), new Track(new File("5 y.mp3"))));
        assertEquals(1, comparator.compare(new Track(new File("20231105123000 rec.mp3")), new Track(new File("2 b.mp3"))));
        assertEquals(1, comparator.compare(new Track(new File("Intro.mp3")), new Track(new File("20231105123000.mp3"))));
        assertEquals(1, comparator.compare(new Track(new File("12a _x.mp3")), new Track(new File("3 c.mp3"))));
    }

    @Test
    public void removingThePlayingFolderClearsThePlayer() throws Exception {
        File one = folder(mTmp, "One", "1.mp3");
        File two = folder(mTmp, "Two", "1.mp3", "2.mp3");
        State.saveFolders(new ArrayList<>(Arrays.asList(new Folder(one.getPath()), new Folder(two.getPath()))));
        MainActivity activity = Host.launch(null).get();
        // Row 2 is Two, so the player shows track 1 of 2.
        row(activity, 2).findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("1/2", "1.mp3"), Host.texts(activity.findViewById(R.id.player_container)));

        row(activity, 1).findViewById(R.id.button_remove).performClick();
        // Removing One, which is not playing, leaves the player on Two's track.
        assertEquals("1.mp3", Host.texts(activity.findViewById(R.id.player_container)).get(1));
        // Two is now row 1; removing the playing folder must empty the list, the saved folders and
        // the player title, and stop AudioService's foreground.
        row(activity, 1).findViewById(R.id.button_remove).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Arrays.asList("+ Add folder")), rows(activity));
        assertEquals(0, State.getFolders(activity).size());
        assertEquals(Arrays.asList(activity.getString(R.string.track_title_default_text)),
                Host.texts(activity.findViewById(R.id.player_container)));
        assertTrue(shadowOf(Host.sAudio.get()).isForegroundStopped());
    }

    @Test
    public void trackListShowsTracksAndHighlightsAndBackReturns() throws Exception {
        // Files are created out of order; the track list must show them sorted as 1 a, then 2 b.
        File dir = folder(mTmp, "Album", "2 b.mp3", "1 a.mp3");
        File other = folder(mTmp, "Other", "1.mp3");
        State.saveFolders(new ArrayList<>(Arrays.asList(new Folder(dir.getPath()), new Folder(other.getPath()))));
        MainActivity activity = Host.launch(null).get();
        row(activity, 1).findViewById(R.id.button_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Playing row 1 highlights only that row, and then only its first track in the track list.
        assertEquals(R.drawable.yellow_circle, image(row(activity, 1)));
        assertEquals(R.drawable.track_play_button, image(row(activity, 2)));

        row(activity, 1).findViewById(R.id.track_list_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.pBackButton.getVisibility());
        assertEquals(Arrays.asList(Arrays.asList("1 a.mp3"), Arrays.asList("2 b.mp3")), rows(activity));
        assertEquals(R.drawable.yellow_circle, image(row(activity, 0)));
        assertEquals(R.drawable.track_play_button, image(row(activity, 1)));

        // Back hides the back button and brings back the folder rows with their counts.
        activity.pBackButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.pBackButton.getVisibility());
        assertEquals(Arrays.asList("Album", "2 files"), rows(activity).get(1));
    }
}
