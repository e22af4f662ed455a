package app.adapter;

/**
 * Both callbacks get getAdapterPosition() from RecentItemAdapter, and never for ad rows.
 */
public interface OnRowClickListener {
    void onRowClick(int position);

    void onMoreClick(int position);

}
