/*
 * Checks the rules in Playlist directly, without a manager or a screen. PlaylistExpander turns
 * parallel track arrays into items, and it reads each playlist-type entry as an .m3u over HTTP
 * from a local server. isExpandable decides from a screen's resource arrays whether its list needs
 * that expansion step.
 */
package com.quavero.ringtonesipongebob.mp3offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist rules that List, Refresh and the managers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void expanderReadsAnM3uOverHttpIntoTracks() throws Exception {
        // The server is bound to a free local port, and its handler below serves every path under
        // /music/.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/music/", exchange -> {
            // The body uses CRLF endings and mixes a header, an EXTINF title, an absolute entry, a
            // blank line, a comment and a relative entry. Only the two entries should become
            // tracks.
            byte[] body = "#EXTM3U\r\n#EXTINF:120,First Song\r\nhttp://127.0.0.1:1/one.mp3\r\n\r\n# comment\r\nsub/two.mp3\r\n"
                    .getBytes(StandardCharsets.UTF_8);
            // Every path gets the same body, but only a path ending in list.m3u is answered 200,
            // and any other gets 404.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("list.m3u") ? 200 : 404, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/music/";

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "folder");
        Playlist list = expander.expand(new String[] {"tone.ogg", base + "list.m3u"}, new String[] {"Tone", "Web list"},
                new String[] {"bundled", "from the web"}, new String[] {"asset", "playlist"}).build();
        // One asset plus two entries from the .m3u, and the playlist row itself yields no item.
        assertEquals(3, list.size());
        assertEquals(AudioItem.Source.ASSET, list.getItem(0).source);
        assertEquals("First Song", list.getItem(1).title);
        assertEquals("http://127.0.0.1:1/one.mp3", list.getItem(1).uri);
        assertEquals(AudioItem.Source.URL, list.getItem(1).source);
        // Entries read from the .m3u take the description given to the playlist row.
        assertEquals("from the web", list.getItem(1).description);
        // A relative entry is resolved against the .m3u's address and titled by its file name.
        assertEquals("two.mp3", list.getItem(2).title);
        // The 404 case that follows makes build() return null even though the asset row is fine,
        // and there the titles and descriptions are passed as null.
        assertEquals(base + "sub/two.mp3", list.getItem(2).uri);

        // An .m3u that can't be read fails the whole expansion.
        assertNull(new Playlist.PlaylistExpander("id", "folder").expand(new String[] {"tone.ogg", base + "gone.m3u"}, null, null,
                new String[] {"asset", "playlist"}).build());
    }

    @Test
    public void aListIsExpandableWhenATrackIsAPlaylist() {
        // Only screen 158's track types include a playlist row.
        assertTrue(Playlist.isExpandable(app, R.array.Audio358158_track_types, R.array.Audio358158_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio358156_track_types, R.array.Audio358156_track_files));
        assertFalse(Playlist.isExpandable(app, R.array.Audio358159_track_types, R.array.Audio358159_track_files));
    }
}
