/*
 * RecyclerView view holder for an ad row; it finds the frame that ad content is placed into once,
 * when the holder is built.
 */
package com.alnolor.base.ads;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.IdRes;

public class AdHolder extends RecyclerView.ViewHolder {
    public FrameLayout container;

    public AdHolder(@NonNull View itemView) {
        super(itemView);
        container = itemView.findViewById(IdRes.adContainer);
    }
}
