/*
 * Explains that the app needs permission to draw over other apps, with the app name put into the
 * message, and on OK opens the system overlay-permission settings for this package and closes
 * itself; the close icon just backs out.
 */
package com.ixvodex.media.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import app.theme.WallpaperActivity;

import com.alnolor.base.model.BaseTypeface;
import com.redplayer.redmusicplayer.musicplayer.R;

public class RequestDrawPermission extends WallpaperActivity {
    private Context context = this;
    private TextView titleView, okView, msgView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_request_draw_permission);
        findViewById(R.id.activity_request_draw_ivClose).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        titleView = (TextView) findViewById(R.id.activity_request_draw_tvTitle);
        titleView.setTypeface(BaseTypeface.getInstance().getMedium());
        okView = (TextView) findViewById(R.id.activity_request_draw_tvOk);
        okView.setTypeface(BaseTypeface.getInstance().getMedium());
        msgView = (TextView) findViewById(R.id.activity_request_draw_tvMsg);
        msgView.setTypeface(BaseTypeface.getInstance().getRegular());
        // The message string's "xxxxxx" placeholder is replaced by the app name.
        msgView.setText(getString(R.string.request_draw_permission_msg).replace("xxxxxx", getString(R.string.app_name)));
        okView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The "package:" URI opens the settings page for this app only; finish removes
                // this screen so returning from settings does not land here again.
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + context.getPackageName()));
                startActivity(intent);
                finish();
            }
        });
    }
}
