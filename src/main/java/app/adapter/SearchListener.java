/*
 * Callbacks from SearchAdapter for a click on an item row or on its more button, split by the
 * item's class. HistoryItem rows arrive through the artist pair.
 */
package app.adapter;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.model.HistoryItem;
import com.ixvodex.media.setting.model.Playlist;

public interface SearchListener {
	void onSongClick(AudioData data);
	void onSongMore(AudioData song);
	void onPlaylistClick(Playlist playlist);
	void onPlaylistMore(Playlist playlist);
	void onAlbumClick(app.playlist.Playlist playlist);
	void onAlbumMore(app.playlist.Playlist playlist);
	void onArtistClick(HistoryItem item);
	void onArtistMore(HistoryItem item);
}
