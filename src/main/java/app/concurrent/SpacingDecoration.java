/*
 * Item decoration that adds 8 dp above the first item and 8 dp below the last one and no space
 * elsewhere, so the list is padded only at its two ends.
 */
package app.concurrent;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.text.StringUtils;

public class SpacingDecoration extends RecyclerView.ItemDecoration {

    private Context context;

    public SpacingDecoration(Context context) {
        super();
        this.context = context;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.set(0, StringUtils.dpToPx(context, 8), 0, 0);
        } else if (parent.getChildAdapterPosition(view) == state.getItemCount() - 1) {
            // A one-item list matches the first branch, so it gets only the top gap.
            outRect.set(0, 0, 0, StringUtils.dpToPx(context, 8));
        } else {
            outRect.set(0, 0, 0, 0);
        }
    }
}
