/*
 * Shows the play queue as rows of title and artist, each with a selection icon and a drag handle.
 * Rows are bound from the AudioAd items in the caller's list. playingPosition decides which row is
 * highlighted and shows a visualizer, and running decides whether that visualizer animates. Row
 * taps, selection-icon taps and drag-handle presses go to the PlayingListListener, and move
 * reorders the list to match a drag.
 */
package app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.playlist.AudioAd;
import androidx.core.content.ContextCompat;

import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.view.VisualizerFake;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;
import java.util.Collections;

public class PlayingListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<AudioAd> items = new ArrayList<>();
    private Context context;
    private PlayingListListener listener;
    /**
     * Index into items of the highlighted row. move does not shift it, so callers that reorder
     * around the playing item must set it again.
     */
    private int playingPosition = 0;
    /**
     * Only the highlighted row's visualizer runs, and only while this is true.
     */
    private boolean running = false;

    public PlayingListAdapter(Context context, ArrayList<AudioAd> list, PlayingListListener listener) {
        super();
        // The caller's list itself is kept, so move reorders that same list.
        items = list;
        this.context = context;
        App app = (App) context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PlayingListViewHolder listHolder = (PlayingListViewHolder) holder;
        AudioAd audioAd = items.get(position);
        AudioData audio = audioAd.getAudio();
        listHolder.name.setText(audio.getDisplayName());
        // The artist line falls back to the album when the artist is null or empty.
        String artist = "";
        if (TextUtils.isEmpty(audio.getArtist())) {
            artist = audio.getAlbum();
        } else {
            artist = audio.getArtist();
        }
        listHolder.artist.setText(artist);
        // Both branches set colours, visibility and running state because holders are reused;
        // leaving one out would carry the playing look onto other rows.
        if (playingPosition == position) {
            listHolder.name.setTextColor(ContextCompat.getColor(context, R.color.playing_list_violet));
            listHolder.artist.setTextColor(ContextCompat.getColor(context, R.color.playing_list_violet));
            listHolder.visualizer.setVisibility(View.VISIBLE);
            listHolder.visualizer.setRunning(running);
        } else {
            listHolder.name.setTextColor(ContextCompat.getColor(context, R.color.white70));
            listHolder.artist.setTextColor(ContextCompat.getColor(context, R.color.white50));
            listHolder.visualizer.setVisibility(View.GONE);
            listHolder.visualizer.setRunning(false);
        }
        // Each bind replaces the touch listener, so it always drags the holder that is currently
        // bound. It starts the drag on press and returns false, so the touch is not consumed.
        listHolder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (listener != null)
                        listener.onStartDrag(holder);
                }
                return false;
            }
        });
        if (audioAd.isSelected()) {
            listHolder.selectIcon.setImageResource(R.drawable.ic_circle_checked);
        } else {
            listHolder.selectIcon.setImageResource(R.drawable.playing_list_ic_unselected);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.activity_playing_list_item, parent, false);
        return new PlayingListViewHolder(item);
    }

    /**
     * Moves the item at start to end by adjacent swaps, which keeps the order of the items between
     * them; e.g. move(1, 3) on [A, B, C, D] gives [A, C, B, D] and then [A, C, D, B]. When start
     * equals end, no swap happens but notifyItemMoved is still called.
     */
    public void move(int start, int end) {
        if (start < end) {
            for (int i = start; i < end; i++) {
                Collections.swap(items, i, i + 1);
            }
        } else {
            for (int i = start; i > end; i--) {
                Collections.swap(items, i, i - 1);
            }
        }
        notifyItemMoved(start, end);
    }

    /**
     * Only stores the value. Rows show it when next bound, so a notify call is needed to repaint
     * them.
     */
    public void setPlayingPosition(int position) {
        this.playingPosition = position;
    }

    public void setRunning(boolean running) {
        this.running = running;
    }

    class PlayingListViewHolder extends RecyclerView.ViewHolder {

        private TextView name;
        private TextView artist;
        private ImageView selectIcon;
        private ImageView dragHandle;
        private VisualizerFake visualizer;

        public PlayingListViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();

                    // Clicks with no adapter position, or with a position past the end of the
                    // list, are dropped.
                    if (pos >= 0 && pos < items.size() && listener != null) {
                        listener.onItemClick(pos);
                    }
                }
            });
            name = (TextView) itemView.findViewById(R.id.activity_playing_list_item_tvName);
            artist = (TextView) itemView.findViewById(R.id.activity_playing_list_item_tvArtist);
            selectIcon = (ImageView) itemView.findViewById(R.id.activity_playing_list_item_ivSelect);
            dragHandle = (ImageView) itemView.findViewById(R.id.activity_playing_list_item_ivDrag);
            selectIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();

                    if (pos >= 0 && items.size() > pos && listener != null) {
                        listener.onSelectClick(pos);
                    }
                }
            });
            visualizer = (VisualizerFake) itemView.findViewById(R.id.activity_playing_list_item_vf);
        }
    }
}
