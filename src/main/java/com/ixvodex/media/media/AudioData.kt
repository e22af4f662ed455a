/*
 * Describes one audio track on top of the shared media fields, adding album, artist and format
 * details. Album art comes from two places: a stored value, typically set from the media store,
 * and a per-track PNG in the app's files directory, which takes precedence when present. Copies
 * are made field by field from another track, or built from an ad item.
 */
package com.ixvodex.media.media

import android.text.TextUtils
import app.util.ScreenUtils
import com.alnolor.base.ads.AdItem
import java.io.File
import java.io.Serializable

class AudioData : MediaData, Serializable {
    var album: String? = null
    var albumId: Long? = null
    var albumKey: String? = null
    var artist: String? = null
    var artistId: Long? = null
    var artistKey: String? = null
    var bookmark: String? = null
    var composer: String? = null
    var duration = 0
    var bitRate = 0
    var sampleRate = 0
    var chanels = 0
        get() = field
        set(value) {
            field = value
        }

    var rating = 0f
    private var albumArt: String? = null
    /**
     * Resolves filesDir/img/ext_<id>.png each time it is read and returns "" when no such file
     * exists, so every read checks the disk.
     */
    val albumArtExt: String
        get() {
            val pathImg =
                ScreenUtils.getAppContext().filesDir.path + "/img/ext_" + id + ".png"
            return if (File(pathImg).exists()) {
                pathImg
            } else ""
        }

    fun getAlbumArt(): String? {
        return if (!TextUtils.isEmpty(albumArtExt)) {
            albumArtExt
        } else albumArt
    }

    fun setAlbumArt(albumArt: String?) {
        this.albumArt = albumArt
    }

    constructor()
    constructor(itemAd: AdItem) : super(itemAd)

    /**
     * Copies the art through getAlbumArt, so a source with an ext image passes that file path into
     * the copy's stored albumArt.
     */
    constructor(data: AudioData) : super(data){
        album = data.album
        albumId = data.albumId
        albumKey = data.albumKey
        artist = data.artist
        artistId = data.artistId
        artistKey = data.artistKey
        bookmark = data.bookmark
        composer = data.composer
        duration = data.duration
        bitRate = data.bitRate
        sampleRate = data.sampleRate
        chanels = data.chanels
        albumArt = data.getAlbumArt()
    }

    override fun toString(): String {
        return ("AudioData(" + super.toString() + " album=" + album + ", albumId=" + albumId
                + ", albumKey=" + albumKey + ", artist=" + artist + ", artistId=" + artistId
                + ", artistKey=" + artistKey + ", bookmark=" + bookmark + ", composer=" + composer
                + ", duration=" + duration + ", bitRate=" + bitRate + ", sampleRate=" + sampleRate
                + ", chanels=" + chanels + ", albumArt=" + getAlbumArt() + ")")
    }

    companion object {
        /**
         * Held fixed so serialized instances stay readable while the class shape stays compatible.
         */
        private const val serialVersionUID = 480450989003013834L
    }
}
