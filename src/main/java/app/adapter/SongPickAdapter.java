/*
 * Lists AudioAd entries for picking songs. Each entry is either a song reached through getAudio()
 * or a native ad row, depending on whether getNativeAd() is set. Song rows show title, album art
 * and artist, with a checkbox bound to the entry's selected flag. Tapping the row or the checkbox
 * flips that flag on the shared AudioAd and passes the entry, with row and thumbnail coordinates,
 * to a SongPickListener. Because the list is the caller's own, callers can change it and then call
 * refreshList to redraw.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.base.ads.AdHolder;
import com.alnolor.base.ads.NativeAdFrame;
import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.ImageUtils;
import app.playlist.AudioAd;

import java.util.ArrayList;

public class SongPickAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor swaps this for the caller's list, so selection flags set here are seen by
     * the caller too.
     */
    private ArrayList<AudioAd> items = new ArrayList<>();
    private SongPickListener listener;

    public SongPickAdapter(Context context, ArrayList<AudioAd> items, SongPickListener listener) {
        this.items = items;
        this.context = context;

        App app = (App) context.getApplicationContext();
        this.listener = listener;
    }

    /**
     * Redraws every row after the caller has changed the list in place.
     */
    public void refreshList() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // View type 1 holds a native ad, 0 a regular item.
    @Override
    public int getItemViewType(int position) {
        // onCreateViewHolder and onBindViewHolder cast holders by these same values 0 and 1, so
        // the three must stay in step.
        return (items.get(position).getNativeAd() != null ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            SongPickViewHolder audioViewHolder = (SongPickViewHolder) holder;
            // Song rows need a non-null getAudio(), since title, art and artist all read from it;
            // ad rows never reach this branch.
            AudioAd item = items.get(position);
            audioViewHolder.titleView.setText(item.getAudio().getDisplayName());
            ImageUtils.loadAlbumArt(context, item.getAudio(), audioViewHolder.thumbView, context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
            audioViewHolder.artistView.setText(item.getAudio().getArtist());
            // Setting the checkbox from isSelected on each bind keeps recycled rows from showing
            // another song's check state.
            audioViewHolder.checkBox.setChecked(item.isSelected());
        } else {
            AdHolder nativeAdViewHolder = (AdHolder) holder;
            AudioAd item = items.get(position);
            NativeAdFrame nativeAdFrame = item.getNativeAd();
            if (nativeAdFrame != null) {
                // A recycled ad holder may still contain another item's frame, so it is emptied
                // first.
                if (nativeAdViewHolder.container.getChildCount() > 0)
                    nativeAdViewHolder.container.removeAllViews();

                // The frame may still sit in the holder that showed it earlier, and a View can
                // have only one parent, so it is detached before being added.
                if (nativeAdFrame.getParent() != null)
                    ((ViewGroup) nativeAdFrame.getParent()).removeView(nativeAdFrame);

                nativeAdViewHolder.container.addView(nativeAdFrame);
                nativeAdFrame.loadAd();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == 0) {
            // Song rows share the activity_add_song_item layout with PlaylistPickAdapter, so the
            // view ids used in SongPickViewHolder refer to that layout.
            return new SongPickViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_add_song_item, parent, false));
        } else {
            return new AdHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_view_holder, parent, false));
        }
    }

    class SongPickViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView;
        private ImageView thumbView;
        private AppCompatCheckBox checkBox;

        public SongPickViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Items are indexed only when getAdapterPosition() lies within items. Otherwise the click is
                    // ignored.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            // The flag is flipped before the listener is called, so onSongPicked
                            // sees the new state; for example, an unselected song arrives with
                            // isSelected() true.
                            items.get(getAdapterPosition()).setSelected(
                                    !items.get(getAdapterPosition()).isSelected()
                            );
                            // x and y are the row's position within its parent; ix and iy are the
                            // thumbnail's position within its own parent.
                            if (listener != null)
                                listener.onSongPicked(
                                        items.get(getAdapterPosition()),
                                        itemView.getX(),
                                        itemView.getY(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getX(),
                                        itemView.findViewById(R.id.activity_add_song_item_ivThumbnail).getY()
                                );
                            // A row tap leaves the checkbox untouched, so it is updated here from
                            // the new flag.
                            checkBox.setChecked(items.get(getAdapterPosition()).isSelected());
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
                            // The checkbox has already toggled itself on this click, so only the
                            // model flag is flipped to match it.
                            items.get(getAdapterPosition()).setSelected(
                                    !items.get(getAdapterPosition()).isSelected()
                            );
                            if (listener != null)
                                listener.onSongPicked(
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
