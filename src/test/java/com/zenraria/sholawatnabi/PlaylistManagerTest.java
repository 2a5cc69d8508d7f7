/*
 * Runs Audio309391_PlaylistManager through its action intents and reads back three things: the
 * status it records, the broadcasts it sends and the current playlist it holds. The tests cover
 * expanding the resource arrays into items, a save and load round trip, and loads and saves that
 * fail or are stale. They also cover a cancel that stops the next load or expand.
 */
package com.zenraria.sholawatnabi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Robolectric.buildService;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts carry the Audio309391 prefix, while extras use the shorter
     * PlaylistManager one.
     */
    private static final String ACTION = "com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.";
    private static final String BROADCAST = "com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.zenraria.sholawatnabi.PlaylistManager.extra.";
    private final AndroidSystem system = new AndroidSystem();

    private static Playlist base(List<AudioItem> items) {
        // Every field is fixed, so a round trip can be compared field by field.
        return new Playlist("id", "name", "http://host/tracks/", "album", "artwork", "artist", items);
    }

    private Intent intent(String action, String filename) {
        return new Intent(system.app, Audio309391_PlaylistManager.class).setAction(ACTION + action).putExtra(EXTRA + "FILENAME", filename);
    }

    private Intent expand(String filename) {
        // Points the service at the four track arrays and asks it to save once it has expanded
        // them.
        return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private String run(Intent intent) {
        system.app.startService(intent);
        system.settle();
        // Reads the status the service recorded for the app, not a broadcast, and returns it as
        // the enum name.
        return Audio309391_PlaylistManager.readStatus(system.app).name();
    }

    private String lastStatus(String broadcast) {
        final List<Intent> sent = system.sent(BROADCAST + broadcast);
        // Status of the latest broadcast with this suffix; the test fails with an exception if
        // none was sent.
        return sent.get(sent.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    @Test
    public void expandsTheTrackArraysAndSavesAfter() {
        Audio309391_PlaylistManager.setCurrentPlaylist(base(Collections.<AudioItem>emptyList()));
        assertEquals("SAVED", run(expand("expanded.dat")));
        assertEquals("id", system.sent(BROADCAST + "PLAYLIST_EXPANDED").get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.dat", system.sent(BROADCAST + "PLAYLIST_SAVED").get(0).getStringExtra(EXTRA + "FILENAME"));
        final List<AudioItem> items = Audio309391_PlaylistManager.getCurrentPlaylist().items;
        assertEquals(3, items.size());
        final AudioItem second = items.get(1);
        // Each URL is the playlist location plus the file name from the array.
        assertEquals(Arrays.asList("http://host/tracks/sample2.mp3", "Sample Two", "Second sample track", "audio/mpeg"),
                Arrays.asList(second.url, second.title, second.description, second.type));

        // With no current playlist, expanding fails.
        Audio309391_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_EXPANDING", run(expand("expanded.dat")));
        assertEquals("ERROR_EXPANDING", lastStatus("ERROR"));
    }

    @Test
    public void savesAndLoadsAPlaylistWithItsTracks() {
        final Playlist saved = base(Arrays.asList(new AudioItem("http://host/a.mp3", "A", "first", "audio/mpeg"),
                new AudioItem("http://host/b.ogg", "B", "second", "audio/ogg")));
        Audio309391_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals("SAVED", run(intent("SAVE", "list.dat")));
        Audio309391_PlaylistManager.setCurrentPlaylist(null);
        // A file just saved loads as FRESH.
        assertEquals("FRESH", run(intent("LOAD", "list.dat")));
        assertEquals(1, system.sent(BROADCAST + "PLAYLIST_LOADED").size());
        final Playlist loaded = Audio309391_PlaylistManager.getCurrentPlaylist();
        assertEquals(Arrays.asList(saved.id, saved.name, saved.location, saved.album, saved.artwork, saved.artist),
                Arrays.asList(loaded.id, loaded.name, loaded.location, loaded.album, loaded.artwork, loaded.artist));
        assertEquals(2, loaded.items.size());
        for (int i = 0; i < 2; i++) {
            final AudioItem a = saved.items.get(i), b = loaded.items.get(i);
            assertEquals(Arrays.asList(a.url, a.title, a.description, a.type), Arrays.asList(b.url, b.title, b.description, b.type));
        }
    }

    @Test
    public void reportsLoadsAndSavesThatCannotBeDone() throws Exception {
        Audio309391_PlaylistManager.setCurrentPlaylist(base(Collections.<AudioItem>emptyList()));
        run(intent("SAVE", "old.dat"));
        // Sleeping 20 ms makes the file older than the 10 ms limit given below.
        Thread.sleep(20);
        assertEquals("STALE", run(intent("LOAD", "old.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L)));
        assertEquals("STALE", lastStatus("PLAYLIST_NOT_LOADED"));
        assertEquals("NOT_FOUND", run(intent("LOAD", "missing.dat")));
        assertEquals("NOT_FOUND", lastStatus("PLAYLIST_NOT_LOADED"));
        // An empty file name fails as a load error, not as NOT_FOUND.
        assertEquals("ERROR_LOADING", run(intent("LOAD", "")));
        assertEquals("ERROR_LOADING", lastStatus("ERROR"));
        assertEquals("ERROR_SAVING", run(intent("SAVE", "")));
        // Saving with no current playlist fails as well.
        Audio309391_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("ERROR_SAVING", run(intent("SAVE", "none.dat")));
        assertEquals("ERROR_SAVING", lastStatus("ERROR"));
    }

    @Test
    public void cancelStopsTheLoadOrExpandThatRuns() {
        Audio309391_PlaylistManager.setCurrentPlaylist(base(Collections.<AudioItem>emptyList()));
        // Built directly rather than through AndroidSystem, so each call runs exactly when it is
        // made.
        final Audio309391_PlaylistManager manager = buildService(Audio309391_PlaylistManager.class).create().get();
        // The cancel arrives through onStartCommand before any intent is handled, so it applies to
        // the next handled work.
        manager.onStartCommand(intent("CANCEL", null), 0, 1);
        manager.onHandleIntent(expand("expanded.dat"));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio309391_PlaylistManager.readStatus(system.app));
        assertEquals(1, system.sent(BROADCAST + "ERROR").size());
        assertEquals("CANCELLED_EXPANDING", lastStatus("ERROR"));
        // A load handled afterwards is cancelled too, so the first cancellation does not use up
        // the cancel.
        manager.onHandleIntent(intent("LOAD", "list.dat"));
        assertEquals("CANCELLED_LOADING", lastStatus("ERROR"));
    }
}
