/*
 * Shows one promoted app as a full-screen image, picked at random from the config's more-apps
 * list, and opens that app's store URL when the image is tapped. onCreate sets up a full-screen
 * window with no title and the popup layout. onPostCreate chooses the app and loads its image with
 * Glide. The activity closes itself at once when the list is empty or the chosen entry has no
 * image.
 */
package com.alnolor.base.ads;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import app.IdRes;
import app.LayoutIds;
import app.text.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alnolor.base.activity.BaseActivity;
import com.alnolor.base.model.BaseConfig;

import java.util.Random;

public class MoreAppsPopupActivity extends BaseActivity {
    private BaseConfig.more_apps selectedApp = null;

    @Override
    public void onAfterCreate() {
        super.onAfterCreate();
        // The close button reuses back handling, so dismissing the popup behaves the same as
        // pressing back.
        findViewById(IdRes.btnClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why this comes right
        // after super.onCreate and before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.moreAppsPopup);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The list comes from the config singleton, which has already dropped apps installed on
        // the device; an empty list leaves nothing to show. nextInt(size) picks uniformly, e.g.
        // size 3 gives index 0, 1 or 2.
        if (BaseConfig.getInstance().getMore_apps().size() > 0) {
            selectedApp = BaseConfig.getInstance().getMore_apps().get(new Random().nextInt(BaseConfig.getInstance().getMore_apps().size()));
            ImageView imageView = (ImageView) findViewById(IdRes.imgPopup);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedApp != null) {
                        StringUtils.openUrl(MoreAppsPopupActivity.this, selectedApp.getUrl_store());
                    }
                }
            });
            // getPopup falls back to the thumbnail, so the else branch runs only when both are
            // empty. dontTransform stops Glide from adding its own crop or fit for the ImageView.
            if (!TextUtils.isEmpty(selectedApp.getPopup())) {
                Glide.with(this).
                        load(selectedApp.getPopup()).apply(new RequestOptions().dontTransform()).into(imageView);
            } else {
                onBackPressed();
            }
        } else {
            onBackPressed();
        }
    }
}
