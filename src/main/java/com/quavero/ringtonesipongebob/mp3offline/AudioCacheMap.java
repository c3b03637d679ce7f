/*
 * Keeps one CacheItem per audio url and stores the whole set as a JSON file. The getters return
 * defaults for unknown urls without adding entries. Every setter goes through obtain, so it
 * creates the entry on first use. Only setStatus reports a change, to statusListener; mergeFrom
 * and read fill items directly and tell no listener. The Context forms of read and write open
 * app-private files and hand the stream to the stream forms, which do the JSON work.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;

import com.quavero.ringtonesipongebob.mp3offline.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache records of the audio urls, keyed by url. The methods are synchronized because the
 * screens' background tasks and the cache services use a map while the main thread changes it.
 *
 * The map file written by AudioCacheSaver and AudioCacheUpdater and read by AudioCacheLoader is
 * a UTF-8 JSON array with one object per item: fileName, path, state (the CacheState name),
 * progress and saved. read and write are the only code that knows this format, and the only code
 * that opens a map file.
 */
public class AudioCacheMap {
    public interface RemovalListener {
        void onRemoved(String url, String path, boolean deleted);
    }

    /** Stands for "no map yet"; AudioCacheService replaces it with a map of its own. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /**
     * Keyed by url; read, write and mergeFrom treat each item's fileName as that key.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    /**
     * Set and cleared by AudioCacheService. No member of this class drops an entry, so nothing
     * calls it here.
     */
    RemovalListener removalListener;
    /** Told of every change of an item's state, outside the map's lock. */
    CacheStatusListener statusListener;

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * An unknown url gets CacheItem.empty() instead of null and the map is left unchanged, so a
     * lookup never creates an entry.
     */
    public synchronized CacheItem getItem(String url) {
        CacheItem item = items.get(url);
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean hasItem(String url) {
        return items.containsKey(url);
    }

    /** True when the url's download finished and its file path is known. */
    public synchronized boolean isCached(String url) {
        CacheItem item = items.get(url);
        // An item with saved true but an empty path still counts as not cached, as does any
        // unsaved item.
        return item != null && item.saved && item.path.length() > 0;
    }

    public synchronized String getCachedPath(String url) {
        CacheItem item = items.get(url);
        // Returns the stored path whether or not the item is saved; isCached tells whether the
        // download finished.
        return item != null ? item.path : "";
    }

    public synchronized CacheState getStatus(String url) {
        CacheItem item = items.get(url);
        return item != null ? item.state : CacheState.NONE;
    }

    public void setStatus(String url, CacheState state) {
        boolean changed;
        // changed is computed under the lock, but the listener runs after the lock is released.
        // Setting the same state again sends nothing. The field is read once into a local, so the
        // null check and the call see the same listener.
        synchronized (this) {
            CacheItem item = obtain(url);
            changed = item.state != state;
            item.state = state;
        }
        CacheStatusListener listener = statusListener;
        if (changed && listener != null) listener.onStatusChanged(url, state);
    }

    public synchronized void setProgress(String url, int progress) {
        obtain(url).progress = progress;
    }

    public synchronized void setSaved(String url, boolean saved) {
        obtain(url).saved = saved;
    }

    public synchronized void setPath(String url, String path) {
        obtain(url).path = path;
    }

    private CacheItem obtain(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem(url);
            items.put(url, item);
        }
        return item;
    }

    /**
     * The folder of the cached audio files. Android sets java.io.tmpdir to the app's cache
     * directory when it starts the app, so the files live there.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     * A file in getDirectory() for the url: a hash of the whole url, so that two urls never share
     * a file, then the url's last path segment.
     */
    public String generatePath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1);
        int end = name.indexOf('?');
        if (end >= 0) name = name.substring(0, end);
        end = name.indexOf('#');
        if (end >= 0) name = name.substring(0, end);
        name = name.replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    /**
     * Copies the other map's items into this one, as new items, so the two maps share none. The
     * other map's item wins, except that an unsaved item never replaces a saved one.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> incoming;
        // The other map is copied under its own lock and merged under this one. The two locks are
        // never held at once, so merges that run in both directions cannot deadlock.
        synchronized (other) {
            incoming = new ArrayList<>(other.items.values());
        }
        synchronized (this) {
            for (CacheItem item : incoming) {
                CacheItem own = items.get(item.fileName);
                // No own item: added. Own unsaved: replaced by any incoming item. Own saved:
                // replaced only by a saved incoming item.
                if (own == null || item.saved || !own.saved) {
                    CacheItem copy = new CacheItem(item.fileName);
                    copy.path = item.path;
                    copy.state = item.state;
                    copy.progress = item.progress;
                    copy.saved = item.saved;
                    items.put(copy.fileName, copy);
                }
            }
        }
    }

    /**
     * Reads the map file of that name in the app's files; FileNotFoundException when there is
     * none. The map has no listeners.
     */
    public static AudioCacheMap read(Context context, String filename) throws IOException, JSONException {
        // The stream is closed even when parsing throws.
        InputStream in = context.openFileInput(filename);
        try {
            return read(in);
        }
        finally {
            in.close();
        }
    }

    /** Writes the map file of that name in the app's files. */
    public void write(Context context, String filename) throws IOException, JSONException {
        // MODE_PRIVATE replaces any earlier content of the file.
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            write(out);
        }
        finally {
            out.close();
        }
    }

    /** Reads a map file; the map has no listeners. */
    public static AudioCacheMap read(InputStream in) throws IOException, JSONException {
        // The whole stream is buffered first, because JSONArray parses from a String.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, count);
        }
        JSONArray array = new JSONArray(bytes.toString("UTF-8"));
        AudioCacheMap map = new AudioCacheMap(null);
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            CacheItem item = new CacheItem(object.getString("fileName"));
            item.path = object.getString("path");
            // A missing key throws JSONException. A state name that is not a CacheState throws
            // IllegalArgumentException from valueOf, which is outside the throws clause.
            item.state = CacheState.valueOf(object.getString("state"));
            item.progress = object.getInt("progress");
            item.saved = object.getBoolean("saved");
            // A later object with the same fileName replaces an earlier one.
            map.items.put(item.fileName, item);
        }
        return map;
    }

    /**
     * Synchronized, so the setters wait and the array is one consistent snapshot. The stream is
     * flushed but left open for the caller to close.
     */
    public synchronized void write(OutputStream out) throws IOException, JSONException {
        JSONArray array = new JSONArray();
        for (CacheItem item : items.values()) {
            JSONObject object = new JSONObject();
            object.put("fileName", item.fileName);
            object.put("path", item.path);
            object.put("state", item.state.name());
            object.put("progress", item.progress);
            object.put("saved", item.saved);
            array.put(object);
        }
        out.write(array.toString().getBytes("UTF-8"));
        out.flush();
    }
}
