/*
 * Shows the user's saved music folders in a list and adds new ones chosen in a directory dialog.
 * onCreateView loads the saved folders from State, puts an add row above the list as a header to
 * open the chooser, and binds a FolderAdapter. onSelectDirectory scans a chosen path for tracks on
 * a worker thread. When tracks are found, it appends the folder on the UI thread and saves the
 * list. Playback requests are forwarded to MainActivity's player fragment, and isDestroyed keeps
 * the worker from touching the view after onDestroy.
 */
package tiny.player.fragments;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import tiny.player.MusicPlayer;
import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.adapters.FolderAdapter;
import tiny.player.models.Folder;
import tiny.player.models.State;
import tiny.player.models.Track;
import tiny.player.providers.PlaylistProvider;

public class FolderFragment extends Fragment  {

    private static final String TAG = "FolderFragment";
    private DirectoryChooserFragment mDialog;
    /**
     * The adapter and the UI-thread callback in onSelectDirectory share this list, and
     * onCreateView replaces it with State's saved list.
     */
    private ArrayList<Folder> mFolders = new ArrayList<>();
    private ListView mListView;
    private FolderAdapter mAdapter;
    private View mView;
    private MainActivity mainActivity;
    /**
     * Set in onDestroy, cleared in onResume, and read by the scanning thread in onSelectDirectory.
     */
    private boolean isDestroyed = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        Log.d(TAG, "view Create started");
        mainActivity = ((MainActivity) getActivity());

        // Inflate the layout for this fragment
        mView = inflater.inflate(R.layout.fragment_folders, container, false);

        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName(getString(R.string.default_folder_name))
                .allowNewDirectoryNameModification(true)
                .build();
        mDialog = DirectoryChooserFragment.newInstance(config);

        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.setVerticalScrollBarEnabled(false);

        LayoutInflater addInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with the list as parent so its layout params fit, but not attached;
        // addHeaderView then places it above all folder rows, so adapter items begin at list
        // position 1.
        View addbuttonView = addInflater.inflate(R.layout.row_playlist_add, mListView, false);
        addbuttonView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The show call is skipped while the dialog is already on screen.
                if (!mDialog.isVisible()) {
                    mDialog.show(getActivity().getFragmentManager(), null);
                }
            }
        });
        mListView.addHeaderView(addbuttonView);

        mFolders = State.getFolders(getActivity());
        updateList();

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();
        isDestroyed = false;
    }

    public void updateList() {
        Log.d(TAG, "context:" + getActivity() + "this:" + this
                + " mFolders.size():" + mFolders.size());

        // A new adapter is built each time instead of notifying the old one, and the work is
        // posted to the UI thread because onSelectDirectory calls this from a worker thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter = new FolderAdapter(mainActivity, FolderFragment.this, R.id.listView, mFolders);
                mListView.setAdapter(mAdapter);
            }
        });
    }

    /**
     * A null path does nothing. isFromDialog decides whether the chooser is dismissed and whether
     * a duplicate path shows a toast; when it is false, a duplicate is ignored silently.
     */
    public void onSelectDirectory(final String path, boolean isFromDialog) {
        Log.d(TAG, "onSelectDirectory: " + path + "; mFolders.size(): " + mFolders.size());
        if (path != null) {
            if (isFromDialog) {
                mDialog.dismiss();
            }

            boolean problem = false;
            // Paths are compared as exact strings, so "/music" and "/music/" count as different
            // folders.
            for (Folder f: mFolders) {
                if (f.getPath().equals(path)) {
                    problem = true;
                    break;
                }
            }

            if (!problem) {
                showToast(getString(R.string.loading));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File file = new File(path);
                        // The folder scan for tracks runs on this worker thread, away from the UI
                        // thread.
                        List<Track> list = PlaylistProvider.getInstance(mainActivity)
                                .getSongsFromFolder(file);
                        Log.d(TAG, "list.size() " + list.size()
                                + "; file.exists(): " + file.exists()
                                + "; isDestroyed: " + isDestroyed);
                        // A folder is kept only if it exists and yields at least one track;
                        // otherwise the empty-folder toast is shown, including for a path that no
                        // longer exists.
                        if (file.exists() && list.size() > 0) {
                            final Folder folder = new Folder(path);
                            folder.setTrackList(list);

                            // mFolders is changed on the UI thread, where the adapter reads the
                            // same list. Queued before the isDestroyed check, so the folder
                            // persists even if the fragment is gone.
                            mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mFolders.add(folder);
                                    State.saveFolders(mFolders);
                                }
                            });
                            if (!isDestroyed) {
                                // Both runnables go to the UI thread queue in order, so the add
                                // above runs before the new adapter is built and the list shows
                                // the new folder.
                                updateList();
                                // The sound and analytics event fire only while the fragment is
                                // alive. The MediaPlayer is released when the sound ends.
                                MediaPlayer mp = MediaPlayer.create(getActivity(), R.raw.tape);
                                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer player) {
                                        player.release();
                                    }
                                });
                                mp.start();

                                // Google Analytics event
                                MusicPlayer.getGaTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("UX")
                                        .setLabel("button_add_folder")
                                        .setAction("touch")
                                        .build());
                            }
                        } else {
                            Log.d(TAG, "no! toast_folder_is_empty");
                            showToast(mainActivity.getString(R.string.toast_folder_is_empty));
                        }
                    }
                }).start();
            } else {
                Log.d(TAG, "no! toast_folder_exist");
                if (isFromDialog) {
                    showToast(getString(R.string.toast_folder_exist));
                }
            }
        }
    }

    /**
     * The toast is posted to the UI thread so worker threads can call this, and it is centered on
     * screen.
     */
    public void showToast(final String text) {
        // mainActivity, not getActivity(), which is null once the fragment is detached.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mainActivity, text, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });
    }

    /**
     * Hands the first saved folder to the player with needPlayFirst set, and does nothing when
     * there are no folders; mAdapter must already exist, which the runnable posted by updateList
     * provides.
     */
    public void loadFirstFolder() {
        Log.d(TAG, "loadFirstFolder()");
        if (mFolders.size() > 0) {
            Log.d(TAG, "folders.size() > 0");
            setFolderPath(mFolders.get(0), true);
            mAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Answers with the player fragment's last folder path, which isCurrent compares with a removed
     * folder.
     */
    public String getLastFolder() {
        return mainActivity.getPlayerFragment().getLastFolder();
    }

    /**
     * The result is whatever the player fragment's setFolderPath returns for this folder.
     */
    public boolean setFolderPath(Folder folder, boolean needPlayFirst) {
        return mainActivity.getPlayerFragment().setFolderPath(folder, needPlayFirst);
    }

    public void onCancelChooser() {
        mDialog.dismiss();
    }

    public ArrayList<Folder> getFolders() {
        return mFolders;
    }

    /**
     * Persists the list as it currently stands through State.
     */
    public void saveFolders() {
        State.saveFolders(mFolders);
    }

    public void isCurrent(Folder removed) {
        Log.d(TAG, "removed: " + removed.getPath() + "; last: " + getLastFolder());
        // When the removed folder's path equals the player's last folder, the player's state is
        // cleared; otherwise nothing happens.
        if (removed.getPath().equals(getLastFolder())) {
            mainActivity.getPlayerFragment().clearState();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy");
        // Any scan still running sees this flag and skips the list refresh, the sound and the
        // analytics event, while its queued folder add still runs.
        isDestroyed = true;
    }
}
