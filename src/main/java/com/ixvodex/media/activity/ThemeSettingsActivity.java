/*
 * Shows which theme style is active and lets the user pick how often the theme changes on its own.
 * The color and image rows open their editor activities. The three check boxes act as one choice
 * among no change, daily and a custom interval. The no and daily choices are written to AppPrefs
 * here and followed by App.setUpTimerChangeTheme, while the custom choice goes through a timer
 * dialog. onResume rebuilds the check marks and box states from AppPrefs each time the screen
 * returns, so changes made in the editors show up.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import app.dialog.AppPrefs;
import app.dialog.AppPrefs.ThemeMode;
import app.dialog.AppPrefs.ThemeStyle;
import app.dialog.SleepTimerDialogs;
import app.dialog.SleepTimerListener;
import app.text.StringUtils;

import app.theme.WallpaperActivity;

import com.ixvodex.media.app.App;
import com.redplayer.redmusicplayer.musicplayer.R;

public class ThemeSettingsActivity extends WallpaperActivity {
	private RelativeLayout colorLayout, imageLayout;
	private ImageView colorCheckIcon, imageCheckIcon;
	private AppCompatCheckBox noCheckBox, dailyCheckBox, customCheckBox;
	
	private App musicApp;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_settings);
		
		musicApp = (App) getApplication();
		
		findViewById(R.id.activity_theme_settings_ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		
		colorLayout = findViewById(R.id.activity_theme_settings_rlColor);
		imageLayout = findViewById(R.id.activity_theme_settings_rlImage);
		colorCheckIcon = findViewById(R.id.activity_theme_settings_rlColor_ivCheck);
		imageCheckIcon = findViewById(R.id.activity_theme_settings_rlImage_ivCheck);
		noCheckBox = findViewById(R.id.activity_theme_settings_change_cbNo);
		dailyCheckBox = findViewById(R.id.activity_theme_settings_change_cbDaily);
		customCheckBox = findViewById(R.id.activity_theme_settings_change_cbCustom);
		
		colorLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ThemeColorActivity.class);
				intent.putExtra("showBack", true);
				startActivity(intent);
			}
		});
		imageLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(activity, ThemeImageActivity.class));
			}
		});
		noCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// By the time onClick runs, isChecked already holds the new state. If it is now
				// checked, the other two are cleared; if the click unchecked it, it is checked
				// again, so one option always stays selected.
				if (noCheckBox.isChecked()){
					dailyCheckBox.setChecked(false);
					customCheckBox.setChecked(false);
				}else {
					noCheckBox.setChecked(true);
				}
				
				AppPrefs.getInstance2().setChangeTheme(ThemeMode.NO);
				musicApp.setUpTimerChangeTheme();
			}
		});
		dailyCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (dailyCheckBox.isChecked()){
					noCheckBox.setChecked(false);
					customCheckBox.setChecked(false);
				}else {
					dailyCheckBox.setChecked(true);
				}
				
				AppPrefs.getInstance2().setChangeTheme(ThemeMode.DAILY);
				// Daily mode also stores today's date, formatted as yyyy-MM-dd, next to the mode.
				AppPrefs.getInstance2().setDailyThemeDate(StringUtils.formatDate(System.currentTimeMillis(), "yyyy-MM-dd"));
				musicApp.setUpTimerChangeTheme();
			}
		});
		customCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The box is unchecked at once and checked again only when the dialog reports an
				// interval. Until then the previously checked box keeps its state, and no
				// preference is written here.
				customCheckBox.setChecked(false);
				SleepTimerDialogs.showCustomTimerWithCallback(activity, new SleepTimerListener() {
					@Override
					public void onTimerSelected(ThemeMode mode) {
						customCheckBox.setChecked(true);
						noCheckBox.setChecked(false);
						dailyCheckBox.setChecked(false);
						// Fills the label template; for a mode of 2 hours and 30 minutes, xxx
						// becomes 2 and yyy becomes 30.
						customCheckBox.setText(getString(R.string.theme_settings_change_custom_msg)
								.replace("xxx", "" + mode.getHours())
								.replace("yyy", "" + mode.getMinutesOfHour()));
					}
				});
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Exceptions from reading preferences or updating views are swallowed, leaving the views
		// in whatever state they had reached.
		try {
			// Any style other than COLOR counts as image for the check marks.
			if (AppPrefs.getInstance2().getThemeStyle() == ThemeStyle.COLOR){
				colorCheckIcon.setVisibility(View.VISIBLE);
				imageCheckIcon.setVisibility(View.GONE);
			}else {
				colorCheckIcon.setVisibility(View.GONE);
				imageCheckIcon.setVisibility(View.VISIBLE);
			}
			
			ThemeMode mode = AppPrefs.getInstance2().getThemeMode();
			if (mode == ThemeMode.NO){
				noCheckBox.setChecked(true);
				dailyCheckBox.setChecked(false);
				customCheckBox.setChecked(false);
				customCheckBox.setText(getString(R.string.theme_settings_change_custom));
			}else if (mode == ThemeMode.DAILY){
				noCheckBox.setChecked(false);
				dailyCheckBox.setChecked(true);
				customCheckBox.setChecked(false);
				customCheckBox.setText(getString(R.string.theme_settings_change_custom));
			}else {
				noCheckBox.setChecked(false);
				dailyCheckBox.setChecked(false);
				customCheckBox.setChecked(true);
				customCheckBox.setText(getString(R.string.theme_settings_change_custom_msg)
						.replace("xxx", "" + mode.getHours())
						.replace("yyy", "" + mode.getMinutesOfHour()));
			}
		} catch (Exception e) {}
	}
}
