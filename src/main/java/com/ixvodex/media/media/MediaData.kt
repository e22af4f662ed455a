/*
 * Base record for a media-store item that can also carry ad data from AdItem. It holds the item's
 * path, dates, size, dimensions, URI and codec. It can be copied from another item or seeded from
 * an ad item's fields. A companion helper groups audio tracks by their containing folder.
 */
package com.ixvodex.media.media

import android.text.TextUtils
import app.concurrent.FileUtils
import app.text.StringUtils
import com.alnolor.base.ads.AdItem
import java.io.File
import java.io.Serializable

open class MediaData : AdItem, Serializable {
    var isSelected = false
    var id: Long = 0
    var data: String? = null
    var dateAdd: Long = 0
    var dateMod: Long = 0
    var displayName: String = ""
    var searchName: String? = null
    /**
     * Normalizes displayName on first use and caches the result in searchName. A null or empty
     * cached value is recomputed on the next read.
     */
    val searchNameExt: String
        get() {
            if (TextUtils.isEmpty(searchName)) {
                searchName = StringUtils.normalize(displayName, true, true)
            }
            return searchName!!
        }
    var size = 0
    var height = 0
    var width = 0
    var uri: String? = null
    /**
     * Defaults to "N/A" until a MIME type or other value is assigned.
     */
    var codec: String? = "N/A"

    constructor() {}
    constructor(itemAd: AdItem) {
        this.nativeAd = itemAd.nativeAd
        this.idAd = itemAd.idAd
    }

    constructor(data: MediaData) {
        id = data.id
        this.data = data.data
        dateAdd = data.dateAdd
        dateMod = data.dateMod
        displayName = data.displayName
        size = data.size
        height = data.height
        width = data.width
        uri = data.uri
        codec = data.codec
    }

    override fun toString(): String {
        return "ID : " + id + " PATH : " + data + " SIZE : " + FileUtils.formatSize(size.toLong())
    }

    companion object {
        private const val serialVersionUID = -7583858625911804020L
        /**
         * Keys are parent directory paths. For example, "/m/a.mp3" and "/m/b.mp3" both land in the
         * list under "/m", in input order.
         */
        fun groupAudioData(files: ArrayList<AudioData>): HashMap<String, ArrayList<AudioData>> {
            val hashMap = HashMap<String, ArrayList<AudioData>>()
            for (audioData in files) {
                val file = File(audioData.data)
                var list = hashMap[file.parent]
                if (list == null) {
                    list = ArrayList()
                    list.add(audioData)
                    hashMap[file.parent] = list
                } else list.add(audioData)
            }
            return hashMap
        }
    }
}
