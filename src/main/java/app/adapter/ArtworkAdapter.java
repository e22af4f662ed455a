/*
 * Shows a grid of artwork images from a list of strings that callers fill through getUrls; each
 * string is either a base64 JPEG data URI or something Glide loads directly. Tapping a cell hands
 * its string to the ArtworkSelectListener set with setListener.
 */
package app.adapter;

import android.content.Context;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import app.util.ScreenUtils;

import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

public class ArtworkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Starts empty and is filled only through the live list that getUrls returns; the adapter must
     * be notified after the list changes.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private Context context;
    private ArtworkSelectListener listener;


    public ArtworkAdapter(Context context) {
        super();
        this.context = context;
        App app = (App) context.getApplicationContext();
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ArtworkViewHolder artworkHolder = (ArtworkViewHolder) holder;
        String url = urls.get(position);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) artworkHolder.cover.getLayoutParams();
        // Size the cell to a quarter of the screen width on first bind
        if (rp.height == RelativeLayout.LayoutParams.WRAP_CONTENT) {
            // The height is set only while it is still WRAP_CONTENT, so a recycled cell keeps its
            // first size. E.g. a 1080 px wide screen with _6sdp of 12 px gives (1080 - 12) / 4 =
            // 267 px.
            rp.height = (ScreenUtils.realScreenWidth - context.getResources().getDimensionPixelSize(R.dimen._6sdp)) / 4;
        }
        // Data URIs are decoded to bytes after the prefix is removed, and Base64.decode throws
        // IllegalArgumentException on malformed input. Other strings go to Glide unchanged.
        if (url.contains("data:image/jpeg;base64,")) {
            byte[] imageBytes = Base64.decode(url.replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
            com.bumptech.glide.Glide.with(context).load(imageBytes).into(artworkHolder.cover);
        } else {
            com.bumptech.glide.Glide.with(context).load(url).into(artworkHolder.cover);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View item = inflater.inflate(R.layout.item_artwork_internet, parent, false);
        return new ArtworkViewHolder(item);
    }

    public ArrayList<String> getUrls() {
        return urls;
    }

    class ArtworkViewHolder extends RecyclerView.ViewHolder {

        private ImageView cover;

        public ArtworkViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = getAdapterPosition();
                    // Clicks before setListener is called, or at a stale position, are ignored.
                    if (pos >= 0 && urls.size() > pos) {
                        if (listener != null)
                            listener.onArtworkSelected(urls.get(pos));
                    }
                }
            });
            cover = (ImageView) itemView.findViewById(R.id.item_artwork_internet_iv);
        }
    }

    public void setListener(ArtworkSelectListener listener) {
        this.listener = listener;
    }
}
