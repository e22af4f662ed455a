/*
 * Shows a list of AudioData entries in a RecyclerView, where an entry carrying a NativeAdFrame
 * becomes an ad row and any other entry becomes a song row with title, artist, album art and
 * duration. getItemViewType picks the row type, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder fills it from the same position. The list given to the constructor is held
 * by reference, not copied. Row, artist and more-button taps are forwarded to an
 * OnAudioItemListener with the tapped AudioData, and taps on ad entries are ignored.
 */
package app.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.base.ads.AdHolder;
import com.alnolor.base.ads.NativeAdFrame;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.concurrent.ImageUtils;

import java.io.File;
import java.util.ArrayList;

public class LocalAudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AudioData> audioList = new ArrayList<>();
    private OnAudioItemListener listener;
    private Context context;
    /**
     * Read both when binding and when a holder is created; any value other than 2 gets the " >"
     * suffix and an artist click listener.
     */
    private int listType;

    public LocalAudioAdapter(int listType, Context context, ArrayList<AudioData> audioList, OnAudioItemListener adapterListener) {
        this.context = context;
        this.listType = listType;
        this.listener = adapterListener;
        this.audioList = audioList;
        App app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows, so no other method is asked to index it.
        return audioList == null ? 0 : audioList.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks an ad row and 0 a song row; onCreateViewHolder and onBindViewHolder branch
        // on these same two values.
        return audioList.get(position).getNativeAd() != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            LocalViewHolder localViewHolder = (LocalViewHolder) holder;
            AudioData item = audioList.get(position);
            if (item == null) return;
            // A null or empty display name falls back to the file name, e.g. a data path ending in
            // /Music/a.mp3 shows a.mp3.
            if (TextUtils.isEmpty(item.getDisplayName())) {
                File file = new File(item.getData());
                localViewHolder.title.setText(file.getName());
            } else {
                localViewHolder.title.setText(item.getDisplayName());
            }
            // list type 2 shows the artist as plain text, not as a link
            if (listType != 2) {
                localViewHolder.artist.setText(item.getArtist() + " >");
            } else {
                localViewHolder.artist.setText(item.getArtist());
            }
            ImageUtils.loadAlbumArt(context, item, localViewHolder.thumbnail, context.getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size));
            // Integer division by 1000 drops the remainder before formatting, so a duration of
            // 245999 is passed as 245.
            localViewHolder.duration.setText(StringUtils.formatDuration(item.getDuration() / 1000));
        } else {
            AdHolder adHolder = (AdHolder) holder;
            NativeAdFrame nativeAd = audioList.get(position).getNativeAd();
            if (nativeAd != null) {
                // A recycled ad holder may still hold an earlier ad view, so the container is
                // emptied before the new one is added.
                if (adHolder.container.getChildCount() > 0) {
                    adHolder.container.removeAllViews();
                }
                // Android allows a view only one parent and addView throws if the ad is still
                // attached elsewhere, such as to another holder, so it is detached first.
                if (nativeAd.getParent() != null) {
                    ((ViewGroup) nativeAd.getParent()).removeView(nativeAd);
                }
                adHolder.container.addView(nativeAd);
                nativeAd.loadAd();
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // viewType 0 gets the song row layout; any other value gets an AdHolder whose empty
        // container onBindViewHolder fills with the ad view.
        return viewType == 0 ? new LocalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.playlist_local_item, parent, false)) :
                new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view_holder, parent, false));
    }

    /**
     * Looks up the row's child views and wires its click targets once per holder; each handler
     * reads getAdapterPosition at tap time, so it acts on the entry now at that row.
     */
    class LocalViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView artist;
        private TextView duration;
        private ImageView moreButton;

        public LocalViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns when getAdapterPosition() is out of range for audioList, so audioList.get cannot
                    // throw.
                    if (getAdapterPosition() < 0 || audioList.size() <= getAdapterPosition()) {
                        return;
                    }
                    // Ignores the tap if the entry now at this position carries an ad.
                    if (audioList.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }

                    if (listener != null) {
                        listener.onItemClick(audioList.get(getAdapterPosition()));
                    }
                }
            });

            thumbnail = (ImageView) v.findViewById(R.id.playlist_local_item_ivIcon);
            title = (TextView) v.findViewById(R.id.playlist_local_item_tvTitle);
            artist = (TextView) v.findViewById(R.id.playlist_local_item_tvArtist);
            // Decided once at holder creation from listType, so with list type 2 the artist view
            // gets no listener of its own.
            if (listType != 2) {
                artist.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (getAdapterPosition() < 0 || audioList.size() <= getAdapterPosition()) {
                            return;
                        }
                        if (audioList.get(getAdapterPosition()).getNativeAd() != null) {
                            return;
                        }
                        if (listener != null) {
                            listener.onArtistClick(audioList.get(getAdapterPosition()));
                        }
                    }
                });
            }
            moreButton = (ImageView) v.findViewById(R.id.playlist_local_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() < 0 || audioList.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (audioList.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }
                    if (listener != null) {
                        listener.onMoreClick(audioList.get(getAdapterPosition()));
                    }
                }
            });
            duration = (TextView) v.findViewById(R.id.playlist_local_item_tvTime);
        }

    }
}
