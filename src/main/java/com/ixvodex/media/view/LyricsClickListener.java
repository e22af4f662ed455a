/*
 * Single callback raised when the lyrics label of RotateAlbumView is tapped.
 */
package com.ixvodex.media.view;

public interface LyricsClickListener {
  public void onLyricsClicked();
}
