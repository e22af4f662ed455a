package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.concurrent.ImageUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows a fixed add tile as the first cell and one cell per file from
 * ImageUtils.getBackgroundFiles, loaded once in the constructor. Adapter positions are offset by
 * one from file indexes, so position p shows files.get(p - 1) and selectedIndex holds a file
 * index. Tapping the add tile calls onAddClick; tapping a file stores its index, reports the file
 * and redraws every row so only that file cell shows the check icon.
 */
public class ThemeImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private ArrayList<File> files = new ArrayList<>();
    private OnThemeImageListener listener;
    private Context context;
    /**
     * Index into files, not an adapter position; 0 preselects the first file, and a value matching
     * no file leaves every check icon empty.
     */
    private int selectedIndex = 0;

    public ThemeImageAdapter(Context context, OnThemeImageListener listener) {
        this.context = context;
        App app = (App) context.getApplicationContext();
        this.listener = listener;
        files.addAll(ImageUtils.getBackgroundFiles());
    }

    @Override
    public int getItemCount() {
        // One extra row for the add tile: 5 files give 6 rows, and an empty list still shows the
        // tile.
        return files.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ThemeViewHolder viewHolder = (ThemeViewHolder) holder;
        if (position == 0) {
            // Both the add tile and the file images get rounded corners with an 8 pixel radius.
            Glide.with(context).load(R.drawable.bg_0_demo)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(8)))
                    .into(viewHolder.thumbnail);
            viewHolder.checkIcon.setImageResource(R.drawable.theme_image_ic_add);
        } else {
            // Position 3 shows files.get(2) and gets the check icon when selectedIndex is 2;
            // clearing the drawable otherwise stops a recycled holder keeping an old check.
            File file = files.get(position - 1);
            Glide.with(context).load(file)
                    .apply(RequestOptions.bitmapTransform(new RoundedCorners(8))).into(viewHolder.thumbnail);
            if (selectedIndex == position - 1) {
                viewHolder.checkIcon.setImageResource(R.drawable.theme_image_ic_check);
            } else {
                viewHolder.checkIcon.setImageDrawable(null);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ThemeViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_theme_image_item, parent, false));
    }

    class ThemeViewHolder extends RecyclerView.ViewHolder {
        private ImageView thumbnail;
        private ImageView checkIcon;

        public ThemeViewHolder(View view) {
            super(view);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() < 0) {
                        return;
                    }
                    if (getAdapterPosition() == 0) {
                        listener.onAddClick();
                    } else {
                        // notifyDataSetChanged follows so both the old and new selected cells are
                        // rebound.
                        selectedIndex = getAdapterPosition() - 1;
                        listener.onFileSelected(files.get(getAdapterPosition() - 1));
                        ThemeImageAdapter.this.notifyDataSetChanged();
                    }
                }
            });
            thumbnail = (ImageView) view.findViewById(R.id.activity_theme_image_item_ivDemo);
            checkIcon = (ImageView) view.findViewById(R.id.activity_theme_image_item_ivCenter);
        }
    }

    /**
     * Sets selectedIndex to the first file whose path equals path and leaves it unchanged when
     * none matches; it does not redraw, so rows show the new index only when next bound.
     */
    public void selectFile(String path) {
        for (File file : files) {
            if (file.getPath().equals(path)) {
                selectedIndex = files.indexOf(file);
                break;
            }
        }
    }

    /**
     * Takes a file index, not an adapter position, and also does not redraw.
     */
    public void setSelectedIndex(int index) {
        this.selectedIndex = index;
    }
}
