/*
 * Reads the device media store and keeps it in step with files on disk. Track loading queries
 * audio rows, then applies locally edited title, artist and album values from JSON files. The
 * album and artist loaders build id-keyed lookup maps that callers can join with tracks by albumId
 * and artistId. File changes are mirrored in two ways: a path's row is deleted from whichever
 * table holds it, and the media scanner is asked to index new paths. Sdcard-style paths are first
 * rebased onto the current external storage root.
 */
package com.ixvodex.media.media

import android.content.ContentUris
import android.content.Context
import android.content.CursorLoader
import android.database.Cursor
import android.media.MediaScannerConnection
import android.media.MediaScannerConnection.OnScanCompletedListener
import android.net.Uri
import android.os.Environment
import android.provider.BaseColumns
import android.provider.MediaStore.Audio
import android.provider.MediaStore.Audio.AlbumColumns
import android.provider.MediaStore.Audio.Albums
import android.provider.MediaStore.Audio.ArtistColumns
import android.provider.MediaStore.Audio.Artists
import android.provider.MediaStore.Audio.AudioColumns
import android.provider.MediaStore.Audio.Media
import android.provider.MediaStore.Images
import android.provider.MediaStore.Video
import app.concurrent.FileUtils
import app.playlist.TrackInfo
import app.text.StringUtils
import com.google.gson.Gson
import com.redplayer.redmusicplayer.musicplayer.R
import java.io.File
import java.io.IOException

/**
 * 1.load all audios
 * 2.get all info album id
 * 3 .get all artist id
 */
object MediaUtils {
    /**
     * Blocks the caller while the query runs, because loadInBackground executes it on the current
     * thread. Returns an empty list when the cursor is null.
     */
    fun getAllMusic(context: Context): ArrayList<AudioData> {
        val data: ArrayList<AudioData> = ArrayList<AudioData>()
        val proj: Array<String> = arrayOf<String>(
            AudioColumns._ID,
            AudioColumns.DATA,
            AudioColumns.DATE_ADDED,
            AudioColumns.DISPLAY_NAME,
            AudioColumns.SIZE,
            AudioColumns.DURATION,
            AudioColumns.ALBUM_ID,
            AudioColumns.ARTIST_ID,
            AudioColumns.TITLE,
            AudioColumns.MIME_TYPE
        )
        // Results are sorted by title, and the selection keeps only tracks of at least 30000 ms
        // (30 seconds).
        val sortOrder: String = AudioColumns.TITLE + " ASC"
        val selection = "duration >= 30000"
        val cursorLoader: CursorLoader = CursorLoader(
            context,
            Media.EXTERNAL_CONTENT_URI,
            proj,
            selection,
            null,
            sortOrder
        )
        val cursor: Cursor? = cursorLoader.loadInBackground()
        if (cursor != null) {
            while (cursor.moveToNext()) {
                val itemData: AudioData = AudioData()
                // Cursor indices follow the proj order: 0 id, 1 path, 2 date added, 4 size, 5
                // duration, 6 album, 7 artist, 8 title, 9 MIME type. Index 3 is used only as a
                // fallback name.
                itemData.id = cursor.getLong(0)
                itemData.data = cursor.getString(1)
                itemData.dateAdd = cursor.getLong(2)
                itemData.size = cursor.getInt(4)
                itemData.duration = cursor.getInt(5)
                itemData.albumId = cursor.getLong(6)
                itemData.artistId = cursor.getLong(7)
                itemData.displayName = cursor.getString(8)
                // The codec field receives the MIME type string.
                itemData.codec = cursor.getString(9)
                // For example, id 42 gives the external audio content URI with /42 appended.
                itemData.uri = ContentUris.withAppendedId(
                    Audio.Media.EXTERNAL_CONTENT_URI,
                    cursor.getLong(0)
                ).toString()
                // An empty title falls back to the DISPLAY_NAME column (index 3).
                if (itemData.displayName == null || itemData.displayName == "") {
                    itemData.displayName = cursor.getString(3)
                }
                if (itemData.displayName == null) {
                    itemData.displayName = File(itemData.data).nameWithoutExtension
                }

                // find title and artist info from editted
                try {
                    // Per-track override file named by the media id. When it is present, its
                    // title, artist and path replace displayName, artist and album. Any read or
                    // parse exception is swallowed, and the track keeps its media-store values.
                    val pathEdittedInfo =
                        context.filesDir.path + "/txt/info/" + itemData.id + ".txt"
                    if (File(pathEdittedInfo).exists()) {
                        val json = StringUtils.readText(File(pathEdittedInfo))
                        val gson = Gson()
                        val trackInfo = gson.fromJson<TrackInfo>(json, TrackInfo::class.java)
                        itemData.displayName = trackInfo.title
                        itemData.artist = trackInfo.artist
                        itemData.album = trackInfo.path
                    }
                } catch (e: Exception) {
                }
                // Every row is added, whether or not the override succeeded.
                data.add(itemData)
            }
            cursor.close()
        }
        return data
    }

    /**
     * Maps each album id to an AudioData carrying only albumId, the album name and the art. A
     * repeated id keeps the last row.
     */
    fun getAlbumInformation(context: Context): HashMap<Long, AudioData> {
        val hashMap: HashMap<Long, AudioData> = HashMap<Long, AudioData>()
        val proj = arrayOf(BaseColumns._ID, AlbumColumns.ALBUM, AlbumColumns.ARTIST, AlbumColumns.ALBUM_ART, AlbumColumns.FIRST_YEAR, AlbumColumns.LAST_YEAR)
        val cursorLoader = CursorLoader(context, Albums.EXTERNAL_CONTENT_URI, proj, null, null, null)
        val cursor = cursorLoader.loadInBackground()
        if (cursor != null) {
            if (cursor.count > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        val itemData = AudioData()
                        itemData.albumId = cursor.getLong(0)
                        itemData.album = cursor.getString(1)
                        itemData.setAlbumArt(cursor.getString(3))
                        // Blank or missing album names become the localized unknown string.
                        if (itemData.album == null || itemData.album == "") {
                            itemData.album = context.getString(R.string.unknown)
                        }
                        hashMap[itemData.albumId!!] = itemData
                    } while (cursor.moveToNext())
                }
            }
            cursor.close()
        }
        return hashMap
    }

    /**
     * Follows the same pattern as the album loader: each artist id maps to an AudioData holding
     * artistId and the artist name, with blanks replaced by the unknown string.
     */
    fun getArtistInformation(context: Context): HashMap<Long, AudioData> {
        val hashMap: HashMap<Long, AudioData> = HashMap<Long, AudioData>()
        val proj: Array<String> = arrayOf<String>(BaseColumns._ID, ArtistColumns.ARTIST)
        val cursorLoader: CursorLoader =
            CursorLoader(context, Artists.EXTERNAL_CONTENT_URI, proj, null, null, null)
        val cursor: Cursor? = cursorLoader.loadInBackground()
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val itemData: AudioData = AudioData()
                    itemData.artistId = cursor.getLong(0)
                    itemData.artist = cursor.getString(1)
                    if (itemData.artist == null || itemData.artist == "") {
                        itemData.artist = context.getString(R.string.unknown)
                    }
                    hashMap[itemData.artistId!!] = itemData
                } while (cursor.moveToNext())
            }
            cursor.close()
        }
        return hashMap
    }

    /**
     * Rewrites the caller's array in place before scanning, so callers see the converted paths
     * afterwards. The scan is asynchronous. Null MIME types let the scanner infer the types, and
     * the completion listener ignores the results.
     */
    fun scanWithPath(context: Context, pathes: Array<String>) {
        val length: Int = pathes.size
        var i: Int = 0
        while (i < length) {
            pathes[i] = convertToCorrectSdcardPath(pathes[i])
            i++
        }
        val callback = OnScanCompletedListener { _, _ ->

        }
        MediaScannerConnection.scanFile(
            context,
            pathes,
            null,
            callback
        )
    }

    /**
     * Order matters for a move or rename: the old path's row is removed before the new path is
     * scanned in.
     */
    fun changeStateFileFromMediaStore(context: Context, oldPath: String, newPath: String) {
        delFileFromMediaStore(context, oldPath)
        addFileToMediaStore(context, newPath)
    }

    /**
     * For a directory, each path from FileUtils.listSubFilePaths is removed one at a time. An
     * IOException is printed, and the method returns normally.
     */
    fun delFileFromMediaStore(context: Context, path: String) {
        if (File(path).isDirectory) {
            try {
                val list = FileUtils.listSubFilePaths(path)
                for (subFile in list) {
                    _delFileFromMediaStore(context, subFile)
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } else {
            _delFileFromMediaStore(context, path)
        }
    }

    /**
     * Tries the image table, then audio, then video, and stops at the first table that deleted a
     * row. A path is therefore removed from at most one table.
     */
    private fun _delFileFromMediaStore(context: Context, path: String) {
        var path = path
        path = convertToCorrectSdcardPath(path)
        if (deleteFileFromMediaStore(context, Images.Media.EXTERNAL_CONTENT_URI, path)) {
            println("Delete : $path from image data")
        } else if (deleteFileFromMediaStore(context, Audio.Media.EXTERNAL_CONTENT_URI, path)) {
            println("Delete : $path from audio data")
        } else if (deleteFileFromMediaStore(context, Video.Media.EXTERNAL_CONTENT_URI, path)) {
            println("Delete : $path from video data")
        }
    }

    /**
     * A directory is scanned as one batch of its listed sub-paths. A plain file or a missing path
     * is scanned alone.
     */
    fun addFileToMediaStore(context: Context, path: String) {
        if (File(path).isDirectory) {
            try {
                val list = FileUtils.listSubFilePaths(path)
                scanWithPath(context, list.toTypedArray())
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        } else {
            scanWithPath(context, arrayOf<String>(path))
        }
    }

    /**
     * Rescans the files under the external storage root (only the system may send media-mounted).
     */
    fun scanSDCard(context: Context) {
        // The storage root is normally a directory, so its listed sub-paths go to the scanner in
        // one batch.
        addFileToMediaStore(context, Environment.getExternalStorageDirectory().path)
    }

    /**
     * Example: with the storage root at /storage/emulated/0, "/mnt/sdcard/Music/a.mp3" becomes
     * "/storage/emulated/0/Music/a.mp3". A path without "sdcard" is returned as it is.
     * substring throws if no slash follows.
     */
    fun convertToCorrectSdcardPath(path: String): String {
        // Rebase the part after the "sdcard" segment onto the external storage directory
        val firstIndex = path.indexOf("sdcard")
        if (firstIndex < 0) return path
        // sLength is the index of the first slash after "sdcard", so that slash is kept. The match
        // can fall inside a longer name: for example, "/x/mysdcard/a" becomes the root plus "/a".
        val sLength = path.indexOf("/", firstIndex)
        return (Environment.getExternalStorageDirectory().toString() + path.substring(sLength)).also {
            // The rebased path is also printed to standard output.
            println(it)
        }
    }

    /**
     * Matches rows whose DATA equals the path exactly and deletes only the first match, using its
     * id URI. Returns true only if the delete removed at least one row.
     */
    private fun deleteFileFromMediaStore(context: Context, uriImages: Uri, path: String): Boolean {
        var uriImages = uriImages
        var b = false
        val fields = arrayOf(AudioColumns._ID)
        val selection: String = AudioColumns.DATA + "=?"
        val cursor = context.contentResolver.query(uriImages, fields, selection, arrayOf(path), null)
        if (cursor!!.count > 0) {
            cursor.moveToFirst()
            uriImages =
                ContentUris.withAppendedId(uriImages, cursor.getLong(0))
            if (context.contentResolver.delete(uriImages, null, null) > 0) {
                b = true
            }
            cursor.close()
        } else {
            cursor.close()
            b = false
        }
        return b
    }

    /**
     * Single-method callback that delivers a list of items of type T.
     */
    interface OnReceived<T> {
        fun onReceived(items: List<T>)
    }
}
