/*
 * Binds a folder's tracks to rows for SongFragment. Each row shows the title, and the artist
 * unless it is empty. Dividers are hidden on the last row. The play icon is the yellow circle when
 * the track's absolute path equals the fragment's current track. Tapping play gives the fragment
 * this adapter's folder first, then plays the track at the row's position.
 */
package tiny.player.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import tiny.player.R;
import tiny.player.activities.MainActivity;
import tiny.player.fragments.SongFragment;
import tiny.player.models.Folder;
import tiny.player.models.Track;

public class SongsAdapter extends ArrayAdapter<Track> {

    private String TAG="SongsAdapter";
    private final SongFragment fragment;
    private final Folder currentFolder;
    private final MainActivity context;
    private List<Track> entries;

    public SongsAdapter(MainActivity context,SongFragment songListFragment,int listViewId, List<Track> tracks,Folder currentFolder) {
        super(context, listViewId, tracks);
        this.entries = tracks;
        this.context = context;
        this.fragment = songListFragment;
        this.currentFolder = currentFolder;
    }
    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View view, ViewGroup parent) {

        View v = view;
        ViewHolder viewHolder;
        if (v == null) {
            final LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.row_track_list, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.trackTitle = (TextView) v.findViewById(R.id.track_title);
            viewHolder.trackArtist = (TextView) v.findViewById(R.id.track_artist);
            viewHolder.playButton = (ImageView) v.findViewById(R.id.button_play);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // Both branches set both dividers, because a reused view may come from a row that had them
        // hidden.
        if(position==getCount()-1){
            v.findViewById(R.id.divider).setVisibility(View.GONE);
            v.findViewById(R.id.bottom_divider).setVisibility(View.GONE);
        }else{
            v.findViewById(R.id.bottom_divider).setVisibility(View.VISIBLE);
            v.findViewById(R.id.divider).setVisibility(View.VISIBLE);
        }

        final Track current = entries.get(position);
        if (current != null) {
            // With no current track, the icon is left unchanged, so a reused row keeps its
            // previous icon.
            if(fragment.getCurrentTrack()!=null){
                 // Tracks are matched by absolute file path, so two Track objects for the same
                 // file count as the same track.
                 if (current.getFile().getAbsolutePath().equals(fragment.getCurrentTrack().getFile().getAbsolutePath())) {
                    viewHolder.playButton.setImageResource(R.drawable.yellow_circle);
                }else{
                     viewHolder.playButton.setImageResource(R.drawable.track_play_button);
                 }
            }
            viewHolder.trackTitle.setText(current.getTrackName());
            // Expects a non-null artist; an empty artist hides the field. A reused row makes it
            // visible again in the other branch.
            if(current.getTrackArtist().equals("")){
                viewHolder.trackArtist.setVisibility(View.GONE);

            }else{
                viewHolder.trackArtist.setVisibility(View.VISIBLE);
                viewHolder.trackArtist.setText(current.getTrackArtist());
            }
            viewHolder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    view.setTag(current);
                    // The folder is set before playTrack, so the position is used with this
                    // adapter's folder already in place.
                    fragment.setFolderPath(currentFolder);
                    fragment.playTrack(position);
                }
            });
        }
        return v;
    }

    public class ViewHolder {
        public TextView trackTitle;
        public TextView trackArtist;
        public ImageView playButton;
    }
}
