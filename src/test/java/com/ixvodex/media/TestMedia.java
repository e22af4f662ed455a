package com.ixvodex.media;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/** Audio files the tests index through the media provider stand-in, made at test time. */
public class TestMedia {
    /** A silent WAV of 8 kHz, 8-bit mono (8000 bytes a second) with a LIST/INFO tag. */
    public static void writeWav(File file, int seconds, String title, String artist, String album) throws Exception {
        ByteArrayOutputStream info = new ByteArrayOutputStream();
        info.write("INFO".getBytes(StandardCharsets.US_ASCII));
        info.write(chunk("INAM", title.getBytes(StandardCharsets.ISO_8859_1)));
        info.write(chunk("IART", artist.getBytes(StandardCharsets.ISO_8859_1)));
        info.write(chunk("IPRD", album.getBytes(StandardCharsets.ISO_8859_1)));
        ByteBuffer format = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        format.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
        ByteArrayOutputStream wave = new ByteArrayOutputStream();
        wave.write("WAVE".getBytes(StandardCharsets.US_ASCII));
        wave.write(chunk("fmt ", format.array()));
        wave.write(chunk("data", new byte[8000 * seconds]));
        wave.write(chunk("LIST", info.toByteArray()));
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(chunk("RIFF", wave.toByteArray()));
        }
    }

    private static byte[] chunk(String id, byte[] data) {
        ByteBuffer chunk = ByteBuffer.allocate(8 + data.length + data.length % 2).order(ByteOrder.LITTLE_ENDIAN);
        return chunk.put(id.getBytes(StandardCharsets.US_ASCII)).putInt(data.length).put(data).array();
    }
}
