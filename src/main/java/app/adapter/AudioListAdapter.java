/*
 * Shows AudioData rows mixed with native ad rows, picking the row kind by whether an item carries
 * a NativeAdFrame. Regular rows show title, album art, artist and a formatted duration. They
 * forward three kinds of tap to an AudioListAdapter listener: the row, the more button and the
 * artist label. A tap on the artist label also starts ListMusicActivity before the listener is
 * told. Ad rows move the item's NativeAdFrame into the recycled holder's container and call loadAd
 * on it. The adapter keeps the caller's list, so changes to it need the caller to notify the
 * adapter.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.base.ads.AdHolder;
import com.alnolor.base.ads.NativeAdFrame;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.concurrent.ImageUtils;

import java.util.ArrayList;

public class AudioListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    private ArrayList<AudioData> items = new ArrayList<>();
    private AudioListListener listener;

    public AudioListAdapter(Context context, ArrayList<AudioData> items, AudioListListener listener) {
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
        // The holder's own view type is checked instead of recomputing it from the item, so the
        // cast below matches the holder that onCreateViewHolder built for that type.
        if (holder.getItemViewType() == 0) {
            AudioListViewHolder audioViewHolder = (AudioListViewHolder) holder;
            AudioData item = items.get(position);
            audioViewHolder.titleView.setText(item.getDisplayName());
            ImageUtils.loadAlbumArt(context, item, audioViewHolder.thumbView, context.getResources().getDimensionPixelSize(R.dimen.list_all_thumbnail_size));
            // The artist label has its own click handler in AudioListViewHolder that opens
            // ListMusicActivity.
            audioViewHolder.artistView.setText(item.getArtist() + " >");
            // formatDuration receives the duration divided by 1000; for example 215000 becomes
            // 215.
            audioViewHolder.durationView.setText(StringUtils.formatDuration(item.getDuration() / 1000));
        } else {
            AdHolder nativeAdViewHolder = (AdHolder) holder;
            AudioData item = items.get(position);
            NativeAdFrame nativeAdFrame = item.getNativeAd();
            if (nativeAdFrame != null) {
                // A recycled ad holder may still contain another item's frame, so it is emptied
                // before the new frame goes in.
                if (nativeAdViewHolder.container.getChildCount() > 0)
                    nativeAdViewHolder.container.removeAllViews();

                // A View can have only one parent and addView throws if it already has one, so the
                // frame is first detached from whichever holder showed it before.
                if (nativeAdFrame.getParent() != null)
                    ((ViewGroup) nativeAdFrame.getParent()).removeView(nativeAdFrame);

                nativeAdViewHolder.container.addView(nativeAdFrame);
                // loadAd runs on every bind of an ad row, including when the same frame is rebound
                // after scrolling.
                nativeAdFrame.loadAd();
            }
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any viewType other than 0 gets an AdHolder from the empty holder layout; the ad frame is
        // added to its container at bind time.
        if (viewType == 0) {
            return new AudioListViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_all_item, parent, false));
        } else {
            return new AdHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.empty_view_holder, parent, false));
        }
    }

    class AudioListViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView;
        private ImageView thumbView;
        private ImageView moreButton;
        private TextView durationView;

        public AudioListViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        // Ad items are skipped, so only songs reach onAudioClicked.
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            if (listener != null)
                                listener.onAudioClicked(items.get(getAdapterPosition()));
                        }
                    }
                }
            });
            titleView = itemView.findViewById(R.id.list_audio_file_library_item_tvTitle);
            artistView = itemView.findViewById(R.id.list_audio_file_library_item_tvArtist);
            // The artist label gets its own handler, so a tap on it opens the artist's list
            // instead of firing the row's onAudioClicked.
            artistView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            AudioData item = items.get(getAdapterPosition());
                            Intent intent = new Intent(context, ListMusicActivity.class);
                            // The intent carries type 2 and the artist name as extras for
                            // ListMusicActivity. The activity is started before
                            // listener.onArtistClicked, which receives no item.
                            intent.putExtra("type", 2);
                            intent.putExtra("name", item.getArtist());
                            context.startActivity(intent);
                            if (listener != null)
                                listener.onArtistClicked();
                        }
                    }
                }
            });
            thumbView = itemView.findViewById(R.id.list_audio_file_library_item_ivThumbnail);
            moreButton = itemView.findViewById(R.id.list_audio_file_library_item_ivMore);
            durationView = itemView.findViewById(R.id.list_audio_file_library_item_tvTime);
            moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Items are indexed only when getAdapterPosition() lies within items, and ad rows are skipped.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        if (items.get(getAdapterPosition()).getNativeAd() == null) {
                            if (listener != null)
                                listener.onMoreClicked(items.get(getAdapterPosition()));
                        }
                    }
                }
            });
        }
    }
}
