/*
 * Runs audio playback in the background around a single MediaPlayer. It holds the current folder's
 * track list and index, moves through it with wrap-around, and reports state changes to bound
 * activities as action-only broadcasts. A track goes through playTrack, updateDataSource and
 * prepare, and the asynchronous onPrepared either starts it or, when restore, a call-state change
 * or focus loss set doNotStartAfterPrepair, only refreshes the interface. Commands come from
 * headset broadcasts relayed by RemoteControlReceiver, from the notification buttons, from
 * call-state and audio-focus listeners, and from bound callers via LocalBinder. The last track,
 * position and folder are written to State on destroy and read back in onCreate, which prepares
 * that track without starting it.
 */
package tiny.player.services;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.RemoteViews;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiny.player.MusicPlayer;
import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.models.State;
import tiny.player.models.Track;
import tiny.player.providers.PlaylistProvider;
import tiny.player.receivers.RemoteControlReceiver;

public class AudioService extends Service implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener {

    /**
     * These are the action strings sent by broadcast(). ADD_CALLBACKS follows each start, and
     * REMOVE_CALLBACKS follows each pause or completion.
     */
    public static final String ACTION_BIND              = "TP_AUDIOSERVICE_BIND";
    public static final String ACTION_REBIND            = "TP_AUDIOSERVICE_REBIND";
    public static final String ACTION_UPDATE_INTERFACE  = "TP_AUDIOSERVICE_UPDATE_INTERFACE"; // send message to activity to update interface
    public static final String ACTION_REMOVE_CALLBACKS  = "TP_AUDIOSERVICE_REMOVE_CALLBACKS";
    public static final String ACTION_ADD_CALLBACKS     = "TP_AUDIOSERVICE_ADD_CALLBACKS";

    /**
     * showNoti passes this id to startForeground on every call, so the shown notification is
     * replaced rather than a second one added.
     */
    public static final int ONGOING_NOTIFICATION_ID = 2008;

    private String          TAG                         = "AudioService";
    private MediaPlayer     mPlayer                     = null;
    private final IBinder   myBinder                    = new LocalBinder();
    private boolean         isPreparing                 = false; // switcher when media player is prepaired
    private boolean         isRestored                  = false; // switcher is app service is restored
    /**
     * Only restoreState sets this, so that the next onPrepared seeks to the saved position.
     * playTrack clears it.
     */
    private boolean         needToRestorePosition       = false;
    private boolean         doNotStartAfterPrepair      = false; // prevents playback from starting once prepared
    private String          lastFolder                  = null;  // current playlist loaded from folder of this path
    private List<Track>     trackList                   = new ArrayList<>();
    private Track           currentTrack                = null;   // current file from trackList
    /**
     * playTrack and restoreState keep this in step with currentTrack. playNext, playPrev and
     * getCounter count from it.
     */
    private int             currentIndex;                         // current track from trackList
    /**
     * pause sets this and start clears it. playTrack does not touch it.
     */
    private boolean         paused;
    /**
     * Only stop() sets this. While it is true, start, pause and playToggle do nothing, and only a
     * successful playTrack clears it.
     */
    private boolean         isStopped                   = false;  // playing stopped

    private Handler mHandler;

    public String getLastFolder() {
        return this.lastFolder;
    }

    public void setLastFolder(String lastFolder) {
        this.lastFolder = lastFolder;
    }

    public boolean isRestored() {
        return this.isRestored;
    }

    // Local Service Binder
    public class LocalBinder extends Binder {
        public AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind()");
        this.broadcast(ACTION_BIND);
        return myBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(TAG, "onRebind()");
        this.broadcast(ACTION_REBIND);
    }

    @Override
    public void onBufferingUpdate(MediaPlayer arg0, int percent) {

    }

    /**
     * The intent carries only the action and no extras, so receivers learn what changed from the
     * action name alone.
     */
    public synchronized void broadcast(String action) {
        Intent intent = new Intent();
        intent.setAction(action);
        sendBroadcast(intent);
        Log.d(TAG, "broadcast sent: " + action);
    }

    /**
     * onError sets this and the following onCompletion reads it. When it is set, onCompletion
     * neither advances nor reports a completed track.
     */
    private boolean lastWithError;

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int arg1, int arg2) {
        Log.d(TAG, "onError CALL: " + arg1 + "; " + arg2);
        lastWithError = true;

        mHandler.post(new Runnable() {

            @Override
            public void run() {
                Log.e(TAG, "Playback error!");
            }
        });
        // Returning false makes MediaPlayer call onCompletion next. There, lastWithError stops the
        // skip to the next track.
        return false; // false = Android's default behavior
    }

    // Preparation complete listener.
    // Starts play when player is prepaired.
    @Override
    public void onPrepared(MediaPlayer arg0) {
        Log.d(TAG, "Prepaired successfully! Starting now..");

        isPreparing = false;

        // restoreState, a call-state change or focus loss during preparation can set this. The
        // track is then loaded but left unstarted, and the flag is used up here.
        if (doNotStartAfterPrepair) {
            this.doNotStartAfterPrepair = false;
            broadcast(ACTION_UPDATE_INTERFACE);
        } else {
            // Focus is requested before start so that mFocusChangeListener can pause this player
            // when another app takes focus.
            this.gainFocus();
            mPlayer.start();
            broadcast(ACTION_UPDATE_INTERFACE);
            broadcast(ACTION_ADD_CALLBACKS);
            updateNotiBtn();
            bluetoothNotifyChange();
        }

        // The seek comes after the start decision, so a restored track waits unstarted at its
        // saved position. For example, a saved 95000 ms seeks 95 s into the file.
        if (needToRestorePosition) {
            setCurrentPosition(State.getCurrentTrackPosition());
            needToRestorePosition = false;
        }
    }

    /**
     * This does nothing unless the player is actually playing. With releaseFocus false, focus
     * stays held, which is what the call-state and headset paths pass.
     */
    public void pause(boolean releaseFocus) {
        if (!this.isPreparing() && this.isPlaying() && !isStopped) {
            mPlayer.pause();
            this.paused = true;

            if (releaseFocus) {
                releaseFocus();
            }

            broadcast(ACTION_UPDATE_INTERFACE);
            broadcast(ACTION_REMOVE_CALLBACKS);

            updateNotiBtn();
        }
    }

    public void start() {
        // This only resumes a track that is already prepared; a new track is started by onPrepared
        // instead. It does nothing while preparing, after stop() or with no current track.
        if (this.mPlayer != null && this.currentTrack != null && !this.isPreparing && !isStopped) {
            mPlayer.start();
            this.paused = false;

            gainFocus();

            // This brings the service back to the foreground, since onUnbind or closeNoti can have
            // removed it.
            showNoti();

            bluetoothNotifyChange();
            broadcast(ACTION_UPDATE_INTERFACE);
            broadcast(ACTION_ADD_CALLBACKS);
            updateNotiBtn();
        }
    }

    /**
     * After MediaPlayer.stop the player must be prepared again. That is why isStopped then blocks
     * start and pause until playTrack runs.
     */
    public void stop() {
        if (this.isPlaying()) {
            this.mPlayer.stop();
            isStopped = true;
        }
    }

    public void playToggle() {
        Log.d(TAG, "playToggle() call");
        // The choice uses MediaPlayer.isPlaying, not the paused field. A restored track that was
        // prepared but never started therefore toggles to start.
        if (!this.isPreparing() && !isStopped) {
            if (this.isPlaying()) {
                Log.d(TAG, "toggle PAUSE");
                this.pause(true);
            } else {
                Log.d(TAG, "toggle PLAY");
                this.start();
            }

            broadcast(ACTION_UPDATE_INTERFACE);
        }
    }

    private void reset() {
        if (this.mPlayer != null) {
            this.mPlayer.reset();
        }
    }

    enum Action {
        FORWARD, BACKWARD
    }

    /**
     * Holds the direction of the latest skip, which resolveProblem repeats when a file cannot be
     * opened. It stays null until the first playNext or playPrev.
     */
    Action lastAction = null;
    private int failedInRow = 0; // files whose data source failed one after another

    public void playNext() {
        Log.d(TAG, "playNext(): currentIndex: " + this.currentIndex + "; trackList.size(): " + trackList.size());
        if (trackList.isEmpty()) {
            return;
        }

        lastAction = Action.FORWARD;
        // Wraps around at the end of the list. With 4 tracks and currentIndex 3, nextNumber 4
        // exceeds the last index 3, so track 0 plays.
        int nextNumber = (currentIndex + 1);
        if (nextNumber <= (trackList.size() - 1)) {
            this.playTrack(nextNumber);
        } else {
            // play first song
            this.playTrack(0);
        }
    }

    public void playPrev() {
        Log.d(TAG, "playPrev()");
        if (trackList.isEmpty()) {
            return;
        }

        lastAction = Action.BACKWARD;
        // With currentIndex 0, previousNumber is -1, so the last track (index size - 1) plays.
        int previousNumber = (currentIndex - 1);
        if (previousNumber >= 0) {
            this.playTrack(previousNumber);
        } else {
            // play last song
            this.playTrack(trackList.size() - 1);
        }
    }

    /**
     * Returns true on failure, not on success. On failure it moves on through resolveProblem()
     * before returning, unless every file of the list has now failed in a row.
     */
    public boolean updateDataSource(String path) {
        Log.d(TAG, "updateDataSource()");
        boolean error = false;
        Uri uri = Uri.parse(path);

        try {
            Log.d(TAG, "Reset, set data source..");
            // setDataSource is only allowed on an idle player, so the reset first drops the
            // previous track.
            mPlayer.reset();
            mPlayer.setDataSource(this.getApplicationContext(), uri);
            failedInRow = 0;

        } catch (Exception e) {
            Log.d(TAG, "Something wrong in playTrack()");
            error = true;
            e.printStackTrace();

            // Failures recurse through resolveProblem, playNext or playPrev, playTrack and back
            // here. With 3 unreadable tracks, the counter reaches 1 and then 2, each below 3, so
            // it skips on; at 3 it resets and the chain stops. An outer call still returns true
            // even when an inner skip succeeded, so its playTrack skips prepare and leaves that to
            // the inner call.
            if (++failedInRow < trackList.size()) {
                resolveProblem();
            } else {
                failedInRow = 0;
            }
        }

        return error;
    }

    /**
     * This does nothing while lastAction is null, for example during restoreState before any skip,
     * so a failure then simply ends there.
     */
    private void resolveProblem() {
        if (lastAction != null) {
            switch (lastAction) {
                case FORWARD:
                    playNext();
                    break;
                case BACKWARD:
                    playPrev();
                    break;
            }
        }
    }

    /**
     * Returns true on failure, like updateDataSource. isPreparing is set before prepareAsync so it
     * is already true when onPrepared arrives to clear it, and it is cleared here if the call
     * throws.
     */
    public boolean prepare() {
        boolean error = false;
        Log.d(TAG, "prepare()");

        try {
            isPreparing = true;
            mPlayer.prepareAsync();
        } catch (Exception e) {
            isPreparing = false;
            error = true;
            e.printStackTrace();
        }

        return error;
    }

    // Start playing media file from list
    public synchronized boolean playTrack(int number) {
        // currentIndex and currentTrack change before the file is opened. On a failure they point
        // at the broken track, and the skip in resolveProblem counts from there.
        currentIndex = number;
        // A new track drops what was set for an earlier preparation that never completed.
        needToRestorePosition = false;
        doNotStartAfterPrepair = false;
        // number must lie within 0..size-1, or trackList.get throws.
        Track current = trackList.get(number);
        String path = current.getFile().getAbsolutePath();
        this.setCurrentTrack(current);

        Log.d(TAG, "Service playTrack() path: " + path);

        boolean error = updateDataSource(path);

        if (!error) {
            error = prepare();
        }

        // Only success brings up the notification and clears isStopped. Playback itself starts
        // later, in onPrepared.
        if (!error) {
            showNoti();
            isStopped = false;
        }

        return error;
    }

    /**
     * Publishes the current track to Bluetooth devices only while A2DP is on. Before Lollipop it
     * uses the metachanged broadcast; from Lollipop on it uses the MediaSession created in
     * onCreate. The getTrack* calls dereference currentTrack, so a track must be set.
     */
    private void bluetoothNotifyChange() {
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        if (am.isBluetoothA2dpOn()){
            String artist = getTrackArtist();
            String track = getTrackTitle();
            String album = getTrackAlbum();
            int duration = getDuration();
            // This is the 1-based track number; currentIndex 2 gives track 3.
            int pos = (currentIndex + 1);
            int position = getCurrentPosition();

            Log.e(TAG, "position: " + position + "; duration: " + duration + "; track: " + pos);

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                Intent intent = new Intent("com.android.music.metachanged");

                intent.putExtra("id", Long.valueOf(currentIndex + 1));

                intent.putExtra("artist", artist);
                intent.putExtra("album", album);
                intent.putExtra("track", track);
                intent.putExtra("playing", this.isPlaying());
                intent.putExtra("ListSize", trackList.size());
                intent.putExtra("duration", duration);
                intent.putExtra("position", position);
                sendBroadcast(intent);
            } else {
                // New post-Lollipop Way
                MediaMetadata metaData = new MediaMetadata.Builder()
                        .putString(MediaMetadata.METADATA_KEY_TITLE, track)
                        .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                        .putString(MediaMetadata.METADATA_KEY_ALBUM, album)
                        .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                        .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, pos)
                        .build();

                mMediaSession.setMetadata(metaData);

                PlaybackState state = new PlaybackState.Builder()
                        .setActions(PlaybackState.ACTION_PLAY)
                        .setState(PlaybackState.STATE_PLAYING, position, 1.0f, SystemClock.elapsedRealtime())
                        .build();

                mMediaSession.setPlaybackState(state);
            }
        }
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate()");

        // The listeners are attached once here and stay with this MediaPlayer, which is reused for
        // every track through reset.
        mPlayer = new MediaPlayer();
        mHandler = new Handler();
        mPlayer.setOnCompletionListener(this);
        mPlayer.setOnBufferingUpdateListener(this);
        mPlayer.setOnErrorListener(this);
        mPlayer.setOnPreparedListener(this);

        TelephonyManager tManager = (TelephonyManager)
                getSystemService(Context.TELEPHONY_SERVICE);
        // Kept in a field so that destroySelf can unregister the same listener with LISTEN_NONE.
        callListener = new ListenToPhoneState();
        tManager.listen(callListener , PhoneStateListener.LISTEN_CALL_STATE);

        //headset listener
        IntentFilter mBroadcastFilter;
        mBroadcastFilter = new IntentFilter();
        mBroadcastFilter.addAction(RemoteControlReceiver.ACTION_TOGGLE);
        mBroadcastFilter.addAction(RemoteControlReceiver.ACTION_PLAY);
        mBroadcastFilter.addAction(RemoteControlReceiver.ACTION_PAUSE);
        mBroadcastFilter.addAction(RemoteControlReceiver.ACTION_NEXT);
        mBroadcastFilter.addAction(RemoteControlReceiver.ACTION_PREV);

        // Receives the actions relayed by RemoteControlReceiver. destroySelf unregisters both
        // receivers registered here.
        this.registerReceiver(mHeadsetReceiver, mBroadcastFilter);
        // play/pause on notification listener
        this.registerReceiver(mPlayPauseReceiver, new IntentFilter("ControlRemoteViewsBroadcast"));

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Routes hardware media buttons to RemoteControlReceiver; destroySelf undoes this.
        am.registerMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));

        // Restore last song
        this.restoreState();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaSession == null) {
                mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
                mMediaSession.setFlags(MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
                mMediaSession.setActive(true);
            }
        }
    }

    private MediaSession mMediaSession = null;
    private ListenToPhoneState callListener;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand()");
        // START_STICKY asks the system to recreate the service after it is killed, and onCreate
        // then restores the saved track.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(TAG, "onUnbind()");

        // The service leaves the foreground only when nothing is playing, paused or preparing. A
        // paused track therefore keeps its notification after the activity unbinds.
        if (!this.isPlaying() && !this.isPaused() && !this.isPreparing()) {
            stopForeground(true);
        }

        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }

    public boolean isReleased() {
        return this.mPlayer == null;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        this.destroySelf();
    }

    public void destroySelf() {
        Log.d(TAG, "destroySelf()");

        // State is saved before release because getCurrentPosition reads from mPlayer.
        this.saveState();

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }

        unregisterReceiver(mHeadsetReceiver);
        unregisterReceiver(mPlayPauseReceiver);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                .listen(callListener, PhoneStateListener.LISTEN_NONE);

        final AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.unregisterMediaButtonEventReceiver(new ComponentName(this, RemoteControlReceiver.class));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // onCreate creates mMediaSession for the same SDK range.
            mMediaSession.release();
        }
    }

    private void saveState() {
        // Nothing is saved while no track has been set, so the previously saved state stays.
        if (currentTrack != null) {
            State.setCurrentTrackPath(currentTrack.getFile().getAbsolutePath());
            State.setCurrentPosition(this.getCurrentPosition());
            State.setLastFolder(this.lastFolder);
        }
    }

    private void restoreState() {
        Log.e(TAG, "restoreState()");
        String trackPath = State.getCurrentTrackPath();
        String lastFolder = State.getLastFolder();
        Log.e(TAG, "lastTrackPath: " + trackPath);

        // Restores only when a track path was saved and its folder still exists as a directory.
        if (trackPath != null && lastFolder != null && new File(lastFolder).isDirectory()) {

            // get last used folder in music list
            List<Track> trackList = PlaylistProvider.getInstance(getApplicationContext()).getSongsFromFolder(new File(lastFolder));

            if (trackList.size() > 0) {
                int j = 0;
                int number = 0;
                boolean isLastTrackFound = false;

                // The loop keeps the last match. When nothing matches, number stays 0, the first
                // track is used, and the saved position is reset to 0 so it is not applied to a
                // different file.
                for (Track track : trackList) {
                    if (track.getFile().getPath().equals(trackPath)) {
                        number = j;
                        isLastTrackFound = true;
                    }
                    j++;
                }

                if (!isLastTrackFound) {
                    State.setCurrentPosition(0);
                }

                currentTrack = trackList.get(number);
                currentIndex = number;
                this.trackList = trackList;
                this.lastFolder = lastFolder;
                // onPrepared consumes both flags: the track is loaded and seeked but not started.
                this.needToRestorePosition = true;
                this.doNotStartAfterPrepair = true;
                // lastAction is null at this point, so a failure here does not skip to another
                // track.
                this.updateDataSource(currentTrack.getFile().getAbsolutePath());
                this.prepare();
                isRestored = true;
            }
        }
    }

    @Override
    public void onCompletion(MediaPlayer arg0) {
        // Bound activities stop their progress callbacks whether or not the track ended normally.
        broadcast(ACTION_REMOVE_CALLBACKS);

        // What to do if error
        if (lastWithError) {
            Log.d(TAG, "Playback completed WITH ERRORS!");
            broadcast(ACTION_UPDATE_INTERFACE);
            this.isPreparing = false;
            this.lastWithError = false;
        }
        // What to do if success
        else {
            Log.d(TAG, "Playback completed. Switching..");
            // At the end of the list playNext wraps to the first track, so the folder repeats.
            this.playNext();

            MusicPlayer.getGaTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("background")
                    .setLabel("track_playback")
                    .setAction("completed")
                    .build());
        }
    }

    // иконка play/pause в шторке
    public void updateNotiBtn() {
        // expandedView exists only after the first showNoti. showNoti reposts the notification so
        // that the new icon appears.
        if (this.expandedView != null) {
            this.expandedView.setImageViewResource(R.id.button_noti_toggle, this.isPlaying() ? R.drawable.button_noti_pause : R.drawable.button_noti_play);
            this.showNoti();
        }
    }

    // информация в шторке
    public void updateNotiInfo() {
        // This only fills the RemoteViews; showNoti, its caller, reposts the notification.
        if (this.expandedView != null && this.getCurrentTrack() != null) {
            this.expandedView.setTextViewText(R.id.track_title, this.getTrackTitle());
            this.expandedView.setTextViewText(R.id.track_artist, this.getTrackArtist());
            this.expandedView.setTextViewText(R.id.track_count, this.getCounter());
        }
    }

    public class ListenToPhoneState extends PhoneStateListener {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            // Ringing, off-hook and idle all lead to the same handling here.
            if (mPlayer != null) {
                if (state == TelephonyManager.CALL_STATE_RINGING
                        || state == TelephonyManager.CALL_STATE_OFFHOOK
                        || state == TelephonyManager.CALL_STATE_IDLE) {

                    // There is nothing to pause while preparing, so the flag makes onPrepared
                    // leave the track unstarted.
                    if (isPreparing()) {
                        Log.d(TAG, "doNotStartAfterPrepair = true");
                        AudioService.this.doNotStartAfterPrepair = true;
                    } else {
                        Log.d(TAG, "Call State Changed – pause!");
                        try {
                            if (isPlaying()) {
                                pause(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    // NOTIFICATION
    private BroadcastReceiver mPlayPauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action extra is the Control value set in getPendingIntent and travels as a
            // Serializable. An intent without it does nothing.
            Control code = (Control) intent.getSerializableExtra("action");
            if (code != null) {
                switch (code) {
                    case TOGGLE:
                        playToggle();
                        break;
                    case BACKWARD:
                        playPrev();
                        break;
                    case FORWARD:
                        playNext();
                        break;
                }
            }
        }
    };

    /**
     * The codes serve as PendingIntent request codes. Intents that differ only in their extras
     * count as the same PendingIntent, so distinct codes keep the three buttons from overwriting
     * each other under FLAG_UPDATE_CURRENT.
     */
    enum Control {
        TOGGLE(0),
        BACKWARD(1),
        FORWARD(2);

        private int code;

        Control(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    private Notification notification = null;
    private RemoteViews expandedView = null;

    private PendingIntent getPendingIntent(Control control) {
        Intent remoteControlIntent = new Intent("ControlRemoteViewsBroadcast");
        remoteControlIntent.putExtra("action", control);

        return PendingIntent.getBroadcast(this,
                control.getCode(), remoteControlIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void createNoti() {
        // The notification is built once, on the first showNoti. Later calls only change
        // expandedView's texts and icon and repost the same Notification object.
        expandedView = new RemoteViews(this.getApplicationContext().getPackageName(), R.layout.notification_player);

        // обработчики кликов на кнопки в шторке
        expandedView.setOnClickPendingIntent(R.id.button_noti_toggle, getPendingIntent(Control.TOGGLE));
        expandedView.setOnClickPendingIntent(R.id.button_noti_backward, getPendingIntent(Control.BACKWARD));
        expandedView.setOnClickPendingIntent(R.id.button_noti_forward, getPendingIntent(Control.FORWARD));

        //Intent to open app again when there is not active Activity
        Intent contentIntent = new Intent(this, MainActivity.class);
        // Tapping the text area opens MainActivity.
        expandedView.setOnClickPendingIntent(R.id.container_text, PendingIntent.getActivity(this, 0, contentIntent, 0));

        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(this);
        Bitmap bigIcon = BitmapFactory.decodeResource(this.getResources(),
                R.mipmap.ic_launcher);
        notification = mNotifyBuilder
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notification_tip))
                .setSmallIcon(R.drawable.ic_status)
                .setLargeIcon(bigIcon)
                .build();

        // for expanded view
        notification.bigContentView = expandedView;
    }

    public void closeNoti() {
        stopForeground(true);
    }

    // Start foreground
    private void showNoti() {
        if (notification == null) {
            createNoti();
        }

        this.updateNotiInfo();

        // Calling startForeground with the same id keeps the service in the foreground and
        // replaces the shown notification with the updated views.
        startForeground(ONGOING_NOTIFICATION_ID, notification);
    }

    // Headphone buttons receiver.
    BroadcastReceiver mHeadsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "Broadcast received: " + action);

            if (action != null) {
                switch (action) {
                    case RemoteControlReceiver.ACTION_TOGGLE:
                        playToggle();
                        break;

                    case RemoteControlReceiver.ACTION_PLAY:
                        start();
                        break;

                    case RemoteControlReceiver.ACTION_PAUSE:
                        pause(false);
                        break;

                    case RemoteControlReceiver.ACTION_NEXT:
                        playNext();
                        break;

                    case RemoteControlReceiver.ACTION_PREV:
                        playPrev();
                        break;
                }

                // Sent for every non-null action, including actions not matched above.
                broadcast(ACTION_UPDATE_INTERFACE);
            }
        }
    };

    // Focus change listener
    // This listens, if other application wants to play something.
    private AudioManager.OnAudioFocusChangeListener mFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(final int focusChange) {
            Log.d(TAG, "Focus changed: " + focusChange);

            switch (focusChange) {
                // Only permanent loss is handled; transient loss and ducking leave playback as it
                // is.
                case AudioManager.AUDIOFOCUS_LOSS:
                    if (isPreparing()) {
                        AudioService.this.doNotStartAfterPrepair = true;
                    } else {
                        // pause(true) also abandons focus, so start and onPrepared request it
                        // again through gainFocus.
                        pause(true);
                    }
                    break;
            }
        }
    };

    private void gainFocus() {
        Log.d(TAG, "gainFocus()");
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.requestAudioFocus(mFocusChangeListener,
                AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
    }

    private void releaseFocus() {
        Log.d(TAG, "releaseFocus()");
        AudioManager am = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        am.abandonAudioFocus(mFocusChangeListener);
    }

    /**
     * Function to get progress percentage of the current track
     * */
    public int getProgressPercentage() {
        // Works in whole seconds. 90500 ms of 180000 ms becomes 90 / 180 = 0.5, times 100, giving
        // 50, and intValue truncates any fraction.
        int totalDuration = getDuration();
        int currentDuration = getCurrentPosition();
        return getProgressPercentage(currentDuration, totalDuration);
    }

    public int getProgressPercentage(int currentDuration, int totalDuration) {

        Double percentage;

        long currentSeconds = currentDuration / 1000;
        long totalSeconds = totalDuration / 1000;

        // calculating percentage
        percentage = (((double) currentSeconds) / totalSeconds) * 100;

        // return percentage
        return percentage.intValue();
    }

    public boolean isPreparing() {
        // Reports false once mPlayer is released, whatever the flag holds.
        return this.mPlayer == null ? false : this.isPreparing;
    }

    public boolean isPlaying() {
        boolean result = false;
        if (this.mPlayer != null) {
            try {
                // An exception from MediaPlayer.isPlaying is logged and counted as not playing.
                result = this.mPlayer.isPlaying();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public boolean isPaused() {
        return this.paused;
    }

    public int getCurrentPosition() {
        // Returns 0 when no track is set; otherwise it reads mPlayer directly.
        return this.getCurrentTrack() == null ? 0 : this.mPlayer.getCurrentPosition();
    }
    public int getDuration() {
        return this.getCurrentTrack() == null ? 0 : this.mPlayer.getDuration();
    }

    public List<Track> getTrackList() {
        return this.trackList;
    }

    public Track getCurrentTrack() {
        return currentTrack;
    }

    public void setCurrentTrack(Track currentTrack) {
        this.currentTrack = currentTrack;
    }

    public void setCurrentPosition(int pos) {
        // onPrepared uses this to apply the saved position on restore.
        this.mPlayer.seekTo(pos);
    }

    public void setTrackList(List<Track> trackList) {
        this.trackList = trackList;
    }

    public String getTrackTitle() {
        // These getters dereference currentTrack, so a track must be set; updateNotiInfo checks
        // that before calling them.
        return getCurrentTrack().getTrackName();
    }

    public String getTrackArtist() {
        return getCurrentTrack().getTrackArtist();
    }

    public String getTrackAlbum() {
        return getCurrentTrack().getTrackAlbum();
    }

    // current playing number of all tracks
    // in current playlist
    public String getCounter() {
        // Gives the 1-based position: currentIndex 1 of 5 tracks gives "2/5". An empty list or an
        // index below 0 gives an empty string.
        int cur = (currentIndex + 1);
        int total = this.getTrackList().size();
        return cur < 1 || total == 0 ? "" : cur + "/" + total;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved()");
        // Swiping the app out of recents stops the service, and onDestroy then saves state and
        // releases the player.
        stopSelf();
    }
}
