/*
 * Callbacks for playing list rows: row taps, selection-icon taps and drag starts.
 */
package app.adapter;

import androidx.recyclerview.widget.RecyclerView;

public interface PlayingListListener {
    void onItemClick(int position);

    void onStartDrag(RecyclerView.ViewHolder holder);

    void onSelectClick(int position);
}
