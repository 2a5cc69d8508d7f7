/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, handling one intent at a
 * time and reporting each outcome by broadcast. Each stage is stored as a PlaylistStatus in
 * SharedPreferences, so other components can query it through the static readStatus, isLoading,
 * isSaving and isExpanding methods. A static current playlist is shared with the rest of the app:
 * LOAD fills it from a file, EXPAND replaces it with a copy built from string-array resources, and
 * SAVE writes it to a file. CANCEL is handled on the main thread in onStartCommand, which flags
 * the active store or expander.
 */
package com.zenraria.sholawatnabi;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio309391_PlaylistManager extends IntentService {
    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistStore playlistStore;
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * This field is static, so it outlives the service instance and is visible to the rest of the
     * app through the accessors below.
     */
    private static Playlist currentPlaylist = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    public Audio309391_PlaylistManager() {
        super("Audio309391_PlaylistManager");
    }

    /**
     * Runs on the worker thread, and queued intents are processed one after another in arrival
     * order.
     */
    @Override protected void onHandleIntent(Intent intent) {
        if (null != intent) {
            final String action = intent.getAction();
            if ("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME");
                // The default maximum age of 86400000 ms is 24 hours; loadPlaylist treats zero or
                // a negative value as no age limit.
                final long maxAgeMillisecs = intent.getLongExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A missing or empty filename fails at once with ERROR_LOADING and an error
                // broadcast.
                if (null == filename || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked after loading and takes priority, so a playlist
                    // loaded just before a cancel is thrown away.
                    if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (null != playlist) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is set before the broadcast, so receivers can read
                        // it through getCurrentPlaylist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    } else {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status explains the failure as loadPlaylist left it, for example
                        // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the store stopped
                        // without an exception.
                        broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME", filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Works on a snapshot, so a change to currentPlaylist during expansion does not
                // affect this run.
                final Playlist originalPlaylist = currentPlaylist;
                String id = null;
                Playlist expandedPlaylist = null;
                if (null == originalPlaylist) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, id);
                } else {
                    id = originalPlaylist.id;
                    // Each resource id names a string array; the four arrays are read from
                    // resources and passed to the expander in this order.
                    final int trackNamesResId = intent.getIntExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int trackTitlesResId = intent.getIntExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int trackDescriptionsResId = intent.getIntExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME");
                    // Only an empty filename disables saving here; a null filename still passes
                    // this check, and savePlaylist then rejects it with ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before expansion starts ends the intent here with
                    // CANCELLED_EXPANDING.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylist.id);
                        return;
                    } else {
                        final Resources resources = getResources();
                        if (null != resources) {
                            // The expander is kept in a field so that onStartCommand and onDestroy
                            // can cancel it while expand runs.
                            playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id,
                                originalPlaylist.name);
                            final String[] files = resources.getStringArray(trackNamesResId);
                            final String[] titles = resources.getStringArray(trackTitlesResId);
                            final String[] descriptions = resources.getStringArray(trackDescriptionsResId);
                            final String[] types = resources.getStringArray(trackTypesResId);
                            playlistExpander.location = originalPlaylist.location;
                            playlistExpander.album = originalPlaylist.album;
                            playlistExpander.artwork = originalPlaylist.artwork;
                            playlistExpander.artist = originalPlaylist.artist;
                            expandedPlaylist = playlistExpander.expand(files, titles, descriptions, types).toPlaylist();
                        }
                    }
                    // Cancellation is checked before the null result, so a cancelled expansion
                    // reports CANCELLED_EXPANDING rather than ERROR_EXPANDING.
                    if (null != playlistExpander && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (null == expandedPlaylist) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                        sendBroadcast(broadcastIntent);
                        // Saving runs after the EXPANDED broadcast, so the status then moves on to
                        // SAVING and then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                }
            } else if ("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; a null playlist or a missing filename
                // produces ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if ("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so CANCEL takes effect while an
     * earlier intent is still being processed; the CANCEL intent is still queued and does nothing
     * when it reaches onHandleIntent.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {

        if (null != intent) {
            final String action = intent.getAction();
            if ("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.action.CANCEL".equals(action)) {
                // Nothing resets this flag, so it stays true for the rest of this service
                // instance.
                cancelled = true;
                if (null != playlistStore) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
                if (null != playlistExpander) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override public void onDestroy() {
        // A save in progress is left running, so that a file being written is not marked as
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (null != playlistStore) {
                if (playlistStore.state == Playlist.PlaylistStore.StoreState.LOADING || playlistStore.state == Playlist.PlaylistStore.StoreState.SAVING) {
                    playlistStore.state = Playlist.PlaylistStore.StoreState.CANCELLED;
                }
            }
        }
        if (null != playlistExpander) {
            // Only an expander that has not finished is cancelled; one that has already completed
            // is left as is.
            if (playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.PENDING || playlistExpander.state == Playlist.PlaylistExpander.ExpanderState.EXPANDING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;
        // The store is kept in a field so that a cancel can set its state while load runs.
        playlistStore = new Playlist.PlaylistStore();
        try {
            final long loadStartMillis = System.currentTimeMillis();
            playlistStore.load(this, filename);
            if (!playlistStore.isCancelled() && playlistStore.state != Playlist.PlaylistStore.StoreState.FAILED) {
                // The age is the load start time minus the save time. For example, a file saved 25
                // hours earlier gives 90000000, which is above 86400000, so the result is STALE
                // and null is returned; a negative age, meaning a save time in the future, also
                // counts as stale.
                final long loadTimeMillis = loadStartMillis - playlistStore.savedAtMillis;
                if (maxAgeMillisecs > 0 && (loadTimeMillis < 0 || loadTimeMillis > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = new Playlist(playlistStore, this);
                    setStatus(PlaylistStatus.FRESH);
                }
            }
        } catch (final FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return playlist;
    }

    private void savePlaylist(final Playlist playlist, final String filename) {
        if (null != playlist && null != filename && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistStore(playlist);
            try {
                // A local reference keeps the later state changes on this store even if the field
                // is replaced.
                final Playlist.PlaylistStore store = playlistStore;
                store.state = Playlist.PlaylistStore.StoreState.SAVING;
                DataOutputStream stream = null;
                try {
                    // MODE_PRIVATE replaces any existing file.
                    stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    store.write(stream);
                    store.state = Playlist.PlaylistStore.StoreState.SAVED;
                } catch (final IOException e) {
                    // The store is marked FAILED and the exception is rethrown, so the outer catch
                    // falls through to ERROR_SAVING.
                    store.state = Playlist.PlaylistStore.StoreState.FAILED;
                    throw e;
                } finally {
                    // flush and close are nested so that close runs even if flush throws; any
                    // IOException from either one also ends in ERROR_SAVING.
                    if (null != stream) {
                        try {
                            stream.flush();
                        } finally {
                            stream.close();
                        }
                    }
                }
                // Reached only after the write, flush and close have all succeeded; the return
                // skips the error path below.
                setStatus(PlaylistStatus.SAVED);
                final Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(broadcastIntent);
                return;
            } catch (final IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns UNKNOWN when no status has been stored yet; otherwise it turns the stored name back
     * into the enum.
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences("com.zenraria.sholawatnabi.Audio309391.PlaylistManager", Context.MODE_PRIVATE);
        if (null != prefs && prefs.contains("STATUS")) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    /**
     * Updates the in-memory status first, then persists it with commit, which writes synchronously
     * so readers in other components see the new value at once.
     */
    private void setStatus(final PlaylistStatus status) {
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences("com.zenraria.sholawatnabi.Audio309391.PlaylistManager", MODE_PRIVATE);
        if (null != prefs) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (null != editor) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The broadcast always includes the current status; the filename and playlist id are added
     * only when they are not null.
     */
    private void broadcastError(final String filename, final String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.zenraria.sholawatnabi.Audio309391.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.STATUS", status.name());
        if (null != filename) {
            broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.FILENAME", filename);
        }
        if (null != playlistId) {
            broadcastIntent.putExtra("com.zenraria.sholawatnabi.PlaylistManager.extra.PLAYLIST_ID",
                playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * EXPANDING is counted as loading as well as LOADING.
     */
    static boolean isLoading(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING is also reported as saving, because an expansion can end with a save.
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }
}
