/*
 * Callback that receives a song title and the lyrics found for it, which may be empty.
 */
package com.ixvodex.media.service;

public interface LyricListener {
    void onLyricsLoaded(String title, String lyrics);
}
