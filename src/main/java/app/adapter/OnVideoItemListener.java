package app.adapter;

import app.playlist.Song;

public interface OnVideoItemListener {
    /**
     * onItemClick gets getAdapterPosition(), while onMoreClick gets the Song itself.
     */
    void onItemClick(int position);
    void onMoreClick(Song song);
}
