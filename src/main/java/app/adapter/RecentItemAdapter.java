/*
 * Lists HistoryItem entries in a RecyclerView, showing each entry's audio title, album art and
 * timestamp, with entries carrying a NativeAdFrame shown as ad rows instead. getItemViewType
 * returns 1 for ad rows and 0 otherwise, onCreateViewHolder inflates the matching holder and
 * onBindViewHolder fills it. The list is held by reference, not copied. Row and more-button taps
 * report the current adapter position to an OnRowClickListener rather than the entry, so the
 * receiver must index the same list.
 */
package app.adapter;

import android.content.Context;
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
import com.ixvodex.media.setting.model.HistoryItem;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.concurrent.ImageUtils;

import java.util.ArrayList;

public class RecentItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<HistoryItem> items = new ArrayList<>();
    private OnRowClickListener listener;
    private Context context;

    public RecentItemAdapter(Context context, ArrayList<HistoryItem> items, OnRowClickListener listener) {
        this.items = items;
        this.context = context;
        App app = (App) context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // Expects a non-null list, unlike LocalAudioAdapter which reports zero rows for null.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 marks an ad row and 0 a normal row, matching the branches in onCreateViewHolder
        // and onBindViewHolder.
        return items.get(position).getNativeAd() != null ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == 0) {
            NormalViewHolder normalViewHolder = (NormalViewHolder) holder;
            HistoryItem item = items.get(position);
            AudioData audioData = item.getAudio();
            // Without audio the row still binds, with a default icon and blank title, so a
            // recycled holder never keeps the previous entry's art or text.
            if (audioData != null) {
                ImageUtils.loadAlbumArt(context, audioData, normalViewHolder.icon,
                        context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
                normalViewHolder.title.setText(audioData.getDisplayName());
            } else {
                normalViewHolder.icon.setImageResource(R.drawable.ext_ic_song);
                normalViewHolder.title.setText("");
            }
            // Set in both branches, so every bound row shows its own entry's time whatever its
            // audio state.
            normalViewHolder.description.setText(StringUtils.formatDate(item.getTime(), "yyyy-MM-dd HH:mm:ss"));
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
                // attached to another container, so it is detached first.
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
        // viewType 0 gets the normal row layout; any other value gets an AdHolder whose empty
        // container is filled during binding.
        return viewType == 0 ? new NormalViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.row_normal_item, parent, false)) :
                new AdHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.empty_view_holder, parent, false));
    }

    /**
     * Looks up the row's views and wires row and more-button taps once per holder; both handlers
     * read getAdapterPosition at tap time and skip out-of-range positions and ad entries.
     */
    class NormalViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private TextView title;
        private TextView description;
        private ImageView moreButton;

        public NormalViewHolder(View v) {
            super(v);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns when getAdapterPosition() is negative or not below items.size(), so items.get cannot
                    // throw here.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (items.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }
                    if (listener != null) {
                        // Passes the position, not the HistoryItem, so the listener looks the
                        // entry up in its own copy of the list.
                        listener.onRowClick(getAdapterPosition());
                    }
                }
            });
            title = (TextView) v.findViewById(R.id.row_normal_item_tvTitle);
            description = (TextView) v.findViewById(R.id.row_normal_item_tvDes);
            icon = (ImageView) v.findViewById(R.id.row_normal_item_ivIcon);
            moreButton = v.findViewById(R.id.row_normal_item_ivMore);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same range check as the row tap, so items.get below cannot throw.
                    if (getAdapterPosition() < 0 || items.size() <= getAdapterPosition()) {
                        return;
                    }
                    if (items.get(getAdapterPosition()).getNativeAd() != null) {
                        return;
                    }
                    if (listener != null) {
                        listener.onMoreClick(getAdapterPosition());
                    }
                }
            });
            moreButton.setImageResource(2131231115);
        }

    }
}
