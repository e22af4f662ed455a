/*
 * Tests of the video-to-audio converter on tiny MP4 files built with mp4parser, each with a video
 * track and, optionally, an AAC track, both 16 frames of 128 ms. The main test walks from the
 * drawer through SelectVideoConvert, two runs of VideoConverter and AudioConverted to playback. It
 * reads the outputs back with IsoFile to check their tracks. ShadowMediaPlayer learns each
 * output's length through the playable map, which is keyed by the content uri the player gets for
 * a row. The other test checks that a silent video fails and adds nothing. The static
 * DataHolderNew maps are cleared first because they outlive each test.
 */
package com.ixvodex.media.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.ixvodex.media.HomeScreen;
import com.ixvodex.media.Host;
import com.ixvodex.media.media.AudioData;
import com.ixvodex.media.service.MediaPlaybackService;
import com.ixvodex.media.service.PlayerManager;
import com.ixvodex.media.setting.DataHolderNew;
import com.redplayer.redmusicplayer.musicplayer.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.mp4parser.IsoFile;
import org.mp4parser.boxes.iso14496.part12.MediaHeaderBox;
import org.mp4parser.boxes.iso14496.part12.TrackBox;
import org.mp4parser.boxes.sampleentry.SampleEntry;
import org.mp4parser.boxes.sampleentry.VisualSampleEntry;
import org.mp4parser.muxer.AbstractTrack;
import org.mp4parser.muxer.MemoryDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Sample;
import org.mp4parser.muxer.SampleImpl;
import org.mp4parser.muxer.TrackMetaData;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.AACTrackImpl;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.playlist.Song;

/**
 * The converter: a video picked in SelectVideoConvert is converted by VideoConverter to its audio track,
 * which AudioConverted lists and plays.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConverterTest {
    /** Each track of the test videos: 16 frames of 128 ms (1024 AAC samples at 8 kHz). */
    private static final int FRAMES = 16;
    /**
     * 16 × 128 gives 2048 ms, the length of both tracks.
     */
    private static final long MS = FRAMES * 128;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the player knows: the audio of each file the host was asked to play. */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> playable = new HashMap<>();
    /**
     * The public Music/AudioConverted folder, where the success message says the outputs go.
     */
    private File converted;

    @Before
    public void setUp() throws Exception {
        // The clip sits in a Movies folder under the library root that HomeScreen is given.
        writeMp4(new File(folder.newFolder("Movies"), "clip.mp4"), true);
        DataHolderNew.listMusicById.clear();
        // The silent-video test checks this map is empty, so entries from a former test must not
        // remain.
        DataHolderNew.listMusicByFolder.clear();
        converted = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "AudioConverted");
    }

    @After
    public void shutDown() throws Exception {
        Host.shutDown();
    }

    @Test
    public void aVideoBecomesItsAudioTrackThatAudioConvertedListsAndPlays() throws Exception {
        MainActivityNew home = new HomeScreen(folder.getRoot()).home;
        // The provider reads the map when the player asks; it is empty until the converted rows
        // are added below, and unknown sources get null.
        ShadowMediaPlayer.setMediaInfoProvider(playable::get);
        home.findViewById(R.id.view_slide_menu_video_converter).performClick();
        Host.pass(100);
        SelectVideoConvert select = Robolectric.buildActivity(SelectVideoConvert.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView videos = select.findViewById(R.id.activity_video_rcView);
        assertTrue("video listed", Host.until(() -> HomeScreen.row(videos, "clip.mp4") != null, 5000));
        HomeScreen.row(videos, "clip.mp4").performClick();
        Intent open = shadowOf(select).getNextStartedActivity();
        // The duration the selector passes on is the clip's 2048 ms.
        assertEquals(MS, ((Song) open.getSerializableExtra("videoItem")).getDuration());

        convert(open);
        File first = new File(converted, "clip.mp3");
        // The .mp3 output is an MP4 container that IsoFile parses, with a single sound track of
        // 2048 ms; the video track is gone.
        assertEquals(Collections.singletonList("soun " + MS), tracks(first));
        // The same name again: the new file gets the time as a suffix.
        convert(open);
        String[] names = converted.list();
        Arrays.sort(names);
        assertEquals(2, names.length);
        // After sorting, "clip.mp3" comes first, because '.' sorts before '_', so the second name
        // is the one with the time suffix.
        assertTrue(names[1], names[1].matches("clip_\\d+\\.mp3"));

        // Conversion adds each output to the folder map under the folder's path.
        List<AudioData> rows = DataHolderNew.listMusicByFolder.get(converted.getPath());
        for (AudioData row : rows) {
            // The key must be the DataSource for the content uri built from the row id, because
            // that is what the service hands the player. The length is the one read from the file,
            // and the second argument, 0, is the preparation delay.
            playable.put(DataSource.toDataSource(Host.app(), ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, row.getId())),
                    new ShadowMediaPlayer.MediaInfo((int) (long) audioMs(new File(row.getData())), 0));
        }
        home.findViewById(R.id.view_slide_menu_audio_converted).performClick();
        Host.pass(100);
        AudioConverted list = Robolectric.buildActivity(AudioConverted.class, shadowOf(home).getNextStartedActivity()).setup().get();
        RecyclerView files = list.findViewById(R.id.activity_audio_converted_rcView);
        // Both outputs are listed, the suffixed one included.
        assertEquals(2, files.getAdapter().getItemCount());
        assertTrue(HomeScreen.row(files, names[1]) != null);
        HomeScreen.row(files, "clip.mp3").performClick();
        assertTrue("playing", Host.until(MediaPlaybackService::isPlaying, 5000));
        MediaPlaybackService service = PlayerManager.instance.getService();
        // What plays is the first row's id, with the 2048 ms length from its MediaInfo.
        assertEquals(rows.get(0).getId(), service.getAudioId());
        assertEquals(MS, service.getDuration());
    }

    @Test
    public void aVideoWithoutSoundFailsAndAddsNothing() throws Exception {
        File mute = new File(folder.getRoot(), "mute.mp4");
        writeMp4(mute, false);
        // The Song is built directly, with id 9, so the converter opens without the selection
        // screen.
        Song song = new Song(9, mute.getPath(), "", "", "mute.mp4", MS, mute.length());
        VideoConverter screen = Robolectric.buildActivity(VideoConverter.class,
                new Intent(Host.app(), VideoConverter.class).putExtra("videoItem", song)).setup().get();
        // The check button asks for a name; the positive button accepts the offered one.
        screen.findViewById(R.id.activity_video_converter_actionbar_ivCheck).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertTrue(Host.until(() -> "Conversion Failed".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertFalse(new File(converted, "mute.mp3").exists());
        assertTrue(DataHolderNew.listMusicByFolder.isEmpty());
        // After a failure the converter stays open; after success it finishes.
        assertFalse(screen.isFinishing());
    }

    /** Opens the converter, accepts the name it offers, and closes the success dialog. */
    private static void convert(Intent open) {
        VideoConverter screen = Robolectric.buildActivity(VideoConverter.class, open).setup().get();
        screen.findViewById(R.id.activity_video_converter_actionbar_ivCheck).performClick();
        AlertDialog name = (AlertDialog) ShadowDialog.getLatestDialog();
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits up to 10 seconds for any dialog that is not the name dialog, and then takes it to
        // be the success dialog.
        assertTrue("success dialog", Host.until(() -> ShadowDialog.getLatestDialog() != name, 10000));
        Dialog done = ShadowDialog.getLatestDialog();
        String message = ((TextView) done.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("1. The audio file is saved in the /Music/AudioConverted folder"));
        ((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The screen finishes only after the success dialog's button is pressed and its work runs.
        Host.pass(100);
        assertTrue(screen.isFinishing());
    }

    /** Each track of an MP4 file as its handler and its duration in ms, "soun 2048" say. */
    private static List<String> tracks(File file) throws Exception {
        List<String> tracks = new ArrayList<>();
        try (IsoFile iso = new IsoFile(file)) {
            for (TrackBox track : iso.getMovieBox().getBoxes(TrackBox.class)) {
                MediaHeaderBox header = track.getMediaBox().getMediaHeaderBox();
                // Multiplying before dividing keeps the integer result exact: a duration of 16384
                // at timescale 8000 gives 16384 × 1000 / 8000 = 2048.
                tracks.add(track.getMediaBox().getHandlerBox().getHandlerType() + " " + header.getDuration() * 1000 / header.getTimescale());
            }
        }
        return tracks;
    }

    private static Long audioMs(File file) throws Exception {
        for (String track : tracks(file)) {
            // "soun " has five characters, so the duration starts at index 5.
            if (track.startsWith("soun ")) return Long.valueOf(track.substring(5));
        }
        // null for a file with no sound track; the caller unboxes the result, so it must only pass
        // files with audio.
        return null;
    }

    /**
     * An MP4 with a video track and, with sound, an AAC track (8 kHz mono, from ADTS frames), both
     * FRAMES long. The frames are a few bytes each, which nothing here decodes.
     */
    static void writeMp4(File file, boolean sound) throws Exception {
        Movie movie = new Movie();
        VisualSampleEntry avc1 = new VisualSampleEntry(VisualSampleEntry.TYPE3);
        avc1.setWidth(16);
        avc1.setHeight(16);
        TrackMetaData video = new TrackMetaData();
        // Timescale 1000 makes each duration of 128 worth 128 ms, so the video track also lasts
        // 2048 ms.
        video.setTimescale(1000);
        video.setWidth(16);
        video.setHeight(16);
        List<Sample> frames = new ArrayList<>();
        // The same five bytes for every frame, all tied to the one sample entry.
        for (int i = 0; i < FRAMES; i++) frames.add(new SampleImpl(ByteBuffer.wrap(new byte[]{0, 0, 0, 1, 0x65}), avc1));
        long[] durations = new long[FRAMES];
        Arrays.fill(durations, 128);
        // A track that only returns the lists built above; close has nothing to release.
        movie.addTrack(new AbstractTrack("video") {
            @Override
            public List<SampleEntry> getSampleEntries() {
                return Collections.singletonList(avc1);
            }

            @Override
            public long[] getSampleDurations() {
                return durations;
            }

            @Override
            public TrackMetaData getTrackMetaData() {
                return video;
            }

            @Override
            public String getHandler() {
                return "vide";
            }

            @Override
            public List<Sample> getSamples() {
                return frames;
            }

            @Override
            public void close() {
            }
        });
        if (sound) {
            ByteArrayOutputStream adts = new ByteArrayOutputStream();
            byte[] payload = {0x01, 0x40, 0x20, 0x07};
            // The ADTS frame length counts the 7-byte header plus the 4-byte payload, so 11. The
            // shifts below split it over the 13-bit field: 11>>11 = 0, 11>>3 = 1, and (11&7)<<5 =
            // 96.
            int length = 7 + payload.length;
            for (int i = 0; i < FRAMES; i++) {
                // MPEG-4 AAC LC, sampling index 11 (8 kHz), one channel, no CRC.
                adts.write(new byte[]{(byte) 0xFF, (byte) 0xF1, 0x6C, (byte) (0x40 | length >> 11),
                        (byte) (length >> 3), (byte) ((length & 7) << 5 | 0x1F), (byte) 0xFC});
                adts.write(payload);
            }
            // AACTrackImpl parses the ADTS stream into 16 samples; their count and rate give the
            // 2048 ms read back by tracks.
            movie.addTrack(new AACTrackImpl(new MemoryDataSourceImpl(adts.toByteArray())));
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // DefaultMp4Builder lays out the container and writes it through the file's channel;
            // try-with-resources closes the stream afterwards.
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
    }
}
