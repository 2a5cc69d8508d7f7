/*
 * Holds playlist metadata and its track list, and defines the binary layout used to save it: the
 * save time as a long, six header strings, an int count, then url, title, description and type for
 * each track. Both helpers keep a volatile state that another thread can set to CANCELLED. Their
 * loops test that state between tracks and leave the result unset when cancelled.
 */
package com.zenraria.sholawatnabi;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore writes and reads one; PlaylistExpander builds one from
 * the track arrays.
 */
public class Playlist {
    public final String id;
    public final String name;
    public final String location;
    public final String album;
    public final String artwork;
    public final String artist;
    /**
     * Stored as given, not copied; the expander passes its own list.
     */
    public final List<AudioItem> items;

    Playlist(String id, String name, String location, String album, String artwork, String artist, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.album = album;
        this.artwork = artwork;
        this.artist = artist;
        this.items = items;
    }

    /** The playlist that the store has loaded. */
    Playlist(PlaylistStore store, Context context) {
        // Needs a store that has loaded; before that, store.playlist is null and this throws
        // NullPointerException.
        this(store.playlist.id, store.playlist.name, store.playlist.location, store.playlist.album,
                store.playlist.artwork, store.playlist.artist, store.playlist.items);
    }

    /**
     * Writes a playlist to, or reads one from, Data streams. The state can be set to CANCELLED
     * from another thread, and a load then stops.
     */
    static class PlaylistStore {
        enum StoreState { NEW, LOADING, LOADED, SAVING, SAVED, CANCELLED, FAILED }

        /**
         * Volatile so a CANCELLED value set from another thread is seen by the load loop.
         */
        volatile StoreState state = StoreState.NEW;
        /**
         * Set by write to the save time, and by load to the time read from the file.
         */
        long savedAtMillis;
        private Playlist playlist;

        PlaylistStore() {
        }

        PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == StoreState.CANCELLED;
        }

        /** Reads the private file; FileNotFoundException when it is not there. */
        void load(Context context, String filename) throws IOException {
            // A cancel made before this line is overwritten by LOADING.
            state = StoreState.LOADING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                savedAtMillis = in.readLong();
                final String id = in.readUTF(), name = in.readUTF(), location = in.readUTF(),
                        album = in.readUTF(), artwork = in.readUTF(), artist = in.readUTF();
                final List<AudioItem> items = new ArrayList<AudioItem>();
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked once per track; a cancelled load returns with playlist unchanged and
                    // state left CANCELLED, since the check below only promotes LOADING.
                    if (isCancelled())
                        return;
                    items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                playlist = new Playlist(id, name, location, album, artwork, artist, items);
            } catch (IOException e) {
                // Any read error, including a missing or truncated file, marks the store FAILED
                // and is rethrown to the caller.
                state = StoreState.FAILED;
                throw e;
            }
            if (state == StoreState.LOADING)
                state = StoreState.LOADED;
        }

        void write(DataOutputStream out) throws IOException {
            // Each write records the current time first, at the same position where load reads it
            // back.
            savedAtMillis = System.currentTimeMillis();
            out.writeLong(savedAtMillis);
            for (String field : new String[] {playlist.id, playlist.name, playlist.location, playlist.album, playlist.artwork, playlist.artist})
                out.writeUTF(field == null ? "" : field);
            out.writeInt(playlist.items.size());
            for (AudioItem item : playlist.items) {
                out.writeUTF(item.url);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }
    }

    /**
     * Builds a playlist's tracks from the track arrays: a track's URL is location plus its file.
     */
    static class PlaylistExpander {
        enum ExpanderState { PENDING, EXPANDING, EXPANDED, CANCELLED }

        volatile ExpanderState state = ExpanderState.PENDING;
        final String id;
        final String name;
        String location, album, artwork, artist;
        private final List<AudioItem> items = new ArrayList<AudioItem>();

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        void cancel() {
            state = ExpanderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancel before the start leaves the expander with no items and not EXPANDED.
            if (isCancelled())
                return this;
            state = ExpanderState.EXPANDING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                items.add(new AudioItem(location + files[i], titles[i], descriptions[i], types[i]));
            // A cancel during the loop keeps the state CANCELLED, so toPlaylist returns null even
            // if some tracks were added.
            if (!isCancelled())
                state = ExpanderState.EXPANDED;
            return this;
        }

        /** The playlist, or null when the expanding was cancelled. */
        Playlist toPlaylist() {
            return state == ExpanderState.EXPANDED ? new Playlist(id, name, location, album, artwork, artist, items) : null;
        }
    }
}
