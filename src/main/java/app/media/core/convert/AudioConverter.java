/*
 * Trims an MP4 container to a time range without decoding. convert opens the source, lets
 * mp4parser read its tracks and keeps the audio or video ones asked for. It passes each through
 * clip, which turns the millisecond range into sample indices, and muxes the result into the
 * target file. A request that keeps no track fails before anything is written.
 */
package app.media.core.convert;

import org.mp4parser.Container;
import org.mp4parser.muxer.FileRandomAccessSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.container.mp4.MovieCreator;
import org.mp4parser.muxer.tracks.ClippedTrack;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Copies tracks of an MP4 (or 3GP/M4A) file into a new MP4 file without re-encoding: the audio
 * tracks when useAudio is set, the video tracks when useVideo is set, from startMs to endMs
 * (-1 for the start or the end of the file). Video is cut at the key frame at or before startMs.
 */
public class AudioConverter {

    public static void convert(String source, String target, long startMs, long endMs, boolean useAudio, boolean useVideo) throws IOException {
        File out = new File(target);
        if (out.getParentFile() != null) {
            out.getParentFile().mkdirs();
        }
        // The stream's channel feeds the box parser and the RandomAccessFile serves sample data,
        // so both stay open until the output is written.
        FileInputStream in = new FileInputStream(source);
        RandomAccessFile raf = new RandomAccessFile(source, "r");
        try {
            Movie movie = MovieCreator.build(in.getChannel(), new FileRandomAccessSourceImpl(raf), source);
            Movie result = new Movie();
            for (Track track : movie.getTracks()) {
                // These are handler types from the track header; tracks of any other type are
                // dropped.
                boolean audio = "soun".equals(track.getHandler());
                boolean video = "vide".equals(track.getHandler());
                if ((audio && useAudio) || (video && useVideo)) {
                    result.addTrack(clip(track, startMs, endMs));
                }
            }
            if (result.getTracks().isEmpty()) {
                throw new IOException("no " + (useAudio ? "audio " : "") + (useVideo ? "video " : "") + "track in " + source);
            }
            Container container = new DefaultMp4Builder().build(result);
            FileOutputStream fos = new FileOutputStream(out);
            try {
                container.writeContainer(fos.getChannel());
            } catch (IOException | RuntimeException e) {
                // A failed write leaves a partial file, so it is deleted before the error is
                // rethrown.
                fos.close();
                out.delete();
                throw e;
            }
            fos.close();
        } finally {
            in.close();
            raf.close();
        }
    }

    /**
     * The samples of track between startMs and endMs, or the track itself when both are -1.
     */
    private static Track clip(Track track, long startMs, long endMs) {
        if (startMs < 0 && endMs < 0) {
            return track;
        }
        long timescale = track.getTrackMetaData().getTimescale();
        long[] durations = track.getSampleDurations();
        long from = 0;
        long to = durations.length;
        long time = 0;
        for (int i = 0; i < durations.length; i++) {
            // ms is the start of sample i, rounded down. With timescale 44100 and 1024-unit
            // samples, sample 43 starts at 998 ms and sample 44 at 1021 ms, so startMs 1000 gives
            // from 43. With endMs 2000 the loop stops at sample 87 (2020 ms), which is the first
            // sample left out.
            long ms = time * 1000 / timescale;
            if (startMs >= 0 && ms <= startMs) {
                from = i;
            }
            if (endMs >= 0 && ms >= endMs) {
                to = i;
                break;
            }
            time += durations[i];
        }
        long[] sync = track.getSyncSamples();
        if (sync != null && sync.length > 0) {
            // sync holds 1-based sample numbers
            long key = sync[0] - 1;
            for (long s : sync) {
                if (s - 1 <= from) key = s - 1;
            }
            // With sync samples 1, 31 and 61 and from 43, the key frame is index 30. A track that
            // reports no sync samples keeps from as found.
            from = key;
        }
        // An end before the start gives an empty track instead of an error.
        return new ClippedTrack(track, from, Math.max(from, to));
    }
}
