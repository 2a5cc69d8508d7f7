/*
 * Reads the ID3v1 tag at the end of an audio file into three trimmed strings. The file is opened
 * read-only and closed before parsing, and null comes back when the file is too short or lacks the
 * marker.
 */
package com.zenraria.sholawatnabi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The artist, album and year of a track, from the ID3v1 tag in the last 128 bytes of its file:
 * "TAG", title 30, artist 30, album 30, year 4.
 */
public class TrackInfo {
    public final String artist;
    public final String album;
    public final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** The tag of the file, or null when it has none. */
    static TrackInfo read(File file) throws IOException {
        final byte[] tag = new byte[128];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file under 128 bytes cannot hold a tag, and seeking to a negative offset would
            // throw instead.
            if (in.length() < tag.length)
                return null;
            in.seek(in.length() - tag.length);
            in.readFully(tag);
        }
        if (tag[0] != 'T' || tag[1] != 'A' || tag[2] != 'G')
            return null;
        // The marker takes 3 bytes and the skipped title 30, which puts the artist at 33, the
        // album at 63 (33 + 30) and the year at 93 (63 + 30).
        return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
    }

    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        // Stops at the first zero byte, so a field holding "Abc" followed by zero padding yields
        // "Abc". ISO-8859-1 maps every byte to one char, so no byte is rejected.
        while (end < offset + length && tag[end] != 0)
            end++;
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
