/*
 * Immutable result handed to onResult. On failure, file still names the target that Downloader has
 * already deleted; message is null on success.
 */
package com.zenraria.sholawatnabi;

import java.io.File;

/**
 * What a download ended with: whether the file was fetched, the file, and the error message.
 */
public class DownloadResult {
    public final boolean success;
    public final File file;
    public final String message;

    DownloadResult(boolean success, File file, String message) {
        this.success = success;
        this.file = file;
        this.message = message;
    }
}
