/*
 * Lists recent search strings, followed by one trailing row that clears them. View type 0 is an
 * entry and type 1 is the clear row. The adapter keeps the list reference passed by the caller.
 * Clicking clear empties that list, redraws, and writes an empty PathList as JSON to
 * searchRecent.txt in the app's files directory. Clicking an entry hands its string to the
 * listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.playlist.PathList;

import java.io.File;
import java.util.ArrayList;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private ArrayList<String> recentItems = new ArrayList<String>();
	private Context context;
    private OnPathListener listener;

	public RecentSearchAdapter(Context context, ArrayList<String> recentItems, OnPathListener listener) {
		this.recentItems = recentItems;
		this.context = context;
		App app = (App) context.getApplicationContext();
		this.listener = listener;
	}
	
	@Override
	public int getItemCount() {
		// Adds one row for the clear button, but shows no rows at all when the list is empty, so
		// the clear row never appears alone. For example, 3 entries give 4 rows, with the clear
		// row at position 3.
		if (recentItems.size() > 0) {
			return recentItems.size() + 1;
		}
		return 0;
	}

	@Override
	public int getItemViewType(int pos) {
		// Every position past the last entry maps to the clear row.
		if (pos < recentItems.size()) {
			return 0;
		} else {
			return 1;
		}
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int pos) {
		if (getItemViewType(pos) == 0) {
			RecentHolder recentHolder = (RecentHolder) holder;
			recentHolder.title.setText(recentItems.get(pos));
			// Only the first entry shows its top divider. The else branch restores it on reused
			// holders.
			if (pos != 0) {
				recentHolder.topLine.setVisibility(View.GONE);
			} else {
                recentHolder.topLine.setVisibility(View.VISIBLE);
            }
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		if (viewType == 0) {
			return new RecentHolder(LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.search_recent_item,
							parent, false));
		} else {
			return new ClearHolder(LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.search_recent_item_clear, parent,
							false));
		}
	}

	class ClearHolder extends RecyclerView.ViewHolder {

		public ClearHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					if (pos < 0) {
						return;
					}
					// Empties the caller's own list, since the adapter holds the same reference.
					recentItems.clear();
					notifyDataSetChanged();
					// Overwrites the stored history file with a serialized empty PathList.
					StringUtils.writeText(new File(context.getFilesDir().getPath() + "/searchRecent.txt"), new Gson().toJson(new PathList()));
				}
			});
            TextViewExt iv = (TextViewExt) itemView.findViewById(R.id.search_recent_item_clear_iv);
		}
	}

	class RecentHolder extends RecyclerView.ViewHolder {
		private TextViewExt title;
		private View topLine;

		public RecentHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					if (pos < 0) {
						return;
					}
					// Skips positions that do not index an entry.
					if (recentItems.size() > pos) {
						if (listener != null) {
							listener.onPathSelected(recentItems.get(pos));
						}
					}
				}});
			title = (TextViewExt) itemView
					.findViewById(R.id.search_recent_item_tvTitle);
			topLine = (View) itemView.findViewById(R.id.search_recent_item_topLine);
		}
	}
}
