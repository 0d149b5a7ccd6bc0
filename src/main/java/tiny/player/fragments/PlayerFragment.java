/*
 * Shows the mini player: it binds to AudioService while resumed, mirrors the service's current
 * track, play state and progress into a seek bar, title, artist and counter, and sends play, next,
 * previous and seek gestures back to it. Data reaches the views in two ways: onServiceConnected
 * fills them for a restored session, and broadcasts from the service call chosen update methods. A
 * main-thread Handler reposts mUpdateTimeTask every 100 ms to move the seek bar while refresh is
 * started, and a seek pauses that loop. Binding and receiver registration happen in onResume and
 * are undone in onDestroy.
 */
package tiny.player.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.models.Folder;
import tiny.player.models.State;
import tiny.player.models.Track;
import tiny.player.services.AudioService;
import tiny.player.utils.Helpers;

/**
 * The fragment is its own seek bar listener; only the start and stop touch callbacks act, and
 * onProgressChanged is empty.
 */
public class PlayerFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "PlayerFragment";
    private View mView;
    private IntentFilter filter;
    /**
     * Boxed flag that stays null until doBindService first sets it to true; doUnbindService
     * unboxes it in its if test.
     */
    private Boolean mIsBound;
    private MainActivity mainActivity;

    // main player controls
    private RelativeLayout mLayout;
    private SeekBar mSeekBar;
    private TextView mTitle;
    private TextView mArtist;
    private TextView mTracksCount;

    private ImageView btnPlay;
    private ImageView btnNext;
    private ImageView btnPrev;

    // audio services related
    public List<Track> mList = null;
    /**
     * Filled by onServiceConnected and cleared by onServiceDisconnected; setFolderPath, the update
     * methods and clearState read it without a null check.
     */
    private AudioService mService;
    /**
     * mService stays null until onServiceConnected runs. Click and seek handlers check it.
     */
    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // The cast to LocalBinder means the service runs in the same process, so getService
            // returns the live AudioService instance and every later null check on mService
            // passes.
            mService = ((AudioService.LocalBinder) service).getService();

            // Only a restored session has a track to show; the seek bar is placed from the saved
            // position in State measured against the current duration.
            if (mService.isRestored()) {
                updateTrackInfo();
                updateTrackList();

                int progress = mService.getProgressPercentage(
                        State.getCurrentTrackPosition(),
                        mService.getDuration());
                mSeekBar.setProgress(progress);

                mainActivity.getFolderFragment().updateList();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.d(TAG, "onServiceDisconnected()");
            // Called when the service connection is lost, not on unbind; nulling mService turns
            // the click and seek handlers into no-ops until it reconnects.
            mService = null;
        }
    };
    BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
             String action = intent.getAction();
             Log.d(TAG, "Broadcast received: " + action);

             assert action != null;
             // REBIND does a full refresh of splash, list, title, button icon and seek bar, and
             // restarts the 100 ms loop only if the service is playing.
             if (action.equals(AudioService.ACTION_REBIND)) {
                 ((MainActivity) getActivity()).removeSplash();

                 updateTrackList();
                 updateTrackInfo();
                 updateButtons();
                 updateProgress();
                 if (mService.isPlaying()) {
                     startRefreshStatus();
                 }

             } else if (action.equals(AudioService.ACTION_ADD_CALLBACKS)) {
                 // ADD_CALLBACKS and REMOVE_CALLBACKS let the service start and stop the progress
                 // loop.
                 startRefreshStatus();

             } else if (action.equals(AudioService.ACTION_REMOVE_CALLBACKS)) {
                 stopRefreshStatus();

             } else if (action.equals(AudioService.ACTION_UPDATE_INTERFACE)) {
                 // UPDATE_INTERFACE refreshes the list, button and track info but not the seek
                 // bar, which the refresh loop moves.
                 updateTrackList();
                 updateButtons();
                 updateTrackInfo();
             }
         }
     };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_player, container, false);

        // Kept for the FolderFragment calls made from the service callback, the play button and
        // clearState.
        mainActivity = (MainActivity) getActivity();

        // registering intents to changes
        filter = new IntentFilter();
        // ACTION_BIND is registered but has no branch in onReceive, so it is received and
        // ignored.
        filter.addAction(AudioService.ACTION_BIND);
        filter.addAction(AudioService.ACTION_REBIND);
        filter.addAction(AudioService.ACTION_ADD_CALLBACKS);
        filter.addAction(AudioService.ACTION_REMOVE_CALLBACKS);
        filter.addAction(AudioService.ACTION_UPDATE_INTERFACE);

        // assigning UI elements to variables
        mSeekBar = (SeekBar) mView.findViewById(R.id.seekBar);
        mTitle = (TextView) mView.findViewById(R.id.track_title);
        mArtist = (TextView) mView.findViewById(R.id.artist);
        mTracksCount = (TextView) mView.findViewById(R.id.track_count);
        btnPlay = (ImageView) mView.findViewById(R.id.button_play);
        btnNext = (ImageView) mView.findViewById(R.id.button_next);
        btnPrev = (ImageView) mView.findViewById(R.id.button_prev);
        mLayout = (RelativeLayout) mView.findViewById(R.id.background_layout);

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Before the service is bound the play button does nothing at all.
                if (mService != null) {
                    if (mService.getTrackList().size() > 0) {
                        Log.d(TAG, "currentTrack:" + mService.getCurrentTrack());
                        // check all the states..
                        if (mService.getCurrentTrack() == null) {
                            // if our service just restarted or have not
                            // playable list set, play the first track...
                            mService.playTrack(0);
                        } else {
                            // With a current track, play toggles between pause and resume instead
                            // of restarting.
                            mService.playToggle();
                        }

                    } else {
                        // if we have empty list and press button
                        // just try to search for the music folder
                        // or restore the Songlist fragment if we have it...
                        SongFragment frag = (SongFragment)
                                getActivity().getSupportFragmentManager().
                                findFragmentByTag("song_list");
                        Log.d(TAG, "frag:" + frag);
                        // The folder the song list shows is handed to setFolderPath with playback
                        // requested; if it is already the service's last folder, setFolderPath
                        // returns false and nothing plays.
                        if (frag != null) {
                            Folder folder = frag.getSongListFolder();
                            setFolderPath(folder, true);
                        } else {
                            // With no song list on screen, FolderFragment picks a folder to load.
                            mainActivity.getFolderFragment().loadFirstFolder();
                        }
                    }
                }
            }
        });

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // These buttons do nothing on an empty list or before mService is bound.
                if (mService != null && mService.getTrackList().size() > 0) {
                    mService.playNext();
                }
            }
        });

        btnPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mService != null && mService.getTrackList().size() > 0) {
                    mService.playPrev();
                }
            }
        });

        mSeekBar.setOnSeekBarChangeListener(this);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume()");

        // Binding and registration run on every resume, but unbinding and unregistering only in
        // onDestroy; BIND_AUTO_CREATE starts the service if it is not running.
        doBindService();
        getActivity().registerReceiver(mBroadcastReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "DESTROY CALL");

        // The service is stopped only when it is not playing, so playback outlives the fragment;
        // the stop request is sent before unbinding.
        if (mService != null && !mService.isPlaying()) {
            getActivity().stopService(new Intent(getActivity(), AudioService.class));
        }

        // Ending the loop first keeps the Handler from posting updates to this fragment's views
        // after it is destroyed.
        stopRefreshStatus();
        getActivity().unregisterReceiver(mBroadcastReceiver);
        doUnbindService();
    }

    // SERVICE RELATED
    private void doBindService() {
        // mIsBound is set right after bindService, whatever bindService returns.
        Log.d(TAG, "doBindService()");
        getActivity().bindService(new Intent(getActivity(), AudioService.class),
                mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    private void doUnbindService() {
        // The flag limits unbindService to once per bind.
        if (mIsBound) {
            getActivity().unbindService(mConnection);
            mIsBound = false;
        }
    }
    // SERVICE RELATED

    public boolean setFolderPath(Folder folder, boolean needPlayFirstTrack) {
        // Switches the service to a folder's tracks and returns true only when the folder's
        // absolute path differs from the service's last folder, the folder exists and it has at
        // least one track; choosing the folder already loaded returns false and leaves the list
        // alone. With needPlayFirstTrack the first track starts and the views refresh; otherwise
        // the caller starts playback. mService must already be bound.
        File path = folder.getFile();
        if (!path.getAbsolutePath().equals(mService.getLastFolder())) {
            List<Track> list = folder.getTrackList();
            if (path.exists()) {
                if (list.size() != 0) {
                    mList = list;
                    mService.setLastFolder(path.getAbsolutePath());
                    mService.setTrackList(mList);
                    if (needPlayFirstTrack) {
                        mService.playTrack(0);
                        updateTrackInfo();
                        updateTrackList();
                    }
                    return true;
                } else {
                    Log.w(TAG, "folder is empty!");
                }
            }

            Log.d(TAG, "nope :(");
        }
        return false;
    }

    /**
     * The icon follows isPlaying at call time; the click handlers do not call this, so the icon
     * changes when the service broadcasts REBIND or UPDATE_INTERFACE.
     */
    private void updateButtons() {
        int icon = mService.isPlaying()
                ? R.drawable.main_fragment_small_pause_button
                : R.drawable.main_fragment_small_play_button;
        btnPlay.setImageResource(icon);
    }

    private void updateTrackInfo() {
        // With no current track nothing is changed, so the previous texts stay on screen.
        if (mService.getCurrentTrack() != null) {
            String trackTitle = mService.getTrackTitle();
            String trackArtist = mService.getTrackArtist();
            String trackCount = mService.getCounter();
            mTracksCount.setText(trackCount);

            /**
             * Calculations to get perfect size of the trackCount view
             * to dynamically change size of the track title.
             */
            final int counterWidth = mTracksCount.getMeasuredWidth() + (int) Helpers.dpToPx(getActivity(), 3);
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int width = metrics.widthPixels;

            // The title width leaves room for the counter on both sides plus 8 px and two 3 dp
            // gaps. With a 1080 px screen, a 100 px counter and 3 dp = 9 px, counterWidth = 109
            // and the width is 1080 - 218 - 8 - 18 = 836. The measured width is from the previous
            // layout pass, so it can lag the new counter text.
            final int titleWidth = width - (counterWidth * 2) - 8 - ((int) Helpers.dpToPx(getActivity(), 3) * 2);
            Log.d(TAG, "counter width:" + counterWidth);
            mTitle.getLayoutParams().width = titleWidth;

            mTitle.setText(trackTitle);
            mArtist.setText(trackArtist);
        }
    }

    // PROGRESS REFRESH -------------------------------------------------------------
    private Handler mHandler = new Handler();

    private void updateProgress() {
        // updates the seek bar with the current playback progress
        if (!mService.isReleased() && !mService.isPreparing()) {
            int progress = mService.getProgressPercentage();
            mSeekBar.setProgress(progress);
        }
    }

    /**
     * Each run reposts itself 100 ms later, so the loop keeps going until stopRefreshStatus
     * removes the pending post.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
          public void run() {
              updateProgress();
              mHandler.postDelayed(this, 100);
          }
       };

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {

    }

    /**
     * Converts a 0 to 100 percentage to milliseconds, cut to whole seconds: progress 37 with a
     * duration of 245500 ms gives 245 s, 0.37 × 245 = 90.65 truncated to 90, so 90000 ms.
     */
    public int progressToTimer(int progress, int totalDuration) {
        return (int) (progress / 100.0 * (totalDuration / 1000)) * 1000;
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "Start seekBar touch..");
        // Pausing the loop while the thumb is dragged keeps the timer from moving it; nothing is
        // done while the player is preparing.
        if (mService != null && !mService.isPreparing()) {
            Log.d(TAG, "Removing callbacks..");
            stopRefreshStatus();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Log.d(TAG, "Stop seekBar touch..");
        if (mService != null && !mService.isPreparing()) {
            Log.d(TAG, "Removing callbacks and trying to update time.");
            // Stopped again because the start touch may have come while preparing, when the loop
            // was left running.
            stopRefreshStatus();

            // The loop restarts only after a successful seek; after an exception it stays stopped
            // until a broadcast or another seek starts it.
            boolean error = false;
            try {
                int totalDuration = mService.getDuration();
                int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);
                mService.setCurrentPosition(currentPosition);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "We have some problems in StopTracking");
                error = true;
            }

            if (!error) {
                startRefreshStatus();
            }
        }
    }
    // PROGRESS REFRESH END ---------------------------------------------------------

    private void updateTrackList() {
        // Looks up the song list by the same "song_list" tag as the play button; when that list is
        // not shown, the refresh is skipped.
        Log.d(TAG, "uptade track list");

        SongFragment songListFragment = (SongFragment)
                getActivity().getSupportFragmentManager().
                        findFragmentByTag("song_list");
        Log.d(TAG, "songListFragment" + songListFragment);
        if (songListFragment != null) {
            songListFragment.refreshListView();
            Log.d(TAG, "track list updated");
        }
    }

    /**
     * Each call posts another copy of the task; stopRefreshStatus removes every pending copy at
     * once.
     */
    public void startRefreshStatus() {
        Log.d(TAG, "startRefreshStatus()");
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    private void stopRefreshStatus() {
        Log.d(TAG, "stopRefreshStatus()");
        mHandler.removeCallbacks(mUpdateTimeTask);
    }

    public AudioService getAudioService() {
        return mService;
    }

    public String getLastFolder() {
        // Returns an empty string instead of null while the service is not bound.
        return mService != null ? mService.getLastFolder() : "";
    }

    public void clearState() {
        // Stops playback, clears the service's folder, track and list and the saved State, then
        // resets the views and redraws the folder list; the notification is closed last, and the
        // service must be bound.
        mService.stop();
        mService.setLastFolder(null);
        mService.setCurrentTrack(null);
        mService.setTrackList(new ArrayList<Track>());
        State.setLastFolder(null);
        State.setCurrentTrackPath(null);
        State.setCurrentPosition(0);

        // UI
        mSeekBar.setProgress(0);
        mTitle.setText(getString(R.string.track_title_default_text));
        mTracksCount.setText("");
        mArtist.setText("");
        btnPlay.setImageResource(R.drawable.main_fragment_small_play_button);
        mainActivity.getFolderFragment().updateList();
        mService.closeNoti();
    }
}
