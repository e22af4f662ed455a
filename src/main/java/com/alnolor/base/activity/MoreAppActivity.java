/*
 * Shows one promoted item, passed in the starting intent as a more_app or ig_game extra, on a
 * screen whose close and outside views finish it. The views are looked up first and the extras
 * read next; if neither extra is present, the screen finishes at once. Each item that is present
 * fills the same shared views, and its button opens the item and then finishes the screen.
 */
package com.alnolor.base.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.DrawableIds;
import app.IdRes;
import app.LayoutIds;
import app.text.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.alnolor.base.model.BaseConfig;
import com.alnolor.base.view.TextViewExt;

public class MoreAppActivity extends AppCompatActivity {
	private BaseConfig.more_apps moreApp;
	private BaseConfig.ig_games igGame;
	private ImageView thumbnailView, iconView;
	private TextViewExt titleView, descriptionView, buttonView, titleLabelView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.activityMoreApp);
		thumbnailView = (ImageView) findViewById(IdRes.thumbnail);
		iconView = (ImageView) findViewById(IdRes.icon);
		titleView = (TextViewExt) findViewById(IdRes.title);
		descriptionView = (TextViewExt) findViewById(IdRes.description);
		buttonView = (TextViewExt) findViewById(IdRes.button);
		titleLabelView = (TextViewExt) findViewById(IdRes.titleLabel);

		//ignore touch
		findViewById(IdRes.content).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

			}
		});
		findViewById(IdRes.close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		findViewById(IdRes.outside).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
			}
		});
		try {
			// Missing extras or a value of another type throw here; the empty catch leaves the
			// field null, and the check below decides what happens next.
			moreApp = (BaseConfig.more_apps) getIntent().getExtras().get("more_app");
		} catch (Exception e) {

		}
		try {
			igGame = (BaseConfig.ig_games) getIntent().getExtras().get("ig_game");
		} catch (Exception e) {

		}
		if (moreApp == null && igGame == null) {
			finish();
			// return keeps the view setup below from running on a screen that is already
			// finishing.
			return;
		}
		//more app
		if (moreApp != null) {
			Glide.with(this)
					.load(moreApp.getThumbai())
					.apply(new RequestOptions().placeholder(DrawableIds.defaultThumbnail))
					.into(thumbnailView);
			Glide.with(this).load(moreApp.getIcon()).into(iconView);
			titleView.setText(moreApp.getTitle());
			descriptionView.setText(moreApp.getDescription());
			buttonView.setText(moreApp.getButton_name());
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					StringUtils.openApp(MoreAppActivity.this, moreApp.getPackagename());
					finish();
				}
			});
		}

		//ig game
		if (igGame != null) {
			Glide.with(this)
					.load(igGame.getThumbai())
					.apply(new RequestOptions().placeholder(DrawableIds.defaultThumbnail))
					.into(thumbnailView);
			Glide.with(this).load(igGame.getIcon()).into(iconView);
			titleView.setText(igGame.getTitle());
			descriptionView.setText(igGame.getDescription());
			buttonView.setText(igGame.getButton_name());
			buttonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens the item's app URL when the checked package is installed on the
					// device, and its web URL otherwise.
					if (StringUtils.isAppInstalled(MoreAppActivity.this, "com.facebook.katana"))
						StringUtils.openUrl(MoreAppActivity.this, igGame.getUrl_fb_app());
					else StringUtils.openUrl(MoreAppActivity.this, igGame.getUrl_web());
					finish();
				}
			});
			titleLabelView.setText(igGame.getTitle_label());
		}

	}

}
