/*
 * Inflates the album-art screen layout into a RelativeLayout and exposes its text and image views
 * as public fields for callers to fill. The lyrics label forwards taps to an optional
 * LyricsClickListener set through setFlMainListener.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alnolor.base.model.BaseTypeface;
import com.redplayer.redmusicplayer.musicplayer.R;

public class RotateAlbumView extends RelativeLayout{
    public TextView timerText, nameText, artistText,timeText,dateText;
    public ImageViewDisc albumImage;
    public ImageView discQueImage;
    private LyricsClickListener flMainListener;

    public RotateAlbumView(Context context) {
        super(context);
        init();
    }
    private void init() {
        // Inflating with a null parent drops the layout params of the XML root, so the root is
        // added with explicit MATCH_PARENT params to fill this view.
        View root = inflate(getContext(), R.layout.view_fl_main,null);
        addView(root, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        timerText = root.findViewById(R.id.rotate_album_tvTimer);
        nameText = root.findViewById(R.id.rotate_album_tvName);
        // Only the name and artist labels get the shared regular typeface; the other texts keep
        // the font from the layout.
        nameText.setTypeface(BaseTypeface.getInstance().getRegular());
        artistText = root.findViewById(R.id.rotate_album_tvArtist);
        artistText.setTypeface(BaseTypeface.getInstance().getRegular());
        albumImage = root.findViewById(R.id.imgAlbum);
        discQueImage = root.findViewById(R.id.imgDiscQue);
        timeText = root.findViewById(R.id.fake_screen_tvTime);
        dateText = root.findViewById(R.id.fake_screen_tvDate);
        View lyricTV = root.findViewById(R.id.rotate_album_tvLyrics);
        lyricTV.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before a listener is set are ignored.
                if(flMainListener!=null){
                    flMainListener.onLyricsClicked();
                }
            }
        });
    }

    /**
     * Holds a single listener; each call replaces the previous one, and null turns the callback
     * off.
     */
    public void setFlMainListener(LyricsClickListener l) {
        this.flMainListener = l;
    }
}
