/*
 * Handles downloads one at a time on the IntentService worker thread. Each download is bracketed
 * by a DOWNLOADING broadcast and then exactly one DOWNLOADED or ERROR broadcast. Progress and page
 * messages from Downloader are dropped.
 */
package com.zenraria.sholawatnabi;

import android.app.IntentService;
import android.content.Intent;

import java.io.File;

/**
 * Downloads one URI per intent to EXTRA_TO_PATH through Downloader and reports it with the
 * FileDownloader broadcasts that AudioCacheService listens for.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // autoPlay is only carried through, onto the DOWNLOADED broadcast.
        final boolean autoPlay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
        broadcast(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADING), fromUri, toPath);
        // A missing accept header or MIME list reaches Downloader as null, which then sends no
        // Accept header and refuses no type.
        Downloader.download(fromUri, new File(toPath), intent.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER),
                intent.getStringArrayListExtra(AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES), new Downloader.ResultCallback() {
            @Override
            public void onResult(DownloadResult result) {
                if (result.success)
                    broadcast(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_DOWNLOADED).putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoPlay), fromUri, toPath);
                else
                    broadcast(new Intent(AudioCacheService.DOWNLOADER_BROADCAST_ERROR).putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, result.message), fromUri, toPath);
            }

            @Override
            public void onMessage(String message, int code) {
            }
        });
    }

    /**
     * Every broadcast carries the source URI and the target path so a receiver can tell which
     * download it concerns; CATEGORY_DEFAULT is added so filters that list it match.
     */
    private void broadcast(Intent intent, String fromUri, String toPath) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromUri);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, toPath);
        sendBroadcast(intent);
    }
}
