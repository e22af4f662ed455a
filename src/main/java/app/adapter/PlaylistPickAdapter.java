/*
 * Lists Playlist entries, with native ad rows mixed in wherever an item carries a NativeAdFrame,
 * and shows each entry's favorite flag as a checkbox. The thumbnail depends on getLimit(). For 3
 * and 2, a stored PNG keyed by the playlist name is looked up under the app files directory's img
 * folder, and when it is absent the art that DataHolderNew maps for that name is used. For 1, a
 * tinted favorite icon is shown. Tapping the row or its checkbox flips the flag on the Playlist
 * object and reports the item and on-screen positions to a PlaylistPickListener. The list is the
 * caller's own, so flags set here are visible to the caller.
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.alnolor.base.ads.AdHolder;
import com.alnolor.base.ads.NativeAdFrame;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.util.ScreenUtils;
import app.concurrent.ImageUtils;
import app.playlist.Playlist;

import java.io.File;
import java.util.ArrayList;

public class PlaylistPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor replaces this with the caller's list, so flipping favorites below changes
     * objects the caller also holds.
     */
    private ArrayList<Playlist> items = new ArrayList<>();
    private PlaylistPickListener listener;

    public PlaylistPickAdapter(Context context, ArrayList<Playlist> items, PlaylistPickListener listener) {
        this.items = items;
        this.context = context;

        App app = (App) context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View type 1 holds a native ad, 0 a regular item.
    @Override
    public int getItemViewType(int position) {
        return (items.get(position).getNativeAd() != null ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            PlaylistViewHolder audioViewHolder = (PlaylistViewHolder) holder;
            Playlist item = items.get(position);
            audioViewHolder.titleView.setText(item.getName());
            if (item.getLimit() == 3) {
                // The path is built from the playlist name; for example, a playlist named Blue
                // gives <filesDir>/img/ext_album_Blue.png. The files directory comes from the
                // ScreenUtils app context, not from the adapter's context.
                String filePath = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_album_" + item.getName() + ".png";
                File imgFile = new File(filePath);
                if (imgFile.exists()) {
                    // The stored image goes through Glide's disk cache but skips the memory cache.
                    // The file from ImageUtils.getAlbumThumbnailFile for the same name is shown
                    // first while the full image loads.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                            .load(new File(filePath))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true);
                    requestBuilder.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(item.getName())));
                    requestBuilder.into(audioViewHolder.thumbView);
                } else {
                    // Without a stored file, the model is whatever
                    // DataHolderNew.getFolderArtByAlbum() holds under the playlist name, again
                    // with the album thumbnail file as a preview.
                    RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                            .load(DataHolderNew.getFolderArtByAlbum().get(item.getName()));
                    requestBuilder.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(item.getName())));
                    requestBuilder.into(audioViewHolder.thumbView);
                }
            } else if (item.getLimit() == 2) {
                // Mirrors the album branch but uses an ext_artist_ file name and the artist art
                // map; the preview still comes from getAlbumThumbnailFile.
                String filePath = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_artist_" + item.getName() + ".png";
                File imgFile = new File(filePath);
                if (imgFile.exists()) {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                            .load(new File(filePath))
                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                            .skipMemoryCache(true);
                    requestBuilder.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(item.getName())));
                    requestBuilder.into(audioViewHolder.thumbView);
                } else {
                    RequestBuilder<Drawable> requestBuilder = Glide.with(context)
                            .load(DataHolderNew.getFolderArtByArtist().get(item.getName()));
                    requestBuilder.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(item.getName())));
                    requestBuilder.into(audioViewHolder.thumbView);
                }
            } else if (item.getLimit() == 1) {
                audioViewHolder.thumbView.setImageResource(R.drawable.ext_ic_favorite);
                // SRC_IN paints the icon's shape in the accent color.
                audioViewHolder.thumbView.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent), PorterDuff.Mode.SRC_IN);
            }
            // Shows the song count followed by the items label; for example, a playlist of 12
            // songs shows "12 " plus that string.
            audioViewHolder.artistView.setText(item.getSongs().size() + " " + context.getString(R.string.list_audio_playlist_items));
            // The checkbox is set from the favorite flag on each bind, so a recycled row shows its
            // new item's state, not the old one's.
            audioViewHolder.checkBox.setChecked(item.isFavorite());
        } else {
            AdHolder nativeAdViewHolder = (AdHolder) holder;
            Playlist item = items.get(position);
            NativeAdFrame nativeAdFrame = item.getNativeAd();
            if (nativeAdFrame != null) {
                // A recycled ad holder may still hold another item's frame, so it is emptied
                // first.
                if (nativeAdViewHolder.container.getChildCount() > 0)
                    nativeAdViewHolder.container.removeAllViews();

                // The frame can still be attached to the holder that showed it before, and a View
                // can have only one parent, so it is detached before being added.
                if (nativeAdFrame.getParent() != null)
                    ((ViewGroup) nativeAdFrame.getParent()).removeView(nativeAdFrame);

                nativeAdViewHolder.container.addView(nativeAdFrame);
                // loadAd is called on every bind of an ad row.
                nativeAdFrame.loadAd();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            return new PlaylistViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_add_song_item, parent, false));
        } else {
            return new AdHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_view_holder, parent, false));
        }
    }

    class PlaylistViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView;
        private ImageView thumbView;
        private AppCompatCheckBox checkBox;

        public PlaylistViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items are indexed only when getAdapterPosition() lies within items. Otherwise the click is
                    // ignored instead of throwing.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            // The flag is written straight to the shared Playlist, so it survives
                            // rebinding, and the listener receives the item with its flag already
                            // flipped.
                            items.get(getAdapterPosition()).setFavorite(
                                    !items.get(getAdapterPosition()).isFavorite()
                            );
                            // x and y are the row's position within its parent; ix and iy are the
                            // thumbnail's position within its own parent, both from View.getX and
                            // getY.
                            if (listener != null)
                                listener.onItemSelected(
                                        items.get(getAdapterPosition()),
                                        itemView.getX(),
                                        itemView.getY(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getX(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getY()
                                );
                            // A row tap does not touch the checkbox, so its checked state is set
                            // here from the flipped flag.
                            checkBox.setChecked(items.get(getAdapterPosition()).isFavorite());
                        }
                    }
                }
            });
            titleView = itemView.findViewById(R.id.activity_add_song_item_tvTitle);
            artistView = itemView.findViewById(R.id.activity_add_song_item_tvArtist);
            thumbView = itemView.findViewById(R.id.activity_add_song_item_ivThumbnail);
            checkBox = itemView.findViewById(R.id.activity_add_song_item_cb);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            // A tap on the checkbox has already toggled the box before this runs,
                            // so only the model flag is flipped here to match it.
                            items.get(getAdapterPosition()).setFavorite(
                                    !items.get(getAdapterPosition()).isFavorite()
                            );
                            if (listener != null)
                                listener.onItemSelected(
                                        items.get(getAdapterPosition()),
                                        itemView.getX(),
                                        itemView.getY(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getX(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getY()
                                );
                        }
                    }
                }
            });
        }
    }
}
