/*
 * The screen has a back button, a title showing the query, a progress bar, an empty message and a
 * grid. onCreate wires the views and the adapter, then calls loadArtworks. That method runs the
 * page fetch through TaskRunner and posts the collected image sources back with runOnUiThread,
 * where they replace the adapter's list.
 */
package com.ixvodex.media.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.ArtworkAdapter;
import app.adapter.ArtworkSelectListener;
import app.concurrent.TaskRunner;
import app.theme.WallpaperActivity;
import app.util.Logger;

import com.alnolor.base.view.TextViewExt;
import com.redplayer.redmusicplayer.musicplayer.R;

import java.util.ArrayList;

/**
 * Looks up pictures for the search text "q" on the web and shows them in a grid. The tapped one
 * is returned as the "value" extra (a URL or a JPEG data URI), which BaseActivity.onActivityResult
 * saves for requestPickBase64. When the lookup fails or finds nothing, the grid stays empty and a
 * message says so.
 */
public class PickFromInternetArtwork extends WallpaperActivity {
    /**
     * The initial value is kept when the intent has no "q" extra, so the title is blank and the
     * search has no terms.
     */
    private String query = "";
    private ArtworkAdapter adapter;
    private ProgressBar progressBar;
    private TextViewExt emptyText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pick_from_internet_artwork);
        findViewById(R.id.activity_pick_from_internet_artwork_actionbar_ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                onBackPressed();
            }
        });
        if (getIntent().getStringExtra("q") != null) {
            query = getIntent().getStringExtra("q");
        }
        ((TextViewExt) findViewById(R.id.activity_pick_from_internet_artwork_actionbar_tvTitle)).setText(query);
        progressBar = (ProgressBar) findViewById(R.id.activity_pick_from_internet_artwork_progress);
        emptyText = (TextViewExt) findViewById(R.id.activity_pick_from_internet_artwork_tvEmpty);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.activity_pick_from_internet_artwork_rv);
        // Pictures are laid out four per row.
        recyclerView.setLayoutManager(new GridLayoutManager(this, 4));
        adapter = new ArtworkAdapter(this);
        adapter.setListener(new ArtworkSelectListener() {
            @Override
            public void onArtworkSelected(String url) {
                // finish right after setResult delivers the chosen source to the caller's
                // onActivityResult.
                Intent data = new Intent();
                data.putExtra("value", url);
                setResult(RESULT_OK, data);
                finish();
            }
        });
        recyclerView.setAdapter(adapter);
        loadArtworks();
    }

    /**
     * Reads the image search page with jsoup and keeps the pictures of its results: JPEG data URIs
     * and http(s) URLs. Any error leaves the list empty.
     */
    private void loadArtworks() {
        // The spinner is shown before the task starts and hidden only in the UI-thread callback,
        // whatever the outcome.
        progressBar.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> urls = new ArrayList<>();
                try {
                    // Uri.encode escapes the query so that spaces and symbols arrive as one search
                    // parameter.
                    String url = "https://www.google.com/search?tbm=isch&q=" + Uri.encode(query);
                    Logger.debug("urlSearch " + url);
                    org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);
                    // A fixed user agent string is sent. A request that takes longer than 5000 ms
                    // throws into the catch below.
                    connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36");
                    connection.timeout(5000);
                    org.jsoup.nodes.Document document = connection.get();
                    for (org.jsoup.nodes.Element img : document.select("img")) {
                        // data-src is read first, and src only when data-src is absent or empty;
                        // jsoup returns an empty string for a missing attribute.
                        String src = img.attr("data-src");
                        if (src.isEmpty()) {
                            src = img.attr("src");
                        }
                        // Only JPEG data URIs and http or https links pass. The contains check
                        // keeps each source once, in page order.
                        if ((src.startsWith("data:image/jpeg;base64,") || src.startsWith("http")) && !urls.contains(src)) {
                            urls.add(src);
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("error search artwork " + ex.getMessage());
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The callback can arrive after the user has left, so a finishing activity
                        // is not touched.
                        if (isFinishing()) return;
                        progressBar.setVisibility(View.GONE);
                        // The adapter's own list is refilled in place and then redrawn in full.
                        adapter.getUrls().clear();
                        adapter.getUrls().addAll(urls);
                        adapter.notifyDataSetChanged();
                        // The empty message shows exactly when no source was kept, whether because
                        // of an error or an empty page.
                        emptyText.setVisibility(urls.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        });
    }
}
