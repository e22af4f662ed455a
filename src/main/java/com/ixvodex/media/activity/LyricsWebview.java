/*
 * Runs a web search for "lyrics" plus a query in a WebView and lets the user save text they copy
 * from the page as lyrics for a track. A clipboard listener registered in onCreate swaps the help
 * banner for a confirm panel with the copied text, and confirming writes it to a file under the
 * app's lyrics folder and closes the screen. onDestroy removes that listener again.
 */
package com.ixvodex.media.activity;

import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.theme.WallpaperActivity;
import app.util.Logger;
import app.text.StringUtils;

import com.alnolor.base.view.TextViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.io.File;
import java.io.IOException;

public class LyricsWebview extends WallpaperActivity {
    private WebView webView;
    /**
     * Search text from the "q" extra; onCreate replaces this empty default.
     */
    private String query = "";
    /**
     * Track name and artist from the extras; together they make up the lyrics file name.
     */
    private String artist, trackName;
    private SwipeRefreshLayout refreshLayout;
    private RelativeLayout helpLayout;
    private TextViewExt helpOkText;
    private LinearLayout help2Layout;
    private TextViewExt yesText, noText, lyricsText;
    /**
     * Kept so onDestroy can unregister the same listener instance it added.
     */
    private ClipboardManager.OnPrimaryClipChangedListener clipListener;

    private void onBackClicked(View v) {
        // Marks the result as cancelled before going back.
        setResult(RESULT_CANCELED);
        onBackPressed();
    }

    private void hideHelp(View v) {
        helpLayout.setVisibility(View.GONE);
    }

    private void hideHelp2(View v) {
        help2Layout.setVisibility(View.GONE);
    }

    private void loadLyrics() {
        // The query is percent-encoded, so spaces and symbols become escape sequences (a space
        // becomes %20) instead of breaking the URL.
        webView.loadUrl("https://www.google.com/search?q=lyrics+" + Uri.encode(query));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lyrics_webview);
        refreshLayout = findViewById(R.id.lyrics_webview_srl);
        findViewById(R.id.lyrics_webview_actionbar_ivBack).setOnClickListener(view -> onBackClicked(view));
        webView = findViewById(R.id.lyrics_webview_webview);
        helpLayout = findViewById(R.id.lyrics_webivew_help);
        TextViewExt helpMessage = findViewById(R.id.lyrics_webivew_help_tvMsg);
        helpOkText = findViewById(R.id.lyrics_webivew_help_tvOk);
        helpOkText.setOnClickListener(view -> hideHelp(view));

        help2Layout = findViewById(R.id.lyrics_webivew_help2);
        TextViewExt help2Message = findViewById(R.id.lyrics_webivew_help2_tvMsg);
        yesText = findViewById(R.id.lyrics_webivew_help2_tvYes);
        noText = findViewById(R.id.lyrics_webivew_help2_tvNo);
        lyricsText = findViewById(R.id.lyrics_webivew_help2_tvLyrics);
        noText.setOnClickListener(view -> hideHelp2(view));

        query = getIntent().getExtras().getString("q");
        artist = getIntent().getExtras().getString("artist");
        trackName = getIntent().getExtras().getString("trackname");

        // JavaScript is on so the search results page can run its scripts.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Shows the help banner again after every finished page load, including reloads,
                // and stops the pull-to-refresh spinner.
                helpLayout.setVisibility(View.VISIBLE);
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                webView.setVisibility(View.VISIBLE);
            }
        });
        loadLyrics();

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reruns the same search instead of reloading whatever page is
                // open.
                loadLyrics();
            }
        });

        // Text copied from the page is offered to be saved as the track's lyrics
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipListener = new ClipboardManager.OnPrimaryClipChangedListener() {
            @Override
            public void onPrimaryClipChanged() {
                try {
                    // A clip that is null or has no text in its first item throws here and is
                    // ignored by the empty catch below.
                    String text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
                    if (!TextUtils.isEmpty(text)) {
                        helpLayout.setVisibility(View.GONE);
                        help2Layout.setVisibility(View.VISIBLE);
                        lyricsText.setText(text);

                        // Replaced on every new copy, so Yes saves the most recently copied text.
                        yesText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                try {
                                    String path = getFilesDir().getPath() + "/lyrics/" +
                                            trackName + " - " + artist + ".txt";
                                    // Resolves both paths canonically so a name holding "../"
                                    // cannot place the file elsewhere; e.g. a track name of "../x"
                                    // resolves outside the lyrics folder and is refused.
                                    File lyricsDir = new File(getFilesDir().getPath() + "/lyrics");
                                    File lyricsFile = new File(path);
                                    if (!lyricsFile.getCanonicalPath().startsWith(lyricsDir.getCanonicalPath() + File.separator)) {
                                        throw new IOException("lyric file outside lyrics folder: " + path);
                                    }
                                    StringUtils.writeText(lyricsFile, text);

                                } catch (Exception e) {
                                    // A failed write is only logged, and the screen still closes.
                                    Logger.debug("error write lyric file: " + e.getMessage());
                                }
                                // Closes the screen after any Yes tap, whether or not the file was
                                // written.
                                finish();
                            }
                        });
                    }
                } catch (Exception e) {
                }
            }
        };
        clipboard.addPrimaryClipChangedListener(clipListener);
    }

    @Override
    protected void onDestroy() {
        // Removes the listener from the clipboard service so it stops firing once this screen is
        // gone.
        if (clipListener != null) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.removePrimaryClipChangedListener(clipListener);
            clipListener = null;
        }
        super.onDestroy();
    }

}
