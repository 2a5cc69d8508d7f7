/*
 * Connects, checks the status and the content type, then either streams the body into the target
 * file or turns the case into an error. Every path ends in exactly one onResult, after any
 * onMessage calls, and the connection is always disconnected. On failure the target file is
 * deleted before the result is given.
 */
package com.zenraria.sholawatnabi;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

/**
 * Fetches a URL into a file on the calling thread. Progress goes to onMessage as a percentage;
 * failures go to onMessage with a negative code before the result: -1 a refused MIME type and -3
 * an HTTP error status, both with the text of the page the server sent, and -2 any other error.
 */
public class Downloader {
    public interface ResultCallback {
        void onResult(DownloadResult result);

        void onMessage(String message, int code);
    }

    /**
     * Negative so they cannot be mistaken for progress, which is reported as 0 to 100 with the URL
     * as the message.
     */
    static final int MESSAGE_UNACCEPTABLE_TYPE = -1;
    static final int MESSAGE_ERROR = -2;
    static final int MESSAGE_HTTP_ERROR = -3;

    static void download(String url, File to, String acceptHeader, List<String> unacceptableMimeTypes, ResultCallback callback) {
        HttpURLConnection connection = null;
        String error;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            if (acceptHeader != null)
                connection.setRequestProperty("Accept", acceptHeader);
            final int code = connection.getResponseCode();
            // Statuses of 400 and up read the error stream, which may be null; readText then gives
            // an empty string.
            if (code >= 400) {
                callback.onMessage(readText(connection.getErrorStream()), MESSAGE_HTTP_ERROR);
                error = "HTTP " + code + " " + connection.getResponseMessage();
            } else {
                final String type = connection.getContentType();
                // Only the media type is compared, e.g. "Text/HTML; charset=UTF-8" becomes
                // "text/html"; a missing header becomes the empty string and matches no listed
                // type.
                final String mime = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mime)) {
                    callback.onMessage(readText(connection.getInputStream()), MESSAGE_UNACCEPTABLE_TYPE);
                    error = "Refused content type " + mime;
                } else {
                    // getContentLength is -1 when the length is unknown, and then no progress is
                    // reported; an IOException during the transfer goes to the catch, and the
                    // partial file is deleted.
                    transfer(connection.getInputStream(), new FileOutputStream(to), connection.getContentLength(), url, callback);
                    callback.onResult(new DownloadResult(true, to, null));
                    // Returning here skips the delete and the failure result below, while finally
                    // still disconnects.
                    return;
                }
            }
        } catch (IOException e) {
            // The error text is the exception's class and message, passed both to onMessage and to
            // the result.
            error = e.toString();
            callback.onMessage(error, MESSAGE_ERROR);
        } finally {
            if (connection != null)
                connection.disconnect();
        }
        to.delete();
        callback.onResult(new DownloadResult(false, to, error));
    }

    /** Copies in to out and closes both; with a known length it reports the percentage done. */
    private static void transfer(InputStream in, OutputStream out, int length, String url, ResultCallback callback) throws IOException {
        final byte[] buffer = new byte[8192];
        long done = 0;
        // try-with-resources closes both streams on every outcome, so callers hand ownership of
        // them to this method.
        try (InputStream input = in; OutputStream output = out) {
            for (int read; (read = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, read);
                done += read;
                if (length > 0)
                    callback.onMessage(url, (int) (done * 100 / length));
            }
        }
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null)
            return "";
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Length 0 disables progress, so the null url and callback are never used.
        transfer(in, bytes, 0, null, null);
        // Bytes are decoded as UTF-8 whatever charset the server named.
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }
}
