/*
 * Spaces the items of a four-column grid. Outer columns get a gap only on their inner side and
 * middle columns on both sides. Every item gets a top gap of two spacing units, and one row gets a
 * matching bottom gap.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.redplayer.redmusicplayer.musicplayer.R;

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {

	private int spacing = 0;
	public GridSpacingDecoration(Context context) {
		spacing = context.getResources().getDimensionPixelSize(R.dimen._1sdp);
	}

	@Override
	public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
		int index = parent.getChildAdapterPosition(view);
		int numColumn = 4;
		// For example, index 6 lands in column 2 of row 1.
		int column = index % numColumn;
		int row = index / numColumn;
		if (column == 0) {
			outRect.left = 0;
			outRect.right = spacing;
		} else if (column == 1 || column == 2) {
			outRect.right = outRect.left = spacing;
		} else {//3
			outRect.left = spacing;
			outRect.right = 0;
		}
		outRect.top = spacing * 2;
		// The bottom gap goes only on row itemCount/4 - 1, which uses integer division. For
		// example, 12 items give row 2 the gap.
		if (row == parent.getAdapter().getItemCount() / numColumn - 1) {
			outRect.bottom = spacing * 2;
		} else {
			outRect.bottom = 0;
		}
	}
}
