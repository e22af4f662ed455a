/*
 * Builds small, well-formed media files for the tests. There are RIFF WAV files with a PCM format
 * chunk, a zero-filled data chunk and LIST/INFO title, artist and album tags, and MP4 files
 * holding only an ftyp box and a moov box with a movie header. chunk writes little-endian RIFF
 * chunks and box writes big-endian MP4 boxes. writeWav and writeMp4 nest them from the inside out,
 * because each header carries the length of its finished payload.
 */
package com.ixvodex.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Audio and video files the tests index through the media provider stand-in, made at test time. */
public class TestMedia {
    /** A silent WAV of 8 kHz, 8-bit mono (8000 bytes a second) with a LIST/INFO tag. */
    public static void writeWav(File file, int seconds, String title, String artist, String album) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        info.write(chunk("INAM", title.getBytes(StandardCharsets.ISO_8859_1)));
        info.write(chunk("IART", artist.getBytes(StandardCharsets.ISO_8859_1)));
        info.write(chunk("IPRD", album.getBytes(StandardCharsets.ISO_8859_1)));
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // PCM format 1, one channel, 8000 samples a second, 8000 bytes a second, one byte per
        // sample frame and 8 bits per sample.
        format.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        wave.write(chunk("fmt ", format.array()));
        // At one byte per sample and 8000 samples a second, 30 seconds gives 240000 data bytes.
        wave.write(chunk("data", new byte[8000 * seconds]));
        wave.write(chunk("LIST", info.toByteArray()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The RIFF size is the length of the WAVE payload, which is the file length less its
            // own 8-byte header.
            out.write(chunk("RIFF", wave.toByteArray()));
        }
    }

    /**
     * Three 30 s songs in two folders, by two artists on two albums: rock/a.wav "Song A" (Artist
     * A, Album X), rock/b.wav "Song B" (Artist B, Album Y) and jazz/c.wav "Song C" (Artist A,
     * Album X).
     */
    public static void writeLibrary(File root) throws Exception {
        File rock = new File(root, "rock");
        File jazz = new File(root, "jazz");
        rock.mkdirs();
        jazz.mkdirs();
        writeWav(new File(rock, "a.wav"), 30, "Song A", "Artist A", "Album X");
        writeWav(new File(rock, "b.wav"), 30, "Song B", "Artist B", "Album Y");
        writeWav(new File(jazz, "c.wav"), 30, "Song C", "Artist A", "Album X");
    }

    /**
     * An MP4 holding only its file type and movie header (no tracks), which gives the stand-in the
     * duration; the tests register what the player reads from it.
     */
    public static void writeMp4(File file, int seconds) throws Exception {
        // mvhd version 0: flags, creation and change times, time scale 1000 (ms), duration, rate 1.0,
        // volume 1.0, the unity matrix, the next track id.
        ByteBuffer header = ByteBuffer.allocate(100);
        // Keep seconds at most 2147483 so that seconds * 1000 still fits the int duration.
        header.putInt(0).putInt(0).putInt(0).putInt(1000).putInt(seconds * 1000).putInt(0x10000).putShort((short) 0x100);
        // Jumping to 36 leaves the 10 reserved bytes after the volume at zero, since a new
        // ByteBuffer is zero-filled; the nine matrix ints then end at 72.
        header.position(36);
        header.putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x10000).putInt(0).putInt(0).putInt(0).putInt(0x40000000);
        // Bytes 72 to 95 stay zero, and the track id fills the last four of the 100 bytes.
        header.position(96);
        header.putInt(2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(box("ftyp", "isom\0\0\2\0isommp41".getBytes(StandardCharsets.ISO_8859_1)));
        out.write(box("moov", box("mvhd", header.array())));
        try (FileOutputStream stream = new FileOutputStream(file)) {
            out.writeTo(stream);
        }
    }

    private static byte[] box(String type, byte[] data) {
        // Big-endian, the ByteBuffer default, with a size that counts the 8-byte header. The
        // 100-byte movie header becomes a 108-byte mvhd box, and the moov box around it is 116
        // bytes.
        return ByteBuffer.allocate(8 + data.length).putInt(8 + data.length).put(type.getBytes(StandardCharsets.US_ASCII)).put(data).array();
    }

    private static byte[] chunk(String id, byte[] data) {
        // Odd-length data gets one zero pad byte, but the stored length stays unpadded. For
        // example, the 7-byte "Album X" makes a 16-byte chunk whose length field says 7.
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length + data.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        return chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }
}
