/*
 * Fetches and parses a stream server's status page off the main thread. doInBackground derives the
 * page address from the stream URL, reads it, and parses its single line into an ItemResult,
 * noting in error which step failed. onPostExecute then hands the callback either the result or
 * the stream address with that error code. The uri and error fields are written in the background
 * step and read afterwards on the main thread, so each task instance serves one lookup.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Reads a live stream's Shoutcast status page, scheme://host:port/7.html of the stream's address.
 * Its body is one line: current listeners, status (1 online, 0 offline), peak listeners, max
 * listeners, unique listeners, bitrate, song; the song may itself hold commas. The reading, or the
 * error, goes to the callback on the main thread.
 */
public class LookupTask extends TrackInfoTask<String, ItemResult> {
    /**
     * The page could not be read.
     */
    static final int ERROR_UNREADABLE = -1;
    /**
     * The page was read but holds no status line.
     */
    static final int ERROR_UNPARSABLE = -3;

    public interface ItemCallback {
        void onResult(ItemResult result);

        /**
         * uri is the stream address that was looked up, error ERROR_UNREADABLE or ERROR_UNPARSABLE.
         */
        void onError(String uri, int error);
    }

    private final ItemCallback callback;
    /**
     * Set at the start of doInBackground so that onError can report which address failed; error
     * stays 0 whenever a result is returned.
     */
    private String uri;
    private int error;

    public LookupTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... uris) {
        this.uri = uris[0];
        String page;
        // A malformed address throws MalformedURLException, which is an IOException, so it is
        // reported as ERROR_UNREADABLE too.
        try {
            page = readPage(new URL(this.uri));
        } catch (IOException e) {
            this.error = ERROR_UNREADABLE;
            return null;
        }
        ItemResult result = parse(page);
        if (result == null) this.error = ERROR_UNPARSABLE;
        return result;
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // A null result always arrives with error set, because doInBackground returns null only
        // after assigning one of the two codes.
        if (result != null) {
            callback.onResult(result);
        } else {
            callback.onError(this.uri, this.error);
        }
    }

    private static String readPage(URL stream) throws IOException {
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // Each timeout is 15 s; when one expires it surfaces as an IOException, which the caller
        // reports as ERROR_UNREADABLE.
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(15000);
        // A Shoutcast server sends the stream itself, not the page, to a client that is no browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try {
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            // The collected bytes are decoded as UTF-8 only after the whole body is read, so a
            // multi-byte character split across two buffer reads is still decoded correctly.
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The reading in the page's body (or in the whole page when it has no body), or null when that
     * is not a status line.
     */
    static ItemResult parse(String page) {
        String text = page;
        // The tags are searched in a lowercased copy so that <BODY> also matches, while the
        // substring is cut from the original page to keep the song's case.
        String lower = page.toLowerCase(Locale.US);
        int body = lower.indexOf("<body");
        int start = body < 0 ? -1 : lower.indexOf('>', body);
        if (start >= 0) {
            // With no closing tag the text runs to the end of the page; with no <body> at all the
            // whole page is parsed.
            int end = lower.indexOf("</body>", start);
            text = page.substring(start + 1, end < 0 ? page.length() : end);
        }
        // At most 7 parts, so the song keeps its own commas
        String[] fields = text.trim().split(",", 7);
        // Fewer than seven parts means the text is not a status line, so the page is rejected.
        if (fields.length < 7) return null;
        ItemResult result = new ItemResult();
        // A single non-numeric count rejects the whole reading rather than returning a partly
        // filled result.
        try {
            result.currentListeners = Integer.parseInt(fields[0].trim());
            result.online = Integer.parseInt(fields[1].trim());
            result.peakListeners = Integer.parseInt(fields[2].trim());
            result.maxListeners = Integer.parseInt(fields[3].trim());
            result.uniqueListeners = Integer.parseInt(fields[4].trim());
            result.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // Example: "12,1,40,500,30,128,Song, Part 2" gives 12 current, online 1, peak 40, max 500,
        // unique 30, bitrate 128 and the song "Song, Part 2". A blank song field leaves nowPlaying
        // as "".
        result.nowPlaying = fields[6].trim();
        return result;
    }
}
