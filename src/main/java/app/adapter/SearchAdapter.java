/*
 * Shows search results grouped into sections. Each section has a title row and as many item rows
 * as its getDisplayCount() returns. Clicking a title flips that section's expanded flag and
 * redraws. Item rows are drawn and dispatched by the item's runtime class: songs, playlists,
 * app.playlist.Playlist entries and history entries, with a fallback for anything else. Clicks on
 * a row or on its more button go to the SearchListener. View types only run from 0 to 9, so the
 * layout describes at most five groups.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.HistoryItem;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import app.text.StringUtils;
import app.util.ScreenUtils;
import app.concurrent.ImageUtils;
import app.model.ItemList;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

import java.io.File;
import java.util.ArrayList;

/**
 * Flattens the groups in sections into one list. Each group gives a title row followed by
 * getDisplayCount() item rows. View type 2k is the title of group k and 2k+1 its items, so type /
 * 2 is always the group index.
 */
public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
	private Context context;
	private SearchListener listener;

	public SearchAdapter(Context context) {
		this.context = context;
		App app = (App) context.getApplicationContext();
	}

	/**
	 * Groups in display order. They are read directly on every count, type and bind call, so
	 * changes appear only after the adapter is notified.
	 */
	public ArrayList<ItemList> sections = new ArrayList<>();

	// Converts an adapter position into the index inside its group
	private int positionInGroup(int type, int pos) {
		// groupPos is the adapter position of the group's first item row. For example, if section
		// 0 displays 3 items, type 3 starts at 2 + 3 = 5, so position 6 gives index 1. Title types
		// fall through with groupPos 0 and return pos unchanged.
		int groupPos = 0;
		switch (type) {
			case 1:
				groupPos = 1;
				break;
			case 3:
				groupPos = 2 + sections.get(0).getDisplayCount();
				break;
			case 5:
				groupPos = 3 + sections.get(0).getDisplayCount() + sections.get(1).getDisplayCount();
				break;
			case 7:
				groupPos = 4 + sections.get(0).getDisplayCount() + sections.get(1).getDisplayCount() + sections.get(2).getDisplayCount();
				break;
			case 9:
				groupPos = 5 + sections.get(0).getDisplayCount() + sections.get(1).getDisplayCount() + sections.get(2).getDisplayCount() + sections.get(3).getDisplayCount();
				break;
		}
		return pos - groupPos;
	}

	@Override
	public int getItemCount() {
		// Counts one title row plus the displayed items for each group. An empty sections list
		// gives 0.
		int count = 0;
		for (ItemList groupItem : sections) {
			count++;
			count += groupItem.getDisplayCount();
		}
		return count;
	}

	@Override
	public int getItemViewType(int position) {
		// titlePosition walks the title positions, each right after the previous group's
		// items. E.g. counts 3 and 2 put titles at 0, 4 and 7.
		int titlePosition = 0;
		if (position == titlePosition) {//title
			return 0;
		}

		titlePosition++;
		titlePosition += sections.get(0).getDisplayCount();
		if (position < titlePosition) {//item
			return 1;
		} else if (position == titlePosition) {//title
			return 2;
		}
		//sections.get(1)
		titlePosition++;
		titlePosition += sections.get(1).getDisplayCount();
		if (position < titlePosition) {//item
			return 3;
		} else if (position == titlePosition) {//title
			return 4;
		}
		//sections.get(2)
		titlePosition++;
		titlePosition += sections.get(2).getDisplayCount();
		if (position < titlePosition) {//item
			return 5;
		} else if (position == titlePosition) {//title
			return 6;
		}
		//sections.get(3)
		titlePosition++;
		titlePosition += sections.get(3).getDisplayCount();
		if (position < titlePosition) {//item
			return 7;
		} else if (position == titlePosition) {//title
			return 8;
		}
		// Every position after group 3's title is reported as type 9, an item of group 4, whatever
		// sections come later.
		return 9;
	}

	@Override
	public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
		int type = getItemViewType(position);
		// Branches on the holder class rather than the type. This works because onCreateViewHolder
		// makes a TitleHolder for every even type.
		if (holder instanceof TitleHolder) {
			TitleHolder titleHolder = (TitleHolder) holder;
			// Halving the type gives the group index; for example, type 4 is group 2.
			ItemList section = sections.get(type / 2);
			titleHolder.title.setText(section.getTitle() + "  \u2022  ");
			titleHolder.sizeLabel.setText(section.getCount() + " " + context.getString(R.string.items));
			if (section.expanded) {
				titleHolder.expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_down_white_48dp);
			} else {
				titleHolder.expandIcon.setImageResource(R.drawable.ic_keyboard_arrow_right_white_48dp);
			}
			// The arrow is hidden for sections of four items or fewer, but the title row stays
			// clickable and still flips expanded.
			if (section.getCount() <= 4) {
				titleHolder.expandIcon.setVisibility(View.GONE);
			} else {
				titleHolder.expandIcon.setVisibility(View.VISIBLE);
			}
		} else {
			ItemHolder itemHolder = (ItemHolder) holder;
			int posBySongIn = positionInGroup(type, position);
			ItemList itemList = sections.get(type / 2);
			Object item = itemList.getItem(posBySongIn);
			// Only the first row of each group shows its top divider.
			if (posBySongIn != 0) {
				itemHolder.topLine.setVisibility(View.GONE);
			} else {
				itemHolder.topLine.setVisibility(View.VISIBLE);
			}
			if (item instanceof AudioData) {//song item
				AudioData audio = (AudioData) item;
				ImageUtils.loadAlbumArt(context, audio, itemHolder.icon, context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
				itemHolder.title.setText(audio.getDisplayName());
				itemHolder.subtitle.setText(audio.getArtist());
			} else if (item instanceof Playlist) {
				Playlist playlist = (Playlist) item;
				itemHolder.title.setText(playlist.getName());
				// Ids -1, -2 and -3 get fixed drawables and a count from getExtItemCount. Any
				// other playlist uses its own song count and art.
				if (playlist.getId() == -1L) {
					Glide.with(context).load(R.drawable.ic_favorite_playlist).into(itemHolder.icon);
					itemHolder.subtitle.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
				} else if (playlist.getId() == -2L) {
					Glide.with(context).load(R.drawable.ic_last_add_playlist).into(itemHolder.icon);
					itemHolder.subtitle.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
				} else if (playlist.getId() == -3L) {
					Glide.with(context).load(R.drawable.ic_most_playlist).into(itemHolder.icon);
					itemHolder.subtitle.setText(playlist.getExtItemCount(context) + " " + context.getString(R.string.items));
				} else {
					itemHolder.subtitle.setText(playlist.getSongs().size() + " " + context.getString(R.string.items));
					// With no album art path, a usable thumbnail bitmap is drawn with rounded
					// corners. Otherwise the pending Glide request on the view is cleared first,
					// so a late load for a previous item cannot replace the default icon.
					if (TextUtils.isEmpty(playlist.getAlbumArt()) == true) {
						Bitmap bm = playlist.loadThumbnail(context);
						if (bm != null && bm.isRecycled() == false) {
							Glide.with(context).load(bm).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))).into(itemHolder.icon);
						} else {
							Glide.with(context).clear(itemHolder.icon);
							itemHolder.icon.setImageResource(R.drawable.ext_ic_song);
						}
					} else {
						RequestBuilder<Drawable> r = Glide.with(context).load(playlist.getAlbumArt());
						RequestOptions.placeholderOf(R.drawable.ext_ic_song);
						r.apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))).into(itemHolder.icon);
					}
				}
			} else if (item instanceof app.playlist.Playlist) {
				app.playlist.Playlist albumOrArtist = (app.playlist.Playlist) item;
				itemHolder.title.setText(albumOrArtist.getName());
				itemHolder.subtitle.setText(albumOrArtist.getSongs().size() + " " + context.getString(R.string.items));
				// A limit of 3 selects the ext_album_ files and album folder art. Any other value
				// selects the ext_artist_ files and artist folder art.
				if (albumOrArtist.getLimit() == 3) {
					String albumPage = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_album_" + albumOrArtist.getName() + ".png";
					if (new File(albumPage).exists()) {
						// Loads the saved PNG, with the album thumbnail file as a Glide thumbnail
						// request shown while the full image loads.
						RequestBuilder<Drawable> r = Glide.with(context).load(albumPage).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0)));
						r.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(albumOrArtist.getName())));
						r.into(itemHolder.icon);
					} else {
						// Without a saved PNG, the image comes from the folder-art map keyed by
						// the item's name.
						RequestBuilder<Drawable> r = Glide.with(context).load(DataHolderNew.getFolderArtByAlbum().get(albumOrArtist.getName())).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0)));
						r.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(albumOrArtist.getName())).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))));
						r.into(itemHolder.icon);
					}
				} else {
					String path = ScreenUtils.getAppContext().getFilesDir().getPath() + "/img/ext_artist_" + albumOrArtist.getName() + ".png";
					if (new File(path).exists()) {
						RequestBuilder<Drawable> r = Glide.with(context).load(path).diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0)));
						r.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(albumOrArtist.getName())).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))));
						r.into(itemHolder.icon);
					} else {
						RequestBuilder<Drawable> r = Glide.with(context).load(DataHolderNew.getFolderArtByArtist().get(albumOrArtist.getName())).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0)));
						r.thumbnail(Glide.with(context).load(ImageUtils.getAlbumThumbnailFile(albumOrArtist.getName())).apply(RequestOptions.bitmapTransform(new RoundedCornersTransformation(ImageUtils.getCornerRadius(), 0))));
						r.into(itemHolder.icon);
					}
				}
			} else if (item instanceof HistoryItem) {
				HistoryItem history = (HistoryItem) item;
				// History rows show the play time formatted as year-month-day and 24-hour time.
				itemHolder.subtitle.setText(StringUtils.formatDate(history.getTime(), "yyyy-MM-dd HH:mm:ss"));
				AudioData audio = history.getAudio();
				// Entries without audio get the default icon and an empty title.
				if (audio != null) {
					ImageUtils.loadAlbumArt(context, audio, itemHolder.icon, context.getResources().getDimensionPixelSize(R.dimen.list_audio_view_library_item_thumbnail_size));
					itemHolder.title.setText(audio.getDisplayName());
				} else {
					itemHolder.icon.setImageResource(R.drawable.ext_ic_song);
					itemHolder.title.setText("");
				}
			} else {
				// Fallback for items of any other class.
				itemHolder.icon.setImageResource(R.drawable.ext_ic_song);
				itemHolder.title.setText(R.string.unknown);
				itemHolder.subtitle.setText(R.string.unknown);
			}

		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// Even view types are titles and odd ones are items.
		if (viewType % 2 == 0) {
			return new TitleHolder(LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.activity_search_new_title,
							parent, false));
		} else {
			return new ItemHolder(LayoutInflater
					.from(parent.getContext())
					.inflate(R.layout.activity_search_new_item, parent,
							false));
		}
	}

	class TitleHolder extends RecyclerView.ViewHolder {
		private TextViewExt title, sizeLabel;
		private ImageView expandIcon;

		public TitleHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					if (pos < 0) {
						return;
					}
					// Works out the group at click time from the current layout. It then redraws
					// every row, because the positions of later groups are derived from each
					// group's display count.
					int type = SearchAdapter.this.getItemViewType(pos);
					sections.get(type / 2).expanded = !sections.get(type / 2).expanded;
					notifyDataSetChanged();
				}
			});
			title = (TextViewExt) itemView.findViewById(R.id.activity_search_new_title_tvTitle);
			sizeLabel = (TextViewExt) itemView.findViewById(R.id.activity_search_new_title_tvSize);
			expandIcon = (ImageView) itemView.findViewById(R.id.activity_search_new_title_ivExpand);
		}
	}

	class ItemHolder extends RecyclerView.ViewHolder {
		private TextView title;
		private TextView subtitle;
		private ImageView icon;
		private ImageView moreButton;
		private View bottomLine;
		private View topLine;

		public ItemHolder(View itemView) {
			super(itemView);
			itemView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					if (pos < 0) {
						return;
					}
					// Resolves the type, group and index at click time, so a row reused since
					// binding still maps to the right item.
					int type = SearchAdapter.this.getItemViewType(pos);
					ItemList group = sections.get(type / 2);
					Object item = group.getItem(positionInGroup(type, getAdapterPosition()));
					if (item instanceof AudioData) {
						AudioData data = (AudioData) item;
						if (listener != null) {
							listener.onSongClick(data);
						}
					} else if (item instanceof Playlist) {
						Playlist data = (Playlist) item;
						if (listener != null) {
							listener.onPlaylistClick(data);
						}
					} else if (item instanceof app.playlist.Playlist) {
						app.playlist.Playlist data = (app.playlist.Playlist) item;
						if (listener != null) {
							listener.onAlbumClick(data);
						}
					} else if (item instanceof HistoryItem) {
						HistoryItem data = (HistoryItem) item;
						if (listener != null) {
							listener.onArtistClick(data);
						}
					}
				}
			});
			bottomLine = itemView.findViewById(R.id.activity_search_new_item_bottomLine);
			topLine = itemView.findViewById(R.id.activity_search_new_item_topLine);
			title = (TextView) itemView.findViewById(R.id.row_normal_item_tvTitle);
			subtitle = (TextView) itemView.findViewById(R.id.row_normal_item_tvDes);
			icon = (ImageView) itemView.findViewById(R.id.row_normal_item_ivIcon);
			moreButton = (ImageView) itemView.findViewById(R.id.row_normal_item_ivMore);
			// Resolves the item the same way as a row click, but dispatches to the matching More
			// callbacks.
			moreButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int pos = getAdapterPosition();
					if (pos < 0) {
						return;
					}
					int type = SearchAdapter.this.getItemViewType(pos);
					ItemList group = sections.get(type / 2);
					Object item = group.getItem(positionInGroup(type, getAdapterPosition()));
					if (item instanceof AudioData) {
						AudioData data = (AudioData) item;
						if (listener != null) {
							listener.onSongMore(data);
						}
					} else if (item instanceof Playlist) {
						Playlist data = (Playlist) item;
						if (listener != null) {
							listener.onPlaylistMore(data);
						}
					} else if (item instanceof app.playlist.Playlist) {
						app.playlist.Playlist data = (app.playlist.Playlist) item;
						if (listener != null) {
							listener.onAlbumMore(data);
						}
					} else if (item instanceof HistoryItem) {
						HistoryItem data = (HistoryItem) item;
						if (listener != null) {
							listener.onArtistMore(data);
						}
					}
				}
			});
			moreButton.setImageResource(R.drawable.ic_more_horiz_white_48dp);
		}
	}

	/**
	 * Every callback checks for null, so clicks before this is set do nothing.
	 */
	public void setListener(SearchListener listener) {
		this.listener = listener;
	}

}
