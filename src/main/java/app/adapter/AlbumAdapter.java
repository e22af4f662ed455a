/*
 * Shows a list of app.playlist.Playlist albums in a RecyclerView, each row with its name, a song
 * count, a Glide-loaded thumbnail and a heart toggle tied to the favourites playlist.
 * onCreateViewHolder inflates album_item, and AlbumViewHolder attaches its click handlers once.
 * onBindViewHolder fills the views for a position each time a row is shown or reused. Row and
 * more-button taps go to the PlaylistActionListener, while heart taps change the favourites
 * playlist directly through addExtItem and removeExtItem. The favourites playlist is looked up
 * again, by loading all playlists from the App database's favourite DAO, on every bind and every
 * heart tap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.concurrent.ImageUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.util.ScreenUtils;

import java.io.File;
import java.util.ArrayList;

public class AlbumAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor replaces this with the caller's list itself, not a copy, so the caller's
     * later changes show up here once the adapter is notified.
     */
    private ArrayList<app.playlist.Playlist> items = new ArrayList<>();
    private Context context;
    private PlaylistActionListener listener;
    /**
     * Set by casting the application context, so the application must be an App; it supplies the
     * database for the favourites lookups.
     */
    private App app;

    public AlbumAdapter(Context context, ArrayList<app.playlist.Playlist> items, PlaylistActionListener listener) {
        this.items = items;
        this.context = context;
        this.listener = listener;
        app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AlbumViewHolder viewHolder = (AlbumViewHolder) holder;
        app.playlist.Playlist i = items.get(position);

        viewHolder.titleView.setText(i.getName());

        // Per-album image under the app's files directory: album "Rock" gives
        // <filesDir>/img/ext_album_Rock.png. The name is used unchanged as part of the file name.
        String path = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_album_" + i.getName() + ".png";
        // A stored image for the album takes precedence over the folder art looked up by album
        // name. Both branches pass the album thumbnail file to thumbnail().
        if (new File(path).exists()) {
            RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(new File(path)).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true);
            thumbnailRequest.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(i.getName())));
            // into() replaces any earlier request on this ImageView, so a reused row does not end
            // up with the previous album's image.
            thumbnailRequest.into(viewHolder.thumbnailView);
        } else {
            RequestBuilder<Drawable> thumbnailRequest = Glide.with(context).load(DataHolderNew.getFolderArtByAlbum().get(i.getName()));
            thumbnailRequest.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(i.getName())));
            thumbnailRequest.into(viewHolder.thumbnailView);
        }

        // An album with 12 songs shows "12 " followed by the list_audio_playlist_items string.
        viewHolder.countView.setText(i.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));

        Playlist favorites = null;
        // The whole playlist list is loaded on every bind, and the first playlist with the
        // favourites id is used.
        for (Playlist playlist : Playlist.loadPlaylists(app.database.getFavoriteDao(), context)) {
            // -2 marks the favourites playlist
            if (playlist.getId() == -2L) {
                favorites = playlist;
                break;
            }
        }
        // Without a favourites playlist the heart is hidden. Both visibility branches are set
        // because a reused row keeps whatever state it had before.
        if (favorites != null) {
            viewHolder.favoriteView.setVisibility(View.VISIBLE);
            if (favorites.hasExtItem(context, i.getName())) {
                // filled heart
                viewHolder.favoriteView.setImageResource(2131231189);
                // SRC_IN tints the heart in the accent colour. The other branch clears the filter
                // so that a recycled row does not keep the tint.
                viewHolder.favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else {
                // outlined heart
                viewHolder.favoriteView.setImageResource(2131231188);
                viewHolder.favoriteView.clearColorFilter();
            }
        } else {
            viewHolder.favoriteView.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new AlbumViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.album_item, parent, false));
    }

    /**
     * Holds one row's views. Its click listeners are attached once, here, and find the current
     * album only when a click happens.
     */
    class AlbumViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private TextView countView;
        private ImageView favoriteView;
        private ImageView thumbnailView;
        private ImageView moreButton;

        private View itemBackground;

        public AlbumViewHolder(View view) {
            super(view);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // getAdapterPosition is -1 when the row is no longer bound, and the size check
                    // drops clicks that arrive after the list shrank, so items.get stays in range.
                    int pos = getAdapterPosition();
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        // A tap on the row itself passes the album to onItemRemoved, and the more
                        // button below passes it to onItemAdded.
                        listener.onItemRemoved(items.get(pos));
                    }
                }
            });

            titleView = view.findViewById(R.id.album_item_tvTitle);
            countView = view.findViewById(R.id.album_item_tvNumber);
            favoriteView = view.findViewById(R.id.album_item_ivFavorite);
            thumbnailView = view.findViewById(R.id.album_item_ivThumbnail);

            moreButton = view.findViewById(R.id.album_item_ivMore);
            itemBackground = view.findViewById(R.id.album_item_bg);

            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onItemAdded(items.get(pos));
                    }
                }
            });

            favoriteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Unlike the row and more-button handlers, this one does not use the listener;
                    // it edits the favourites playlist itself, matching entries by album name.
                    if (pos >= 0 && items.size() > pos) {
                        Playlist favorites = null;
                        for (Playlist playlist : Playlist.loadPlaylists(app.database.getFavoriteDao(), context)) {
                            if (playlist.getId() == -2L) {
                                favorites = playlist;
                                break;
                            }
                        }

                        app.playlist.Playlist album = items.get(pos);
                        String name = album.getName();
                        // If there is no favourites playlist the tap changes nothing;
                        // onBindViewHolder hides the heart in that case.
                        if (favorites != null) {
                            // The icon, the stored entry, a toast and the tint are switched
                            // together without notifying the adapter, because the next bind reads
                            // the same state back from the playlist.
                            if (favorites.hasExtItem(context, name)) {
                                favoriteView.setImageResource(2131231188);
                                favorites.removeExtItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_remove_album), Toast.LENGTH_SHORT).show();
                                favoriteView.clearColorFilter();
                            } else {
                                favoriteView.setImageResource(2131231189);
                                favorites.addExtItem(context, name);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_add_album), Toast.LENGTH_SHORT).show();
                                favoriteView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
            });

        }
    }
}
