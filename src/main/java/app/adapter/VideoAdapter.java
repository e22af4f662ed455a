package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.alnolor.base.ads.AdHolder;
import com.alnolor.base.ads.NativeAdFrame;
import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.concurrent.FileUtils;
import app.playlist.Song;

import java.util.ArrayList;

/**
 * Lists Song entries in a RecyclerView with thumbnail, name, duration and file size, treating
 * entries that carry a NativeAdFrame as ad rows. getItemViewType returns 1 for ad rows and 0
 * otherwise, onCreateViewHolder inflates the matching holder and onBindViewHolder fills it from
 * the caller's list. That list is held by reference, so refresh can redraw after the caller
 * changes it in place. Row and more-button taps go to an OnVideoItemListener and are ignored on ad
 * entries, and a constructor flag decides whether rows show a play icon.
 */
public class VideoAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<Song> items = new ArrayList<>();
    /**
     * Set only in the constructor and read when each holder is created, so all rows of one adapter
     * show or hide the play icon alike.
     */
    private boolean showPlayButton = true;
    private Context context;
    private OnVideoItemListener listener;

    public VideoAdapter(Context context, ArrayList<Song> items, OnVideoItemListener listener, boolean showPlayButton) {
        this.items = items;
        this.context = context;
        App app = (App) context.getApplicationContext();
        this.listener = listener;
        this.showPlayButton = showPlayButton;
    }

    /**
     * Redraws every row after the caller has changed the list in place.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Expects a non-null list; the constructor stores whatever list it is given.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position).getNativeAd() != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            VideoViewHolder videoViewHolder = (VideoViewHolder) holder;
            Song song = items.get(position);
            videoViewHolder.title.setText(song.getDisplayName());
            // Glide loads the thumbnail from the song's data value asynchronously into the
            // recycled ImageView, replacing any earlier request on that view.
            Glide.with(context).load(song.getData()).into(videoViewHolder.thumbnail);

            // Duration is divided by 1000 and cast to int, so 245999 becomes 245 before
            // formatting; the formatted size is joined after " - ".
            videoViewHolder.info.setText(StringUtils.formatDuration((int) (song.getDuration() / 1000)) + " - " + FileUtils.formatSize(song.getSize()));
        } else {
            AdHolder adHolder = (AdHolder) holder;
            NativeAdFrame nativeAd = items.get(position).getNativeAd();
            if (nativeAd != null) {
                // A recycled ad holder may still hold an earlier ad view, so the container is
                // emptied first.
                if (adHolder.container.getChildCount() > 0) {
                    adHolder.container.removeAllViews();
                }
                // Android allows a view only one parent and addView throws if the ad is still
                // attached elsewhere, so it is detached first.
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
        // viewType 0 gets the video row layout; any other value gets an AdHolder whose empty
        // container is filled during binding.
        return viewType == 0 ? new VideoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_video_item, parent, false)) :
                new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view_holder, parent, false));
    }

    /**
     * Looks up the row's views and wires row and more-button taps once per holder; each handler
     * reads getAdapterPosition at tap time, so it acts on the entry now at that row.
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private TextView title;
        private TextView info;
        private ImageView moreButton;
        private ImageView playButton;

        public VideoViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns when getAdapterPosition() is out of range for items, so items.get cannot throw.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }

                    // Ignores the tap if the entry now at this position carries an ad.
                    if (items.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }

                    if (listener != null) {
                        listener.onItemClick(getAdapterPosition());
                    }
                }
            });

            moreButton = (ImageView) v.findViewById(R.id.activity_video_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same range and ad checks as the row tap, so items.get below cannot throw.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }

                    if (items.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }

                    if (listener != null) {
                        // The more button passes the Song itself, while row clicks pass getAdapterPosition().
                        listener.onMoreClick(items.get(getAdapterPosition()));
                    }
                }
            });

            thumbnail = (ImageView) v.findViewById(R.id.activity_video_item_ivThumbnail);
            title = (TextView) v.findViewById(R.id.activity_video_item_tvName);
            info = (TextView) v.findViewById(R.id.activity_video_item_tvInfo);
            playButton = (ImageView) v.findViewById(R.id.activity_video_item_ivPlay);
            // Visibility is set once per holder rather than on each bind, since the flag is the
            // same for every row.
            if (showPlayButton) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }

            moreButton = (ImageView) v.findViewById(R.id.activity_video_item_ivMore);
        }

    }
}
