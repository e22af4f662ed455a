/*
 * Click handler that closes any open popup menu and shows a cancelable dialog listing the visible
 * playlists. It keeps the activity and the source playlist so that PlaylistChoiceListener can add
 * that playlist's songs to the entry picked.
 */
package app.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;


import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

final class AddToPlaylistClick implements View.OnClickListener {

    final Activity activity;
    /**
     * The source songs come from this app.playlist type, while the dialog lists the other Playlist
     * type as targets.
     */
    final app.playlist.Playlist playlist;

    AddToPlaylistClick(final Activity activity, final app.playlist.Playlist playlist) {
        this.activity = activity;
        this.playlist = playlist;
    }

    @Override
    public void onClick(View v) {
        if (PopupMenus.currentPopup != null) {
            PopupMenus.currentPopup.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        ArrayAdapter<Playlist> adapter = new ArrayAdapter<>(activity,
                R.layout.select_dialog_item_material, Playlist.getVisiblePlaylists(null, activity, false));
        builder.setAdapter(adapter, new PlaylistChoiceListener(this));
        builder.setCancelable(true);
        builder.create().show();
    }
}
