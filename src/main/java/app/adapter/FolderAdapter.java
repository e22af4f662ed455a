/*
 * Binds folder Playlists to rows of the list_video_home_item layout and routes taps to a
 * FolderActionListener. Each bind builds the row's label from the folder's path and its count from
 * the folder's song list. The view holder looks up its views once. On each tap it reads the row's
 * current adapter position, so a click always maps to the Playlist now at that row, not the one
 * the row was first bound to.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.playlist.Playlist;

import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists audio folders: a folder keyed by its full path shows its last segment and its song
 * count, e.g. "/sdcard/Music/Rock" with 12 songs shows "Rock" and "12 " plus the item label. Row
 * and more-button taps go to the FolderActionListener.
 */
public class FolderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Playlist> items;
    private Context context;
    /**
     * The list type as ListMusicActivity numbers it (1 folder); only folders are listed here.
     */
    private int type;
    private FolderActionListener listener;

    public FolderAdapter(Context context, ArrayList<Playlist> items, int type, FolderActionListener listener) {
        // Keeps the caller's list, so changes to it show here once the adapter is notified.
        this.items = items;
        this.context = context;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        FolderViewHolder viewHolder = (FolderViewHolder) holder;
        Playlist folder = items.get(position);
        // getName holds the folder's full path here, and File.getName keeps only the part after
        // the last separator, so "/sdcard/Music/Rock" shows "Rock".
        viewHolder.nameView.setText(new File(folder.getName()).getName());
        // Every row gets the same folder drawable and no per-folder artwork is loaded, so a
        // recycled row never keeps an image from an earlier folder.
        viewHolder.thumbnailView.setImageResource(R.drawable.md_folder_temp);
        // The count is the size of the song list at bind time; if songs change, the adapter must
        // be notified before the new number shows.
        viewHolder.sizeView.setText(folder.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder below looks up this layout's list_video_home ids, so a change of layout has
        // to keep those ids.
        return new FolderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_video_home_item, parent, false));
    }

    /**
     * An inner, non-static class, so its click handlers read the adapter's current items and
     * listener when tapped rather than values captured at bind time.
     */
    class FolderViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView sizeView;
        private ImageView thumbnailView;
        private ImageView moreButton;

        public FolderViewHolder(View view) {
            super(view);
            nameView = (TextView) view.findViewById(R.id.list_video_home_tvName);
            sizeView = (TextView) view.findViewById(R.id.list_video_home_tvSize);
            thumbnailView = (ImageView) view.findViewById(R.id.list_video_home_ivThumbnail);
            moreButton = (ImageView) view.findViewById(R.id.list_video_home_ivMore);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list may have shrunk since this row was bound.
                    int pos = getAdapterPosition();
                    // pos >= 0 rules out RecyclerView.NO_POSITION (-1), which is returned while
                    // the row's position is pending or the row was removed; with a null listener,
                    // taps are ignored.
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onItemClicked(items.get(pos));
                    }
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Same bounds check as the row tap, so a more-button tap on a row being
                    // removed does nothing.
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onMoreClicked(items.get(pos));
                    }
                }
            });
        }
    }
}
