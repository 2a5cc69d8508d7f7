/*
 * Exercises AudioCacheService through start intents and a real bind, with files served by a
 * TrackServer and a listener recording each status change. The tests cover a download and its
 * repeat, refusing an HTML reply, and a successful, a failed and an interrupted delete. They also
 * cover saving and reloading the cache across service restarts. Every intent is followed by
 * settle, so broadcasts and statuses are in place when asserted.
 */
package com.zenraria.sholawatnabi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private final AndroidSystem system = new AndroidSystem();
    private TrackServer server;
    private AudioCacheService service;
    private final List<CacheItem.CacheState> heard = new ArrayList<>();

    @Before
    public void bind() throws Exception {
        server = new TrackServer();
        // Registers the onBind binder before bindService, so the connection below receives it.
        system.bindable(AudioCacheService.class);
        system.app.bindService(new Intent(system.app, AudioCacheService.class), new ServiceConnection() {
            @Override
            @SuppressWarnings("unchecked")
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to ServiceBinder to reach the service object itself.
                service = ((ServiceBinder<AudioCacheService>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, 0);
        // settle runs the main looper, which delivers onServiceConnected, so service is set only
        // after this line.
        system.settle();
        // The listener is attached only after binding, so statuses set before this are not heard.
        service.setListener((uri, status) -> heard.add(status));
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * settle after each start makes the intent's work and broadcasts complete before the caller
     * asserts.
     */
    private void send(String action, String extra, String value) {
        system.app.startService(new Intent(system.app, AudioCacheService.class).setAction(action).putExtra(extra, value));
        system.settle();
    }

    private String download(String name) {
        final String uri = server.location() + name;
        send(AudioCacheService.ACTION_DOWNLOAD, AudioCacheService.EXTRA_FROM_URI, uri);
        return uri;
    }

    @Test
    public void downloadsIntoTheCacheFolderOnceAndTellsTheBoundListener() throws Exception {
        final String uri = download("sample1.mp3");
        // The bound instance is the one AndroidSystem started, so intents and direct calls reach
        // the same state.
        assertSame(system.service(AudioCacheService.class), service);
        // One download passes through exactly these three states, in this order.
        assertEquals(Arrays.asList(CacheItem.CacheState.QUEUED, CacheItem.CacheState.DOWNLOADING, CacheItem.CacheState.DOWNLOADED), heard);
        final File file = new File(service.getPath(uri));
        assertEquals(new File(service.getCacheFolder()), file.getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/sample1.mp3").toPath()), Files.readAllBytes(file.toPath()));
        final Intent downloaded = system.sent(AudioCacheService.BROADCAST_DOWNLOADED).get(0);
        assertEquals(uri, downloaded.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertEquals(file.getPath(), downloaded.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        // The default of true means this passes only if the extra was sent as false.
        assertFalse(downloaded.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, true));

        // A second request for a cached URI broadcasts already-in-cache and does not download
        // again.
        download("sample1.mp3");
        assertEquals(1, system.sent(AudioCacheService.BROADCAST_ALREADY_IN_CACHE).size());
        assertEquals(1, system.sent(AudioCacheService.BROADCAST_DOWNLOADED).size());
    }

    @Test
    public void refusesAnHtmlPageInPlaceOfAudio() {
        // The server answers this name with HTML, which the service rejects and names in its error
        // message.
        final String uri = download("page");
        assertEquals(CacheItem.CacheState.ERROR, service.getStatus(uri));
        // No partial file is left behind.
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(system.sent(AudioCacheService.BROADCAST_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE).contains("text/html"));
    }

    @Test
    public void deletesADownloadedFileAndReportsAFailedDelete() throws Exception {
        final String uri = download("sample2.mp3");
        final String path = service.getPath(uri);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, uri);
        // The delete may finish off the main thread, so settle waits for its broadcast.
        system.settle(() -> !system.sent(AudioCacheService.BROADCAST_DELETED).isEmpty());
        assertFalse(new File(path).exists());
        // After the delete the status falls back to READY and the entry no longer has a file.
        assertEquals(CacheItem.CacheState.READY, service.getStatus(uri));
        assertFalse(service.hasFile(uri));

        // A folder with a file in it cannot be deleted.
        final File folder = new File(service.getCacheFolder(), "folder");
        new File(folder, "inside").mkdirs();
        // A hand-made entry keyed by a bare string and pointing at the non-empty folder.
        service.setPath("folder", folder.getPath());
        service.setDownloaded("folder", true);
        send(AudioCacheService.ACTION_DELETE, AudioCacheService.EXTRA_FROM_URI, "folder");
        system.settle(() -> !system.sent(AudioCacheService.BROADCAST_ERROR).isEmpty());
        assertEquals("Unable to delete " + folder.getPath(),
                system.sent(AudioCacheService.BROADCAST_ERROR).get(0).getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE));
        // A failed delete keeps the entry's file.
        assertTrue(service.hasFile("folder"));

        // The service may be destroyed while a delete still runs.
        final String other = download("sample3.mp3");
        final String otherPath = service.getPath(other);
        // Started directly, and the service is destroyed right away; the delete still completes
        // and broadcasts, making two DELETED broadcasts in all.
        service.deleteCachedFile(other);
        system.stop(AudioCacheService.class);
        system.settle(() -> system.sent(AudioCacheService.BROADCAST_DELETED).size() == 2);
        assertFalse(new File(otherPath).exists());
    }

    @Test
    public void savesAndLoadsTheCacheAndSavesItBackOnDestroy() {
        final String uri = download("sample1.mp3");
        // A QUEUED entry with no file checks that its status survives a save and a load.
        service.setStatus("queued", CacheItem.CacheState.QUEUED);
        send(AudioCacheService.ACTION_SAVE_CACHE, AudioCacheService.EXTRA_FILENAME, "cache.dat");
        assertEquals(1, system.sent(AudioCacheService.BROADCAST_SAVED).size());

        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "missing.dat");
        // Loading a file that does not exist broadcasts an error.
        assertEquals(1, system.sent(AudioCacheService.BROADCAST_ERROR).size());

        final String path = service.getPath(uri);
        // Stopping and asking again yields a new instance whose cache starts empty.
        system.stop(AudioCacheService.class);
        system.settle();
        final AudioCacheService loaded = system.service(AudioCacheService.class);
        assertFalse(loaded.contains(uri));
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "cache.dat");
        assertEquals(1, system.sent(AudioCacheService.BROADCAST_LOADED).size());
        assertTrue(loaded.hasFile(uri));
        assertEquals(path, loaded.getPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(uri));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus("queued"));
        assertFalse(loaded.hasFile("queued"));

        // Added after the load and never saved by an intent; it is READY after the next load only
        // because destroying the service saves the cache.
        loaded.setStatus("added", CacheItem.CacheState.READY);
        system.stop(AudioCacheService.class);
        system.settle();
        send(AudioCacheService.ACTION_LOAD_CACHE, AudioCacheService.EXTRA_FILENAME, "cache.dat");
        assertEquals(CacheItem.CacheState.READY, system.service(AudioCacheService.class).getStatus("added"));

        // A load of the file being saved waits for the save.
        final AudioCacheService last = system.service(AudioCacheService.class);
        // The save runs in the background, and a load of the same name is held in pendingFile
        // until the save ends.
        last.saveCache("cache.dat");
        last.loadCache("cache.dat");
        assertEquals("cache.dat", last.pendingFile);
        system.settle();
        // The held load runs during settle and sends the third LOADED broadcast.
        assertEquals(3, system.sent(AudioCacheService.BROADCAST_LOADED).size());
        assertEquals(CacheItem.CacheState.READY, last.getStatus("added"));
    }
}
