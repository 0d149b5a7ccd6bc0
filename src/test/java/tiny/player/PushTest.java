/*
 * Tests GCM registration, the server reply parser, the HTTP helpers and the handling of incoming
 * push messages. Requests finish on other threads, so results are polled with Host.await, and
 * mReceiver collects the events under a lock. The registration tests use a local
 * RegistrationServer, either the one Host holds or a new one whose URL is written to the
 * preferences. Push messages are sent straight to GcmListenerService as started-service intents,
 * and their notifications are read from the shadow NotificationManager.
 */
package tiny.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.NameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tiny.player.controllers.GcmController;
import tiny.player.controllers.HttpController;
import tiny.player.controllers.RequestController;
import tiny.player.models.GcmPreferences;
import tiny.player.models.Key;
import tiny.player.models.callbacks.DataEvent;
import tiny.player.models.callbacks.DataReceiver;
import tiny.player.models.callbacks.DataRequestCode;
import tiny.player.models.callbacks.ErrorUtil;
import tiny.player.server.RegistrationServer;
import tiny.player.services.GcmListenerService;
import tiny.player.services.RegistrationIntentService;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    final Application mApp = RuntimeEnvironment.getApplication();
    final List<DataEvent> mEvents = new ArrayList<>();
    /**
     * Collects every event delivered to it. The list is locked because events come from request
     * threads while the test thread polls.
     */
    final DataReceiver mReceiver = new DataReceiver() {
        @Override
        public Context getContext() {
            return mApp;
        }

        @Override
        public void onDataReceived(DataEvent dataEvent) {
            synchronized (mEvents) {
                mEvents.add(dataEvent);
            }
        }
    };

    /**
     * True only once exactly count events have come; a surplus event would never match.
     */
    boolean awaitEvents(final int count) throws Exception {
        return Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                synchronized (mEvents) {
                    return mEvents.size() == count;
                }
            }
        });
    }

    @Test
    public void startRegistersTheTokenAndDeviceWithTheServer() throws Exception {
        // Starting the app runs registration in the background; success is seen through the
        // preference that marks the token as sent.
        Host.launch(null);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return prefs.getBoolean(GcmPreferences.SENT_TOKEN_TO_SERVER, false);
            }
        }));
        boolean broadcast = false;
        for (Intent intent : shadowOf(mApp).getBroadcastIntents()) {
            broadcast |= GcmPreferences.REGISTRATION_COMPLETE.equals(intent.getAction());
        }
        assertTrue(broadcast);
        // Takes the first value stored in the "instance_id" preferences as the token, so that file
        // is expected to hold only the token.
        String token = mApp.getSharedPreferences("instance_id", Context.MODE_PRIVATE).getAll().values().iterator().next().toString();
        Map<String, String> form = Host.sServer.getRegistrations().get(token);
        assertEquals("android", form.get("os"));
        assertEquals("tiny.player", form.get("package_name"));
        assertEquals("en", form.get("language"));
        assertTrue(form.containsKey("device_id") && form.containsKey("country"));
    }

    @Test
    public void errorRepliesAndUnreachableServersGiveTheirCodes() throws Exception {
        RegistrationServer server = new RegistrationServer();
        // Points registration at a new local server instead of the one Host holds.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString(Key.GCM_REGISTER_URL, server.getRegisterUrl()).commit();
        // An empty token gets the server's "Missing field" reply, which reaches the receiver as
        // error code 2.
        GcmController.getInstance().register(mReceiver, "");
        assertTrue(awaitEvents(1));
        assertEquals(2, mEvents.get(0).getErrorCode());
        assertEquals("Missing field: token", mEvents.get(0).getErrorMessage());

        RegistrationIntentService service = Robolectric.buildService(RegistrationIntentService.class).create().get();
        service.onDataReceived(mEvents.get(0));
        // The default of true makes sure the service actually wrote false after the error event.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(mApp).getBoolean(GcmPreferences.SENT_TOKEN_TO_SERVER, true));

        // Once the server has stopped, the request cannot connect and is reported as code 1.
        server.stop();
        GcmController.getInstance().register(mReceiver, "token");
        assertTrue(awaitEvents(2));
        assertEquals(1, mEvents.get(1).getErrorCode());
    }

    @Test
    public void errorUtilReadsTheReply() {
        DataEvent ok = new DataEvent();
        ErrorUtil.checkError(ok, "{\"status\":\"ok\"}");
        assertFalse(ok.hasError());

        DataEvent error = new DataEvent();
        ErrorUtil.checkError(error, "{\"status\":\"error\",\"data\":{\"id\":5,\"message\":\"No\"}}");
        assertEquals(5, error.getErrorCode());
        assertEquals("No", error.getErrorMessage());

        // Empty, HTML and null replies all give code 1, the same as an unreachable server.
        for (String reply : new String[] {"", "<html>", null}) {
            DataEvent bad = new DataEvent();
            ErrorUtil.checkError(bad, reply);
            assertEquals(1, bad.getErrorCode());
        }
    }

    @Test
    public void streamLinesEachEndWithNewline() {
        HttpController http = HttpController.getInstance();
        // Each line gets "\n" appended, so "\r\n" turns into "\n" and the last line gains one; an
        // empty stream gives "".
        assertEquals("a\nb\n", http.convertStreamToString(new ByteArrayInputStream("a\r\nb".getBytes())));
        assertEquals("", http.convertStreamToString(new ByteArrayInputStream(new byte[0])));
    }

    @Test
    public void requestsWithoutAnIdCarryNone() throws Exception {
        // Both requests go to port 9 on loopback and end in errors, which still carry the request
        // code and id.
        HashMap<String, Object> options = new HashMap<>();
        options.put("data_receiver", mReceiver);
        options.put("request_code", DataRequestCode.GCM_REGISTER);
        options.put("params", new ArrayList<NameValuePair>());
        options.put("url", "http://127.0.0.1:9/gcm/register");
        options.put("method", HttpController.Method.POST);
        new RequestController().handleRequest(options);
        options.put("request_id", 7);
        new RequestController().handleRequest(options);
        assertTrue(awaitEvents(2));
        // The two requests may finish in either order, so the sum checks that one carries 7 and
        // the other 0 without depending on order.
        assertEquals(7, mEvents.get(0).getRequestId() + mEvents.get(1).getRequestId());
        assertEquals(DataRequestCode.GCM_REGISTER, mEvents.get(0).getRequestCode());
    }

    @Test
    public void appAdvMessagesPostANotificationOthersNone() throws Exception {
        // Serves the launcher icon from a local server on a free port, so the "appadv" message has
        // a real image to download.
        final byte[] image = Files.readAllBytes(new File(System.getProperty("basedir"), "src/main/res/mipmap/ic_launcher.png").toPath());
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/ad.png", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                exchange.sendResponseHeaders(200, image.length);
                exchange.getResponseBody().write(image);
                exchange.close();
            }
        });
        images.start();
        final NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        mApp.startService(message("remoteaction"));
        mApp.startService(message(null));
        mApp.startService(message("appadv").putExtra("image_url",
                "http://127.0.0.1:" + images.getAddress().getPort() + "/ad.png"));
        // Runs the three queued service starts.
        Host.runStartedServices();
        assertTrue(Host.await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(manager).getAllNotifications().isEmpty();
            }
        }));
        // Gives the other two messages time to post something before the count is checked, so that
        // only one notification is expected.
        Thread.sleep(300);
        images.stop(0);

        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Title", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text", notification.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(notification.getLargeIcon());
        // The content intent opens the message URL with a referrer appended.
        assertEquals("https://apps.example/app?id=1&referrer=utm_source=tiny.player&utm_campaign=notification",
                shadowOf(notification.contentIntent).getSavedIntent().getDataString());
    }

    /**
     * Builds the intent a GCM push would deliver, aimed at GcmListenerService; only the type
     * differs between tests.
     */
    Intent message(String type) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(mApp, GcmListenerService.class)
                .putExtra("from", "sender").putExtra("type", type).putExtra("title", "Title")
                .putExtra("text", "Text").putExtra("url", "https://apps.example/app?id=1");
    }
}
