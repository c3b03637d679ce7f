/*
 * Models an ordered list of AudioItems with a current position and shuffle and repeat settings,
 * plus three helpers that produce it. PlaylistBuilder makes one directly from a screen's
 * string-array resources. PlaylistExpander rebuilds it from those arrays, replacing each
 * playlist-typed entry with the lines of an .m3u read from assets or the web. PlaylistLoader
 * writes it to and reads it from a JSON file in app storage. advance and previous move
 * currentIndex by repeatMode, and shuffle reorders the list itself, so moving in sequence walks
 * the shuffled order.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * The tracks of one screen, in play order, with the index of the current track. The id is the
 * screen's class name and folder is the asset folder of its bundled files. The list is built from
 * the screen's four track arrays (files, titles, descriptions, types), expanded by its playlist
 * manager when a track is an .m3u playlist, and saved and loaded as JSON.
 */
public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum PlaylistType
    {
        AUTOMATIC
    }

    /** MANUAL is the next button; TRACK_ENDED is the service moving on when a track ends. */
    public enum AdvanceReason
    {
        MANUAL, TRACK_ENDED
    }

    /**
     * Application context, kept from the last PlaylistBuilder, so a PlaylistExpander can read the
     * bundled .m3u files.
     */
    private static volatile Context appContext;

    public String id;
    public String folder;
    public PlaylistType type;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The arrays the list was built from; an expander starts from them. */
    public String[] sourceFiles;
    public String[] sourceDescriptions;
    public String[] sourceTitles;
    public String[] sourceTypes;

    /**
     * Owned by the playlist and reordered in place by shuffle; PlaylistLoader.save reads it
     * directly.
     */
    private final List<AudioItem> items;
    /**
     * setCurrentIndex stores any value as given, so getCurrentItem returns null whenever the index
     * is out of range.
     */
    private int currentIndex = -1;

    Playlist(String id, String folder, List<AudioItem> items)
    {
        this.id = id;
        this.folder = folder;
        this.items = items;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /** Null for an index outside the list. */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** -1 when no track is current. */
    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // The -1 test keeps index -1 from matching while no track is current.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int indexOf(AudioItem item)
    {
        // Compares with AudioItem.isSameAs; the first match wins, so a track listed twice reports
        // its first position.
        for (int i = 0; i < items.size(); i++)
        {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri)
    {
        for (int i = 0; i < items.size(); i++)
        {
            // A null uri matches no item, so the result is -1.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /** Puts the tracks in a random order; the current track stays current. */
    public void shuffle()
    {
        // The current track is remembered before shuffling and found again afterwards with
        // items.indexOf. With no current track the index stays -1.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null)
            currentIndex = items.indexOf(current);
    }

    /** Same logical playlist: the same screen's list, in whatever instance. */
    public boolean isSameAs(Playlist other)
    {
        // Two playlists whose ids are both null are never the same.
        return other != null && id != null && id.equals(other.id);
    }

    /** Strict equality: the very same instance. */
    public boolean matches(Object other)
    {
        return this == other;
    }

    /** Playlists keep no shared state, so there is nothing to check before comparing them. */
    public static void checkState()
    {
    }

    /** The same tracks in the same order. */
    public boolean hasSameOrder(Playlist other)
    {
        // Sizes are compared first so the loop can index other.items at every i.
        if (other == null || other.size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
        {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /**
     * Moves to the next track. A track that ends under ONE_TRACK is played again. At the end of the
     * list ALL_TRACKS starts over; otherwise no track is current (-1) and playback stops. With
     * SHUFFLE the list itself is in shuffled order, so the next row is the next shuffled track.
     */
    public void advance(AdvanceReason reason)
    {
        // An empty list can have no current track, whatever the reason or mode.
        if (items.isEmpty())
        {
            currentIndex = -1;
            return;
        }
        // Only TRACK_ENDED repeats under ONE_TRACK, so a manual next still moves on. With no
        // current track the repeat is skipped, so playback starts at index 0.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1)
            return;
        // Example with 3 tracks: from index 2, next is 3, which becomes 0 under ALL_TRACKS and -1
        // otherwise. From -1, next is 0.
        int next = currentIndex + 1;
        if (next >= items.size())
            next = (repeatMode == RepeatMode.ALL_TRACKS) ? 0 : -1;
        currentIndex = next;
    }

    /** Moves back one track. Before the first one ALL_TRACKS goes to the last, else it stays at 0. */
    public void previous()
    {
        if (items.isEmpty())
        {
            currentIndex = -1;
            return;
        }
        // Example: from index 0, prev is -1, which becomes size-1 under ALL_TRACKS and 0
        // otherwise. From -1, prev is -2, and because currentIndex is not 0 it becomes 0 even
        // under ALL_TRACKS.
        int prev = currentIndex - 1;
        if (prev < 0)
            prev = (repeatMode == RepeatMode.ALL_TRACKS && currentIndex == 0) ? items.size() - 1 : 0;
        currentIndex = prev;
    }

    /** True when a track of the types array is an .m3u playlist, which the manager expands. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes)
    {
        // Only the types array is scanned, and only the exact lowercase word "playlist" counts.
        for (String type : context.getResources().getStringArray(typesRes))
        {
            if ("playlist".equals(type))
                return true;
        }
        return false;
    }

    private static AudioItem.Source sourceOf(String typeWord)
    {
        // The type word is uppercased into an AudioItem.Source name, so "playlist" gives PLAYLIST.
        // A missing word defaults to ASSET, and a word that names no Source throws
        // IllegalArgumentException.
        return typeWord != null ? AudioItem.Source.valueOf(typeWord.toUpperCase(Locale.US)) : AudioItem.Source.ASSET;
    }

    private static String valueAt(String[] values, int index)
    {
        // Accepts a null array or one shorter than files, so a missing title, description or type
        // comes back null instead of throwing.
        return values != null && index < values.length ? values[index] : null;
    }

    /** Fills a new playlist's settings; withResources gives it its tracks. */
    public static class PlaylistBuilder
    {
        /** The asset folder, e.g. "Audio358156/playlist_826530_714185_358156". */
        public String name;
        public PlaylistType type;
        public ShuffleMode shuffleMode;
        public RepeatMode repeatMode;
        public String playlistId;

        /**
         * These stay null until withResources is called; build() then yields an empty list.
         */
        private String[] files;
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistBuilder(Context context)
        {
            // Every builder overwrites the shared static context, and it is the application
            // context that is stored, not the given one.
            appContext = context.getApplicationContext();
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            files = context.getResources().getStringArray(filesRes);
            titles = context.getResources().getStringArray(titlesRes);
            descriptions = context.getResources().getStringArray(descriptionsRes);
            types = context.getResources().getStringArray(typesRes);
            return this;
        }

        /** A builder without resources gives an empty shell, which the manager expands. */
        public Playlist build()
        {
            List<AudioItem> items = new ArrayList<>();
            if (files != null)
            {
                // Pairs the arrays by index to make one item per file, in array order. A
                // "playlist" track stays a single PLAYLIST item here; only an expander opens it.
                for (int i = 0; i < files.length; i++)
                    items.add(new AudioItem(valueAt(titles, i), valueAt(descriptions, i), files[i], sourceOf(valueAt(types, i))));
            }
            // playlistId becomes the playlist's id and name becomes its folder.
            Playlist playlist = new Playlist(playlistId, name, items);
            playlist.type = type;
            // Null settings leave Playlist's defaults, SEQUENTIAL and OFF, in place.
            if (shuffleMode != null)
                playlist.shuffleMode = shuffleMode;
            if (repeatMode != null)
                playlist.repeatMode = repeatMode;
            playlist.sourceFiles = files;
            playlist.sourceDescriptions = descriptions;
            playlist.sourceTitles = titles;
            playlist.sourceTypes = types;
            // Shuffling runs once the list is full. No track is current yet, so currentIndex stays
            // -1.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files, with the time it was written, and loads it back.
     * The manager sets state to CANCELLED from the main thread while a load runs.
     */
    public static class PlaylistLoader
    {
        public enum State
        {
            PENDING, LOADING, SAVING, DONE, ERROR, CANCELLED
        }

        /**
         * Volatile because the manager writes CANCELLED on the main thread while load or save run
         * elsewhere.
         */
        public volatile State state = State.PENDING;
        /** When the loaded file was written, in ms since the epoch. */
        public long loadedAtMillis;

        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isLoading()
        {
            return state == State.LOADING;
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        /** The file was read but is not a playlist. */
        public boolean isError()
        {
            return state == State.ERROR;
        }

        /** Throws FileNotFoundException when there is no such file, and IOException when it is not a playlist. */
        public void load(Context context, String fileName) throws IOException
        {
            state = State.LOADING;
            String text = readAll(context.openFileInput(fileName));
            try
            {
                JSONObject json = new JSONObject(text);
                List<AudioItem> items = new ArrayList<>();
                // getJSONArray, getString and getLong throw JSONException for a missing key, and
                // valueOf throws IllegalArgumentException for an unknown name. Either one ends in
                // ERROR and an IOException.
                JSONArray array = json.getJSONArray("items");
                for (int i = 0; i < array.length(); i++)
                {
                    JSONObject o = array.getJSONObject(i);
                    // save leaves out null fields, because put with a null value stores nothing,
                    // so optString's null fallback brings them back as null.
                    AudioItem item = new AudioItem(o.optString("title", null), o.optString("description", null),
                                                   o.optString("uri", null), AudioItem.Source.valueOf(o.getString("source")));
                    item.artist = o.optString("artist", null);
                    item.album = o.optString("album", null);
                    item.year = o.optString("year", null);
                    items.add(item);
                }
                // currentIndex is not saved, so a loaded playlist starts with no current track.
                Playlist loaded = new Playlist(json.optString("id", null), json.optString("folder", null), items);
                if (json.has("type"))
                    loaded.type = PlaylistType.valueOf(json.getString("type"));
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                // This is the write time stored by save, not the time of loading, which lets a
                // caller judge how old the file is.
                loadedAtMillis = json.getLong("savedAtMillis");
                // Assigned only after everything parsed, so a failed load leaves any earlier
                // playlist in place.
                playlist = loaded;
                finish(State.DONE);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                finish(State.ERROR);
                throw new IOException(e);
            }
        }

        /** The playlist read by load(). */
        public Playlist build(Context context)
        {
            return playlist;
        }

        public void save(Context context, String fileName) throws IOException
        {
            state = State.SAVING;
            String text;
            try
            {
                JSONArray array = new JSONArray();
                // Items are saved in the list's current order, so a shuffled playlist reloads in
                // its shuffled order without being shuffled again.
                for (AudioItem item : playlist.items)
                {
                    JSONObject o = new JSONObject();
                    o.put("title", item.title);
                    o.put("description", item.description);
                    o.put("uri", item.uri);
                    o.put("source", item.source.name());
                    o.put("artist", item.artist);
                    o.put("album", item.album);
                    o.put("year", item.year);
                    array.put(o);
                }
                JSONObject json = new JSONObject();
                // Read back by load into loadedAtMillis.
                json.put("savedAtMillis", System.currentTimeMillis());
                json.put("id", playlist.id);
                json.put("folder", playlist.folder);
                if (playlist.type != null)
                    json.put("type", playlist.type.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                json.put("items", array);
                // The JSON text is built completely before the file is opened, so a JSONException
                // leaves an existing file untouched.
                text = json.toString();
            }
            catch (JSONException e)
            {
                throw new IOException(e);
            }
            // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
            FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            try
            {
                out.write(text.getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            // Goes through finish, so a cancel that came in during the write wins over DONE.
            finish(State.DONE);
        }

        /** A cancel that came in meanwhile is kept. */
        private void finish(State end)
        {
            if (state != State.CANCELLED)
                state = end;
        }
    }

    /**
     * Builds a playlist from track arrays, reading each `playlist` track (an .m3u, bundled in the
     * playlist's folder or on the web) into its entries. An .m3u that can't be read fails the
     * whole expansion: build() then returns null.
     */
    public static class PlaylistExpander
    {
        /** Arrays the expansion starts from; expand() appends its own arrays to them. */
        public String[] files;
        public String[] descriptions;
        public String[] titles;
        public String[] types;

        private final String id;
        private final String name;
        /**
         * Volatile because cancel() and the state queries may run on another thread while expand
         * works.
         */
        private volatile boolean started;
        private volatile boolean expanding;
        private volatile boolean cancelled;
        private List<AudioItem> items;
        private String[] allFiles;
        private String[] allTitles;
        private String[] allDescriptions;
        private String[] allTypes;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /** Created, and not expanding yet. */
        public boolean isPending()
        {
            // After cancel() this is false even if expand was never called.
            return !started && !cancelled;
        }

        public boolean isExpanding()
        {
            return expanding;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public void cancel()
        {
            cancelled = true;
        }

        public PlaylistExpander expand(String[] moreFiles, String[] moreTitles, String[] moreDescriptions, String[] moreTypes)
        {
            started = true;
            expanding = true;
            // The public arrays come first and the new ones are appended: 2 files plus 3 more
            // files give 5 entries. concat returns one input as it is when the other is null.
            allFiles = concat(files, moreFiles);
            allTitles = concat(titles, moreTitles);
            allDescriptions = concat(descriptions, moreDescriptions);
            allTypes = concat(types, moreTypes);
            List<AudioItem> result = new ArrayList<>();
            try
            {
                // cancelled is checked before each track, so a cancel stops the loop early. The
                // partial list is still stored, but build() returns null for it.
                for (int i = 0; i < allFiles.length && !cancelled; i++)
                {
                    AudioItem.Source source = sourceOf(valueAt(allTypes, i));
                    String description = valueAt(allDescriptions, i);
                    // A playlist track contributes all of its .m3u entries, each carrying that
                    // track's description; any other track becomes one item.
                    if (source == AudioItem.Source.PLAYLIST)
                        readM3u(allFiles[i], description, result);
                    else
                        result.add(new AudioItem(valueAt(allTitles, i), description, allFiles[i], source));
                }
                items = result;
            }
            catch (IOException e)
            {
                // Any .m3u failure discards everything gathered so far; a null items makes build()
                // return null.
                e.printStackTrace();
                items = null;
            }
            // Cleared after both success and failure, so isExpanding reports false once expand
            // returns.
            expanding = false;
            return this;
        }

        /** Null when the expansion failed or was cancelled. */
        public Playlist build()
        {
            if (cancelled || items == null)
                return null;
            // The playlist keeps the default shuffle and repeat settings and is not shuffled here.
            Playlist playlist = new Playlist(id, name, items);
            playlist.type = PlaylistType.AUTOMATIC;
            playlist.sourceFiles = allFiles;
            playlist.sourceDescriptions = allDescriptions;
            playlist.sourceTitles = allTitles;
            playlist.sourceTypes = allTypes;
            return playlist;
        }

        /**
         * Each line that is not blank and not a comment is an entry; a #EXTINF line gives the next
         * entry's title. Entries of a bundled .m3u are asset files of the same folder.
         */
        private void readM3u(String file, String description, List<AudioItem> result) throws IOException
        {
            boolean web = isWebAddress(file);
            InputStream in;
            if (web)
            {
                HttpURLConnection connection = (HttpURLConnection) new URL(file).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                in = connection.getInputStream();
            }
            else
            {
                // A bundled .m3u needs the context stored by a PlaylistBuilder; without one the
                // whole expansion fails.
                if (appContext == null)
                    throw new IOException("No context to read " + file);
                in = appContext.getAssets().open(name + "/" + file);
            }
            String text = readAll(in);
            String title = null;
            // Splits on LF or CRLF; readAll has already ended every line with \n.
            for (String line : text.split("\r?\n"))
            {
                line = line.trim();
                if (line.startsWith("#EXTINF"))
                {
                    // The title is whatever follows the first comma, so "#EXTINF:123,Artist -
                    // Song" gives "Artist - Song". With no comma there is no title.
                    int comma = line.indexOf(',');
                    title = comma != -1 ? line.substring(comma + 1).trim() : null;
                }
                else if (line.length() > 0 && !line.startsWith("#"))
                {
                    String uri = (web && !isWebAddress(line)) ? new URL(new URL(file), line).toString() : line;
                    // The source follows the resolved address: a web address becomes URL and
                    // anything else becomes ASSET.
                    AudioItem.Source source = isWebAddress(uri) ? AudioItem.Source.URL : AudioItem.Source.ASSET;
                    if (title == null || title.length() == 0)
                        title = uri.substring(uri.lastIndexOf('/') + 1);
                    result.add(new AudioItem(title, description, uri, source));
                    // Reset so each #EXTINF title applies to the next entry only.
                    title = null;
                }
            }
        }

        private static boolean isWebAddress(String s)
        {
            return s.startsWith("http://") || s.startsWith("https://");
        }

        private static String[] concat(String[] first, String[] second)
        {
            if (first == null)
                return second;
            if (second == null)
                return first;
            String[] all = new String[first.length + second.length];
            System.arraycopy(first, 0, all, 0, first.length);
            System.arraycopy(second, 0, all, first.length, second.length);
            return all;
        }
    }

    /** Reads the stream as UTF-8 lines and closes it. */
    private static String readAll(InputStream in) throws IOException
    {
        try
        {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            StringBuilder text = new StringBuilder();
            String line;
            // readLine drops the line endings, so each line is ended again with \n; CRLF input
            // comes out as plain \n.
            while ((line = reader.readLine()) != null)
                text.append(line).append('\n');
            return text.toString();
        }
        finally
        {
            // The stream is closed in finally, even when reading or decoding throws.
            in.close();
        }
    }
}
