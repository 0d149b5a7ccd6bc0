/*
 * Binds the saved folders to list rows. Each row shows the folder name and a file count from
 * PlaylistProvider, and the folder whose absolute path equals FolderFragment's last folder gets
 * the yellow circle. Play asks the fragment to switch folders and redraws the list if that
 * succeeds. Remove takes the folder out of the shared list, tells the fragment, saves, and sends
 * an analytics event. The track-list button opens the folder's songs through MainActivity. Row
 * views are reused, and their child lookups are cached in a ViewHolder kept in the view tag.
 */
package tiny.player.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.List;

import tiny.player.MusicPlayer;
import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.fragments.FolderFragment;
import tiny.player.models.Folder;
import tiny.player.providers.PlaylistProvider;

public class FolderAdapter extends ArrayAdapter<Folder> {

    private String TAG="FolderAdapter";
    private final FolderFragment fragment;
    private final MainActivity mainActivity;
    /**
     * This is the same list given to ArrayAdapter, so removing from it directly changes what the
     * adapter shows.
     */
    private List<Folder> entries;

    public FolderAdapter(MainActivity context, FolderFragment folderFragment,int listViewId, List<Folder> entries) {
        super(context, listViewId, entries);
        this.entries = entries;
        mainActivity = context;
        fragment = folderFragment;
    }
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        Log.e(TAG, "getView position: " + position);
        View v = view;
        ViewHolder viewHolder;
        // Inflates and looks up child views only for a new row; a reused row takes its holder from
        // the tag.
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_playlist, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.comment = (TextView) v.findViewById(R.id.comment);
            viewHolder.removeButton = (ImageView) v.findViewById(R.id.button_remove);
            viewHolder.playButton = (ImageView) v.findViewById(R.id.button_play);
            viewHolder.trackCount = (TextView) v.findViewById(R.id.row_list_track_count);
            viewHolder.trackList = (ImageView) v.findViewById(R.id.track_list_button);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // Listeners are set again on every bind, so a reused row always acts on the folder it now
        // shows.
        final Folder current = entries.get(position);
        if (current != null) {
            viewHolder.comment.setText(current.getFile().getName());
            // With no last folder, the icon is left unchanged, so a reused row keeps the icon from
            // its previous folder.
            if(fragment.getLastFolder()!=null){
                if (current.getFile().getAbsolutePath().equals(fragment.getLastFolder())) {
                    viewHolder.playButton.setImageResource(R.drawable.yellow_circle);
                }else{
                    viewHolder.playButton.setImageResource(R.drawable.track_play_button);
                }
            }

            Log.d(TAG,"tr:"+viewHolder.trackCount);
            Log.d(TAG,"tr count:"+PlaylistProvider.getFileCount(current.getFile()));
            // The file count is computed again on every bind; the two log lines above compute it
            // as well.
            viewHolder.trackCount.setText(PlaylistProvider.getFileCount(current.getFile())+" "+mainActivity.getString(R.string.files));
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The list is redrawn only when the fragment reports a change, which moves the
                    // yellow circle to this folder.
                    if(fragment.setFolderPath(current,true)){
                        FolderAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            viewHolder.removeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The folder is removed before saveFolders runs, and isCurrent gets the
                    // removed folder afterwards.
                    entries.remove(current);
                    notifyDataSetChanged();
                    fragment.isCurrent(current);
                    fragment.saveFolders();
                    Tracker tracker=MusicPlayer.getGaTracker();
                    tracker.send(new HitBuilders.EventBuilder()
                            .setCategory("UX")
                            .setLabel("button_remove_folder")
                            .setAction("touch").build());
                }
            });
            viewHolder.trackList.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the item at the position this row was bound with, not the captured
                    // current folder.
                    Folder item=FolderAdapter.this.getItem(position);
                    if(item!=null){
                        mainActivity.showTrackFragment(item);
                    }
                }
            });
        }
        return v;
    }

    public static class ViewHolder {
        public TextView trackCount;
        public TextView comment;
        public ImageView removeButton;
        public ImageView playButton;
        public ImageView trackList;
    }
}
