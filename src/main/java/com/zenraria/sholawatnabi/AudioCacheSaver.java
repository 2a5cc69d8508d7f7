/*
 * Handles one save per intent on the IntentService worker thread, replacing the file's content,
 * and always replies with SAVED or ERROR plus the file name.
 */
package com.zenraria.sholawatnabi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap of the intent to the private file EXTRA_FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        final AudioCacheMap cache = intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
        String action = AudioCacheService.SAVER_BROADCAST_SAVED;
        // MODE_PRIVATE replaces any earlier file; the stream is closed before the reply is sent,
        // so a failing flush on close also turns the reply into ERROR.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)))) {
            cache.write(out);
        } catch (IOException e) {
            action = AudioCacheService.SAVER_BROADCAST_ERROR;
        }
        sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename));
    }
}
