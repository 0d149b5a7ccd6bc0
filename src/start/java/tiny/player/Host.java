package tiny.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import tiny.player.activities.MainActivity;
import tiny.player.models.Key;
import tiny.player.server.RegistrationServer;
import tiny.player.services.AudioService;

/**
 * Does the part of Android that Robolectric leaves to the caller, and only that: decodes media
 * (a duration per file), runs the services the app starts, connects AudioService's binder, and
 * starts the push-registration server stand-in that the app's setting points at.
 */
public class Host {
    /**
     * Every decoded file reports this length in milliseconds (three minutes); tests idle this long
     * to play a track to its end.
     */
    public static final int DURATION = 180000;

    public static RegistrationServer sServer;
    public static ServiceController<AudioService> sAudio;

    public static ActivityController<MainActivity> launch(String folderPath) throws IOException {
        Application app = RuntimeEnvironment.getApplication();
        // Gives every data source the same duration and a preparation delay of 0, so playback can
        // start without real media.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(DURATION, 0);
            }
        });
        // One server serves every launch in the JVM. The URL is written again each launch because
        // Robolectric clears preferences between tests.
        if (sServer == null) {
            sServer = new RegistrationServer();
        }
        // commit writes synchronously, so the URL is stored before the activity is built below.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString(Key.GCM_REGISTER_URL, sServer.getRegisterUrl()).commit();

        // The binder is registered before the activity is set up, because the activity may bind
        // during setup and must get this same service instance.
        sAudio = Robolectric.buildService(AudioService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), sAudio.get().onBind(new Intent()));
        Intent intent = new Intent(Intent.ACTION_MAIN);
        if (folderPath != null) {
            intent.putExtra("FOLDER_PATH", folderPath);
        }
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // Robolectric only queues startService calls; they run here, after setup has made them.
        runStartedServices();
        // Advances the main looper 1.5 s so delayed work posted during start has run before the
        // caller looks.
        shadowOf(Looper.getMainLooper()).idleFor(1500, TimeUnit.MILLISECONDS);
        return activity;
    }

    /** Runs each service the app has started since the last call, as Android would. */
    public static void runStartedServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Drains until empty, so services started by another service's startCommand also run.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // AudioService commands go to the instance whose binder the activity holds; a fresh
            // instance would not share its state.
            if (intent.getComponent().getClassName().equals(AudioService.class.getName())) {
                sAudio.withIntent(intent).startCommand(0, 1);
            } else {
                try {
                    Class<? extends Service> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Service.class);
                    Robolectric.buildService(type, intent).create().startCommand(0, 1);
                } catch (ClassNotFoundException e) {
                    // A started component that is not a loadable class fails the run at once.
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    /** Lets the main thread run until the condition holds, while the app's worker threads go on. */
    public static boolean await(Callable<Boolean> condition) throws Exception {
        // At most 500 rounds of about 10 ms, roughly 5 s; returns false on timeout and leaves the
        // verdict to the caller.
        for (int i = 0; i < 500; i++) {
            // Runs queued main-thread work, then sleeps so background threads can post their
            // results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** The visible texts of a view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A view that is GONE or INVISIBLE adds nothing, and neither do its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Empty texts are left out, so a blank label adds no entry.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The rows of a list as the screen shows them, one list of texts a row. */
    public static List<List<String>> rows(ListView list) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds each row fresh with no recycled view, counting from the adapter, so rows off
            // the screen are included too.
            rows.add(texts(list.getAdapter().getView(i, null, list)));
        }
        return rows;
    }
}
