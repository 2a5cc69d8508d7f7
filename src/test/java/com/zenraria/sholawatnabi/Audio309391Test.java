/*
 * Drives the Audio309391 activity with the cache service bound and with started services run by
 * AndroidSystem. The first test checks three things: the first start expands and saves the
 * playlist, a second start loads the saved copy, and tapping a row queues a download. The second
 * test saves a hand-made playlist through the playlist service. It then long-presses rows and
 * checks the dialog that replaces the progress dialog, or the toast shown when no tag can be read.
 */
package com.zenraria.sholawatnabi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio309391Test {
    /**
     * Prefix shared by the playlist service's actions and broadcasts; callers append the suffix.
     */
    private static final String PLAYLIST = "com.zenraria.sholawatnabi.Audio309391.PlaylistManager.";
    private final AndroidSystem system = new AndroidSystem();
    private AudioCacheService cacheService;

    @Before
    public void serveTheCache() {
        // Must run before the activity starts, so that its bindService reaches this instance; the
        // first test checks the activity holds it.
        cacheService = system.bindable(AudioCacheService.class);
    }

    private ActivityController<Audio309391> start() {
        // setup takes the activity through create, start and resume, and settle then lets started
        // services and loopers finish before anything is asserted.
        final ActivityController<Audio309391> controller = Robolectric.buildActivity(Audio309391.class).setup();
        system.settle();
        return controller;
    }

    private static List<String> titles(ListView list) {
        final ListAdapter adapter = list.getAdapter();
        final List<String> titles = new ArrayList<>();
        // A list without an adapter yields an empty list instead of failing.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++)
            titles.add((String) adapter.getItem(i));
        return titles;
    }

    @Test
    public void startsWithTheExpandedPlaylistThenLoadsTheSavedOne() {
        final List<String> expected = Arrays.asList("Sample One", "Sample Two", "Sample Three");
        final ActivityController<Audio309391> first = start();
        assertNotNull(((AspectRatioImageView) first.get().findViewById(R.id.artwork)).getDrawable());
        assertEquals(expected, titles(first.get().findViewById(R.id.playlist)));
        assertSame(cacheService, first.get().cache);
        // Exactly one save so far, the one that follows the expansion on the first start.
        assertEquals(1, system.sent(PLAYLIST + "broadcast.PLAYLIST_SAVED").size());
        first.destroy();

        // The second start finds the saved file and loads it, so PLAYLIST_LOADED is sent once.
        final ListView list = start().get().findViewById(R.id.playlist);
        assertEquals(1, system.sent(PLAYLIST + "broadcast.PLAYLIST_LOADED").size());
        assertEquals(expected, titles(list));

        shadowOf(list).performItemClick(1);
        // Read without settling, so the download intent is still queued and can be checked before
        // any download runs.
        final Intent download = shadowOf(system.app).getNextStartedService();
        assertEquals(AudioCacheService.ACTION_DOWNLOAD, download.getAction());
        assertEquals("http://localhost:8000/sample2.mp3", download.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
    }

    private static View row(Dialog dialog, int id) {
        return dialog.findViewById(id);
    }

    private Dialog longPress(ListView list, int position) {
        // Calls the listener directly, with no row view and the position doubling as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Waits until the progress dialog has been replaced or a toast has appeared; the toast is
        // the failure path.
        system.settle(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || ShadowToast.getLatestToast() != null);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void showsTheTagOfALongPressedTrack() throws Exception {
        try (TrackServer server = new TrackServer()) {
            final String at = server.location();
            // Set before the save so the save writes these three items; the last one points at a
            // page rather than audio.
            Audio309391_PlaylistManager.setCurrentPlaylist(new Playlist("id", "name", at, "", "", "", Arrays.asList(
                    new AudioItem(at + "sample1.mp3", "Sample One", "First", "audio/mpeg"),
                    new AudioItem(at + "sample3.mp3", "Sample Three", "Third", "audio/mpeg"),
                    new AudioItem(at + "page", "Page", "Not audio", "audio/mpeg"))));
            // Saves under the file name the activity loads at start, so the list shows these
            // items.
            system.app.startService(new Intent(system.app, Audio309391_PlaylistManager.class).setAction(PLAYLIST + "action.SAVE")
                    .putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME", "playlist.dat"));
            system.settle();
            final Audio309391 activity = start().get();
            final ListView list = activity.findViewById(R.id.playlist);

            Dialog info = longPress(list, 0);
            assertTrue(info.isShowing());
            assertEquals("Sample One", ((TextView) row(info, R.id.track_info_title)).getText().toString());
            assertEquals("Artist: Sample Choir", ((TextView) row(info, R.id.track_info_artist)).getText().toString());
            assertEquals("Album: Sholawat Nabi", ((TextView) row(info, R.id.track_info_album)).getText().toString());
            assertEquals("Year: 2020", ((TextView) row(info, R.id.track_info_year)).getText().toString());
            assertEquals("First", ((TextView) row(info, R.id.track_info_description)).getText().toString());
            // The first track's artist, album and year rows are filled, and the shoutcast row
            // stays hidden.
            assertEquals(View.GONE, row(info, R.id.track_info_shoutcast).getVisibility());

            info = longPress(list, 1);
            assertEquals("Sample Three", ((TextView) row(info, R.id.track_info_title)).getText().toString());
            // Only the description shows here, and the rows with no tag data are hidden.
            assertEquals(View.VISIBLE, row(info, R.id.track_info_description).getVisibility());
            for (int id : new int[] {R.id.track_info_artist, R.id.track_info_album, R.id.track_info_year})
                assertEquals(View.GONE, row(info, id).getVisibility());

            longPress(list, 2);
            // This address serves HTML, so the info cannot be read: a toast reports it, and the
            // activity keeps the fetched page in lastHtml.
            assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
            assertEquals(TrackServer.PAGE, activity.lastHtml);
        }
    }
}
