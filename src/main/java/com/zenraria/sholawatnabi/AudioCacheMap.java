/*
 * Keeps the cache state of each URI in memory and serialises it in one binary format, shared by
 * the cache file and by parcels: an int count, then for each entry the URI, path, status name,
 * progress and downloaded flag. Reads never add entries, while writes through item() do. File
 * paths are derived from the URI under a folder in external storage. The listener is neither
 * written nor parcelled, so a map that is read or unparcelled starts without one.
 */
package com.zenraria.sholawatnabi;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache map: URI to CacheItem. Setting anything on an unknown URI adds it, and every status
 * set is passed to the listener.
 */
public class AudioCacheMap implements CacheController, Parcelable {
    public static final AudioCacheMap EMPTY_CACHE = new AudioCacheMap();

    private final Map<String, CacheItem> items = new HashMap<String, CacheItem>();
    private CacheListener listener;

    /**
     * Creates and stores an empty entry on first use, so a setter called on a new URI adds it to
     * the map.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = CacheItem.empty();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown URI gets a fresh empty item that is not stored, so changing that item does
        // not change the map.
        final CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheFolder() {
        return new File(Environment.getExternalStorageDirectory(), "com.zenraria.sholawatnabi/cache").getPath();
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean contains(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean hasFile(String uri) {
        final CacheItem item = getItem(uri);
        // True only when the entry is marked downloaded and has a non-empty path; the file itself
        // is not checked.
        return item.downloaded && item.path != null && item.path.length() > 0;
    }

    @Override
    public CacheItem.CacheState getStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setProgressStatus(String uri, int progress, CacheItem.CacheState status) {
        // Progress is set first, so a listener told of the new status already sees the new
        // progress.
        setProgress(uri, progress);
        setStatus(uri, status);
    }

    @Override
    public void setStatus(String uri, CacheItem.CacheState status) {
        // The listener is told on every call, even when the status is unchanged.
        item(uri).status = status;
        if (listener != null)
            listener.onStatusChanged(uri, status);
    }

    @Override
    public String getPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public void setPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        item(uri).downloaded = downloaded;
    }

    @Override
    public String getTempPath(String uri) {
        // The temp path sits next to the final file, with .tmp added.
        return generatePath(uri) + ".tmp";
    }

    /** The file name is the whole URI encoded, so each URI has its own file. */
    @Override
    public String generatePath(String uri) {
        try {
            return new File(getCacheFolder(), URLEncoder.encode(uri, "UTF-8")).getPath();
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    void write(DataOutputStream out) throws IOException {
        // The count is written first so read knows how many entries follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            final CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // The status is stored by enum name, so renaming a CacheState makes older stored data
            // fail valueOf in read.
            out.writeUTF(item.status.name());
            out.writeInt(item.progress);
            out.writeBoolean(item.downloaded);
        }
    }

    static AudioCacheMap read(DataInputStream in) throws IOException {
        final AudioCacheMap map = new AudioCacheMap();
        // Fields are read back in the order write put them; a stored status name that no longer
        // exists throws IllegalArgumentException.
        for (int count = in.readInt(); count > 0; count--) {
            final CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheItem.CacheState.valueOf(in.readUTF());
            item.progress = in.readInt();
            item.downloaded = in.readBoolean();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The parcel carries the same bytes that the saver writes to the cache file. */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The bytes go in as one array, which createFromParcel reads back with createByteArray.
        parcel.writeByteArray(bytes.toByteArray());
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel parcel) {
            try {
                // A parcel that cannot be decoded ends in IllegalStateException instead of a
                // partial map.
                return read(new DataInputStream(new ByteArrayInputStream(parcel.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
