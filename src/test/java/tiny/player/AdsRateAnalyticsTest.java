/*
 * Robolectric tests of the interstitial ad, the rating dialog and analytics, each started through
 * Host.launch with folders and a launch count preset in State. Ad behaviour is observed by
 * counting MainActivity's exact log messages, the dialog through ShadowDialog, and analytics
 * through the hits held by MusicPlayer's tracker. Statics that the rating and analytics libraries
 * keep across launches are cleared by reflection, so a launch or onCreate behaves as it would in a
 * new process.
 */
package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tiny.player.FolderLibraryTest.folder;
import static tiny.player.FolderLibraryTest.row;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;

import hotchemi.android.rate.AppRate;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import tiny.player.activities.MainActivity;
import tiny.player.models.Folder;
import tiny.player.models.State;

@RunWith(RobolectricTestRunner.class)
public class AdsRateAnalyticsTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Saves one two-track folder, named after the count so each call gets a fresh directory, and
     * sets the launches already made. A value of 4 therefore makes this launch the fifth.
     */
    MainActivity launchWithFolder(int launchesBefore) throws Exception {
        File dir = folder(mTmp, "Album" + launchesBefore, "1.mp3", "2.mp3");
        State.saveFolders(new ArrayList<>(Arrays.asList(new Folder(dir.getPath()))));
        State.setTotalLaunchTimes(launchesBefore);
        return Host.launch(null).get();
    }

    static int logged(String message) {
        return logged("MainActivity", message);
    }

    /**
     * Counts entries whose message equals the text exactly, not ones that merely contain it.
     */
    static int logged(String tag, String message) {
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            count += item.msg.equals(message) ? 1 : 0;
        }
        return count;
    }

    /**
     * Opens row 1's track list and goes back, idling the main looper after each click so posted
     * work runs. The ad tests use this round trip as the moment an interstitial may show.
     */
    static void openTrackList(MainActivity activity) {
        row(activity, 1).findViewById(R.id.track_list_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        activity.pBackButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void interstitialShowsFromTheFifthLaunchAtMostOnceAMinute() throws Exception {
        MainActivity activity = launchWithFolder(4);
        assertEquals(1, logged("loaded"));
        openTrackList(activity);
        // A non-zero show time, together with one opened and one closed log, proves the ad was
        // shown. The second loaded log is the next ad being fetched.
        long shown = State.getLastAdShowTime();
        assertTrue(shown > 0);
        assertEquals(1, logged("opened"));
        assertEquals(1, logged("closed"));
        assertEquals(2, logged("loaded"));

        // A second round trip within the same minute must neither show an ad nor move the show
        // time.
        openTrackList(activity);
        assertEquals(1, logged("opened"));
        assertEquals(shown, State.getLastAdShowTime());

        // 60001 ms places the last show just over a minute (60000 ms) ago, so the next round trip
        // may show again.
        State.setLastAdShowTime(shown - 60001);
        openTrackList(activity);
        assertEquals(2, logged("opened"));
    }

    @Test
    public void noInterstitialBeforeTheFifthLaunch() throws Exception {
        MainActivity activity = launchWithFolder(3);
        openTrackList(activity);
        assertEquals(0, logged("opened"));
        // With no ad shown, the stored show time stays at its initial 0.
        assertEquals(0, State.getLastAdShowTime());
    }

    @Test
    public void failedLoadWithoutNetworkSchedulesARetry() throws Exception {
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline. On a launch well past the fifth, the failed load
        // must log one scheduled retry and open no ad.
        shadowOf(network).setActiveNetworkInfo(null);
        MainActivity activity = launchWithFolder(9);
        assertEquals(1, logged("Scheduling ad request"));
        openTrackList(activity);
        assertEquals(0, logged("opened"));
    }

    @Test
    public void rateDialogShowsFromTheFifthLaunch() throws Exception {
        // The library keeps its first context in a static, as a new process would not.
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        // Launches one to four must show no dialog; the fifth below must show one.
        for (int launch = 1; launch < 5; launch++) {
            Host.launch(null);
            assertNull(ShadowDialog.getLatestDialog());
        }
        Host.launch(null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void recreatingBeforeTheSplashEndsShowsOneRateDialog() throws Exception {
        ReflectionHelpers.setStaticField(AppRate.class, "singleton", null);
        for (int launch = 1; launch < 5; launch++) {
            Host.launch(null);
        }
        // The fifth activity is built directly and recreated before the looper advances, so both
        // instances exist before the 1500 ms idle runs their posted work. Exactly one dialog may
        // be shown across the two.
        ActivityController<MainActivity> fifth = Robolectric.buildActivity(MainActivity.class).setup();
        fifth.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Gives the key's value from each hit, in order, with null for hits that lack the key, as
     * Map.get returns.
     */
    static List<String> hits(String key) {
        List<String> values = new ArrayList<>();
        for (Map<String, String> hit : MusicPlayer.getGaTracker().getHits()) {
            values.add(hit.get(key));
        }
        return values;
    }

    @Test
    public void analyticsSendsScreenViewAndEventsUntilOptedOut() throws Exception {
        File dir = folder(mTmp, "Album", "1.mp3");
        MainActivity activity = launchWithFolder(0);
        // After launch the only hit is a screenview whose screen name ("&cd") is MainScreen.
        assertEquals(Arrays.asList("screenview"), hits("&t"));
        assertEquals("MainScreen", MusicPlayer.getGaTracker().getHits().get(0).get("&cd"));

        activity.handleIntent(new Intent().putExtra("FOLDER_PATH", dir.getPath()));
        // Three rows: the add-folder row, Album0 from launchWithFolder, and Album from the intent.
        FolderLibraryTest.awaitRows(activity, 3);
        row(activity, 1).findViewById(R.id.button_play).performClick();
        // Idles for the full duration Host gives every file, so playback can run to its end. The
        // expected labels are null for the screenview, then add folder, playback and remove
        // folder.
        shadowOf(Looper.getMainLooper()).idleFor(Host.DURATION, java.util.concurrent.TimeUnit.MILLISECONDS);
        row(activity, 1).findViewById(R.id.button_remove).performClick();
        assertEquals(Arrays.asList(null, "button_add_folder", "track_playback", "button_remove_folder"), hits("&el"));

        System.gc();
        // Storing trackingPreference as true is the opt-out: the remove and resume after it must
        // add nothing to the four hits above.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("trackingPreference", true).commit();
        row(activity, 1).findViewById(R.id.button_remove).performClick();
        activity.onResume();
        assertEquals(4, MusicPlayer.getGaTracker().getHits().size());
    }

    @Test
    public void storedOptOutIsHonouredAtStart() throws Exception {
        MusicPlayer app = (MusicPlayer) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("trackingPreference", true).commit();
        // A new process starts with a new GoogleAnalytics, whose opt-out is not kept.
        ReflectionHelpers.setStaticField(GoogleAnalytics.class, "sInstance", null);
        // onCreate runs again after the opt-out is stored, so the fresh GoogleAnalytics picks it
        // up. The launch that follows must record no hit, not even the screenview.
        app.onCreate();
        launchWithFolder(0);
        assertTrue(MusicPlayer.getGaTracker().getHits().isEmpty());
    }
}
