/*
 * Builds full-screen PopupWindow menus for video folders, video files, songs, history entries,
 * artist, album and folder groups, playlists, artwork choices and the player screen. Each row is
 * wired to playback-service queue calls, media-store deletes, file copies, confirm dialogs or
 * activity launches. The menu methods share the static currentPopup: each one dismisses a showing
 * menu, builds the new window and stores it there, so only the latest menu is tracked. Showing a
 * menu posts an open ArtworkInfo event on EventBus, and its dismiss listener posts a close event.
 * Results go back through the small callback interfaces declared here.
 */
package app.dialog;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ShareCompat;

import androidx.core.content.ContextCompat;

import app.concurrent.ArtworkInfo;
import app.util.Logger;
import app.playlist.MusicFolder;
import app.playlist.Song;

import com.alnolor.base.activity.BaseActivity;
import com.alnolor.base.view.TextViewExt;
import com.ixvodex.media.activity.DriveModeActivity;
import com.ixvodex.media.activity.InformationActivity;
import com.ixvodex.media.activity.ListMusicActivity;
import com.ixvodex.media.activity.PickFromInternetArtwork;
import com.ixvodex.media.activity.RequestDrawPermission;
import com.ixvodex.media.activity.VideoActivity;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.ixvodex.media.setting.model.AppSettings;
import com.ixvodex.media.setting.model.HistoryItem;
import com.ixvodex.media.setting.model.Playlist;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PopupMenus {

    /**
     * The one menu window the show methods track. It stays null until the first menu is shown and
     * is reset to null when a showing menu is replaced. The row handlers only call dismiss() on it
     * and do not clear it, so after a tap it can hold a window that is no longer showing. That is
     * why the show methods and dismissCurrent check isShowing() as well as null.
     */
    static PopupWindow currentPopup;

    /**
     * Returns true only when a tracked menu was on screen and has just been dismissed, so a caller
     * can tell whether the call closed anything. The field is not cleared here, and because of the
     * isShowing() check a second call returns false.
     */
    public static boolean dismissCurrent() {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            return true;
        }
        return false;
    }

    /**
     * Asks for a name and creates a playlist row through the favorite DAO. It then adds the new
     * playlist to the list returned by loadPlaylists and adds every id from listMusics in list
     * order. The dialog cannot be cancelled by back or an outside tap, so only the two wired
     * buttons close it.
     */
    private static void showCreatePlaylistDialog(final Activity activity, final ArrayList<AudioData> listMusics) {
        final App application = (App) activity.getApplication();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setCancelable(false);
        LayoutInflater inflater = activity.getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.view_dialog_add, null);
        builder.setView(dialogView);

        final EditText editText = dialogView.findViewById(R.id.view_dialog_add_et);
        TextView btCancel = dialogView.findViewById(R.id.view_dialog_add_tvCancel);
        TextView btOk = dialogView.findViewById(R.id.view_dialog_add_tvOk);
        TextView btDone = dialogView.findViewById(R.id.view_dialog_add_tvDone);

        // The add layout has three text buttons. Here the extra one is blanked and the OK button
        // is relabelled "done", so the same layout serves for naming a new playlist.
        btDone.setText("");
        btOk.setText(activity.getString(R.string.done));

        // The dialog is created before the listeners are attached because both button handlers
        // capture it in order to dismiss it.
        final AlertDialog dialog = builder.create();
        dialog.show();

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is forced open at the end of the method, and dismissing the dialog
                // alone does not hide a keyboard shown with SHOW_FORCED. So it is hidden here
                // through the EditText's window token before the dialog closes.
                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                dialog.dismiss();
            }
        });

        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty name shows a toast and returns with the dialog still open.
                // TextUtils.isEmpty checks only length, so a name made of spaces is accepted.
                if (TextUtils.isEmpty(editText.getText().toString())) {
                    Toast.makeText(activity, activity.getString(R.string.play_list_add_et_null), Toast.LENGTH_SHORT).show();
                    return;
                }
                Playlist playlist = new Playlist();
                playlist.setName(editText.getText().toString());
                // The row id returned by the insert is stored on the object before the object
                // joins the in-memory list. confirmDeletePlaylist and the id checks in
                // showPlaylistMenu match playlists by this id.
                playlist.id = application.database.getFavoriteDao().insertAndGetId(playlist);
                playlist.dao = application.database.getFavoriteDao();
                // Appends to the same list that confirmDeletePlaylist removes from, so the list
                // returned by loadPlaylists stays in step with the database rows without a reload.
                Playlist.loadPlaylists(playlist.dao, activity).add(playlist);

                // Copies the ids in list order. For example, songs with ids 7, 9 and 4 give {7, 9,
                // 4}. An empty listMusics gives an empty array, so the playlist is created with no
                // songs.
                long[] data = new long[listMusics.size()];
                for (int i = 0; i < data.length; i++) {
                    data[i] = listMusics.get(i).getId();
                }
                playlist.addSongs(data);

                InputMethodManager mgr = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.hideSoftInputFromWindow(editText.getWindowToken(), 0);

                dialog.dismiss();

                // The confirmation text reads the name from the EditText again after dismiss. The
                // view still holds the typed text at that point.
                Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_created_playlist) + " " + editText.getText().toString(), Toast.LENGTH_SHORT).show();
            }
        });

        // Focus is requested before the forced keyboard show, so typed text goes straight into the
        // name field.
        editText.requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Results from buildGroupMenu, and from showArtworkMenu when the object passed there
     * implements this interface. onItemDeleted follows a confirmed group delete, onArtworkReset
     * follows removal of the custom image, and onFavoriteChanged follows an add or remove on the
     * love row.
     */
    public interface ItemCallback {
        void onItemDeleted();

        void onArtworkReset();

        void onFavoriteChanged();
    }

    /**
     * Results from showHistoryMenu. onDeleted follows a single-entry delete, which has no
     * confirmation, and onAllDeleted follows a confirmed clear of the whole history.
     */
    public interface HistoryCallback {
        void onAllDeleted();

        void onDeleted();
    }

    /**
     * Results from showLocalMenu and showPlayerMenu. onDeleteClicked replaces the built-in delete
     * dialog when showLocalMenu is called with hasDelete true. onArtworkChanged follows an artwork
     * reset, and onDeleted follows a confirmed song delete.
     */
    public interface LocalCallback {
        void onDeleteClicked();

        void onArtworkChanged();

        void onDeleted();
    }

    /**
     * Called by the two video menus once the confirm handler has run. It is called even when a
     * media-store or file delete inside that handler failed, because those exceptions are caught
     * and ignored.
     */
    public interface DeleteCallback {
        void onDeleted();
    }

    /**
     * Results from showPlaylistMenu and confirmDeletePlaylist. The rename and add rows do no work
     * themselves: they only call onPlaylistRenamed or onSongAdded with the playlist's id.
     * onDeleted follows a confirmed delete.
     */
    public interface PlaylistCallback {
        void onDeleted();

        void onPlaylistRenamed();

        void onSongAdded(long playlistId);
    }

    /**
     * Delegates with onlyLove false, so the love row is shown whenever the group's favorite
     * playlist is found.
     */
    public static void showGroupMenu(Activity activity, app.playlist.Playlist group, View view, ItemCallback callback) {
        buildGroupMenu(false, activity, group, view, callback);
    }

    /**
     * Menu for a video folder. Play replaces the app-wide video list with the folder's videos and
     * opens the player at index 0. Share sends every video in the folder. Delete removes every
     * media-store video whose file sits directly in the folder's path.
     */
    public static void showVideoHomeMenu(Activity activity, MusicFolder folder, View view, DeleteCallback callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_video_home, null);

        // Icons are tinted with the accent colour through SRC_IN, which keeps their shape and
        // replaces their colour. The title uses the accent colour and the row labels use white.
        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_play_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_share_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_tvName)).setTextColor(color);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_play_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_share_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_delete_tv)).setTextColor(Color.WHITE);

        // The panel background and both divider lines are coloured in code rather than taken from
        // the layout.
        resultView.findViewById(R.id.view_popup_window_video_home_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));
        resultView.findViewById(R.id.view_popup_window_video_home_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_video_home_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_tvName)).setText(folder.getName());

        // The root view fills the screen, so a tap outside any row lands here and closes the menu.
        // Rows with their own listeners consume their own taps.
        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_video_home_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                // The shared video list is cleared and refilled with this folder's songs before
                // the launch, so the "position" extra of 0 points at the folder's first video in
                // that list.
                application.getVideos().clear();
                application.getVideos().addAll(folder.getSongs());

                Intent intent = new Intent(activity, VideoActivity.class);
                intent.putExtra("position", 0);
                activity.startActivity(intent);
            }
        });

        // Shares the whole folder in one ACTION_SEND_MULTIPLE intent. Each video is given as its
        // media-store content Uri (video table plus id) instead of a file path.
        resultView.findViewById(R.id.view_popup_window_video_home_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files." );
                    // A wildcard type is used because the folder can hold several video formats.
                    // The intent is started without a chooser, and a missing handler or any other
                    // failure is swallowed with no message.
                    shareIntent.setType("*/*");

                    ArrayList<Uri> filesToSend = new ArrayList<Uri>();
                    for (Song it : folder.getSongs()) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, it.getId());
                        filesToSend.add(uri);
                    }

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);

                    activity.startActivity(shareIntent);
                } catch (Exception e) {}
            }
        });

        // Deletion needs confirmation. The confirmed work does not use folder.getSongs(): it
        // queries the whole video table and matches rows by their parent directory.
        resultView.findViewById(R.id.view_popup_window_video_home_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
                builder.setMessage(
                        activity.getString(R.string.delete_dialog_confirm_msg));
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                try {
                                    // Only column 0 (the id) and column 1 (the file path) are read
                                    // in the loop below.
                                    String[] projection =
                                    {
                                            MediaStore.Video.Media._ID,
                                            MediaStore.Video.Media.DATA,
                                            MediaStore.Video.Media.ALBUM,
                                            MediaStore.Video.Media.ARTIST,
                                            MediaStore.Video.Media.DISPLAY_NAME,
                                            MediaStore.Video.Media.DURATION,
                                            MediaStore.Video.Media.SIZE,
                                            MediaStore.Video.Media.DATE_ADDED,
                                    };
                                    // Sorting newest first affects only the order in which
                                    // matching videos are deleted.
                                    final String sortOrder = MediaStore.Video.Media.DATE_ADDED + " DESC";

                                    // No selection is passed, so every external video is returned
                                    // and the folder match is done in Java.
                                    Cursor cursor = activity.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

                                    if(cursor != null) {
                                        // The shared video list is emptied as soon as the query
                                        // returns a cursor, before any row is checked. So even a
                                        // folder with no matching rows leaves that list empty.
                                        application.getVideos().clear();
                                        if (cursor.moveToFirst()) {
                                            do {
                                                // The parent path must equal folder.getPath()
                                                // exactly, so only direct children match. For
                                                // example, folder "/sdcard/Movies" matches
                                                // "/sdcard/Movies/a.mp4" but not
                                                // "/sdcard/Movies/trip/b.mp4". A folder path stored
                                                // with a trailing slash matches nothing.
                                                File tempFile = new File(cursor.getString(1));

                                                if (folder.getPath().equals(tempFile.getParent())) {
                                                    // xóa db media
                                                    try {
                                                        // The media-store row is removed by its id before
                                                        // the file. A failure here is ignored, and the file
                                                        // delete below still runs.
                                                        Uri videoURI = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0));
                                                        activity.getContentResolver().delete(videoURI, null, null);
                                                    } catch (Exception e) {}

                                                    // xóa file
                                                    try {
                                                        // Two delete attempts are made. The first targets
                                                        // the canonical file, with links and relative parts
                                                        // resolved. The plain path is then deleted too if it
                                                        // still exists.
                                                        File tmpFile = new File(cursor.getString(1));
                                                        if (tmpFile.exists()) {
                                                            tmpFile.getCanonicalFile().delete();
                                                        }
                                                        if (tmpFile.exists()) {
                                                            tmpFile.delete();
                                                        }
                                                    } catch (Exception e) {}
                                                }
                                            } while (cursor.moveToNext());
                                        }
                                        cursor.close();
                                    }
                                } catch(Exception e) {}

                                // Runs whether the query succeeded or not. The event tells
                                // listeners to rebuild their data, and the callback lets the
                                // caller refresh.
                                EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));

                                if (callback != null) {
                                    callback.onDeleted();
                                }
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        resultView.findViewById(R.id.view_popup_window_video_home_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        // Every menu here is a MATCH_PARENT window centred on the anchor's window. The anchor only
        // supplies the window token, not a position.
        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        // The listener fires on every dismiss path (row tap, outside tap, close label or
        // replacement by another menu) and posts the close event that pairs with the open event
        // below.
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        // Posted after the window is shown, so a listener receiving it can rely on the menu being
        // on screen.
        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Menu for a single video. It reuses the folder layout, but the play row is relabelled "Popup"
     * and starts OverlayService instead of VideoActivity. Delete removes just this video's row and
     * file.
     */
    public static void showVideoFileMenu(Activity activity, Song song, View view, DeleteCallback callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_video_home, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_play_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_share_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_video_home_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_tvName)).setTextColor(color);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_play_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_share_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_delete_tv)).setTextColor(Color.WHITE);

        resultView.findViewById(R.id.view_popup_window_video_home_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));
        resultView.findViewById(R.id.view_popup_window_video_home_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_video_home_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_tvName)).setText(song.getDisplayName());

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_video_home_play_tv)).setText("Popup");

        // The overlay path needs the song to already be in the app-wide video list, because the
        // service is given an index into that list and not the song itself.
        resultView.findViewById(R.id.view_popup_window_video_home_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                // From API 23 onward, drawing over other apps needs a runtime grant. Without it
                // the permission activity is opened and nothing else happens, so the user has to
                // tap the row again after granting.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!Settings.canDrawOverlays(activity)) {
                        // nếu chưa có quyền vẽ -> mở activity request quyền
                        Intent serviceIntent = new Intent(activity, RequestDrawPermission.class);
                        activity.startActivity(serviceIntent);
                    } else {
                        ((Logger) null).debug("start service overlay");

                        // indexOf finds the song in the shared video list by equals(). A result of
                        // -1 means the song is not in that list, and the tap then does nothing and
                        // shows nothing. The "current" extra is always 0 here.
                        int position = application.getVideos().indexOf(song);
                        if (position >= 0) {
                            Intent serviceIntent = new Intent(activity, OverlayService.class);
                            serviceIntent.putExtra("position", position);
                            serviceIntent.putExtra("current", 0);
                            activity.startService(serviceIntent);
                        }
                    }
                } else {
                    ((Logger) null).debug("start service overlay");

                    // Below API 23 there is no runtime overlay check, so this branch goes straight
                    // to the same index lookup and service start as the granted case.
                    int position = application.getVideos().indexOf(song);
                    if (position >= 0) {
                        Intent serviceIntent = new Intent(activity, OverlayService.class);
                        serviceIntent.putExtra("position", position);
                        serviceIntent.putExtra("current", 0);
                        activity.startService(serviceIntent);
                    }
                }
            }
        });

        // Shares one video through a ShareCompat chooser using its media-store content Uri.
        // URLConnection guesses the MIME type from the display name's extension and gives null
        // when the extension is unknown. Any failure is swallowed.
        resultView.findViewById(R.id.view_popup_window_video_home_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                    Uri uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, song.getId());
                    builder.setStream(uri);
                    builder.setType(URLConnection.guessContentTypeFromName(song.getDisplayName()));
                    builder.startChooser();
                } catch (Exception e) {}
            }
        });

        // Single-video delete after confirmation. The media-store row goes first, then the file at
        // song.getData(). Then the data event is posted and the callback runs, even if either
        // delete failed.
        resultView.findViewById(R.id.view_popup_window_video_home_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
                builder.setMessage(
                        activity.getString(R.string.delete_dialog_confirm_msg));
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // xoa db media
                                try {
                                    Uri videoURI = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, song.getId());
                                    activity.getContentResolver().delete(videoURI, null, null);
                                } catch (Exception e) {}

                                // xoa file
                                try {
                                    // The file delete follows the same two-step pattern as the
                                    // folder delete: first the canonical file, then the plain path
                                    // if it still exists.
                                    File tmpFile = new File(song.getData());
                                    if (tmpFile.exists()) {
                                        tmpFile.getCanonicalFile().delete();
                                    }
                                    if (tmpFile.exists()) {
                                        tmpFile.delete();
                                    }
                                } catch (Exception e) {}

                                EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));

                                if (callback != null) {
                                    callback.onDeleted();
                                }
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });


        resultView.findViewById(R.id.view_popup_window_video_home_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Menu for one audio track. Its rows toggle the favorite, add the track to a chosen playlist,
     * append it to or insert it after the current position in the play queue, and open artwork
     * choices. Others open the details or a folder or album list, copy the track as the ringtone,
     * share it, or delete it. With hasDelete true, delete is handed to the caller's
     * onDeleteClicked instead of the built-in dialog.
     */
    public static void showLocalMenu(Activity activity, AudioData query, View view, LocalCallback callback, boolean hasDelete) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_local, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_love_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_add_playnext_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_add_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_add_playling_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_artwork_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_go_to_folder_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_go_to_album_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_information_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_ringtone_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_share_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_local_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_tvName)).setTextColor(color);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_love_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_add_playnext_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_add_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_add_playling_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_artwork_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_go_to_folder_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_go_to_album_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_information_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_ringtone_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_share_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_delete_tv)).setTextColor(Color.WHITE);
        ((TextView) resultView.findViewById(R.id.view_popup_window_local_tvClose)).setTextColor(color);

        ((LinearLayout)resultView.findViewById(R.id.view_popup_window_local_content)).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_local_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_local_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        // Kept final because the love row's handler changes this icon in place while the menu
        // stays open.
        final ImageView ivLove = resultView.findViewById(R.id.view_popup_window_local_love_iv);
        TextView tvName = resultView.findViewById(R.id.view_popup_window_local_tvName);

        // The DAO returns the favorite ids as one string joined with "¥¥". Splitting it and
        // comparing whole pieces as decimal text avoids partial matches. For example, "5¥¥12¥¥40"
        // with id 12 contains "12", while id 1 or 123 does not match. A null or empty string gives
        // the border icon.
        final String data = application.database.getFavoriteDao().getFavoriteIds();
        if (!TextUtils.isEmpty(data)) {
            String[] array = data.split("¥¥");
            List<String> listCheck = Arrays.asList(array);
            if (listCheck.contains("" + query.getId())) {
                ivLove.setImageResource(2131231186);
            } else {
                ivLove.setImageResource(R.drawable.ic_favorite_border_black_48dp);
            }
        } else {
            ivLove.setImageResource(R.drawable.ic_favorite_border_black_48dp);
        }

        tvName.setText(query.getDisplayName());

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        // The artwork key is the track id as text. The title is "album " plus the album, or plus
        // the display name when the album is empty. For example, id 42 with no album and display
        // name "Song.mp3" gives key "42" and title "album Song.mp3". The menu stays open here and
        // is replaced by the artwork menu.
        resultView.findViewById(R.id.view_popup_window_local_artwork).setOnClickListener(v -> {
            String key = query.getAlbum();
            if (TextUtils.isEmpty(query.getAlbum())) {
                key = query.getDisplayName();
            }
            showArtworkMenu(activity, "" + query.getId(), "album "+key, view, callback);
        });

        // The favorite ids are read again at tap time instead of reusing the string captured when
        // the menu opened, so repeated taps toggle correctly. This row does not dismiss the menu,
        // so the icon update is seen immediately.
        resultView.findViewById(R.id.view_popup_window_local_love).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String myData = application.database.getFavoriteDao().getFavoriteIds();
                if (!TextUtils.isEmpty(myData)) {
                    String[] array = myData.split("¥¥");
                    List<String> listCheck = Arrays.asList(array);
                    if (listCheck.contains("" + query.getId())) {
                        // remove
                        for (Playlist it : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
                            // The favorites playlist is found by comparing names with the
                            // localized favorite name, and the first match wins. If no playlist
                            // has that name, nothing is stored, but the toast and icon still
                            // change.
                            if (it.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                it.removeSong(query.getId());
                                break;
                            }
                        }

                        Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg_remove), Toast.LENGTH_SHORT).show();
                        ivLove.setImageResource(R.drawable.ic_favorite_border_black_48dp);
                    } else {
                        // add
                        for (Playlist it : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
                            if (it.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                                it.addSong(query.getId());
                                break;
                            }
                        }

                        Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                        ivLove.setImageResource(2131231186);
                    }
                } else {
                    // add
                    for (Playlist it : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
                        if (it.getName().equals(activity.getString(R.string.playlist_name_favorite))) {
                            it.addSong(query.getId());
                            break;
                        }
                    }

                    Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_love_msg), Toast.LENGTH_SHORT).show();
                    ivLove.setImageResource(2131231186);
                }
            }
        });

        // Shows the visible playlists in a simple list dialog, each row rendered from the
        // playlist's toString(). Choosing a row adds this track's id to that playlist.
        resultView.findViewById(R.id.view_popup_window_local_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                final ArrayAdapter<Playlist> adapter = new ArrayAdapter<>(
                        activity,
                        R.layout.select_dialog_item_material, Playlist.getVisiblePlaylists(null, activity, false));
                builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The playlist list is fetched again at click time and the index is
                        // checked against its size. A list that shrank since the dialog was built
                        // then leads to no change instead of an out-of-range read.
                        if (Playlist.getVisiblePlaylists(null, activity, false).size() > which) {
                            Playlist playlist = (Playlist) Playlist.getVisiblePlaylists(null, activity, false).get(which);
                            playlist.addSong(query.getId());

                            Toast.makeText(activity, activity.getString(R.string.list_audio_library_popup_add_playlist_msg) + " " + playlist.name, Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                builder.setCancelable(true);
                builder.create().show();
            }
        });

        // Appends the track to the end of the playing queue. The result is a new array one longer
        // than the queue. For example, queue {3, 8, 5} plus id 9 gives {3, 8, 9, ...} in order as
        // {3, 8, 5, 9}. enqueue keeps the current position, so the playing song continues. A null
        // or empty queue shows the fail toast. Exceptions, such as from getService, are swallowed
        // without a toast.
        resultView.findViewById(R.id.view_popup_window_local_add_playling).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    if (mInstance.getQueue() != null
                            && mInstance.getQueue().length > 0) {
                        // The loop copies the queue into slots 0 to length-1 and places the new id
                        // in the final slot.
                        long[] others = new long[mInstance.getQueue().length + 1];
                        for (int i = 0; i < others.length; i++) {
                            if (i < mInstance.getQueue().length) {
                                others[i] =  mInstance.getQueue()[i];
                            } else {
                                others[i] = query.getId();
                            }
                        }
                        mInstance.enqueue(others, mInstance.getQueuePosition());
                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_done), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {}
            }
        });

        // Inserts the track right after the current position. For example, queue {3, 8, 5} with
        // position 1 gives {3, 8, 9, 5}. When the position is the last index, the insert lands at
        // the list's size, which appends. An out-of-range position makes add() throw, and the
        // exception is swallowed.
        resultView.findViewById(R.id.view_popup_window_local_add_playnext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    if (mInstance.getQueue() != null
                            && mInstance.getQueue().length > 0) {
                        // The queue is boxed into an ArrayList because a long[] has no insert. It
                        // is unboxed back into an array for enqueue.
                        ArrayList<Long> list = new ArrayList<>();
                        for (Long it : mInstance.getQueue()) {
                            list.add(it);
                        }
                        list.add(mInstance.getQueuePosition()+1,  query.getId());
                        long[] others = new long[list.size()];
                        for (int i = 0; i < others.length; i++) {
                            others[i] =  list.get(i);
                        }
                        mInstance.enqueue(others, mInstance.getQueuePosition());

                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_done), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {}
            }
        });

        // Opens the details screen with the track id as a long extra named "id".
        resultView.findViewById(R.id.view_popup_window_local_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                Intent intent = new Intent(activity, InformationActivity.class);
                intent.putExtra("id", query.getId());
                activity.startActivity(intent);
            }
        });

        // Setting a ringtone writes system settings, which from API 23 needs the WRITE_SETTINGS
        // grant. Without it the user is offered the system screen for this package. With it the
        // user confirms, the file is copied, the copy is registered in the media store, and it is
        // made the default ringtone.
        resultView.findViewById(R.id.view_popup_window_local_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(activity) == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.request_permission_title));
                    builder.setMessage(
                            activity.getString(R.string.request_permission_msg));
                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The "package:" Uri opens the write-settings page for this
                                    // app directly. Nothing here waits for a result, so the user
                                    // has to start again after granting.
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.ringtone_title));
                    builder.setMessage(
                            activity.getString(R.string.ringtone_msg));
                    builder.setNegativeButton(activity.getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).setPositiveButton(activity.getString(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // The copy goes into a fixed folder under the external
                                        // storage root. mkdirs is called only when the folder is
                                        // missing, and its result is not checked.
                                        File dir = new File(Environment.getExternalStorageDirectory(), "/myRingtonFolder/Audio/");
                                        //chect if this directory exists or not if not exist the create it
                                        if(!dir.exists()){
                                            dir.mkdirs();
                                        }
                                        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myRingtonFolder/Audio/";
                                        // The name is the app name followed by a random int and
                                        // ".mp3". nextInt can be negative, so a name may contain a
                                        // minus sign. Each set gives a new file, so earlier copies
                                        // stay.
                                        File ringtoneFile = new File(path + "/", activity.getString(R.string.app_name) + new Random().nextInt() + ".mp3");

                                        try {
                                            // Copies in 1 KB chunks until read returns -1. Only
                                            // the count actually read is written, so the last,
                                            // shorter chunk is not padded.
                                            byte[] buffer = new byte[1024];
                                            int read;

                                            FileInputStream inputStream = new FileInputStream(new File(query.getData()));
                                            FileOutputStream out = new FileOutputStream(ringtoneFile);
                                            while((read = inputStream.read(buffer)) != -1){
                                                out.write(buffer, 0, read);
                                            }
                                            out.close();
                                        } catch (IOException e) {
                                            // An IOException during the copy removes the partial
                                            // file and ends the handler with no message.
                                            ringtoneFile.delete();
                                            return;
                                        }

                                        // The inserted row describes the copy, not the source. It
                                        // sets the copy's path, the track's title and artist, the
                                        // codec as the MIME type, and the copy's size after
                                        // writing. The flags mark it usable as a ringtone and a
                                        // notification sound, but not as an alarm or music.
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                                        values.put(MediaStore.MediaColumns.TITLE, query.getDisplayName());
                                        values.put(MediaStore.MediaColumns.MIME_TYPE, query.getCodec());
                                        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                                        values.put(MediaStore.Audio.Media.ARTIST, query.getArtist());
                                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                        values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                        //Insert it into the database
                                        Uri uri = MediaStore.Audio.Media.getContentUriForPath(query.getData());
                                        // getContentUriForPath chooses the internal or external
                                        // audio table by the source file's path, and the copy's
                                        // row is inserted there. A null newUri makes the next
                                        // block throw, which is caught and logged.
                                        Uri newUri = activity.getContentResolver().insert(uri, values);
                                        try {
                                            // The default ringtone is set twice: through
                                            // RingtoneManager and by writing
                                            // Settings.System.RINGTONE directly. Both need the
                                            // write-settings grant checked above. The success
                                            // toast shows only if both calls complete.
                                            RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager
                                                    .TYPE_RINGTONE, newUri);
                                            Settings.System.putString(activity.getContentResolver(), Settings.System.RINGTONE, newUri.toString());

                                            Toast.makeText(activity, activity.getString(R.string.ringtone_successful), Toast.LENGTH_SHORT).show();

                                        } catch (Throwable t) {
                                            ((Logger) null).error("error set ring tone: " + t.getMessage());
                                        }

                                    } catch (Exception e) {}
                                }
                            }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        // Shares only when the file still exists on disk. The stream is the audio table's content
        // Uri for the track id, and the MIME type is guessed from the file name. A missing file or
        // any failure ends the handler silently.
        resultView.findViewById(R.id.view_popup_window_local_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (currentPopup != null) {
                        currentPopup.dismiss();
                    }
                    File tmpFile = new File(query.getData());
                    if (tmpFile.exists()) {
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, query.getId());
                        builder.setStream(uri);
                        builder.setType(URLConnection.guessContentTypeFromName(tmpFile.getName()));
                        builder.startChooser();
                    }
                } catch (Exception e) {}
            }
        });

        // With hasDelete true the caller takes over and no dialog is shown here. Otherwise the
        // built-in confirm removes the media row, the file and the in-memory entry.
        resultView.findViewById(R.id.view_popup_window_local_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                if (hasDelete) {
                    if (callback != null) {
                        callback.onDeleteClicked();
                    }
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
                    builder.setMessage(
                            activity.getString(R.string.delete_dialog_confirm_msg));
                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // xoa db media
                                    try {
                                        // The media-store row is removed first. A failure is
                                        // logged but does not stop the file delete.
                                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, query.getId());
                                        activity.getContentResolver().delete(uri, null, null);
                                    } catch (Exception e) {
                                        Logger.error("delete", e);
                                    }

                                    // xoa file
                                    try {
                                        File tmpFile = new File(query.getData());
                                        if (tmpFile.exists()) {
                                            tmpFile.getCanonicalFile().delete();
                                        }
                                        if (tmpFile.exists()) {
                                            tmpFile.delete();
                                        }
                                    } catch (Exception e) {}

                                    // After the file step, the track is removed through
                                    // DataHolderNew. Then the caller is told, and only after that
                                    // is the data-regeneration event posted.
                                    DataHolderNew.delete(query);

                                    if (callback != null) {
                                        callback.onDeleted();
                                    }

                                    EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));
                                }
                            }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_local_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        // Opens the list screen with type 1 and the track's parent directory as the name. The
        // getService() result is not used, and any exception from it ends the handler before the
        // launch.
        resultView.findViewById(R.id.view_popup_window_local_go_to_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    PlayerManager.ServiceHolder.getService();
                    Intent localIntent = new Intent(activity, ListMusicActivity.class);
                    localIntent.putExtra("type", 1);
                    localIntent.putExtra("name", new File(query.getData()).getParent());
                    activity.startActivity(localIntent);
                } catch (Exception e) {}
            }
        });

        // Same pattern as the folder row, but with type 3 and the track's album name. A null or
        // empty album is passed as it is.
        resultView.findViewById(R.id.view_popup_window_local_go_to_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    PlayerManager.ServiceHolder.getService();
                    Intent intent = new Intent(activity, ListMusicActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("name", query.getAlbum());
                    activity.startActivity(intent);
                } catch (Exception e) {}
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Menu for one history entry. Delete removes that entry through the history DAO right away,
     * with no confirmation. Delete-all asks first and then clears the whole history table.
     */
    public static void showHistoryMenu(Activity activity, HistoryItem query, View view, HistoryCallback callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_history, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_history_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_history_delete_all_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_history_tvName)).setTextColor(color);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_history_delete_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_history_delete_all_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_history_tvClose)).setTextColor(color);

        resultView.findViewById(R.id.view_popup_window_history_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_history_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_history_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_history_tvName)).setText(query.getTitle());

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_history_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) currentPopup.dismiss();

                // The delete runs on the calling thread before the callback, so the caller can
                // reload and no longer see the entry.
                application.database.getHistoryDao().delete(query);

                if (callback != null) {
                    callback.onDeleted();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_history_delete_all).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
                builder.setMessage(
                        activity.getString(R.string.delete_dialog_confirm_msg));
                builder.setNegativeButton("No",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            // Clears through the DAO and then calls onAllDeleted. No
                            // data-regeneration event is posted for history changes.
                            public void onClick(DialogInterface dialog, int which) {
                                // clear all
                                application.database.getHistoryDao().clear();

                                if (callback != null) {
                                    callback.onAllDeleted();
                                }
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        resultView.findViewById(R.id.view_popup_window_history_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Menu for a group of songs, where the limit chooses the kind of group (see the idFav note
     * below). Its rows are the favorite toggle, play the group, append it to the queue, add it to
     * or create a playlist, artwork (artist and album groups only), share all songs, and delete
     * all songs. With onlyLove true, the love row is hidden.
     */
    public static void buildGroupMenu(boolean onlyLove, Activity activity, app.playlist.Playlist query, View view, ItemCallback callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_item234, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_love_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_play_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_add_playing_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_add_playlist_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_create_playlist_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_artwork_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_share_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_item234_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_tvName)).setTextColor(color);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_love_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_play_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_add_playing_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_add_playlist_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_create_playlist_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_artwork_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_share_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_delete_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_item234_tvClose)).setTextColor(color);

        resultView.findViewById(R.id.view_popup_window_item234_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_item234_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_item234_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        // xử lý ảnh cho artist, album
        if (query.getLimit() == 2 || query.getLimit() == 3) {
            // The artwork row is shown only for limits 2 and 3, with key "artist_"+name or
            // "album_"+name. For example, artist "Adele" gives key "artist_Adele" and title
            // "artist Adele", which matches the reset file ext_artist_Adele.png.
            resultView.findViewById(R.id.view_popup_window_item234_artwork).setVisibility(View.VISIBLE);
            resultView.findViewById(R.id.view_popup_window_item234_artwork).setOnClickListener(v -> {
                if (query.getLimit() == 2) {
                    showArtworkMenu(activity, "artist_" + query.getName(), "artist " + query.getName(), view, callback);
                    return;
                }

                if (query.getLimit() == 3) {
                    showArtworkMenu(activity, "album_" + query.getName(), "album " + query.getName(), view, callback);
                }
            });
        } else {
            resultView.findViewById(R.id.view_popup_window_item234_artwork).setVisibility(View.GONE);
        }

        // Shares every song in the group as audio-table content Uris in one ACTION_SEND_MULTIPLE
        // intent with a wildcard type. No chooser is used, and failures are swallowed.
        resultView.findViewById(R.id.view_popup_window_item234_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    Intent shareIntent = new Intent();
                    shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Here are some files." );
                    shareIntent.setType("*/*");

                    ArrayList<Uri> filesToSend = new ArrayList<Uri>();
                    for (AudioData it : query.getSongs()) {
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getId());
                        filesToSend.add(uri);
                    }

                    shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);

                    activity.startActivity(shareIntent);
                } catch (Exception e) {}
            }
        });

        final TextView tvName = resultView.findViewById(R.id.view_popup_window_item234_tvName);
        final LinearLayout llLove = resultView.findViewById(R.id.view_popup_window_item234_love);
        final ImageView ivLove = resultView.findViewById(R.id.view_popup_window_item234_love_iv);

        // The group's limit picks the id of its favorites playlist. Limit 1 (folder) gives -3,
        // limit 2 (artist) gives -1, and any other limit gives -2 (album). For example, an artist
        // group looks for the playlist whose getId() is -1.
        long idFav = -1;

        // set ban dau la favorite
        if (query.getLimit() == 1) {
            idFav = -3;
        } else if (query.getLimit() == 2) {
            idFav = -1;
        } else {
            idFav = -2;
        }

        // lay palylist favorite
        Playlist favorite = null;
        // Scans the loaded playlists for the favorite id and takes the first match. When none
        // matches, favorite stays null and the love row is hidden below.
        for (Playlist it : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
            if (it.getId() == idFav) {
                favorite = it;
                break;
            }
        }

        // The love row shows only when the favorite playlist exists and onlyLove is false. Its
        // first icon comes from whether the group's name is already an extra item of that
        // playlist.
        if (favorite != null && !onlyLove) {
            if (favorite.hasExtItem(activity, query.getName())) {
                ivLove.setImageResource(2131231186);
            } else {
                ivLove.setImageResource(R.drawable.ic_favorite_border_black_48dp);
            }

            llLove.setVisibility(View.VISIBLE);
            // The handler works out idFav and the favorite playlist again at tap time with the
            // same mapping, instead of reusing the values from when the menu opened. The menu
            // stays open so the icon change is seen.
            llLove.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    long idFav = -1;

                    // set ban dau la favorite
                    if (query.getLimit() == 1) {
                        idFav = -3;
                    } else if (query.getLimit() == 2) {
                        idFav = -1;
                    } else {
                        idFav = -2;
                    }

                    Playlist favorite = null;
                    for (Playlist it : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
                        if (it.getId() == idFav) {
                            favorite = it;
                            break;
                        }
                    }

                    // Toggles the group's name in the favorite playlist. The icon is changed
                    // before the stored list, and the toast text depends on idFav.
                    // onFavoriteChanged runs after an add or a remove, but not when the favorite
                    // playlist is not found.
                    if (favorite != null) {
                        if (favorite.hasExtItem(activity, query.getName())) {
                            // remove
                            ivLove.setImageResource(R.drawable.ic_favorite_border_black_48dp);
                            favorite.removeExtItem(activity, query.getName());

                            // ví dụ: Remove from favorite Artist.
                            if (idFav == -1) { // artist
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_remove_artist), Toast.LENGTH_SHORT).show();
                            } else if (idFav == -2) { // album
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_remove_album), Toast.LENGTH_SHORT).show();
                            } else { // folder
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_remove_folder), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // add
                            ivLove.setImageResource(2131231186);
                            favorite.addExtItem(activity, query.getName());

                            // ví dụ: [ Added to Favorite Artists ].
                            if (idFav == -1) { // artist
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_add_artist), Toast.LENGTH_SHORT).show();
                            } else if (idFav == -2) { // album
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_add_album), Toast.LENGTH_SHORT).show();
                            } else { // folder
                                Toast.makeText(activity, activity.getString(R.string.list_item234_popup_love_msg_add_folder), Toast.LENGTH_SHORT).show();
                            }
                        }

                        if (callback != null) {
                            callback.onFavoriteChanged();
                        }
                    }
                }
            });
        } else {
            llLove.setVisibility(View.GONE);
        }

        tvName.setText(query.getName());

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        // Plays the group from its first song and then saves the group as the last source: its
        // limit as the folder id, its name as the path and the first song's id. With no songs,
        // reading lg[0] throws after openQueue has run, and the settings keep their old values.
        resultView.findViewById(R.id.view_popup_window_item234_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();

                    // Copies the group's song ids in list order. Their order in the queue matches
                    // the order shown for the group.
                    long[] lg = new long[query.getSongs().size()];
                    for (int i = 0; i < lg.length; i++) {
                        lg[i] = query.getSongs().get(i).getId();
                    }

                    mInstance.openQueue(lg, 0);
                    AppSettings inst = AppSettings.getInstance(application.database.getSettingDao());
                    inst.setLastFolderId(query.getLimit());
                    inst.setFolderPath(query.getName());
                    inst.setLastAudioId(lg[0]);
                } catch (Exception e) {}
            }
        });

        // Appends the group to the end of the current queue. For example, queue {3, 8} and group
        // songs {11, 12} give {3, 8, 11, 12}. The current position is kept. A null queue throws
        // here, and the tap ends silently with no toast.
        resultView.findViewById(R.id.view_popup_window_item234_add_playing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();

                    long[] lg = new long[query.getSongs().size() + mInstance.getQueue().length];
                    for (int i = 0; i < lg.length; i++) {
                        if (i < mInstance.getQueue().length) {
                            lg[i] = mInstance.getQueue()[i];
                        } else {
                            // Indices past the old queue length are shifted back by that length.
                            // This maps slot 2 to the group's song 0 in the example above.
                            lg[i] = query.getSongs().get(i-mInstance.getQueue().length).getId();
                        }
                    }

                    mInstance.enqueue(lg, mInstance.getQueuePosition());

                    Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_done), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {}
            }
        });

        // The add-to-playlist row is handled by AddToPlaylistClick, which is given the activity
        // and the group.
        resultView.findViewById(R.id.view_popup_window_item234_add_playlist).setOnClickListener(new AddToPlaylistClick(activity, query));

        // Creates a new playlist from the group's songs through the same name dialog used for the
        // player's queue.
        resultView.findViewById(R.id.view_popup_window_item234_create_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                showCreatePlaylistDialog(activity, query.getSongs());
            }
        });

        // After confirmation, every song in the group loses its media row and then its file.
        // Failures are ignored one song at a time, so one failure does not stop the rest. Then the
        // group is removed through DataHolderNew, the event is posted, and onItemDeleted runs
        // last.
        resultView.findViewById(R.id.view_popup_window_item234_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
                builder.setMessage(activity.getString(R.string.delete_dialog_confirm_msg));
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                for (AudioData it : query.getSongs()) {
                                    // xóa db media
                                    try {
                                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, it.getId());
                                        activity.getContentResolver().delete(uri, null, null);
                                    } catch (Exception e) {}

                                    // xóa file
                                    try {
                                        File tmpFile = new File(it.getData());
                                        if (tmpFile.exists()) {
                                            tmpFile.getCanonicalFile().delete();
                                        }
                                        if (tmpFile.exists()) {
                                            tmpFile.delete();
                                        }
                                    } catch (Exception e) {}
                                }

                                DataHolderNew.delete(query);

                                EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));

                                if (callback != null) {
                                    callback.onItemDeleted();
                                }
                            }
                        }).setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        resultView.findViewById(R.id.view_popup_window_item234_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Menu for a playlist. Favorite artist, album and folder playlists, with id -1, -2 and -3,
     * are expanded into songs through DataHolderNew. Other playlists use their saved song ids.
     */
    public static void showPlaylistMenu(boolean dontShowRename, Activity activity, Playlist query, View view, PlaylistCallback callback) {
        // Replaces a showing menu the same way as the other menu builders before inflating the
        // playlist layout.
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resultView = inflater.inflate(R.layout.view_popup_window_playlist, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_playlist_play_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_playlist_add_playing_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_playlist_add_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_playlist_rename_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_playlist_delete_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_tvName)).setTextColor(color);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_play_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_add_playing_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_add_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_rename_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_delete_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_playlist_ivClose)).setTextColor(color);

        resultView.findViewById(R.id.view_popup_window_playlist_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_playlist_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_playlist_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        // The add row's label starts as the generic text. The id check below replaces it for the
        // three favorite playlists.
        final TextView tv = resultView.findViewById(R.id.view_popup_window_playlist_add_tv);
        final LinearLayout llRename = resultView.findViewById(R.id.view_popup_window_playlist_rename);
        final LinearLayout llDelete = resultView.findViewById(R.id.view_popup_window_playlist_delete);
        tv.setText(activity.getString(R.string.list_playlist_popup_add));

        // Playlists with id 1 or a favorite id of -1, -2 or -3 cannot be renamed or deleted from
        // this menu. The three favorite ids also relabel the add row for artists, albums or
        // folders.
        if (query.getId() == 1 || query.getId() == -1 || query.getId() == -2 || query.getId() == -3) {
            llRename.setVisibility(View.GONE);
            llDelete.setVisibility(View.GONE);

            if (query.getId() == -1) {
                tv.setText(activity.getString(R.string.list_playlist_popup_add_artist));
            } else if (query.getId() == -2) {
                tv.setText(activity.getString(R.string.list_playlist_popup_add_album));
            } else if (query.getId() == -3) {
                tv.setText(activity.getString(R.string.list_playlist_popup_add_folder));
            }
        } else {
            llRename.setVisibility(View.VISIBLE);
            llDelete.setVisibility(View.VISIBLE);
        }

        // This flag hides rename even for ordinary playlists. Delete keeps whatever visibility the
        // id check gave it.
        if (dontShowRename) {
            llRename.setVisibility(View.GONE);
        }

        // Plays the playlist from index 0. For favorite playlists the songs are built at tap time.
        // For the others the saved song ids are used.
        resultView.findViewById(R.id.view_popup_window_playlist_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();

                    if (query.getId() == -1 || query.getId() == -2 || query.getId() == -3) {
                        // The favorite playlist stores names of artists, albums or folders rather
                        // than songs. Every map entry whose key is in this list adds its songs,
                        // and names with no entry add nothing.
                        ArrayList<String> list = query.getExtItemNames(activity);

                        HashMap<String, ArrayList<AudioData>> map;
                        if (query.getId() == -1) {
                            map = DataHolderNew.getListMusicByArtist();
                        } else if (query.getId() == -2) {
                            map = DataHolderNew.getListMusicByAlbum();
                        } else {
                            map = DataHolderNew.getListMusicByFolder();
                        }

                        ArrayList<AudioData> concat = new ArrayList<>();
                        // The HashMap does not fix the order of its entries, so the order of
                        // groups in the queue can differ from the favorites list. For example,
                        // with favorites ["A", "B"], A→[1, 2] and B→[5], the queue can be {5, 1,
                        // 2}. Songs keep their order within each group.
                        for (Map.Entry<String, ArrayList<AudioData>> it : map.entrySet()) {
                            if (list.contains(it.getKey())) {
                                concat.addAll(it.getValue());
                            }
                        }

                        long[] lg = new long[concat.size()];
                        for (int i = 0; i < lg.length; i++) {
                            lg[i] = concat.get(i).getId();
                        }

                        mInstance.openQueue(lg, 0);
                    } else {
                        mInstance.openQueue(query.getSongIds(), 0);
                    }

                    AppSettings inst = AppSettings.getInstance(application.database.getSettingDao());
                    // Playing a playlist records folder id 0 and the playlist's id, as text, as
                    // the folder path. The group menu instead records the group's limit and name.
                    inst.setLastFolderId(0L);
                    inst.setFolderPath("" + query.getId());
                    // The last audio id always comes from getSongIds(), also for favorite
                    // playlists whose queue was built from names. An empty array throws here after
                    // the folder id and path were already saved, and the exception is swallowed.
                    inst.setLastAudioId(query.getSongIds()[0]);
                } catch (Exception e) {}
            }
        });

        // Appends the playlist to the end of a non-empty queue and keeps the current position.
        // Favorite playlists expand names the same way as the play row. For example, queue {3, 8}
        // and playlist {11} give {3, 8, 11}. An empty or null queue gives the fail toast.
        resultView.findViewById(R.id.view_popup_window_playlist_add_playing).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    if (mInstance.getQueue() != null
                            && mInstance.getQueue().length > 0) {

                        if (query.getId() == -1 || query.getId() == -2 || query.getId() == -3) {
                            ArrayList<String> list = query.getExtItemNames(activity);

                            HashMap<String, ArrayList<AudioData>> map;
                            if (query.getId() == -1) {
                                map = DataHolderNew.getListMusicByArtist();
                            } else if (query.getId() == -2) {
                                map = DataHolderNew.getListMusicByAlbum();
                            } else {
                                map = DataHolderNew.getListMusicByFolder();
                            }

                            ArrayList<AudioData> concat = new ArrayList<>();
                            for (Map.Entry<String, ArrayList<AudioData>> it : map.entrySet()) {
                                if (list.contains(it.getKey())) {
                                    concat.addAll(it.getValue());
                                }
                            }

                            long[] lg = new long[concat.size() + mInstance.getQueue().length];
                            for (int i = 0; i < lg.length; i++) {
                                if (i < mInstance.getQueue().length) {
                                    lg[i] = mInstance.getQueue()[i];
                                } else {
                                    lg[i] = concat.get(i-mInstance.getQueue().length).getId();
                                }
                            }

                            mInstance.enqueue(lg, mInstance.getQueuePosition());
                        } else {
                            long[] lg = new long[query.getSongIds().length + mInstance.getQueue().length];
                            for (int i = 0; i < lg.length; i++) {
                                if (i < mInstance.getQueue().length) {
                                    lg[i] = mInstance.getQueue()[i];
                                } else {
                                    lg[i] = query.getSongIds()[i-mInstance.getQueue().length];
                                }
                            }

                            mInstance.enqueue(lg, mInstance.getQueuePosition());
                        }

                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_done), Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(activity, activity.getString(R.string.popup_window_toast_add_playing_list_fail), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    ((Logger) null).error("error add playing list: " + e.getMessage());
                }
            }
        });

        // The add row only passes the playlist's id to the caller, which chooses and adds the
        // songs. Without a callback, the tap just closes the menu.
        resultView.findViewById(R.id.view_popup_window_playlist_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                if (callback != null) {
                    callback.onSongAdded(query.id);
                }
            }
        });

        // Renaming is done by the caller. This menu only closes and signals it.
        llRename.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                if (callback != null) {
                    callback.onPlaylistRenamed();
                }
            }
        });

        // The menu is dismissed before the confirm dialog opens, so the dialog does not appear
        // over a closing popup.
        llDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                confirmDeletePlaylist(query, activity, callback);
            }
        });

        final TextView tvName = resultView.findViewById(R.id.view_popup_window_playlist_tvName);
        tvName.setText(query.name);

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_playlist_ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Offers reset, pick from the internet, or pick a local image for the artwork named by key,
     * with query as the search title. The pick rows store key in BaseActivity.imageName and start
     * an activity for a result. callback is an Object so both LocalCallback and ItemCallback
     * callers can use this menu.
     */
    public static void showArtworkMenu(Activity activity, final String key, String query, View view, Object callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        LayoutInflater inflater = activity.getLayoutInflater();
        View resultView = inflater.inflate(R.layout.view_popup_window_artwork, null);

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_artwork_tvTitle)).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_artwork_reset_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_artwork_internet_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_artwork_local_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_artwork_tvClose)).setTextColor(ContextCompat.getColor(activity, R.color.colorAccent));

        resultView.findViewById(R.id.view_popup_window_artwork_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_artwork_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));
        resultView.findViewById(R.id.view_popup_window_artwork_line1).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_artwork_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_artwork_reset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                // Reset deletes filesDir/img/ext_<key>.png. For example, key "42" gives
                // .../img/ext_42.png. A missing file makes delete() return false, and that result
                // is ignored, so reset still tells the callback.
                File toRemove = new File(activity.getFilesDir().getPath() + "/img/ext_" + key + ".png");
                toRemove.delete();

                // The two interface checks are separate, so an object that implements both gets
                // both calls. A callback of any other type is ignored.
                if (callback != null) {
                    if (callback instanceof LocalCallback) {
                        ((LocalCallback) callback).onArtworkChanged();
                    }
                    if (callback instanceof ItemCallback) {
                        ((ItemCallback) callback).onArtworkReset();
                    }
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_artwork_internet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                // The key is stored before the picker starts. The activity's result handling has
                // no other link to which item the chosen image is for.
                BaseActivity.imageName = key;

                Intent intent = new Intent(activity, PickFromInternetArtwork.class);
                intent.putExtra("q", query);
                activity.startActivityForResult(intent, BaseActivity.requestPickBase64);
            }
        });

        resultView.findViewById(R.id.view_popup_window_artwork_local).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                BaseActivity.imageName = key;

                // Asks any app that can return an image for content, through a chooser titled
                // "Select Picture", with the image request code.
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                activity.startActivityForResult(Intent.createChooser(intent, "Select Picture"), BaseActivity.requestPickImage);
            }
        });

        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }

    /**
     * Asks for confirmation, then deletes the playlist row, removes the playlist from the loaded
     * list, calls the callback, and posts the data event, in that order. Back and outside taps do
     * not cancel the dialog.
     */
    private static void confirmDeletePlaylist(final Playlist playlist, final Activity activity, final PlaylistCallback callback) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(activity.getString(R.string.delete_dialog_confirm_title));
        builder.setMessage(
                activity.getString(R.string.delete_dialog_confirm_msg));
        builder.setNegativeButton("No",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {}
                }).setPositiveButton("Yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        App application = (App) activity.getApplication();
                        // The database row goes first. Then the in-memory list is searched by id
                        // rather than by object identity, because the passed playlist may be a
                        // different instance from the one in the list.
                        application.database.getFavoriteDao().delete(playlist);

                        for (Playlist it3 : Playlist.loadPlaylists(application.database.getFavoriteDao(), activity)) {
                            if (it3.getId() == playlist.getId()) {
                                // Breaking right after remove is required. Going on with the
                                // for-each after changing the list it walks would throw
                                // ConcurrentModificationException on the standard Java lists. Only
                                // the first playlist with the same id is removed.
                                Playlist.loadPlaylists(application.database.getFavoriteDao(), activity).remove(it3);
                                break;
                            }
                        }

                        if (callback != null) {
                            callback.onDeleted();
                        }
                        EventBus.getDefault().post(new ArtworkInfo("action_gen_new_data"));
                    }
                });
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Menu for the track now playing. Artwork and share read application.currentAudio. Go to
     * folder, go to album, information and ringtone use the service's current audio id and look
     * the track up in DataHolderNew. The other rows are the sleep timer, saving the queue as a
     * playlist, and drive mode.
     */
    public static void showPlayerMenu(Activity activity, View view, LocalCallback callback) {
        if (currentPopup != null && currentPopup.isShowing()) {
            currentPopup.dismiss();
            currentPopup = null;
        }

        final App application = (App) activity.getApplication();

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View resultView = inflater.inflate(R.layout.view_popup_window_player, null);

        int color = ContextCompat.getColor(activity, R.color.colorAccent);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_timer_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_playlist_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_drive_mode_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_go_to_folder_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_go_to_album_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_artwork_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_information_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_share_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);
        ((ImageView) resultView.findViewById(R.id.view_popup_window_player_ringtone_iv)).setColorFilter(color, PorterDuff.Mode.SRC_IN);

        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_timer_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_playlist_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_drive_mode_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_go_to_folder_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_go_to_album_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_artwork_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_information_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_share_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_ringtone_tv)).setTextColor(Color.WHITE);
        ((TextViewExt) resultView.findViewById(R.id.view_popup_window_player_tvClose)).setTextColor(color);

        resultView.findViewById(R.id.view_popup_window_player_content).setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundV2));

        resultView.findViewById(R.id.view_popup_window_player_line0).setBackgroundColor(ContextCompat.getColor(activity, R.color.white10));

        // Opens the artwork menu for the current track with the same key and title rules as the
        // song menu. A null currentAudio throws, and the error is logged instead of opening the
        // menu.
        resultView.findViewById(R.id.view_popup_window_player_artwork).setOnClickListener(v -> {
            try {
                String key = application.currentAudio.getAlbum();
                if (TextUtils.isEmpty(application.currentAudio.getAlbum())) {
                    key = application.currentAudio.getDisplayName();
                }
                showArtworkMenu(activity, "" + application.currentAudio.getId(), "album "+key, view, callback);
            } catch (Exception e) {
                Logger.error("artwork", e);
            }
        });

        resultView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        resultView.findViewById(R.id.view_popup_window_player_timer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                // The menu is dismissed first and the sleep timer dialog is handed to
                // SleepTimerDialogs.
                SleepTimerDialogs.showAlarmDialog(activity);
            }
        });

        resultView.findViewById(R.id.view_popup_window_player_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (currentPopup != null) {
                        currentPopup.dismiss();
                    }
                    // Shares the current track only when its file exists, using the audio-table
                    // content Uri and a MIME type guessed from the file name. Failures end the
                    // handler silently.
                    File tmpFile = new File(application.currentAudio.getData());
                    if (tmpFile.exists()) {
                        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
                        Uri uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, application.currentAudio.getId());
                        builder.setStream(uri);
                        builder.setType(URLConnection.guessContentTypeFromName(tmpFile.getName()));
                        builder.startChooser();
                    }
                } catch (Exception e) {}
            }
        });

        // Turns the current queue into a new playlist through the name dialog. Each queue id is
        // looked up by a linear scan of listMusicAllSorted, and the first match is taken. Ids with
        // no match are skipped, so the order follows the queue. For example, queue {4, 7, 2} with
        // 7 not in the library gives [4, 2].
        resultView.findViewById(R.id.view_popup_window_player_playlist).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();

                    ArrayList<AudioData> listAudio = new ArrayList<>();
                    for (long it : mInstance.getQueue()) {
                        for (AudioData it2 : DataHolderNew.listMusicAllSorted) {
                            if (it2.getId() == it) {
                                listAudio.add(it2);
                                break;
                            }
                        }
                    }
                    showCreatePlaylistDialog(activity, listAudio);
                } catch (Exception e) {}
            }
        });

        resultView.findViewById(R.id.view_popup_window_player_drive_mode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                Intent intent = new Intent(activity, DriveModeActivity.class);
                activity.startActivity(intent);
            }
        });

        resultView.findViewById(R.id.view_popup_window_player_tvClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
            }
        });

        // The current audio id is looked up in the id map. If there is no entry, the null result
        // throws and the list screen is not opened. Otherwise it opens with type 1 and the track's
        // parent directory.
        resultView.findViewById(R.id.view_popup_window_player_go_to_folder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    Intent localIntent = new Intent(activity, ListMusicActivity.class);
                    localIntent.putExtra("type", 1);
                    localIntent.putExtra("name", new File(DataHolderNew.getListMusicById().get(mInstance.getAudioId()).getData()).getParent());
                    activity.startActivity(localIntent);
                } catch (Exception e) {}
            }
        });

        // Same lookup as the folder row, but it opens the list screen with type 3 and the track's
        // album.
        resultView.findViewById(R.id.view_popup_window_player_go_to_album).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    Intent intent = new Intent(activity, ListMusicActivity.class);
                    intent.putExtra("type", 3);
                    intent.putExtra("name", DataHolderNew.getListMusicById().get(mInstance.getAudioId()).getAlbum());
                    activity.startActivity(intent);
                } catch (Exception e) {}
            }
        });

        // Passes the service's current audio id as the "id" extra. If the service is not
        // available, the exception is swallowed and nothing opens.
        resultView.findViewById(R.id.view_popup_window_player_information).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }
                try {
                    MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                    Intent intent = new Intent(activity, InformationActivity.class);
                    intent.putExtra("id", mInstance.getAudioId());
                    activity.startActivity(intent);
                } catch (Exception e) {}
            }
        });

        // Ringtone for the current track with the same permission gate as the song menu. The track
        // is looked up when the row is tapped, before the dialog, so the track current at tap time
        // is copied even if playback moves on.
        resultView.findViewById(R.id.view_popup_window_player_ringtone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentPopup != null) {
                    currentPopup.dismiss();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Settings.System.canWrite(activity) == false) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setTitle(activity.getString(R.string.request_permission_title));
                    builder.setMessage(
                            activity.getString(R.string.request_permission_msg));
                    builder.setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {}
                            }).setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                                            Uri.parse("package:" + activity.getPackageName()));
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    activity.startActivity(intent);
                                }
                            }).setCancelable(false);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                } else {
                    try {
                        MediaPlaybackService mInstance = PlayerManager.ServiceHolder.getService();
                        final AudioData audio = DataHolderNew.getListMusicById().get(mInstance.getAudioId());

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(activity.getString(R.string.ringtone_title));
                        builder.setMessage(
                                activity.getString(R.string.ringtone_msg));
                        builder.setNegativeButton(activity.getString(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {}
                                }).setPositiveButton(activity.getString(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        try {

                                            // Unlike the song menu, the copy goes into a subfolder
                                            // named after the app under the ringtone folder, and
                                            // the file name is just a random int plus ".mp3".
                                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/myRingtonFolder/Audio/" + activity.getString(R.string.app_name) + "/";

                                            File dir = new File(path);
                                            //chect if this directory exists or not if not exist the create it
                                            if(!dir.exists()){
                                                dir.mkdirs();
                                            }

                                            File ringtoneFile = new File(path, new Random().nextInt() + ".mp3");

                                            try {
                                                byte[] buffer = new byte[1024];
                                                int read;

                                                FileInputStream inputStream = new FileInputStream(new File(audio.getData()));
                                                FileOutputStream out = new FileOutputStream(ringtoneFile);
                                                while((read = inputStream.read(buffer)) != -1){
                                                    out.write(buffer, 0, read);
                                                }
                                                out.close();
                                            } catch (Exception e) {
                                                // This copy catches any Exception, not only
                                                // IOException. It deletes the partial file and
                                                // returns with no message.
                                                ringtoneFile.delete();
                                                return;
                                            }

                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                                            values.put(MediaStore.MediaColumns.TITLE, audio.getDisplayName());
                                            values.put(MediaStore.MediaColumns.MIME_TYPE, audio.getCodec());
                                            values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                                            values.put(MediaStore.Audio.Media.ARTIST, audio.getArtist());
                                            values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                                            values.put(MediaStore.Audio.Media.IS_ALARM, false);
                                            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
                                            //Insert it into the database
                                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(audio.getData());
                                            // The row describing the copy is inserted into the
                                            // table chosen from the source path. Then both
                                            // ringtone settings are written in the block below,
                                            // with the same outcome as in the song menu.
                                            Uri newUri = activity.getContentResolver().insert(uri, values);
                                            try {
                                                RingtoneManager.setActualDefaultRingtoneUri(activity, RingtoneManager
                                                        .TYPE_RINGTONE, newUri);
                                                Settings.System.putString(activity.getContentResolver(), Settings.System.RINGTONE, newUri.toString());

                                                Toast.makeText(activity, activity.getString(R.string.ringtone_successful), Toast.LENGTH_SHORT).show();

                                            } catch (Throwable t) {
                                                ((Logger) null).error("error set ring tone: " + t.getMessage());
                                            }
                                        } catch (Exception e) {
                                            // An outer failure, such as a null audio from the id
                                            // lookup, is logged, and no ringtone change or toast
                                            // happens.
                                            Logger.error("rington", e);
                                        }
                                    }
                                }).setCancelable(false);
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    } catch (Exception e) {}
                }
            }
        });

        // Built and shown like the other menus. The dismiss listener and the open event keep the
        // open and close events paired.
        currentPopup = new PopupWindow(resultView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        currentPopup.setAnimationStyle(R.style.PopupWindowAnimation);
        currentPopup.showAtLocation(view, Gravity.CENTER, 0, 0);
        currentPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                EventBus.getDefault().post(new ArtworkInfo("action_list_file_close_popup"));
            }
        });

        EventBus.getDefault().post(new ArtworkInfo("action_list_file_open_popup"));
    }
}
