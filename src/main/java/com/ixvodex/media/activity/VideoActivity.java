/*
 * Plays the app's video list in an inline player above a scrollable list and hands playback off to
 * other screens. The player's pause callback opens VideoFullScreen, which returns the item index
 * and playback time through request code 2216. Its stop callback passes the same two values to
 * OverlayService before this screen closes. savedPosition and savedCurrent hold where to resume;
 * they are taken from the launching intent or the full-screen result and used when the player
 * reports onPlay. A popup background fades in and out on EventBus messages.
 */
package com.ixvodex.media.activity;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.OnVideoItemListener;
import app.adapter.VideoAdapter;
import app.util.Logger;
import app.concurrent.ArtworkInfo;
import app.dialog.PopupMenus;
import app.playlist.Song;
import app.theme.WallpaperActivity;
import app.util.ScreenUtils;

import com.ixvodex.media.service.OverlayService;
import com.ixvodex.media.view.PlaybackCallbacks;
import com.ixvodex.media.view.VideoViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class VideoActivity extends WallpaperActivity {
	private RecyclerView recyclerView;
	private VideoAdapter fileAdapter;
	private View popupBackground;
	private ProgressBar progressBar;
	private VideoViewExt videoView;
	
	/**
	 * The index into app.getVideos() and the playback time to resume at; both stay 0 until the
	 * intent or a full-screen result sets them.
	 */
	private int savedPosition = 0, savedCurrent = 0;
	
	/**
	 * Returns whether the caller may leave the screen. It is true when there is no player or once
	 * the overlay service has started with the current index and time, and false when the overlay
	 * permission still has to be requested.
	 */
	private boolean startOverlayService() {
		if (videoView == null) return true;
		
		// From API 23 on, drawing over other apps needs the user's grant, so without it the
		// permission screen opens instead of the service; older versions start the service
		// directly.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M){
			if (!Settings.canDrawOverlays(activity))
			{
				startActivity(new Intent(activity, RequestDrawPermission.class));
				return false;
			}else {
				Logger.info("start service overlay");
				Intent intent = new Intent(activity, OverlayService.class);
				intent.putExtra("position", videoView.getPosition());
				intent.putExtra("current", videoView.getCurrentDuration());
				startService(intent);
				return true;
			}
		}else {
			Logger.info("start service overlay");
			Intent intent = new Intent(activity, OverlayService.class);
			intent.putExtra("position", videoView.getPosition());
			intent.putExtra("current", videoView.getCurrentDuration());
			startService(intent);
			return true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 2216 && resultCode == RESULT_OK) {
			if (data == null || data.getExtras() == null) return;
			savedPosition = data.getExtras().getInt("position");
			savedCurrent = data.getExtras().getInt("current");
			// The returned index is used only if it still falls inside the video list; for
			// example, index 5 with 5 videos is skipped.
			if (app.getVideos().size() > savedPosition){
				videoView.playItemAt(savedPosition, savedCurrent);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_video);
		
		popupBackground = findViewById(R.id.activity_video_bgPopup);
		
		videoView = findViewById(R.id.activity_video_vvExt);
		// The player fills the screen width at a 16:9 ratio using integer division; a width of
		// 1080 gives a height of 607.
		videoView.getLayoutParams().width = ScreenUtils.screenWidth;
		videoView.getLayoutParams().height = ScreenUtils.screenWidth * 9 / 16;
		progressBar = findViewById(R.id.activity_video_pb);
		progressBar.setVisibility(View.GONE);
		TextView noDataView = findViewById(R.id.activity_video_tvNoData);
		fileAdapter = new VideoAdapter(activity, app.getVideos(),
				new OnVideoItemListener() {
					@Override
					public void onItemClick(int position) {
						videoView.playItemAt(position, 0);
					}
					
					@Override
					public void onMoreClick(Song song) {
						PopupMenus.showVideoFileMenu(VideoActivity.this, song, recyclerView, new PopupMenus.DeleteCallback() {
							@Override
							public void onDeleted() {
								// Removal failures are ignored, but the adapter is still
								// refreshed.
								try {
									app.getVideos().remove(song);
								} catch (Exception ignored) {}
								if (fileAdapter != null) fileAdapter.notifyDataSetChanged();
							}
						});
					}
				}, true);
		recyclerView = findViewById(R.id.activity_video_rcView);
		recyclerView.setLayoutManager(new LinearLayoutManager(activity));
		recyclerView.setAdapter(fileAdapter);
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				videoView.showController(true);
			}
		});
		videoView.setVideoViewExtListener(new PlaybackCallbacks() {
			@Override
			public void onPlay() {
				// Each onPlay report resumes at the saved index and time, provided the index is
				// still inside the list.
				if (app.getVideos().size() > savedPosition){
					videoView.playItemAt(savedPosition, savedCurrent);
				}
			}
			
			@Override
			public void onPause() {
				// An index past the end of the list cancels the hand-off to full screen.
				if (app.getVideos().size() <= videoView.getPosition()) return;
				Intent intent = new Intent(activity, VideoFullScreen.class);
				intent.putExtra("position", videoView.getPosition());
				intent.putExtra("current", videoView.getCurrentDuration());
				startActivityForResult(intent, 2216);
			}
			
			@Override
			public void onStop() {
				// This screen closes only when the overlay started or there was no player; if the
				// permission screen opened instead, this activity stays.
				if (startOverlayService()) onBackPressed();
			}
			
			@Override
			public void onNext() {}
		});
		
		if (OverlayService.instance != null){
			OverlayService.instance.dismissOverlay();
		}
		
		try {
			// Missing extras throw here and are ignored, which leaves savedPosition at 0; a
			// negative index is clamped to 0.
			savedPosition = getIntent().getExtras().getInt("position", 0);
			if (savedPosition < 0) savedPosition = 0;
		} catch (Exception ignored) {}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (videoView != null){
			videoView.release();
			// Cleared after release, so startOverlayService and onPause treat the player as gone.
			videoView = null;
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (videoView != null){
			videoView.pausePlayback();
		}
	}
	
	@Override
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(ArtworkInfo message) {
		try {
			switch (message.getKey()) {
				case "action_list_file_open_popup":
					popupBackground.animate().setDuration(400).alpha(1f).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {
							popupBackground.setVisibility(View.VISIBLE);
						}
						
						@Override
						public void onAnimationEnd(Animator animation) {
						
						}
						
						@Override
						public void onAnimationCancel(Animator animation) {
						
						}
						
						@Override
						public void onAnimationRepeat(Animator animation) {
						
						}
					}).start();
					break;
				case "action_list_file_close_popup":
					popupBackground.animate().setDuration(400).alpha(0f).setListener(new Animator.AnimatorListener() {
						@Override
						public void onAnimationStart(Animator animation) {

						}

						@Override
						public void onAnimationEnd(Animator animation) {
							popupBackground.setVisibility(View.GONE);
						}

						@Override
						public void onAnimationCancel(Animator animation) {

						}

						@Override
						public void onAnimationRepeat(Animator animation) {

						}
					}).start();
					break;
			}
		}catch (Exception ignored){}
	}
}
