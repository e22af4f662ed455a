/*
 * Binds playlist models to row_normal_item rows and forwards taps with the Playlist now at the
 * tapped row. onBindViewHolder chooses a branch by id. The three negative ids load a fixed
 * drawable through Glide and take their count from getExtItemCount. Any other id counts its songs
 * and shows either its album-art path or a thumbnail bitmap, both rounded with the shared corner
 * radius, and falls back to a plain song icon. The holders resolve the row's views once and look
 * up the position on every tap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.ImageUtils;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.util.ArrayList;

/**
 * The playlist tab's rows: name, item count and picture of each playlist. The favourite artists,
 * albums and folders (ids -1, -2, -3) get fixed icons and count their entries with
 * getExtItemCount, as SearchAdapter shows them; other playlists count their songs and show their
 * album art. Row and more-button taps go to the PlaylistListener2.
 */
public class PlaylistAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Playlist> items;
    private Context context;
    private PlaylistListener2 listener;

    public PlaylistAdapter2(Context context, ArrayList<Playlist> items, PlaylistListener2 listener) {
        // Keeps the caller's list, so changes to it show here once the adapter is notified.
        this.items = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PlaylistViewHolder viewHolder = (PlaylistViewHolder) holder;
        Playlist playlist = items.get(position);
        viewHolder.titleView.setText(playlist.getName());
        // The ids -1, -2 and -3 are tested in turn; any other id, including other negative ones,
        // takes the ordinary branch at the end.
        if (playlist.getId() == -1L) {
            // Loading the drawable through Glide rather than setImageResource also replaces any
            // album-art request still pending on this recycled view.
            Glide.with(context).load(R.drawable.ic_favorite_playlist).into(viewHolder.iconView);
            // getExtItemCount needs the context; for these groups its count stands in for the size
            // of the song list.
            viewHolder.descriptionView.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
        } else if (playlist.getId() == -2L) {
            Glide.with(context).load(R.drawable.ic_last_add_playlist).into(viewHolder.iconView);
            viewHolder.descriptionView.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
        } else if (playlist.getId() == -3L) {
            Glide.with(context).load(R.drawable.ic_most_playlist).into(viewHolder.iconView);
            viewHolder.descriptionView.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
        } else {
            // A playlist with no songs shows "0" followed by the items label.
            viewHolder.descriptionView.setText(playlist.getSongs().size() + " " + context.getString(R.string.items));
            // TextUtils.isEmpty treats null and "" alike, so either one sends the row to the
            // bitmap thumbnail path.
            if (TextUtils.isEmpty(playlist.getAlbumArt())) {
                Bitmap bm = playlist.loadThumbnail(context);
                // A recycled bitmap can't be drawn, so it is handled like a missing one and the
                // row gets the fallback icon.
                if (bm != null && !bm.isRecycled()) {
                    // The rounded-corner transform takes its radius from ImageUtils and a margin
                    // of 0, the same as in the album-art branch below.
                    Glide.with(context).load(bm).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))).into(viewHolder.iconView);
                } else {
                    // Clearing first cancels any earlier Glide load into this recycled view;
                    // otherwise that load could finish later and cover the fallback icon.
                    Glide.with(context).clear(viewHolder.iconView);
                    viewHolder.iconView.setImageResource(R.drawable.ext_ic_song);
                }
            } else {
                // Glide receives the album-art string as its source and loads it asynchronously
                // into the icon.
                Glide.with(context).load(playlist.getAlbumArt()).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))).into(viewHolder.iconView);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PlaylistViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_normal_item, parent, false));
    }

    /**
     * An inner class, so the tap handlers see the adapter's current items and listener.
     */
    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView descriptionView;
        private ImageView iconView;
        /**
         * Kept as a plain View because only its click is used; it is the view passed on to
         * onPlaylistMore.
         */
        private View moreButton;

        public PlaylistViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.row_normal_item_tvTitle);
            descriptionView = (TextView) view.findViewById(R.id.row_normal_item_tvDes);
            iconView = (ImageView) view.findViewById(R.id.row_normal_item_ivIcon);
            moreButton = view.findViewById(R.id.row_normal_item_ivMore);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list may have shrunk since this row was bound.
                    int pos = getAdapterPosition();
                    // pos >= 0 rules out RecyclerView.NO_POSITION (-1), which is returned for a
                    // row that is being removed or is not yet laid out.
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onPlaylistClick(items.get(pos));
                    }
                }
            });
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // The tapped button v is handed on together with the playlist at the row's
                    // current position.
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onPlaylistMore(v, items.get(pos));
                    }
                }
            });
        }
    }
}
