/*
 * Builds one row of a list of other apps or games by inflating a layout with an icon, a label and
 * a clickable container, then filling them from a config item. For a more_apps item, a tap
 * launches the named package if it can be launched and otherwise opens MoreAppActivity with the
 * item as an extra. For an ig_games item, a tap always opens MoreAppActivity. The child views are
 * looked up in the constructor, so setItem can be called any time after construction.
 */
package com.ixvodex.media.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alnolor.base.activity.MoreAppActivity;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.view.TextViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;
import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public class MoreAppItemView extends RelativeLayout {

    ImageView iconView;
    TextViewExt titleView;
    LinearLayout itemLayout;

    public MoreAppItemView(Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // Inflated with a null root, so the layout's own root params are dropped and the
        // MATCH_PARENT by WRAP_CONTENT params on the next line size it instead.
        View v = inflate(getContext(), R.layout.view_slide_menu_more_app_item, null);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        itemLayout = v.findViewById(R.id.more_app_item_all);
        iconView = v.findViewById(R.id.more_app_item_ivIcon);
        titleView = v.findViewById(R.id.more_app_item_tvLabel);
    }

    public void setItem(BaseConfig.more_apps item) {
        // If the item or any of the three child views is missing, nothing is set, and the row
        // stays blank and unclickable.
        if (item != null && iconView != null && titleView != null && itemLayout != null) {
            // Loads the icon asynchronously, center-cropped and then rounded with a 12-pixel
            // radius and zero margin.
            Glide.with(getContext()).load(item.getIcon()).apply(new RequestOptions().centerCrop().transform(new RoundedCornersTransformation(12, 0)))
                    .into(iconView);
            titleView.setText(item.getTitle());
            itemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This is null when no package with that name is installed or it has no launch
                    // activity, and the row then falls back to MoreAppActivity.
                    Intent intent = getContext().getPackageManager().getLaunchIntentForPackage(item.getPackagename());
                    if (intent != null && intent.resolveActivity(getContext().getPackageManager()) != null) {
                        // NEW_TASK is needed when the context is not an Activity, and it starts
                        // the other app in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getContext().startActivity(intent);
                    } else {
                        Intent i = new Intent(getContext(), MoreAppActivity.class);
                        // The extra key differs between the two overloads ("more_app" here,
                        // "ig_game" below), so MoreAppActivity can tell which kind of item it got.
                        i.putExtra("more_app", item);
                        getContext().startActivity(i);
                    }
                }
            });
        }
    }

    /**
     * Unlike the more_apps overload, this one does not check itemLayout and puts the listener on
     * this view itself. A Glide failure is swallowed so that the title and the click handler are
     * still set.
     */
    public void setItem(BaseConfig.ig_games item) {
        if (item != null && iconView != null && titleView != null) {
            try {
                Glide.with(getContext()).load(item.getIcon()).apply(new RequestOptions().centerCrop().transform(new RoundedCornersTransformation(12, 0)))
                        .into(iconView);
            } catch (Exception e) {
            }
            titleView.setText(item.getTitle());
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(getContext(), MoreAppActivity.class);
                    i.putExtra("ig_game", item);
                    getContext().startActivity(i);
                }
            });
        }
    }
}
