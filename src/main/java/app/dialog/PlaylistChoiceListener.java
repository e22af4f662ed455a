/*
 * Handles the pick in the add-to-playlist dialog. It re-reads the visible playlists and takes the
 * one at the chosen index. It then copies the ids of every song in the source playlist, adds them
 * to that target, and shows a toast with the target's name.
 */
package app.dialog;

import android.content.DialogInterface;
import android.widget.Toast;

import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

class PlaylistChoiceListener implements DialogInterface.OnClickListener {
    final AddToPlaylistClick addToPlaylistClick;

    PlaylistChoiceListener(AddToPlaylistClick addToPlaylistClick) {
        this.addToPlaylistClick = addToPlaylistClick;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The index is checked against a fresh query, so nothing is added if the list has shrunk
        // since the dialog was built or if there is no source playlist.
        if (addToPlaylistClick.playlist != null &&
                Playlist.getVisiblePlaylists(null, addToPlaylistClick.activity, false).size() > which) {
            Playlist chosenPlaylist = Playlist.getVisiblePlaylists(null, addToPlaylistClick.activity, false).get(which);
            long[] ids = new long[addToPlaylistClick.playlist.getSongs().size()];
            for (int i = 0; i < ids.length; i++) {
                // Each song is cast to AudioData to get its id, and the ids keep the source
                // playlist's order.
                ids[i] = ((AudioData) addToPlaylistClick.playlist.getSongs().get(i)).getId();
            }
            chosenPlaylist.addSongs(ids);
            Toast.makeText(addToPlaylistClick.activity,
                    addToPlaylistClick.activity.getString(R.string.list_audio_library_popup_add_playlist_msg) + " " + chosenPlaylist.name,
                    Toast.LENGTH_SHORT).show();
        }
    }
}
