/*
 * Shows the equalizer presets as a list of labelled rows and remembers which row is selected in
 * the app settings. The adapter keeps no list of its own: every count, bind and click reads
 * EqualizerPreset.getPresets(null) and AppSettings.getInstance(null).lastPosition, so the rows and
 * the highlight follow whatever those return. A click stores the row index, redraws every row and
 * then calls onPresetChanged. Before that, a click on the last row can also call onCustomSelected.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.EqualizerPreset;
import com.redplayer.redmusicplayer.musicplayer.R;

public class EqualizerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private EqualizerListener listener;

	public EqualizerAdapter(Context context, EqualizerListener listener) {
		this.context = context;
		App app = (App) context.getApplicationContext();
		this.listener = listener;
		// Resets a stored index that is past the end of the preset list to 0, so the highlight and
		// getCurrentPreset point at an existing preset. For example, index 5 with 4 presets
		// becomes 0.
		if (AppSettings.getInstance(null).lastPosition >= EqualizerPreset.getPresets(null).size()) {
			AppSettings.getInstance(null).setLastPosition(0);
		}
	}

	/**
	 * Redraws every row from the stored presets and selection.
	 */
	public void refresh() {
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return EqualizerPreset.getPresets(null).size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		EqualizerHolder equalizerHolder = (EqualizerHolder) holder;
		EqualizerPreset item = EqualizerPreset.getPresets(null).get(position);
		// Pads short names with spaces on both sides. A 2-character name gets three spaces on each
		// side, a 3-character name two, a 4- or 5-character name one, and longer names none.
		if (item.getName().length() <= 2) {
			equalizerHolder.label.setText("   " + item.getName() + "   ");
		} else if (item.getName().length() <= 3) {
			equalizerHolder.label.setText("  " + item.getName() + "  ");
		} else if (item.getName().length() <= 5) {
			equalizerHolder.label.setText(" " + item.getName() + " ");
		} else {
			equalizerHolder.label.setText(item.getName());
		}
		// Both branches set a background because holders are reused; without the else, a recycled
		// row could keep the selected look.
		if ((int) AppSettings.getInstance(null).lastPosition == position) {
			equalizerHolder.label.setBackgroundResource(R.drawable.equalizer_settings_item_select_v2);
		} else {
			equalizerHolder.label.setBackgroundResource(R.drawable.equalizer_settings_item);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new EqualizerHolder(
				LayoutInflater.from(parent.getContext()).inflate(
						R.layout.equalizer_item, parent, false));
	}

	class EqualizerHolder extends RecyclerView.ViewHolder {
		private TextViewExt label;

		public EqualizerHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					// A negative position means the holder is no longer bound to a row, so the
					// click is ignored.
					if (pos < 0) {
						return;
					}
					// getCurrentPreset still reads the index from before this click, because
					// setLastPosition runs only afterwards. The test therefore checks the
					// previously selected preset's name together with the clicked row being the
					// last one.
					if (getCurrentPreset().getName().equals(context.getString(R.string.eq_settings_custom))
							&& pos == EqualizerPreset.getPresets(null).size() - 1) {
						if (listener != null) {
							listener.onCustomSelected();
						}
					}
					AppSettings.getInstance(null).setLastPosition(pos);
					// Redraws every row, since both the old and the new highlighted rows change.
					notifyDataSetChanged();
					if (listener != null) {
						listener.onPresetChanged();
					}
				}
			});
			label = (TextViewExt) itemView
					.findViewById(R.id.equalizer_item_tv);
		}
	}

	/**
	 * Looks up the preset at the stored index. It returns null when the lookup throws, for example
	 * when the index is past the end of the list.
	 */
	public EqualizerPreset getCurrentPreset() {
		try {
			return EqualizerPreset.getPresets(null).get((int) AppSettings.getInstance(null).lastPosition);
		} catch (Exception e) {

		}
		return null;
	}
}
