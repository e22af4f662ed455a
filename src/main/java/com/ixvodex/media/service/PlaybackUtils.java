/*
 * Static helpers behind the playback service: they turn visualizer FFT output into scaled spectrum
 * bands, post the media notification with album art, look up lyrics, read tag lyrics and set
 * equalizer band levels. The visualizer state lives in static fields that initVisualizer fills and
 * captureFft reads, so initVisualizer must succeed before any capture. A lyric lookup tries a text
 * file beside the audio file, then an .lrc file, then a copy cached in app storage, then several
 * web sources in turn. A web hit is written through lyricFile, so the app-storage step finds it
 * next time.
 */
package com.ixvodex.media.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Build;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Size;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.ixvodex.media.activity.MainActivityNew;
import com.ixvodex.media.app.App;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;
import app.concurrent.TaskRunner;
import app.util.Logger;
import app.text.StringUtils;
import app.concurrent.ImageUtils;
import app.lyrics.LrcParser;
import app.util.ScreenUtils;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;

public class PlaybackUtils {
    /**
     * Shared by initVisualizer, captureFft and releaseVisualizer. Null means no capture is
     * possible, and captureFft requires it to be non-null.
     */
    private static Visualizer visualizer;
    /**
     * Receives the raw FFT bytes and is sized to the capture size chosen in initVisualizer, which
     * is at most 512.
     */
    private static byte[] waveform;
    /**
     * Half the length of waveform; captureFft copies the first half of waveform into it before
     * computeSpectrum reads it.
     */
    private static byte[] fftBuffer;
    /**
     * Per-bin decibel values, reused across calls and reallocated only when the bin count changes.
     */
    private static float[] magnitudes;
    /**
     * Set when a lookup starts; together with lastTitle it makes fetchLyrics drop a repeat request
     * for the same title.
     */
    public static boolean lyricRequested;
    private static String lastTitle;

    /**
     * Fills the first n slots of spectrum with decibel values divided by 76, one FFT bin per slot.
     * fftBuffer is read as (real, imaginary) byte pairs, so a 256-byte buffer gives numCell 127.
     * For n = 32, slot 1 takes bin floor(1 * 127 / 32) = 3 and slot 31 takes bin 123; spectrum
     * must hold at least n values.
     */
    private static void computeSpectrum(int n, float[] spectrum) {
        // magnitude of each FFT bin in decibels
        int numCell = fftBuffer.length / 2 - 1;
        if (magnitudes == null || magnitudes.length != numCell) {
            magnitudes = new float[numCell];
        }

        for (int k = 0; k < numCell; k++) {
            float real = fftBuffer[k * 2];
            float img = fftBuffer[k * 2 + 1];
            // A sum of two squared bytes, so power is 0 or at least 1 and its decibel value is
            // never negative.
            float power = real * real + img * img;
            magnitudes[k] = toDecibel(power);
        }

        // resample the bins into n bands
        float max = 76;
        for (int i = 0; i < n; i++) {
            // Truncation spreads the n slots evenly over the bins; when n exceeds numCell,
            // neighbouring slots repeat a bin.
            int k = (int) (1f * i * 1f * numCell / n);
            // A bin with power 100 is 40 dB, which gives 40 / 76, about 0.53.
            spectrum[i] = magnitudes[k] / max;
        }
    }

    /**
     * Zero power maps to 0 rather than the negative infinity that log10 would give.
     */
    private static float toDecibel(float n) {
        return n == 0 ? 0 : (float) (20 * Math.log10(n));
    }

    /**
     * Builds the cached-lyrics path files/lyrics/<title> - <artist>.txt and refuses any name that
     * resolves outside that directory.
     */
    private static File lyricFile(Context context, String title, String artist) throws IOException {
        File base = new File(context.getFilesDir().getPath() + "/" + "lyrics");
        File file = new File(base, title + " - " + artist + ".txt");
        String basePath = base.getCanonicalPath() + File.separator;
        // Canonical paths with a trailing separator catch a title such as ../x, which resolves to
        // files/x - artist.txt. They also catch sibling directories whose names merely start with
        // lyrics.
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("invalid lyric file name: " + file.getName());
        }
        return file;
    }

    /**
     * Publishes the song's metadata and playback state to the media session, then posts the
     * notification with previous, play/pause, next and close actions and makes the service
     * foreground. A null song returns without touching the session. Any exception inside is
     * swallowed, so a failed update does not reach the caller.
     */
    @SuppressLint("WrongConstant")
    private static void showNotification(final MediaPlaybackService service, MediaSessionCompat mediaSession, Bitmap albumArtBitmap, AudioData songDetails) {
        if (songDetails == null) return;
        try {
            MediaMetadataCompat.Builder metaData = new MediaMetadataCompat.Builder();
            metaData.putString("android.media.metadata.TITLE", songDetails.getDisplayName());
            metaData.putString("android.media.metadata.ARTIST", songDetails.getArtist());
            metaData.putString("android.media.metadata.ALBUM", songDetails.getAlbum());
            metaData.putString("android.media.metadata.DISPLAY_TITLE", songDetails.getDisplayName());
            metaData.putLong("android.media.metadata.DURATION", songDetails.getDuration());
            // A recycled bitmap cannot be drawn, so it is left out of the metadata here and out of
            // the large icon below.
            if (albumArtBitmap != null && !albumArtBitmap.isRecycled()) {
                metaData.putBitmap("android.media.metadata.ALBUM_ART", albumArtBitmap);
                metaData.putBitmap("android.media.metadata.DISPLAY_ICON", albumArtBitmap);
            }

            mediaSession.setMetadata(metaData.build());
            // If the service cannot report a position, the state is published at 0.
            long time = 0;
            try {
                time = service.getPosition();
            } catch (Exception ignored) {
            }

            // playback state: 3 is playing, 2 is paused
            if (service.isPlaying()) {
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(3, time));
            } else {
                mediaSession.setPlaybackState(ImageUtils.createPlaybackStateAt(2, time));
            }

            Intent notificationIntent = new Intent(service.getApplicationContext(), MainActivityNew.class);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent pendingIntent = PendingIntent.getActivity(service.getApplicationContext(), 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

            MediaPlaybackService.Companion actions = MediaPlaybackService.Companion;
            // All four broadcasts use request code 0 and stay distinct PendingIntents because
            // their actions differ; setPackage limits delivery to this app.
            PendingIntent prevPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(actions.getActionPrevious()).setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent playPausePendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(actions.getActionPlayPause()).setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent nextPendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(actions.getActionNext()).setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);
            PendingIntent closePendingIntent = PendingIntent.getBroadcast(service, 0, new Intent(actions.getActionClose()).setPackage(service.getPackageName()), PendingIntent.FLAG_IMMUTABLE);


            // The app name doubles as the channel id, so the channel created below is the one this
            // builder targets.
            String channelId = service.getString(R.string.app_name);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(service, channelId);

            builder.setVisibility(Notification.VISIBILITY_PUBLIC);
            builder.setPriority(Notification.PRIORITY_MIN);

            builder.setSmallIcon(R.drawable.ext_ic_song);
            builder.addAction(R.drawable.new_notification_ic_prev, "Previous", prevPendingIntent);
            if (service.isPlaying()) {
                builder.addAction(R.drawable.new_notification_ic_pause, "Pause", playPausePendingIntent);
            } else {
                builder.addAction(R.drawable.new_notification_ic_play, "Play", playPausePendingIntent);
            }

            builder.addAction(R.drawable.new_notification_ic_next, "Next", nextPendingIntent);
            builder.addAction(R.drawable.new_notification_ic_close, "Close", closePendingIntent);

            final androidx.media.app.NotificationCompat.MediaStyle mediaStyle = new androidx.media.app.NotificationCompat.MediaStyle();
            // The indices follow the addAction order above: previous, play/pause and next show in
            // the compact view, and close shows only when expanded.
            mediaStyle.setShowActionsInCompactView(0, 1, 2);
            mediaStyle.setShowCancelButton(true);
            mediaStyle.setMediaSession(mediaSession.getSessionToken());
            builder.setStyle(mediaStyle);

            builder.setLargeIcon(albumArtBitmap == null || albumArtBitmap.isRecycled() ? null : albumArtBitmap);

            builder.setContentTitle(service.getTrackName());
            builder.setContentText(service.getArtistName());
            builder.setContentIntent(pendingIntent);

            //create notification channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = service.getString(R.string.app_name);
                String description = service.getString(R.string.app_name);

                // Minimum importance and no sound keep track changes from alerting; creating a
                // channel with an existing id updates it rather than adding another.
                NotificationChannel mChannel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_MIN);
                mChannel.setSound(null, null);
                mChannel.setShowBadge(false);
                mChannel.setDescription(description);

                NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.createNotificationChannel(mChannel);
            }

            Notification status = builder.build();
            status.flags = Notification.FLAG_ONGOING_EVENT;
            status.when = System.currentTimeMillis();
            // Reusing id 1 makes each call replace the same foreground notification.
            service.startForeground(1, status);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fallback artwork from the stored thumbnail file. When it cannot be loaded the notification is
     * posted with no art.
     */
    private static void loadArtworkThenNotify(final MediaPlaybackService service, final MediaSessionCompat mediaSession, final AudioData data) {
        RequestBuilder<Bitmap> b = com.bumptech.glide.Glide.with(service).asBitmap();
        b.load(ImageUtils.getAudioThumbnailFile(data.getId()));
        b.into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
            @Override
            public void onLoadCleared(Drawable placeholder) {
            }

            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                // A null or recycled bitmap posts nothing on this path, whereas a failed load
                // still posts without art.
                if (resource != null && !resource.isRecycled()) {
                    showNotification(service, mediaSession, resource, data);
                }
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                showNotification(service, mediaSession, null, data);
            }
        });
    }

    /**
     * Tears the visualizer down and at once builds a new one through initVisualizer, attached to
     * the service's current audio session id. If that fails, visualizer stays null.
     */
    public static void releaseVisualizer() {
        if (visualizer != null) {
            visualizer.setEnabled(false);
            visualizer.release();
            visualizer = null;
        }
        initVisualizer();
    }

    /**
     * Looks up lyrics and reports them to listener from inside the task handed to TaskRunner. Each
     * source is tried only when the earlier ones gave nothing: a .txt beside the audio, then an
     * .lrc beside it, then the app-storage cache, then searchLyricsOnline from step -1.
     */
    public static void fetchLyrics(final String title, final String artist, final String path, final LyricListener listener) {
        if (lyricRequested) {
            try {
                // A null title makes equals throw, and the catch lets the request go ahead.
                if (title.equals(lastTitle)) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
        lyricRequested = true;
        try {
            lastTitle = title;
        } catch (Exception ignored) {
        }
        TaskRunner.INSTANCE.execute(new Runnable() {
            @Override
            public void run() {
                String lyric = "";
                try {
                    // Swaps the extension, so /music/a.mp3 becomes /music/a.txt. A path with no
                    // dot makes substring throw, which the outer catch logs, and lyric stays
                    // empty.
                    File file = new File(path.substring(0, path.lastIndexOf(".")) + ".txt");
                    lyric = StringUtils.readText(file);
                    if (TextUtils.isEmpty(lyric)) {
                        File lrcFile = new File(path.substring(0, path.lastIndexOf(".")) + ".lrc");
                        lyric = StringUtils.readText(lrcFile);

                        // The .lrc text is parsed into plain lines joined by newlines; if parsing
                        // throws IOException, lyric keeps the raw .lrc text.
                        BufferedReader br = new BufferedReader(new StringReader(lyric));
                        try {
                            String[] result = LrcParser.parse(br).getLines();
                            StringBuffer build = new StringBuffer();
                            for (int i = 0; i < result.length; i++) {
                                if (i != 0) {
                                    build.append("\n");
                                }
                                build.append(result[i]);
                            }
                            lyric = build.toString();
                        } catch (IOException ex) {
                        }
                    }
                } catch (Exception ex) {
                    Logger.error("error lấy lyric từ file có sẵn: " + ex.getMessage());
                }
                // Finding lyrics ends the lookup here even when there is no listener to tell.
                if (!TextUtils.isEmpty(lyric)) {
                    if (listener != null) {
                        Logger.debug("lyric step 1");
                        listener.onLyricsLoaded(title, lyric);
                    }
                    return;
                } else {
                    Logger.warn("lyric step 1 fail");
                }

                try {
                    if (TextUtils.isEmpty(lyric)) {
                        // The cache is written by an earlier web hit. lyricFile throws for names
                        // outside the lyrics directory, which is logged and treated as not found.
                        File file = lyricFile(App.getApp(), title, artist);
                        lyric = StringUtils.readText(file);
                    }
                } catch (Exception ex) {
                    Logger.error("error lấy lyric từ file trong app: " + ex.getMessage());
                }
                if (!TextUtils.isEmpty(lyric)) {
                    if (listener != null) {
                        Logger.debug("lyric step 2");
                        listener.onLyricsLoaded(title, lyric);
                    }
                    return;
                } else {
                    Logger.warn("lyric step 2 fail");
                }

                // An empty or null title skips the web and reports lyric as it stands.
                if (!TextUtils.isEmpty(title)) {
                    searchLyricsOnline(App.getApp(), listener, title, artist, -1);
                } else if (listener != null) {
                    listener.onLyricsLoaded(title, lyric);
                }
            }
        });
    }

    /**
     * Needs initVisualizer to have set visualizer, waveform and fftBuffer; values.length sets the
     * number of bands filled.
     */
    public static void captureFft(float[] values) {
        visualizer.getFft(waveform);
        // Only the first half of the capture is kept, so with 512 bytes fftBuffer gets bytes 0 to
        // 255.
        System.arraycopy(waveform, 0, fftBuffer, 0, waveform.length / 2);
        computeSpectrum(values.length, values);
    }

    /**
     * Does nothing while a visualizer exists, so repeat calls are harmless.
     */
    public static void initVisualizer() {
        if (visualizer == null) {
            try {
                visualizer = new Visualizer(PlayerManager.ServiceHolder.getService().getAudioSessionId());
                // Index 1 of the range is the largest supported capture size; capping it at 512
                // gives waveform 512 bytes and fftBuffer 256.
                int captureSize = visualizer.getCaptureSizeRange()[1];
                captureSize = Math.min(captureSize, 512);
                visualizer.setCaptureSize(captureSize);
                waveform = new byte[captureSize];
                fftBuffer = new byte[waveform.length / 2];
                visualizer.setEnabled(true);
            } catch (Exception ignore) {
                // The constructor may have succeeded before a later step threw, so the half-made
                // visualizer is disabled and released before the field is cleared.
                if(visualizer != null) {
                    visualizer.setEnabled(false);
                    visualizer.release();
                }
                visualizer = null;
                Logger.error("getVisualizer " + ignore.getMessage());
            }
        }
    }

    // Tries one web source per step and falls through to the next step on failure
    private static void searchLyricsOnline(final Context context, final LyricListener listener, final String title, final String artist, final int step) {
        // Steps run in the order -1, 0, 1, 2, each recursing into the next on failure; any other
        // step value reports an empty string. A hit goes to listener and is then written to the
        // lyricFile cache, and a failed write is only logged. Title and artist are normalized
        // before they go into queries or comparisons.
        final String _title = StringUtils.normalize(title, false, true);
        final String _artist = StringUtils.normalize(artist, false, true);
        Logger.info("parse web: " + title + " - " + artist);
        if (step == -1) {
            try {
                //lyric google
                String url = "https://www.google.com/search?q=lyrics%20" + _title.replaceAll(" ", "%20");
                Logger.debug("urlSearch " + url);
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);
                connection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36");
                // An expired five-second timeout throws, and the catch moves the search to the
                // next step.
                connection.timeout(5000);
                org.jsoup.nodes.Element document;
                document = connection.get();

                // Any missing element makes first() return null and the chain throw; the catch
                // below turns that into step 0.
                ArrayList<org.jsoup.nodes.Element> lyrics = document.getElementsByTag("body").first().select("[data-lyricid]").first().getElementsByTag("span");
                StringBuffer sb = new StringBuffer();
                for (org.jsoup.nodes.Element e : lyrics) {
                    sb.append(e.text());
                    sb.append("\n");
                }
                final String newLyric = sb.toString();
                Logger.info("lyric step google");
                if (listener != null) {
                    listener.onLyricsLoaded(title, newLyric);
                }
                try {
                    File file = lyricFile(context, title, artist);
                    StringUtils.writeText(file, newLyric);
                } catch (Exception ex) {
                    Logger.error("error write lyric file: " + ex.getMessage());
                }

            } catch (Exception ex) {
                Logger.error("error lyrics google " + ex.getMessage());
                searchLyricsOnline(context, listener, title, artist, 0);
            }
        } //lyric fandom
        else if (step == 0) {
            try {
                String url = "https://lyrics.fandom.com/api.php?action=lyrics&artist=" + _artist.replaceAll(" ", "+") + "&song=" + _title.replaceAll(" ", "+") + "&fmt=xml";
                Logger.debug("urlSearch " + url);
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);
                connection.timeout(5000);
                org.jsoup.nodes.Element document = connection.get();

                // A Not found answer takes the empty branch and reaches the step 1 call below, as
                // an exception does.
                if (document.getElementsByTag("LyricsResult").first().getElementsByTag("lyrics").first().text().equals("Not found")) {
                    // nothing on this source, move on to the next one
                } else {
                    // The API answer carries the URL of the lyric page, which is fetched next.
                    String pageUrl = document.getElementsByTag("LyricsResult").first().getElementsByTag("url").first().text();

                    Logger.debug("urlParse " + pageUrl);
                    org.jsoup.Connection pageConnection = org.jsoup.Jsoup.connect(pageUrl);
                    pageConnection.timeout(5000);
                    pageConnection.userAgent("Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/80.0.3987.163 Safari/537.36");
                    org.jsoup.nodes.Element page = pageConnection.get();

                    final String newLyric = Html.fromHtml(page.getElementsByTag("body").first().getElementById("mw-content-text").getElementsByClass("lyricbox").first().text()).toString();
                    Logger.info("lyric step 3");
                    if (listener != null) {
                        listener.onLyricsLoaded(title, newLyric);
                    }
                    try {
                        File file = lyricFile(context, title, artist);
                        StringUtils.writeText(file, newLyric);
                    } catch (Exception ex) {
                        Logger.error("error write lyric file: " + ex.getMessage());
                    }
                    // Returning here skips the step 1 call that follows the try.
                    return;
                }
            } catch (Exception ex) {
                Logger.error("error parse lyric fandom: " + ex.getMessage());
            }
            searchLyricsOnline(context, listener, title, artist, 1);
        } //lyrics azlyrics
        else if (step == 1) {
            String urlParse = "";
            try {
                String url = "https://search.azlyrics.com/search.php?q=" + _title.replaceAll(" ", "+");
                Logger.debug("urlSearch " + url);
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);
                connection.timeout(5000);
                org.jsoup.nodes.Element document = connection.get();
                // Reaches the result panels through a fixed element path; a layout that differs
                // throws and falls to step 2.
                ArrayList<org.jsoup.nodes.Element> listPanelSongs = document.getElementsByTag("body").first().getElementsByClass("container main-page").first().getElementsByClass("row").first().getElementsByClass("col-xs-12 col-sm-10 col-sm-offset-1 col-md-8 col-md-offset-2 text-center").first().getElementsByClass("panel");

                for (org.jsoup.nodes.Element panelSongs : listPanelSongs) {
                    try {
                        ArrayList<org.jsoup.nodes.Element> listSongs = panelSongs.getElementsByTag("tbody").first().getElementsByTag("tr");
                        for (org.jsoup.nodes.Element song : listSongs) {
                            // Row failures are ignored, so one malformed row does not stop the
                            // scan.
                            try {
                                org.jsoup.nodes.Element songInfo = song.getElementsByClass("text-left visitedlyr").first();
                                // The singer name is taken from the second b element in the row.
                                String _parseSinger = StringUtils.normalize(songInfo.getElementsByTag("b").get(1).text(), false, true);
                                if (!_artist.isEmpty()) {
                                    // Containment either way counts as a match, so an artist of
                                    // abc accepts the singer abc feat x, and the reverse.
                                    if (!_parseSinger.contains(_artist) && !_artist.contains(_parseSinger)) {

                                    } else {
                                        urlParse = song.getElementsByClass("text-left visitedlyr").first().getElementsByTag("a").first().attr("href");
                                        // This break leaves only the row loop. The panel loop goes
                                        // on, so a match in a later panel replaces an earlier one.
                                        break;
                                    }
                                } else {
                                    // With no artist, the first row that has a link is taken.
                                    urlParse = song.getElementsByClass("text-left visitedlyr").first().getElementsByTag("a").first().attr("href");
                                    break;
                                }
                            } catch (Exception ignore) {
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }

                if (!urlParse.isEmpty()) {
                    Logger.warn("urlParse " + urlParse);
                    org.jsoup.Connection pageConnection = org.jsoup.Jsoup.connect(urlParse);
                    pageConnection.timeout(5000);
                    org.jsoup.nodes.Element page = pageConnection.get();
                    // Keeps the div elements without a class attribute inside the lyric column,
                    // then converts their HTML to text.
                    String content = page.getElementsByTag("body").first().getElementsByClass("container main-page").first().getElementsByClass("row").first().getElementsByClass("col-xs-12 col-lg-8 text-center").first().getElementsByTag("div").select("*:not([class])").select("div").toString();
                    final String newLyric = Html.fromHtml(content).toString();
                    Logger.info("lyric step 4");
                    if (listener != null) {
                        listener.onLyricsLoaded(title, newLyric);
                    }
                    try {
                        File file = lyricFile(context, title, artist);
                        StringUtils.writeText(file, newLyric);
                    } catch (Exception ex) {
                        Logger.error("error write lyric file: " + ex.getMessage());
                    }
                    return;
                }

            } catch (Exception ex) {
                Logger.error("error pase azlyrics.com: " + ex.getMessage());
            }
            searchLyricsOnline(context, listener, title, artist, 2);
        } //tkaraoke
        else if (step == 2) {
            String urlParse = "";
            try {
                String url = "https://lyric.tkaraoke.com/s.tim?q=" + _title.replaceAll(" ", "-") + "&t=11";
                Logger.debug("urlSearch " + url);
                org.jsoup.Connection connection = org.jsoup.Jsoup.connect(url);
                connection.timeout(5000);
                org.jsoup.nodes.Element document = connection.get();

                ArrayList<org.jsoup.nodes.Element> listPanelSongs = document.getElementsByTag("body").first().getElementById("form1").getElementsByClass("container-fluid").first().getElementsByClass("row div-content-page").first().getElementsByClass("container div-content-master").first().getElementsByClass("row").first().getElementsByClass("col-md-8 col-sm-8 col-xs-12").first().getElementsByClass("div-wrapper-result").first().getElementsByClass("div-result-item");

                for (org.jsoup.nodes.Element panelSongs : listPanelSongs) {
                    // Candidate singers for one result are the author link and each singer link,
                    // each normalized; either may be missing.
                    ArrayList<String> singers = new ArrayList<String>();
                    try {
                        String s = panelSongs.getElementsByClass("p-author").first().getElementsByTag("a").first().text();
                        singers.add(StringUtils.normalize(s, false, true));
                    } catch (Exception ignore) {
                    }
                    try {
                        ArrayList<org.jsoup.nodes.Element> listSinger = panelSongs.getElementsByClass("p-singer").first().getElementsByTag("a");
                        for (org.jsoup.nodes.Element song : listSinger) {
                            String s = song.text();
                            singers.add(StringUtils.normalize(s, false, true));
                        }
                    } catch (Exception ignore) {
                    }

                    for (String singer : singers) {
                        if (!_artist.isEmpty()) {
                            // The same two-way containment as step 1. With no artist, any item
                            // with at least one singer entry is taken.
                            if (!_artist.contains(singer) && !singer.contains(_artist)) {

                            } else {
                                urlParse = panelSongs.getElementsByClass("h4-title-song").first().getElementsByTag("a").first().attr("href");
                                break;
                            }
                        } else {
                            urlParse = panelSongs.getElementsByClass("h4-title-song").first().getElementsByTag("a").first().attr("href");
                            break;
                        }
                    }

                    // Unlike step 1, the first matching item ends the scan.
                    if (!urlParse.isEmpty()) {
                        break;
                    }
                }

                if (!urlParse.isEmpty()) {
                    // The result link is relative, so it is appended to the site root.
                    url = "https://lyric.tkaraoke.com/" + urlParse;
                    Logger.warn("urlParse " + url);

                    connection = org.jsoup.Jsoup.connect(url);
                    connection.timeout(5000);
                    document = connection.get();

                    String content = document.getElementsByTag("body").first().getElementById("form1").getElementById("panSongView").getElementsByClass("div-lyric").first().getElementsByClass("div-lyric-body").first().getElementsByClass("div-content-lyric").first().text();
                    final String newLyric = Html.fromHtml(content).toString();
                    Logger.info("lyric step 5");
                    if (listener != null) {
                        listener.onLyricsLoaded(title, newLyric);
                    }
                    try {
                        File file = lyricFile(context, title, artist);
                        StringUtils.writeText(file, newLyric);
                    } catch (Exception ex) {
                        Logger.error("error write lyric file: " + ex.getMessage());
                    }
                    return;
                }

            } catch (Exception ex) {
                Logger.error("error pase tkaraoke " + ex.getMessage());
            }
            searchLyricsOnline(context, listener, title, artist, 3);
        }  //end tkaraoke
        else {
            // Reached as step 3 once every source has failed; the listener still gets a call, with
            // an empty string.
            if (listener != null) {
                listener.onLyricsLoaded(title, "");
            }

        }
    }

    /**
     * Resolves artwork for the song the service is playing, then posts the notification. The song
     * comes from DataHolderNew.listMusicById by the service's audio id, and an unknown id posts
     * nothing. With an album art path, Glide loads it and falls back to the stored thumbnail file.
     * Without one, Android 10 and later first try a 256x256 thumbnail from the content URI, while
     * older versions go straight to the thumbnail file.
     */
    public static void updateNotificationForCurrentSong(final MediaPlaybackService service, final MediaSessionCompat mediaSession) {
        final AudioData data = DataHolderNew.listMusicById.get(service.getAudioId());
        if (data == null) return;

        if (TextUtils.isEmpty(data.getAlbumArt())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // loadThumbnail throws when no thumbnail can be made, which sends the song to
                    // the thumbnail-file fallback.
                    Bitmap bitmap = ScreenUtils.getAppContext().getContentResolver().loadThumbnail(Uri.parse(data.getUri()), new Size(256, 256), null);
                    showNotification(service, mediaSession, bitmap, data);
                } catch (Exception e) {
                    loadArtworkThenNotify(service, mediaSession, data);
                }
            } else {
                loadArtworkThenNotify(service, mediaSession, data);
            }
        } else {
            RequestBuilder<Bitmap> b = com.bumptech.glide.Glide.with(service).asBitmap();
            b.load(data.getAlbumArt());
            // Skipping the memory cache while caching on disk means each call gets its bitmap from
            // disk rather than one shared in memory.
            b.diskCacheStrategy(DiskCacheStrategy.ALL).skipMemoryCache(true).into(new com.bumptech.glide.request.target.CustomTarget<Bitmap>() {
                @Override
                public void onLoadCleared(Drawable placeholder) {
                }

                @Override
                public void onLoadFailed(Drawable errorDrawable) {
                    super.onLoadFailed(errorDrawable);
                    loadArtworkThenNotify(service, mediaSession, data);
                }

                @Override
                public void onResourceReady(Bitmap resource, com.bumptech.glide.request.transition.Transition<? super Bitmap> transition) {
                    // No recycled check is made here; showNotification itself leaves a recycled
                    // bitmap out.
                    showNotification(service, mediaSession, resource, data);
                }
            });
        }
    }

    /**
     * The lyrics in the file's tags, or null. The tag reader needs java.nio.file, which devices
     * before Android 8 lack.
     */
    public static String readTagLyrics(String path) {
        try {
            return AudioFileIO.read(new File(path)).getTag().getFirst(FieldKey.LYRICS);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }

    /**
     * Gains run from -10 to 10. Each band of the equalizer takes the preset gain (60 Hz, 150 Hz,
     * 400 Hz, 1 kHz, 3 kHz, 8 kHz, 16 kHz) nearest to its centre frequency; bass is added to the
     * lowest band and treble to the highest. A gain g sets g times the level step (a fifteenth of
     * the range), so 5 on a range of -1500..1500 mB gives 500 mB. Failures leave the bands as they
     * were.
     */
    public static void setBandLevels(Equalizer equalizer, float[] gains, int bass, int treble, short minStep, short maxStep) {
        try {
            final int[] presetHz = {60, 150, 400, 1000, 3000, 8000, 16000};
            short bands = equalizer.getNumberOfBands();
            for (short b = 0; b < bands; b++) {
                // getCenterFreq reports milliHertz, so a centre of 230000 becomes 230 Hz.
                double hz = equalizer.getCenterFreq(b) / 1000.0;
                int nearest = 0;
                for (int i = 1; i < presetHz.length; i++) {
                    // Distance is compared on a log scale. For 230 Hz, |ln(150/230)| = 0.43 beats
                    // |ln(400/230)| = 0.55, so the 150 Hz gain is used.
                    if (Math.abs(Math.log(presetHz[i] / hz)) < Math.abs(Math.log(presetHz[nearest] / hz))) nearest = i;
                }
                // gains is indexed by preset, so it needs seven entries; a single band gets both
                // bass and treble.
                float gain = gains[nearest] + (b == 0 ? bass : 0) + (b == bands - 1 ? treble : 0);
                // A 60 Hz gain of 8 plus bass 5 on band 0 clamps from 13 to 10.
                gain = Math.max(-10, Math.min(10, gain));
                // Negative gains scale by minStep and the rest by maxStep. The cast drops
                // fractions, so 0.333 with a step of 100 gives 33.
                equalizer.setBandLevel(b, (short) (gain * (gain < 0 ? minStep : maxStep)));
            }
        } catch (Exception ignored) {
        }
    }
}
