/*
 * Lists MusicFolder items in a RecyclerView with the list_video_home_item layout, showing each
 * folder's name, a fixed icon and its song count. onBindViewHolder fills the views.
 * PlaylistViewHolder attaches its click handlers once and forwards a row tap to onPlaylistClick
 * and a more-button tap to onPlaylistMore of the PlaylistListener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.playlist.MusicFolder;

import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class PlaylistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list. The adapter reads that same list, so
     * changes to it need a notify call before they show.
     */
    private ArrayList<MusicFolder> items = new ArrayList<>();
    private Context context;
    private PlaylistListener listener;

    public PlaylistAdapter(Context context, ArrayList<MusicFolder> items, PlaylistListener listener) {
        this.items = items;
        this.context = context;
        App app = (App) context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder  viewHolder = (PlaylistViewHolder ) holder;

        MusicFolder i = this.items.get(position);
        viewHolder.nameView.setText(i.getName());
        // playlist icon
        viewHolder.thumbnailView.setImageResource(2131231145);
        // A folder with 3 songs shows "3 " followed by the list_audio_playlist_items_item string.
        viewHolder.sizeView.setText(i.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items_item));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.list_video_home_item, parent, false));
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView sizeView;
        private ImageView thumbnailView;
        private ImageView moreButton;

        public PlaylistViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time. A -1 (unbound row), an index past a list
                    // that has shrunk, or a missing listener makes the click do nothing.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onPlaylistClick(items.get(pos));
                    }
                }
            });

            nameView = (TextView) view.findViewById(R.id.list_video_home_tvName);
            sizeView = (TextView) view.findViewById(R.id.list_video_home_tvSize);
            thumbnailView = (ImageView) view.findViewById(R.id.list_video_home_ivThumbnail);
            moreButton = (ImageView) view.findViewById(R.id.list_video_home_ivMore);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onPlaylistMore(items.get(pos));
                    }
                }
            });
        }
    }
}
