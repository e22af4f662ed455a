/*
 * Shows a list of AudioData rows with title, artist and a thumbnail, and reports a tap on a row to
 * an AudioFileListener. The adapter keeps a reference to the caller's list rather than a copy, so
 * the caller must notify the adapter after changing it. When the item has an album art string,
 * Glide loads the thumbnail from it. Otherwise, on Android Q and later, the thumbnail comes from
 * the content resolver for the item's URI. ImageUtils.loadAudioArt is used when that fails and on
 * older releases.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.ImageUtils;

import java.util.ArrayList;

public class AudioFileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * The constructor replaces this initial value with the list passed in, so the adapter and its
     * caller share one list object.
     */
    private ArrayList<AudioData> items = new ArrayList<>();
    private AudioFileListener listener;

    public AudioFileAdapter(Context context, ArrayList<AudioData> items, AudioFileListener listener) {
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
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder builds only one view type, so every holder here is an
        // AudioFileViewHolder and the cast holds.
        AudioFileViewHolder audioViewHolder = (AudioFileViewHolder) holder;
        AudioData item = items.get(position);
        audioViewHolder.titleView.setText(item.getDisplayName());
        audioViewHolder.artistView.setText(item.getArtist());
        if (TextUtils.isEmpty(item.getAlbumArt())) {
            // Clearing any Glide request still bound to this recycled view stops an earlier
            // album-art load from finishing later and overwriting the thumbnail set below.
            Glide.with(context).clear(audioViewHolder.thumbView);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                try {
                    // loadThumbnail exists only from API 29. It is asked for a square bitmap whose
                    // side is the list thumbnail dimension in pixels, and it can throw when the
                    // URI yields no thumbnail.
                    Bitmap bitmap = context.getContentResolver().loadThumbnail(
                            Uri.parse(item.getUri()),
                            new Size(
                                    context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size),
                                    context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size)
                            ),
                            null
                    );
                    if (bitmap != null && !bitmap.isRecycled()) {
                        audioViewHolder.thumbView.setImageBitmap(bitmap);
                    } else {
                        // Throwing here sends a null or recycled bitmap down the same catch path
                        // as a failed load, so both cases end in ImageUtils.loadAudioArt.
                        throw new RuntimeException("bitmap error");
                    }
                } catch (Exception e) {
                    ImageUtils.loadAudioArt(context, item.getId(), audioViewHolder.thumbView);
                }
            } else {
                ImageUtils.loadAudioArt(context, item.getId(), audioViewHolder.thumbView);
            }
        } else {
            // skipMemoryCache(true) makes each bind read from Glide's disk cache or the source
            // instead of the memory cache. The song icon shows until the image is ready.
            Glide.with(context)
                    .load(item.getAlbumArt())
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .skipMemoryCache(true)
                    .placeholder(R.drawable.ext_ic_song)
                    .into(audioViewHolder.thumbView);
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AudioFileViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_audio_file_library_item, parent, false));
    }

    class AudioFileViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView, artistView;
        private ImageView thumbView;
        private ImageView moreButton;

        public AudioFileViewHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The list is indexed only when getAdapterPosition() lies within items.
                    if (getAdapterPosition() >= 0 && items.size() > getAdapterPosition()) {
                        // With a null listener, row taps do nothing.
                        if (listener != null)
                            listener.onAudioFileClicked(items.get(getAdapterPosition()));
                    }
                }
            });
            titleView = itemView.findViewById(R.id.list_audio_file_library_item_tvTitle);
            artistView = itemView.findViewById(R.id.list_audio_file_library_item_tvArtist);
            thumbView = itemView.findViewById(R.id.list_audio_file_library_item_ivThumbnail);
            moreButton = itemView.findViewById(R.id.list_audio_file_library_item_ivMore);
            // Hiding the more button here means rows in this list never show it.
            moreButton.setVisibility(View.GONE);
        }
    }
}
