/*
 * Base screen that keeps shared references while alive and turns a picked image into a square PNG
 * in the app's files directory, then calls the onImageSaved hook. Subclasses set the static
 * imageName before starting a pick with requestPickImage or requestPickBase64, and override
 * onImageSaved, onAfterCreate or onClosePopup. Each pick result clears Glide's memory cache on the
 * calling thread, then clears its disk cache and builds the Glide request inside a TaskRunner
 * task.
 */
package com.alnolor.base.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.appcompat.app.AppCompatActivity;

import app.BaseApplication;
import app.DimenIds;
import app.concurrent.TaskRunner;
import app.util.Logger;
import app.text.StringUtils;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.alnolor.base.ads.PopupAdManager;

public class BaseActivity extends AppCompatActivity {
	/**
	 * These codes are public, static and not final, so any code can change them, and results are
	 * matched against their current values.
	 */
	public static int requestPickImage = 13131, requestPickBase64 = 13132;
	/**
	 * Shared by every instance and used as the file name: "avatar" gives img/ext_avatar.png, and a
	 * null value gives ext_null.png by string concatenation.
	 */
	public static String imageName;
	public BaseActivity activity;
	public Handler handler;
	public BaseApplication app;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (handler != null) {
			// Removing every callback and message stops runnables posted to this handler from
			// running after the screen is destroyed.
			handler.removeCallbacksAndMessages(null);
			handler = null;
		}
		if (activity != null)
			activity = null;
		if (app != null)
			app = null;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// This check is separate from the pick codes, so a result with this code only forwards the
		// popup ad manager's current tag to onClosePopup.
		if (requestCode == 2211) {
			onClosePopup(PopupAdManager.getInstance().getTag());
		}
		if (requestCode == requestPickImage && resultCode == RESULT_OK) {
			// Glide requires clearMemory on the main thread and clearDiskCache off it, so the two
			// calls are split between here and the task below.
			Glide.get(activity).clearMemory();
			TaskRunner.INSTANCE.execute(new Runnable() {
				@Override
				public void run() {
					Glide.get(activity).clearDiskCache();
					try {
						Uri selectedImageUri = intent.getData();
						RequestBuilder<Bitmap> request = Glide.with(activity).asBitmap();
						request.load(selectedImageUri);
						// Giving override the same size for width and height and adding centerCrop
						// scales the image to cover a square of that many pixels and trims the
						// overflow.
						request.override(getResources().getDimensionPixelSize(DimenIds.imageSize), getResources().getDimensionPixelSize(DimenIds.imageSize)).centerCrop().into(new CustomTarget<Bitmap>() {
							@Override
							public void onResourceReady(Bitmap resource, Transition<? super Bitmap> g) {
								// A recycled bitmap can no longer be compressed, so saving is
								// skipped and onImageSaved is not called.
								if (!resource.isRecycled()) {
									StringUtils.saveBitmap(getFilesDir().getPath() + "/img/ext_" + imageName + ".png", resource);
									onImageSaved();
								}
							}

							@Override
							public void onLoadCleared(Drawable drawable) {
							}
						});
					} catch (Exception e) {
						Logger.error("save img file 2 " + e.getMessage());
					}
				}
			});
		}
		if (requestCode == requestPickBase64 && resultCode == RESULT_OK) {
			Glide.get(activity).clearMemory();
			TaskRunner.INSTANCE.execute(new Runnable() {
				@Override
				public void run() {
					Glide.get(activity).clearDiskCache();
					try {
						// If the extra is missing, contains throws on null; the catch below logs
						// this and nothing is saved.
						String emCode = intent.getStringExtra("value");
						if (emCode.contains("data:image/jpeg;base64,")) {
							//from base64
							byte[] image = Base64.decode(emCode.replace("data:image/jpeg;base64,", ""), Base64.DEFAULT);
							Glide.with(activity).asBitmap().load(image)
									.override(getResources().getDimensionPixelSize(DimenIds.imageSize), getResources().getDimensionPixelSize(DimenIds.imageSize)).centerCrop()
									.into(new CustomTarget<Bitmap>() {
										@Override
										public void onResourceReady(Bitmap resource, Transition<? super Bitmap> g) {
											if (!resource.isRecycled()) {
												StringUtils.saveBitmap(getFilesDir().getPath() + "/img/ext_" + imageName + ".png", resource);
												// Posting through runOnUiThread makes subclass
												// overrides of onImageSaved run on the UI thread.
												runOnUiThread(new Runnable() {
													@Override
													public void run() {
														onImageSaved();
													}
												});

											}

										}

										@Override
										public void onLoadCleared(Drawable drawable) {
										}
									});
						} else {
							// Without the prefix, the string itself becomes Glide's load model,
							// for example a URL or a file path.
							RequestBuilder<Bitmap> request = Glide.with(activity).asBitmap();
							request.load(emCode);
							request.override(getResources().getDimensionPixelSize(DimenIds.imageSize), getResources().getDimensionPixelSize(DimenIds.imageSize)).centerCrop().into(new CustomTarget<Bitmap>() {
								@Override
								public void onResourceReady(Bitmap resource, Transition<? super Bitmap> g) {
									if (!resource.isRecycled()) {
										StringUtils.saveBitmap(getFilesDir().getPath() + "/img/ext_" + imageName + ".png", resource);
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												onImageSaved();
											}
										});
									}

								}

								@Override
								public void onLoadCleared(Drawable drawable) {
								}
							});
						}
					} catch (Exception e) {
						Logger.error("save img file 3 " + e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * This hook is empty by default and runs once the picked image has been written; override it
	 * to show or reload the saved file.
	 */
	public void onImageSaved() {

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;
		handler = new Handler(Looper.getMainLooper());
		// The cast throws ClassCastException unless the application class extends BaseApplication.
		app = (BaseApplication) getApplication();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// onPostCreate runs after onStart and state restore, so onAfterCreate can rely on the
		// fields set in onCreate.
		onAfterCreate();
	}

	public void onAfterCreate() {
	}

	public void onClosePopup(Object tag) {
		Logger.debug("onClosePopup: " + tag);
	}

	public boolean showPopupAd(Object tag, boolean HighPriority) {
		return PopupAdManager.getInstance().showPopup2(this, tag, HighPriority);
	}
}
