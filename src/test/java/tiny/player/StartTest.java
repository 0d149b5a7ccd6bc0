/*
 * Checks what a fresh launch of MainActivity shows, and that a rotation or a recreation from saved
 * state shows the same screen. A first start hides the splash, lists only "+ Add folder", shows
 * the strip's default title, gets the audio service and counts one launch. Rotation must keep the
 * same activity instance and not count a second launch. Recreation must rebuild the folder list
 * once.
 */
package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tiny.player.activities.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    @Test
    public void startShowsFolderListAndPlayerStripWithoutSplash() throws Exception {
        MainActivity activity = Host.launch(null).get();

        assertEquals(View.GONE, activity.findViewById(R.id.fragment_splash).getVisibility());
        ListView list = (ListView) activity.findViewById(R.id.listView);
        assertEquals(Arrays.asList(Arrays.asList("+ Add folder")), Host.rows(list));
        assertEquals(Arrays.asList(activity.getString(R.string.track_title_default_text)),
                Host.texts(activity.findViewById(R.id.player_container)));
        assertNotNull(activity.getPlayerFragment().getAudioService());
        assertEquals(1, tiny.player.models.State.getTotalLaunchTimes());
    }

    @Test
    public void rotatingKeepsTheActivityAndDoesNotCountALaunch() throws Exception {
        // Passes an album folder's path to the launch, and waits until the list has its two rows
        // before changing anything.
        ActivityController<MainActivity> controller =
                Host.launch(FolderLibraryTest.folder(mTmp, "Album", "1.mp3").getPath());
        MainActivity activity = controller.get();
        FolderLibraryTest.awaitRows(activity, 2);

        // Builds a landscape configuration by swapping the width and height in dp.
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        landscape.screenWidthDp = landscape.screenHeightDp;
        landscape.screenHeightDp = activity.getResources().getConfiguration().screenWidthDp;
        controller.configurationChange(landscape);
        shadowOf(Looper.getMainLooper()).idle();

        // The same instance means the activity handled the change itself instead of being rebuilt.
        assertSame(activity, controller.get());
        assertEquals(Arrays.asList("Album", "1 files"), FolderLibraryTest.rows(activity).get(1));
        assertEquals(Arrays.asList(activity.getString(R.string.track_title_default_text)),
                Host.texts(activity.findViewById(R.id.player_container)));
        assertEquals(1, tiny.player.models.State.getTotalLaunchTimes());
    }

    @Test
    public void recreatingFromSavedStateRestoresNoOldFragments() throws Exception {
        ActivityController<MainActivity> controller =
                Host.launch(FolderLibraryTest.folder(mTmp, "Album", "1.mp3").getPath());
        FolderLibraryTest.awaitRows(controller.get(), 2);

        // Recreation passes through saved state; waiting for two rows again checks that the list
        // is rebuilt without added rows.
        controller.recreate();
        MainActivity activity = controller.get();
        FolderLibraryTest.awaitRows(activity, 2);

        assertEquals(Arrays.asList("Album", "1 files"), FolderLibraryTest.rows(activity).get(1));
        assertEquals(Arrays.asList(activity.getString(R.string.track_title_default_text)),
                Host.texts(activity.findViewById(R.id.player_container)));
    }
}
