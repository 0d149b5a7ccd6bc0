/*
 * Lists the tracks of one Folder through a SongsAdapter and sends playback and folder changes to
 * the AudioService held by MainActivity's PlayerFragment. The folder must be set with setFolder
 * before the view is created, because onCreateView reads it once to fill the list. The activity's
 * back button is shown while this view exists and hidden in onDestroyView. PlayerFragment finds
 * this fragment by the tag "song_list" to refresh its rows and read its folder.
 */
package tiny.player.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.adapters.SongsAdapter;
import tiny.player.models.Folder;
import tiny.player.models.Track;

public class SongFragment extends Fragment {
    private static final String TAG = "SongFragment";

    private View mView;
    private ListView mListView;
    /**
     * Empty until onCreateView takes the folder's track list; updateList passes this list to each
     * new adapter.
     */
    private List<Track> mItems = new ArrayList<Track>();
    private SongsAdapter mAdapter;

    public Folder mFolder;
    private MainActivity mainActivity;

    public void setFolder(Folder folder){
        mFolder = folder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mainActivity = (MainActivity) getActivity();
        mainActivity.pBackButton.setVisibility(View.VISIBLE);

        mView = inflater.inflate(R.layout.fragment_folders, container, false);
        mListView = (ListView) mView.findViewById(R.id.listView);
        mListView.setVerticalScrollBarEnabled(false);

        // The adapter is built only for a folder that has tracks; until updateList runs, mAdapter
        // stays null.
        if (mFolder != null) {
            mItems = mFolder.getTrackList();
            Log.d(TAG, "mFolder:" + mItems);
            if (mItems.size() > 0) {
                updateList();
            }
        }

        return mView;
    }

    public void updateList() {
        // Runs on the UI thread so it can be called from any thread, and builds a fresh adapter on
        // each call instead of notifying the old one.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mAdapter = new SongsAdapter(mainActivity,
                        SongFragment.this,
                        R.id.listView,
                        mItems,
                        mFolder);

                mListView.setAdapter(mAdapter);
            }
        });
    }

    public void playTrack(int position) {
        // Plays through PlayerFragment's service, which must already be bound.
        mainActivity.getPlayerFragment().getAudioService().playTrack(position);
    }

    public void refreshListView() {
        // Redraws the rows from the current list without rebuilding the adapter.
        mAdapter.notifyDataSetChanged();
    }

    public Track getCurrentTrack() {
        return mainActivity.getPlayerFragment().getAudioService().getCurrentTrack();
    }

    public boolean setFolderPath(Folder folder) {
        // Passes false, so the track list changes without starting playback; the result is
        // PlayerFragment's true or false.
        return mainActivity.getPlayerFragment().setFolderPath(folder, false);
    }

    @Override
    public void onDestroyView() {
        Log.d(TAG, "destroyed");
        super.onDestroyView();
        // The back button is hidden after the view is torn down, matching the show in
        // onCreateView.
        mainActivity.pBackButton.setVisibility(View.GONE);
    }

    public Folder getSongListFolder() {
        return mFolder;
    }
}
