/*
 * Runs one load per intent on the IntentService worker thread and always answers with exactly one
 * broadcast that carries the file name.
 */
package com.zenraria.sholawatnabi;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap from the private file EXTRA_FILENAME and hands it on in the LOADED
 * broadcast.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // The reply starts as LOADED; any IOException, including a missing file, switches its
        // action to ERROR, and then no map is attached.
        final Intent reply = new Intent(AudioCacheService.LOADER_BROADCAST_LOADED).addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)))) {
            reply.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
        } catch (IOException e) {
            reply.setAction(AudioCacheService.LOADER_BROADCAST_ERROR);
        }
        sendBroadcast(reply);
    }
}
