/*
 * Lets the user choose a background image for the image theme, preview it with adjustable blur and
 * a darkening overlay, and save the result. The preview shows the custom picked image when
 * customImagePath is non-empty, and otherwise the list image in imagePath. Picking from the
 * horizontal list clears the custom path, while importing from the gallery copies the picture into
 * app storage and deselects the list. The seek bars change only the preview until Done and then
 * the reload card write style, both paths, blur and overlay to AppPrefs and relaunch the app.
 */
package com.ixvodex.media.activity;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OnThemeImageListener;
import app.adapter.ThemeImageAdapter;
import app.util.Logger;
import app.concurrent.BlurTransformation;
import app.concurrent.ImageUtils;
import app.concurrent.SpacingDecoration;
import app.dialog.AppPrefs;
import app.dialog.AppPrefs.ThemeStyle;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.io.FileOutputStream;

public class ThemeImageActivity extends AppCompatActivity {
	private ImageView demoBackground;
	private View overlay;
	private ThemeImageAdapter imageAdapter;
	private RecyclerView recyclerView;
	private RelativeLayout reloadLayout;
	private CardView reloadCard, cancelCard;
	private SeekBar overlaySeekBar, blurSeekBar;
	/**
	 * customImagePath takes precedence whenever it is non-empty; imagePath holds the last list
	 * selection and is saved alongside it either way.
	 */
	private String imagePath = "", customImagePath = "";
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 12345 is the request code used by onAddClick, so only results from the image chooser are
		// handled here.
		if (requestCode == 12345 && resultCode == RESULT_OK){
			if (data != null && data.getData() != null){
				// The picked content URI is not kept: its bitmap is re-encoded as a JPEG named
				// after the current time in milliseconds under the app's files directory, and that
				// file path is what gets saved to preferences.
				customImagePath = getFilesDir().getPath() + "/img/" + System.currentTimeMillis() + ".jpg";
				RequestBuilder<Bitmap> bitmapRequestBuilder = Glide.with(this).asBitmap();
				bitmapRequestBuilder.load(data.getData());
				bitmapRequestBuilder.into(new CustomTarget<Bitmap>() {
					@Override
					public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
						// A recycled bitmap cannot be compressed, so nothing is written or shown.
						if (resource.isRecycled()) return;
						try {
							FileOutputStream out = new FileOutputStream(customImagePath);
							resource.compress(Bitmap.CompressFormat.JPEG, 100, out);
							out.flush();
							out.close();
						} catch (Exception e) {
							Logger.error("save file glide " + e.getMessage());
						}
						// The preview reloads from the written file; blur level 0 loads it
						// untransformed, and any other level applies BlurTransformation with that
						// level.
						if (blurSeekBar.getProgress() == 0){
							Glide.with(ThemeImageActivity.this).load(customImagePath).into(demoBackground);
						}else {
							Glide.with(ThemeImageActivity.this).load(customImagePath)
									.apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
									.into(demoBackground);
						}
					}
					@Override
					public void onLoadCleared(Drawable placeholder) {}
				});
				
				// Index -1 clears the list highlight because the shown image now comes from the
				// gallery, not from the list.
				imageAdapter.setSelectedIndex(-1);
				imageAdapter.notifyDataSetChanged();
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_image);
		
		demoBackground = findViewById(R.id.activity_theme_image_bgDemo);
		overlay = findViewById(R.id.activity_theme_image_overlay);
		
		reloadLayout = findViewById(R.id.activity_theme_image_reload);
		reloadLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadLayout.setVisibility(View.GONE);
			}
		});
		reloadCard = findViewById(R.id.activity_theme_image_cvReload);
		cancelCard = findViewById(R.id.activity_theme_image_cvCancel);
		reloadCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadLayout.setVisibility(View.GONE);
				// Preferences are written before the delayed restart, so the relaunched process
				// reads the new theme values.
				AppPrefs.getInstance2().setThemeStyle(ThemeStyle.IMAGE);
				AppPrefs.getInstance2().setCustomThemePath(customImagePath);
				AppPrefs.getInstance2().setNormalThemePath(imagePath);
				AppPrefs.getInstance2().setThemeImageBlur(blurSeekBar.getProgress());
				AppPrefs.getInstance2().setThemeImageOverlay(overlaySeekBar.getProgress());
				// Runs 400 ms after the click on a Handler bound to the thread that created it,
				// here the main thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// Schedule a relaunch of the main screen, then exit the process
						Intent intent = new Intent(ThemeImageActivity.this, MainActivityNew.class);
						// FLAG_CANCEL_CURRENT replaces any pending intent already registered under
						// request code 123456. The RTC alarm is set to the current time and is
						// held by the system, so the launch is not tied to this process surviving
						// System.exit.
						PendingIntent mPendingIntent = PendingIntent.getActivity(ThemeImageActivity.this, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
						AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
						mgr.set(AlarmManager.RTC, System.currentTimeMillis(), mPendingIntent);
						System.exit(0);
					}
				}, 400);
			}
		});
		cancelCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadLayout.setVisibility(View.GONE);
			}
		});
		
		findViewById(R.id.activity_theme_image_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		findViewById(R.id.activity_theme_image_actionbar_tvDone).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				reloadLayout.setVisibility(View.VISIBLE);
			}
		});
		
		overlaySeekBar = findViewById(R.id.activity_theme_image_llOverlay_sb);
		// Overlay progress maps to view alpha as progress / 100; for example, a stored value of 40
		// gives alpha 0.4.
		overlaySeekBar.setProgress(AppPrefs.getInstance2().getThemeImageOverlay());
		overlay.setAlpha(AppPrefs.getInstance2().getThemeImageOverlay() / 100f);
		overlaySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					overlay.setAlpha(progress / 100f);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
		});
		
		blurSeekBar = findViewById(R.id.activity_theme_image_llBlur_sb);
		// The blur level is passed straight to BlurTransformation, and 0 means the image is loaded
		// with no transform.
		blurSeekBar.setProgress(AppPrefs.getInstance2().getThemeImageBlur());
		blurSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// User drags load through imageTarget rather than straight into the view, with the
				// same custom-over-list source rule used elsewhere.
				if (fromUser) {
					if (progress == 0){
						Glide.with(ThemeImageActivity.this)
								.load(TextUtils.isEmpty(customImagePath) ? imagePath : customImagePath)
								.into(imageTarget);
					}else {
						Glide.with(ThemeImageActivity.this)
								.load(TextUtils.isEmpty(customImagePath) ? imagePath : customImagePath)
								.apply(RequestOptions.bitmapTransform(new BlurTransformation(progress)))
								.into(imageTarget);
					}
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			
			}
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			
			}
		});
		
		customImagePath = AppPrefs.getInstance2().getCustomThemePath();
		imagePath = AppPrefs.getInstance2().getNormalThemePath();
		// A stored custom file that no longer exists is cleared both here and in AppPrefs, so the
		// list selection below takes over.
		if (!new File(customImagePath).exists()){
			customImagePath = "";
			AppPrefs.getInstance2().setCustomThemePath(customImagePath);
		}
		
		recyclerView = findViewById(R.id.activity_theme_image_rcView);
		recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
		recyclerView.addItemDecoration(new SpacingDecoration(ThemeImageActivity.this));
		// onFileSelected drops any custom image so the list choice wins. onAddClick opens the
		// system image chooser, whose result arrives in onActivityResult with code 12345.
		imageAdapter = new ThemeImageAdapter(this, new OnThemeImageListener() {
			@Override
			public void onFileSelected(File file) {
				customImagePath = "";
				imagePath = file.getPath();
				if (blurSeekBar.getProgress() == 0){
					Glide.with(ThemeImageActivity.this).load(imagePath).into(demoBackground);
				}else {
					Glide.with(ThemeImageActivity.this).load(imagePath)
							.apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
							.into(demoBackground);
				}
			}
			
			@Override
			public void onAddClick() {
				Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent.setType("image/*");
				Intent i = Intent.createChooser(intent, getString(R.string.theme_image_select_image));
				startActivityForResult(i, 12345);
			}
		});
		
		// With a custom image active, no list item is highlighted; otherwise the adapter marks the
		// item matching the saved list path.
		if (!TextUtils.isEmpty(customImagePath)){
			imageAdapter.setSelectedIndex(-1);
		}else {
			imageAdapter.selectFile(imagePath);
		}
		recyclerView.setAdapter(imageAdapter);
		
		if (blurSeekBar.getProgress() == 0){
			Glide.with(ThemeImageActivity.this).load(TextUtils.isEmpty(customImagePath) ? imagePath : customImagePath).into(demoBackground);
		}else {
			Glide.with(ThemeImageActivity.this)
					.load(TextUtils.isEmpty(customImagePath) ? imagePath : customImagePath)
					.apply(RequestOptions.bitmapTransform(new BlurTransformation(blurSeekBar.getProgress())))
					.into(demoBackground);
		}
	}
	
	/**
	 * This field initializer runs at construction, before onCreate, but it reads demoBackground
	 * only when a load completes. It hands the drawable to ImageUtils.setDrawableSafely instead of
	 * using Glide's own view target.
	 */
	private CustomTarget<Drawable> imageTarget = new CustomTarget<Drawable>() {
		@Override
		public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
			ImageUtils.setDrawableSafely(resource, demoBackground);
		}
		
		@Override
		public void onLoadCleared(Drawable placeholder) {}
	};
}
