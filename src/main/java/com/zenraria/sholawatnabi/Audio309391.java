/*
 * Connects the playlist screen to three services through intents. The playlist manager answers
 * LOAD with a broadcast that either shows the current playlist or starts the base expansion, and
 * the expansion's own broadcast shows the playlist once it is built. A tap sends the chosen
 * track's URL to the cache service. Track info runs on a worker thread that downloads the file and
 * reads its tag. The worker then posts runnables to the main-thread handler; these fill the shared
 * trackInfo fields and the single inflated trackInfoView before dialog 2 is shown, with dialog 3
 * as the progress shown meanwhile.
 */
package com.zenraria.sholawatnabi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The launcher activity: the artwork and the playlist. It starts the cache service and binds to
 * it, has the playlist manager load the saved playlist or, when there is none, expand and save
 * the base one. A tap downloads a track into the cache; a long press shows its track info.
 */
public class Audio309391 extends Activity {
    /**
     * Action names, broadcast names and extra keys are formed by appending a suffix to these
     * prefixes, e.g. PLAYLIST_ACTION + "LOAD".
     */
    private static final String PLAYLIST_ACTION = "com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.";
    private static final String PLAYLIST_BROADCAST = "com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.";
    private static final String PLAYLIST_EXTRA = "com.zenraria.sholawatnabi.PlaylistManager.extra.";

    /** The rows of dialog 2, and the format of each (0 shows the field as it is). */
    private static final int[] TRACK_INFO_ROWS = {R.id.track_info_title, R.id.track_info_artist, R.id.track_info_album,
            R.id.track_info_year, R.id.track_info_shoutcast, R.id.track_info_description};
    /**
     * Parallel to TRACK_INFO_ROWS and to the order of trackInfoFields: index i formats field i
     * into row i, so the three must keep the same length and order.
     */
    private static final int[] TRACK_INFO_FORMATS = {0, R.string.track_info_artist, R.string.track_info_album,
            R.string.track_info_year, R.string.track_info_shoutcast, 0};

    /**
     * Written from the download thread by TrackDownloadCallback, hence volatile; holds the page
     * text of the last refused or HTTP-error response.
     */
    volatile String lastHtml;
    /**
     * The values behind dialog 2, set on the main thread by TrackInfoDisplay or
     * UnreadableTagDisplay before the view is refreshed.
     */
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * worker threads run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Replaced by showPlaylist; list view positions index into it, so it must be the same list the
     * adapter titles were built from.
     */
    private List<AudioItem> tracks = new ArrayList<AudioItem>();
    private ListView playlistView;
    private View trackInfoView;
    /**
     * Set by onCreateDialog(3) and cleared by dismissTrackInfoProgress.
     */
    private ProgressDialog trackInfoProgress;
    /**
     * Null until the service connection reports in, and null again after a disconnect.
     */
    CacheController cache;

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // PLAYLIST_LOADED and PLAYLIST_EXPANDED both end in showPlaylist; only a failed load
            // starts the base expansion.
            if ((PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED").equals(intent.getAction()))
                expandBasePlaylist();
            else
                showPlaylist();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to a ServiceBinder of AudioCacheService; a binder of any other
            // type fails here with ClassCastException.
            cache = ((ServiceBinder<AudioCacheService>) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        // Inflated once with no parent and kept, so every dialog 2 shows this same view and its
        // rows can be updated in place.
        trackInfoView = getLayoutInflater().inflate(R.layout.track_info, null);
        playlistView = findViewById(R.id.playlist);
        // A tap asks the cache service to download the track at that position, passing its URL in
        // EXTRA_FROM_URI.
        playlistView.setOnItemClickListener((parent, view, position, id) -> startService(new Intent(this, AudioCacheService.class)
                .setAction(AudioCacheService.ACTION_DOWNLOAD).putExtra(AudioCacheService.EXTRA_FROM_URI, tracks.get(position).url)));
        // Returning true consumes the long press, so it is not also handled as a tap.
        playlistView.setOnItemLongClickListener((parent, view, position, id) -> {
            requestTrackInfo(tracks.get(position));
            return true;
        });

        // The filter covers the three playlist replies; a broadcast sent with CATEGORY_DEFAULT
        // matches only if the filter lists that category too.
        final IntentFilter filter = new IntentFilter(PLAYLIST_BROADCAST + "PLAYLIST_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_NOT_LOADED");
        filter.addAction(PLAYLIST_BROADCAST + "PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // From Android 13 the receiver is registered as not exported, so only broadcasts from
        // within the app reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(playlistReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(playlistReceiver, filter);

        // The receiver is registered before the LOAD request below, so the reply has a receiver
        // waiting; the cache service is started to load its cache and also bound to fill the cache
        // field.
        startService(new Intent(this, AudioCacheService.class).setAction(AudioCacheService.ACTION_LOAD_CACHE));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(new Intent(this, Audio309391_PlaylistManager.class).setAction(PLAYLIST_ACTION + "LOAD")
                .putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_filename)));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate; unregistering a receiver that is not
        // registered throws, so the two methods must stay in step.
        unregisterReceiver(playlistReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    /** No saved playlist to load: the base playlist is expanded from the track arrays and saved. */
    private void expandBasePlaylist() {
        // The base playlist's header comes from string resources and starts with no tracks. The
        // EXPAND request below carries the array resource ids, the same file name that onCreate
        // loads from, and a request to save afterwards.
        Audio309391_PlaylistManager.setCurrentPlaylist(new Playlist(getString(R.string.playlist_id), getString(R.string.playlist_name),
                getString(R.string.playlist_location), getString(R.string.playlist_album), getString(R.string.playlist_artwork),
                getString(R.string.playlist_artist), Collections.<AudioItem>emptyList()));
        startService(new Intent(this, Audio309391_PlaylistManager.class).setAction(PLAYLIST_ACTION + "EXPAND")
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", getString(R.string.playlist_filename))
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
    }

    private void showPlaylist() {
        // Titles are added in list order, so adapter position i is item i of tracks.
        tracks = Audio309391_PlaylistManager.getCurrentPlaylist().items;
        final List<String> titles = new ArrayList<String>();
        for (AudioItem item : tracks)
            titles.add(item.title);
        playlistView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, titles));
    }

    /** Dialog 3 shows while the track downloads to a temporary file; showTrackInfo takes it on. */
    private void requestTrackInfo(final AudioItem item) {
        // The progress dialog goes up before the worker starts, so the runnables posted later have
        // a dialog 3 to remove.
        showDialog(3);
        final Downloader.ResultCallback callback = new TrackDownloadCallback(this, item);
        // Downloader works on the calling thread, so the network fetch runs on a new thread
        // instead of the main one.
        new Thread(() -> {
            try {
                // A fresh temporary file in the app cache dir for each request; if it cannot be
                // created, createTempFile throws IOException and the failure is posted.
                final File file = File.createTempFile("track", null, getCacheDir());
                // Asks for audio and refuses an HTML reply, e.g. an error page sent with status
                // 200; the callback forwards the result to showTrackInfo.
                Downloader.download(item.url, file, "audio/*", Collections.singletonList("text/html"), callback);
            } catch (IOException e) {
                handler.post(new TrackInfoFailure(this));
            }
        }).start();
    }

    /** Runs on the download's thread: reads the tag and hands the result to the main thread. */
    void showTrackInfo(AudioItem item, DownloadResult result) {
        // On failure Downloader has already deleted the file, so nothing is left to clean up here.
        if (!result.success) {
            handler.post(new TrackInfoFailure(this));
            return;
        }
        try {
            // The tag is read here, off the main thread; only the display step is posted.
            final TrackInfo trackInfo = TrackInfo.read(result.file);
            final TrackInfoCallback callback = new TrackInfoDisplay(this, item);
            handler.post(() -> callback.onTrackInfo(trackInfo));
        } catch (IOException e) {
            handler.post(new UnreadableTagDisplay(this, item));
        } finally {
            // The temporary file is deleted whether the tag was read or not, since the read has
            // finished by this point.
            result.file.delete();
        }
    }

    void dismissTrackInfoProgress() {
        if (trackInfoProgress != null) {
            trackInfoProgress.dismiss();
            // Clearing the reference makes a second call do nothing.
            trackInfoProgress = null;
        }
    }

    private String[] trackInfoFields() {
        // Order matters: index i here pairs with TRACK_INFO_ROWS[i] and TRACK_INFO_FORMATS[i].
        return new String[] {trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription};
    }

    void refreshTrackInfoView() {
        final String[] fields = trackInfoFields();
        // E.g. the artist row has a format id, so it shows getString(track_info_artist, artist),
        // while the title and description rows show the raw value.
        for (int i = 0; i < TRACK_INFO_ROWS.length; i++)
            ((TextView) trackInfoView.findViewById(TRACK_INFO_ROWS[i]))
                    .setText(TRACK_INFO_FORMATS[i] == 0 ? fields[i] : getString(TRACK_INFO_FORMATS[i], fields[i]));
    }

    /** Hides the rows whose field is empty. */
    void updateTrackInfoVisibility() {
        final String[] fields = trackInfoFields();
        // Null and empty both hide the row; the display paths set empty strings for tag fields
        // they have no value for.
        for (int i = 0; i < TRACK_INFO_ROWS.length; i++)
            trackInfoView.findViewById(TRACK_INFO_ROWS[i])
                    .setVisibility(fields[i] == null || fields[i].length() == 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // The AlertDialog is created once and reused by showDialog(2); it holds the shared
        // trackInfoView, so refreshing that view is enough to update it.
        if (id == 2)
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, null).create();
        // removeDialog(3) drops the managed dialog, so each later showDialog(3) comes back here
        // and a new ProgressDialog replaces trackInfoProgress.
        if (id == 3) {
            trackInfoProgress = new ProgressDialog(this);
            trackInfoProgress.setIndeterminate(true);
            trackInfoProgress.setMessage(getString(R.string.getting_track_info));
            return trackInfoProgress;
        }
        return super.onCreateDialog(id);
    }

    /**
     * Holds the activity and the item, so the worker thread can hand back the result together with
     * the track it belongs to.
     */
    static final class TrackDownloadCallback implements Downloader.ResultCallback {
        final Audio309391 owner;
        final AudioItem item;

        TrackDownloadCallback(Audio309391 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        /**
         * Forwards the download result together with the captured item.
         */
        @Override
        public void onResult(DownloadResult result) {
            owner.showTrackInfo(item, result);
        }

        @Override
        public void onMessage(String message, int code) {
            // Only the codes that carry the server's page store their text in lastHtml.
            if (code == Downloader.MESSAGE_HTTP_ERROR || code == Downloader.MESSAGE_UNACCEPTABLE_TYPE)
                owner.lastHtml = message;
        }
    }

    /**
     * Runs on the main thread from the posted lambda; a null TrackInfo leaves the tag rows empty
     * but still shows the dialog.
     */
    static final class TrackInfoDisplay implements TrackInfoCallback {
        final Audio309391 owner;
        final AudioItem item;

        TrackInfoDisplay(Audio309391 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        /**
         * Closes dialog 3 and the progress indicator, fills the track info fields, then shows dialog
         * 2.
         */
        @Override
        public void onTrackInfo(TrackInfo trackInfo) {
            owner.removeDialog(3);
            owner.dismissTrackInfoProgress();
            owner.trackInfoTitle = item.title;
            // Without a tag, artist, album and year become empty strings, which
            // updateTrackInfoVisibility then hides.
            if (trackInfo != null) {
                owner.trackInfoArtist = trackInfo.artist;
                owner.trackInfoAlbum = trackInfo.album;
                owner.trackInfoYear = trackInfo.year;
            } else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            // No shown path sets a non-empty Shoutcast value, so that row is always hidden.
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            // Visibility is computed after the fields are set, so it follows this track's values.
            owner.updateTrackInfoVisibility();
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the file downloaded but its tag could not be read; the dialog still shows the
     * item's title and description.
     */
    static final class UnreadableTagDisplay implements Runnable {
        final Audio309391 owner;
        final AudioItem item;

        UnreadableTagDisplay(Audio309391 activity, AudioItem audioItem) {
            owner = activity;
            item = audioItem;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
            owner.dismissTrackInfoProgress();
            owner.updateTrackInfoVisibility();
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.refreshTrackInfoView();
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted for a failed download or a temp file that could not be created; it removes the
     * progress dialog and shows a toast in place of dialog 2.
     */
    static final class TrackInfoFailure implements Runnable {
        final Audio309391 owner;

        TrackInfoFailure(Audio309391 activity) {
            owner = activity;
        }

        @Override
        public void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
