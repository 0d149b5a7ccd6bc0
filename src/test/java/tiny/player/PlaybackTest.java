/*
 * Robolectric tests that play a temporary album through MainActivity and AudioService. They drive
 * playback by clicking the player strip, folder and track rows, notification views, media-button
 * broadcasts, and phone-call and audio-focus events, then check the counter, title, icons, seek
 * bar and session metadata. Each test saves its folders with State before launch() starts the
 * activity, so they are there at start-up. After each action the main looper is idled so that
 * posted work runs before the asserts. The expected numbers fit a shadow track length of 180000
 * ms, since 50% seeks to 90000.
 */
package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tiny.player.FolderLibraryTest.folder;
import static tiny.player.FolderLibraryTest.image;
import static tiny.player.FolderLibraryTest.row;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import tiny.player.activities.MainActivity;
import tiny.player.fragments.PlayerFragment;
import tiny.player.models.Folder;
import tiny.player.models.State;
import tiny.player.services.AudioService;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Gives each test its own directory for the album files, removed when the test ends.
     */
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Set only by launch(), so strip(), press() and stripTexts() must not be called before it.
     */
    MainActivity mActivity;

    /**
     * Saves the folders before the activity starts so its list shows them; with no arguments an
     * empty list is saved and nothing can be played. Returns the service that Host kept from the
     * launch.
     */
    AudioService launch(File... folders) throws Exception {
        ArrayList<Folder> saved = new ArrayList<>();
        for (File folder : folders) {
            saved.add(new Folder(folder.getPath()));
        }
        State.saveFolders(saved);
        mActivity = Host.launch(null).get();
        return Host.sAudio.get();
    }

    /**
     * Three files whose leading numbers give the order the tests expect, so track 1 is "1 a.mp3"
     * and the counter runs 1/3 to 3/3.
     */
    File album() throws IOException {
        return folder(mTmp, "Album", "1 a.mp3", "2 b.mp3", "3 c.mp3");
    }

    View strip(int id) {
        return mActivity.getPlayerFragment().getView().findViewById(id);
    }

    /** Clicks a player-strip button and lets the main thread handle it. */
    void press(int id) {
        strip(id).performClick();
        idle();
    }

    List<String> stripTexts() {
        return Host.texts(mActivity.getPlayerFragment().getView());
    }

    /**
     * Runs only what is already queued on the main looper, without moving the clock.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the fake clock forward, so timed work such as seek-bar updates and track completion
     * runs as if that much time had passed.
     */
    static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void playingAFolderShowsTheTrackInTheStripAndNotification() throws Exception {
        AudioService service = launch(album());
        // Row 0 of the folder list is the "+ Add folder" entry, so row 1 is the album.
        row(mActivity, 1).findViewById(R.id.button_play).performClick();
        idle();

        assertTrue(service.isPlaying());
        assertEquals(Arrays.asList("1/3", "1 a.mp3"), stripTexts());
        assertEquals(R.drawable.main_fragment_small_pause_button, image(mActivity.getPlayerFragment().getView()));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(Arrays.asList("1 a.mp3", "1/3"),
                Host.texts(notification.bigContentView.apply(RuntimeEnvironment.getApplication(), null)));

        // After 5 s of play, pressing the same folder's play again must neither restart the track
        // nor move the counter.
        idleFor(5000);
        int position = service.getCurrentPosition();
        row(mActivity, 1).findViewById(R.id.button_play).performClick();
        idle();
        assertEquals(position, service.getCurrentPosition());
        assertEquals("1/3", service.getCounter());
    }

    @Test
    public void playingAChosenTrackMovesTheCounterAndHighlight() throws Exception {
        // Opening the album's track list turns the rows into tracks, so row 1 is "2 b.mp3" and row
        // 0 is "1 a.mp3".
        AudioService service = launch(album());
        row(mActivity, 1).findViewById(R.id.track_list_button).performClick();
        idle();
        row(mActivity, 1).findViewById(R.id.button_play).performClick();
        idle();

        assertEquals("2 b.mp3", service.getTrackTitle());
        assertEquals(Arrays.asList("2/3", "2 b.mp3"), stripTexts());
        assertEquals(R.drawable.yellow_circle, image(row(mActivity, 1)));
        assertEquals(R.drawable.track_play_button, image(row(mActivity, 0)));
    }

    @Test
    public void stripPlayLoadsTheFirstFolderThenTogglesAndWrapsBothWays() throws Exception {
        // A second folder is added so the test shows that the strip picks the first folder, not
        // the last.
        AudioService service = launch(album(), folder(mTmp, "Other", "x.mp3"));
        press(R.id.button_play);
        assertEquals(Arrays.asList("1/3", "1 a.mp3"), stripTexts());
        assertTrue(service.isPlaying());

        press(R.id.button_play);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.main_fragment_small_play_button, image(mActivity.getPlayerFragment().getView()));
        press(R.id.button_play);
        assertTrue(service.isPlaying());

        // Prev from track 1 wraps to 3/3, then next from 3 wraps back to 1/3.
        press(R.id.button_prev);
        assertEquals("3/3", service.getCounter());
        press(R.id.button_next);
        assertEquals("1/3", service.getCounter());
        press(R.id.button_next);
        assertEquals(Arrays.asList("2/3", "2 b.mp3"), stripTexts());
    }

    @Test
    public void stripNextPrevAndSeekBeforeTheServiceConnectsDoNothing() throws Exception {
        // Binding to AudioService fails, so the fragment never gets a service; next, prev and seek
        // must then be no-ops and the strip keeps only its default title.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
        launch(album());
        press(R.id.button_next);
        press(R.id.button_prev);
        SeekBar bar = (SeekBar) strip(R.id.seekBar);
        mActivity.getPlayerFragment().onStartTrackingTouch(bar);
        mActivity.getPlayerFragment().onStopTrackingTouch(bar);
        assertEquals(Arrays.asList(mActivity.getString(R.string.track_title_default_text)), stripTexts());
    }

    @Test
    public void stripPlayLoadsTheOpenTrackList() throws Exception {
        AudioService service = launch(album(), folder(mTmp, "Other", "x.mp3"));
        // Row 2 is the "Other" folder. The strip's play must load the open track list rather than
        // the first folder.
        row(mActivity, 2).findViewById(R.id.track_list_button).performClick();
        idle();
        press(R.id.button_play);
        assertEquals("x.mp3", service.getTrackTitle());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarSeeksAndFollowsThePosition() throws Exception {
        AudioService service = launch(album());
        press(R.id.button_play);
        SeekBar bar = (SeekBar) strip(R.id.seekBar);
        PlayerFragment player = mActivity.getPlayerFragment();

        // Dropping the thumb at 50 seeks to half of 180000 ms, which is 90000.
        player.onStartTrackingTouch(bar);
        bar.setProgress(50);
        player.onStopTrackingTouch(bar);
        idle();
        assertEquals(90000, service.getCurrentPosition());

        // 90000 + 18000 = 108000 ms, and 108000 of 180000 is 60%, so the bar has to follow
        // playback while time passes.
        idleFor(18000);
        assertEquals(60, bar.getProgress());
    }

    @Test
    public void progressAndCounterArithmetic() throws Exception {
        // No folders are saved, so nothing is loaded and the counter is "".
        AudioService service = launch();
        // The expected values fit both times being cut to whole seconds first. 90 of 181 s is
        // 49.7%, giving 49. 999 and 500 ms both become 0 s, giving 0. For progressToTimer, 50% of
        // 215 s is 107.5, giving 107000 ms.
        assertEquals(49, service.getProgressPercentage(90500, 181000));
        assertEquals(0, service.getProgressPercentage(999, 500));
        assertEquals(107000, mActivity.getPlayerFragment().progressToTimer(50, 215500));
        assertEquals("", service.getCounter());
    }

    @Test
    public void completedTracksGoOnAndWrapAndFailedFilesAreSkipped() throws Exception {
        File dir = album();
        AudioService service = launch(dir);
        press(R.id.button_play);
        // One full track length finishes track 1, so playback goes on to track 2 by itself.
        idleFor(Host.DURATION);
        assertEquals("2/3", service.getCounter());
        assertTrue(service.isPlaying());
        // Two more lengths finish tracks 2 and 3, and playback wraps to track 1.
        idleFor(Host.DURATION * 2);
        assertEquals("1/3", service.getCounter());

        // From here the shadow player throws when "2 b.mp3" is set as a data source, so both next
        // from 1 and prev from 3 must skip it.
        ShadowMediaPlayer.addException(DataSource.toDataSource(new File(dir, "2 b.mp3").getPath()), new IOException("bad"));
        press(R.id.button_next);
        assertEquals("3/3", service.getCounter());
        press(R.id.button_prev);
        assertEquals("1/3", service.getCounter());
        assertTrue(service.isPlaying());
    }

    @Test
    public void notificationButtonsControlPlaybackAndTextOpensTheApp() throws Exception {
        AudioService service = launch(album());
        press(R.id.button_play);
        // The notification's layout is inflated once here; its buttons keep working after later
        // notifications replace it.
        View noti = shadowOf(service).getLastForegroundNotification().bigContentView.apply(RuntimeEnvironment.getApplication(), null);

        noti.findViewById(R.id.button_noti_forward).performClick();
        idle();
        assertEquals("2/3", service.getCounter());
        noti.findViewById(R.id.button_noti_backward).performClick();
        idle();
        assertEquals("1/3", service.getCounter());
        noti.findViewById(R.id.button_noti_toggle).performClick();
        idle();
        assertFalse(service.isPlaying());
        // The view inflated above keeps its old icon, so the toggle icon is read from a fresh
        // inflation of the latest notification.
        View toggle = shadowOf(service).getLastForegroundNotification().bigContentView.apply(RuntimeEnvironment.getApplication(), null)
                .findViewById(R.id.button_noti_toggle);
        assertEquals(R.drawable.button_noti_play, shadowOf(((ImageView) toggle).getDrawable()).getCreatedFromResId());

        noti.findViewById(R.id.container_text).performClick();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    /**
     * Sends a key-down media-button broadcast the way a headset would, and idles so that the
     * receiver runs before the caller asserts.
     */
    void mediaKey(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        idle();
    }

    @Test
    public void mediaButtonsReachTheService() throws Exception {
        AudioService service = launch(album());
        press(R.id.button_play);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(service.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("2/3", service.getCounter());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals("1/3", service.getCounter());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(service.isPlaying());
    }

    @Test
    public void mediaKeysWithNothingLoadedLeaveThePlayerIdle() throws Exception {
        AudioService service = launch();
        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        mediaKey(KeyEvent.KEYCODE_MEDIA_NEXT);
        mediaKey(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertFalse(service.isPlaying());
        assertEquals("", service.getCounter());
    }

    @Test
    public void aFolderWhoseFilesAllFailIsTriedOnceThenLeftStopped() throws Exception {
        File dir = album();
        AudioService service = launch(dir);
        press(R.id.button_play);
        // Every file in the album now fails to load while track 1 is already playing.
        for (File file : dir.listFiles()) {
            ShadowMediaPlayer.addException(DataSource.toDataSource(file.getPath()), new IOException("gone"));
        }
        press(R.id.button_next);
        // Three log entries means each file was tried once before the service gave up, rather than
        // looping over failing tracks.
        assertEquals(3, AdsRateAnalyticsTest.logged("AudioService", "Something wrong in playTrack()"));
        assertFalse(service.isPlaying());
    }

    @Test
    public void callsAndLostFocusPauseAndStopAPreparingTrack() throws Exception {
        AudioService service = launch(album());
        TelephonyManager phone = (TelephonyManager) mActivity.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager audio = (AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE);
        press(R.id.button_play);
        // A ringing call pauses playback; play is then pressed again to test focus loss.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(service.isPlaying());

        press(R.id.button_play);
        assertTrue(service.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(service.isPlaying());

        // Each playNext() moves to the next track, and a call or focus loss that arrives right
        // after must still leave it stopped. Two steps from track 1 end on 3/3.
        service.playNext();
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(service.isPlaying());
        service.playNext();
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        idle();
        assertFalse(service.isPlaying());
        assertEquals("3/3", service.getCounter());
    }

    @Test
    public void stateIsSavedAndRestoredPausedAtThePosition() throws Exception {
        File dir = album();
        AudioService service = launch(dir);
        press(R.id.button_play);
        press(R.id.button_next);
        idleFor(30000);
        int position = service.getCurrentPosition();
        // Destroying the service must save the track and position so that the next launch can
        // restore them.
        Host.sAudio.destroy();

        service = launch(dir);
        idle();
        assertFalse(service.isPlaying());
        assertEquals(position, service.getCurrentPosition());
        assertEquals(Arrays.asList("2/3", "2 b.mp3"), stripTexts());
        // 30000 of 180000 ms is 16.7%, and the bar shows 16.
        assertEquals(16, ((SeekBar) strip(R.id.seekBar)).getProgress());
        assertEquals(R.drawable.yellow_circle, image(row(mActivity, 1)));
    }

    @Test
    public void restoreFallsBackToTheFirstTrackWhenTheSavedOneIsGone() throws Exception {
        File dir = album();
        // Saved state points at a file that does not exist, at 30 s, so restore must fall back to
        // track 1 at position 0.
        State.setLastFolder(dir.getPath());
        State.setCurrentTrackPath(new File(dir, "9 gone.mp3").getPath());
        State.setCurrentPosition(30000);
        AudioService service = launch(dir);
        idle();
        assertEquals("1/3", service.getCounter());
        assertEquals(0, service.getCurrentPosition());
        assertFalse(service.isPlaying());
    }

    @Test
    public void bluetoothGetsTheTrackMetadata() throws Exception {
        AudioService service = launch(album());
        ((AudioManager) mActivity.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        // The system side of the session, which Robolectric leaves out, records what it is sent.
        final List<MediaMetadata> published = new ArrayList<>();
        // A proxy for the hidden ISession interface stands in for the session's binder. Every call
        // returns null, and the proxy records the metadata it is sent. It uses the field names
        // mMediaSession and mBinder, so the test breaks if either is renamed.
        Class<?> binder = Class.forName("android.media.session.ISession");
        MediaSession session = ReflectionHelpers.getField(service, "mMediaSession");
        ReflectionHelpers.setField(session, "mBinder", Proxy.newProxyInstance(binder.getClassLoader(),
                new Class<?>[] {binder}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        if (method.getName().equals("setMetadata")) {
                            published.add((MediaMetadata) args[0]);
                        }
                        return null;
                    }
                }));
        // Play is pressed only after the proxy is set, so the metadata published on play is
        // recorded; the last entry is the newest.
        press(R.id.button_play);

        MediaMetadata data = published.get(published.size() - 1);
        assertEquals("1 a.mp3", data.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("", data.getString(MediaMetadata.METADATA_KEY_ARTIST));
        assertEquals("", data.getString(MediaMetadata.METADATA_KEY_ALBUM));
        assertEquals(Host.DURATION, data.getLong(MediaMetadata.METADATA_KEY_DURATION));
        assertEquals(1, data.getLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER));
    }
}
