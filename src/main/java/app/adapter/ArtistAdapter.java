/*
 * Shows artist playlists as RecyclerView rows with a round picture, a song count and a favourite
 * heart. The picture comes from a stored image file when one exists, otherwise from an artist art
 * map, and in both cases a circle-cropped album thumbnail is set as the Glide thumbnail request.
 * The heart shows, and on tap toggles, whether the artist name is in the favourites playlist with
 * id -1, which is reloaded from the favourites DAO on each bind and each heart tap. Row and "more"
 * taps pass the artist at the tapped position to the PlaylistActionListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.playlist.Playlist;
import app.concurrent.ImageUtils;
import app.util.ScreenUtils;
import androidx.core.content.ContextCompat;

import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ArtistAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * The constructor stores the caller's list itself, not a copy, so changes the caller makes
     * appear only after the matching notify call.
     */
    private ArrayList<Playlist> artists = new ArrayList<>();
    private Context context;
    private PlaylistActionListener listener;
    private App app;

    public ArtistAdapter(Context context, ArrayList<Playlist> artists, PlaylistActionListener listener) {
        super();
        this.artists = artists;
        this.context = context;
        this.listener = listener;
        // The application context is cast to App to reach its database; a context whose
        // application is not App throws ClassCastException here.
        app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return artists.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArtistViewHolder artistHolder = (ArtistViewHolder) holder;
        final Playlist playlist = artists.get(position);
        artistHolder.title.setText(playlist.getName());
        // The per-artist image is looked up by name under the app files directory, e.g. artist
        // "Blue Band" maps to files/img/ext_artist_Blue Band.png; the name is used as is, with no
        // escaping.
        String path = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_artist_" + playlist.getName() + ".png";
        File file = new File(path);
        if (file.exists()) {
            // The stored file is loaded with the memory cache skipped and disk caching on, and
            // then cropped to a circle.
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(context).load(file).diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.ALL).skipMemoryCache(true).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
            request.thumbnail(com.bumptech.glide.Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(playlist.getName())).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()));
            request.into(artistHolder.thumbnail);
        } else {
            // With no stored file, the image source is the artist-name entry of DataHolderNew's
            // folder art map, and the result of that lookup goes straight to Glide.
            com.bumptech.glide.RequestBuilder<android.graphics.drawable.Drawable> request = com.bumptech.glide.Glide.with(context).load(DataHolderNew.getFolderArtByArtist().get(playlist.getName())).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform());
            request.thumbnail(com.bumptech.glide.Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(playlist.getName())).apply(com.bumptech.glide.request.RequestOptions.circleCropTransform()));
            request.into(artistHolder.thumbnail);
        }
        // E.g. a playlist of 12 songs shows "12 " followed by the list_audio_playlist_items
        // string.
        artistHolder.count.setText(playlist.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
        // The favourites playlist is the one with id -1
        com.ixvodex.media.setting.model.Playlist favPlaylist = null;
        // Playlists are reloaded on every bind and the loop keeps the first one with id -1; if
        // there is none, the heart is hidden.
        List<com.ixvodex.media.setting.model.Playlist> pll = com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
        for (com.ixvodex.media.setting.model.Playlist pl : pll) {
            if (pl.getId() == -1) {
                favPlaylist = pl;
                break;
            }
        }
        if (favPlaylist != null) {
            artistHolder.favorite.setVisibility(View.VISIBLE);
            // Membership is checked by artist name. Both branches set the icon and the tint
            // because a recycled row may still carry the other state.
            if (favPlaylist.hasExtItem(context, playlist.getName())) {
                artistHolder.favorite.setImageResource(R.drawable.ic_favorite_24dp);
                artistHolder.favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            } else {
                artistHolder.favorite.setImageResource(R.drawable.ic_favorite_border_24dp);
                artistHolder.favorite.clearColorFilter();
            }
        } else {
            artistHolder.favorite.setVisibility(View.GONE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.artist_item, parent, false);
        return new ArtistViewHolder(item);
    }

    /**
     * Each click listener reads getAdapterPosition at click time and ignores the click when it is
     * negative (no position) or past the end of the list, which can happen while the list changes.
     */
    class ArtistViewHolder extends RecyclerView.ViewHolder {
        private TextView title;
        private TextView count;
        private ImageView favorite;
        private ImageView thumbnail;
        private ImageView more;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            // A tap on the row body passes the artist to listener.onItemRemoved.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && artists.size() > pos && listener != null) {
                        listener.onItemRemoved(artists.get(pos));
                    }
                }
            });
            title = (TextView) itemView.findViewById(R.id.album_item_tvTitle);
            count = (TextView) itemView.findViewById(R.id.album_item_tvNumber);
            favorite = (ImageView) itemView.findViewById(R.id.album_item_ivFavorite);
            ImageView bg = (ImageView) itemView.findViewById(R.id.artist_item_bg);
            thumbnail = (ImageView) itemView.findViewById(R.id.album_item_ivThumbnail);
            more = (ImageView) itemView.findViewById(R.id.album_item_ivMore);
            // A tap on the "more" icon passes the artist to listener.onItemAdded.
            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && artists.size() > pos && listener != null) {
                        listener.onItemAdded(artists.get(pos));
                    }
                }
            });
            // This listener does not use listener, so it works when listener is null. It flips
            // membership of the artist name and updates the icon, tint and toast in place without
            // rebinding the row. If no playlist with id -1 exists, the tap does nothing.
            favorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    if (pos >= 0 && artists.size() > pos) {
                        // Toggle the artist in the favourites playlist (id -1)
                        com.ixvodex.media.setting.model.Playlist favPlaylist = null;
                        List<com.ixvodex.media.setting.model.Playlist> pll = com.ixvodex.media.setting.model.Playlist.loadPlaylists(app.database.getFavoriteDao(), context);
                        for (com.ixvodex.media.setting.model.Playlist pl : pll) {
                            if (pl.getId() == -1) {
                                favPlaylist = pl;
                                break;
                            }
                        }
                        String artistName = artists.get(pos).getName();
                        if (favPlaylist != null) {
                            if (favPlaylist.hasExtItem(context, artistName)) {
                                favorite.setImageResource(R.drawable.ic_favorite_border_24dp);
                                favPlaylist.removeExtItem(context, artistName);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_remove_artist), Toast.LENGTH_SHORT).show();
                                favorite.clearColorFilter();
                            } else {
                                favorite.setImageResource(R.drawable.ic_favorite_24dp);
                                favPlaylist.addExtItem(context, artistName);
                                Toast.makeText(context, context.getString(R.string.list_item234_popup_love_msg_add_artist), Toast.LENGTH_SHORT).show();
                                favorite.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
                            }
                        }
                    }
                }
            });

        }
    }
}
