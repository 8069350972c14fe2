/*
 * Checks the audio cache services end to end through AudioCacheExample against a local HTTP
 * server. Each test asserts on the answers broadcast, the items that a bound AudioCacheService
 * reports and the files left on disk. Every test starts the server and the host's receivers first
 * and stops AudioCacheService afterward. Helpers find the latest answer of an action or read a
 * cache file from the app's private files.
 */
package com.torvalin.relatrisuaka;

import android.app.Application;
import android.app.Service;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * 20000 bytes of 7, filled before each test, so a download can be compared byte for byte.
     */
    private static final byte[] AUDIO = new byte[20000];

    private HttpServer server;
    private String url;
    private final AudioCacheExample host = new AudioCacheExample();

    @Before
    public void serve() throws IOException {
        Arrays.fill(AUDIO, (byte) 7);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // The path decides the answer: .html is served as text/html and everything else as
                // audio/mpeg, /missing gets a 404, and /slow pauses a second after the first 1000
                // bytes. Each response declares 20000 bytes.
                String name = exchange.getRequestURI().getPath();
                exchange.getResponseHeaders().set("Content-Type", name.endsWith(".html") ? "text/html" : "audio/mpeg");
                exchange.sendResponseHeaders(name.startsWith("/missing") ? 404 : 200, AUDIO.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(AUDIO, 0, 1000);
                    out.flush();
                    if (name.startsWith("/slow")) {
                        Thread.sleep(1000);
                    }
                    out.write(AUDIO, 1000, AUDIO.length - 1000);
                } catch (InterruptedException | IOException e) {
                    // the client went away
                }
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        host.listen();
    }

    /**
     * The stop step also delivers whatever the service starts while it is destroyed, before the
     * server goes away.
     */
    @After
    public void stop() throws Exception {
        // LocalBroadcastManager outlives the test, so the service must not keep listening
        host.run("stop:AudioCacheService");
        server.stop(0);
    }

    /**
     * Returns the latest answer with that action, or null. Answers pile up across run calls unless
     * a test clears them.
     */
    private Intent last(String action) {
        Intent found = null;
        for (Intent answer : host.answers) {
            if (answer.getAction().equals("com.torvalin.relatrisuaka." + action)) found = answer;
        }
        return found;
    }

    /**
     * Reads a cache file straight from the app's private files, as the saver and updater write it.
     */
    private static AudioCacheMap read(String filename) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().openFileInput(filename)) {
            return AudioCacheMap.readFrom(in);
        }
    }

    @Test
    public void setItemAnswersStatusChange() throws Exception {
        // The second SET_ITEM, with status NO_STATE, is expected to answer nothing and to leave
        // the item QUEUED.
        host.run("SET_ITEM FROM_URI=" + url + "a.mp3 STATUS=QUEUED; SET_ITEM FROM_URI=" + url + "a.mp3 STATUS=NO_STATE");

        assertEquals(1, host.answers.size());
        assertEquals("QUEUED", last("AudioCache.broadcast.STATUS_CHANGE").getStringExtra("com.torvalin.relatrisuaka.extra.STATUS"));
        assertEquals(CacheItem.CacheItemState.QUEUED, host.bind().getItem(url + "a.mp3").state);
    }

    @Test
    public void downloadCachesFileOnceUnlessOverwritten() throws Exception {
        host.run("DOWNLOAD FROM_URI=" + url + "a.mp3");
        String path = last("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(host.bind().isItemCached(url + "a.mp3"));

        // A second DOWNLOAD of a cached key is expected to answer ALREADY_IN_CACHE with the same
        // path and to show no foreground notification.
        host.run("DOWNLOAD FROM_URI=" + url + "a.mp3");
        assertEquals(path, last("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH"));
        assertNull(shadowOf((Service) host.bind()).getLastForegroundNotification());

        // Clearing means last can only find the DOWNLOADED answer of the OVERWRITE run.
        host.answers.clear();
        host.run("DOWNLOAD FROM_URI=" + url + "a.mp3 OVERWRITE=true");
        String again = last("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(again).toPath()));
    }

    @Test
    public void badAnswersEndInError() throws Exception {
        // page.html differs from the audio paths only in its text/html type, and missing.mp3 gets
        // a 404. Each item must end in ERROR with no file at its path.
        host.run("DOWNLOAD FROM_URI=" + url + "page.html; DOWNLOAD FROM_URI=" + url + "missing.mp3");

        CacheOperations operations = host.bind();
        for (String key : new String[] {url + "page.html", url + "missing.mp3"}) {
            assertEquals(CacheItem.CacheItemState.ERROR, operations.getItem(key).state);
            assertFalse(new File(operations.getItemPath(key)).exists());
        }
        // endsWith counts only the service's own answers, since "FileDownloader.broadcast.ERROR"
        // does not end with "AudioCache.broadcast.ERROR".
        assertEquals(2, host.answers.stream().filter(a -> a.getAction().endsWith("AudioCache.broadcast.ERROR")).count());
    }

    @Test
    public void stoppedDownloadIsCancelled() throws Exception {
        // deliver returns once FileDownloader has first answered, during the one-second pause of
        // /slow. Destroying the service then sets stopped, so after the next read the partial file
        // is deleted and CANCELLED is sent.
        host.run("DOWNLOAD FROM_URI=" + url + "slow.mp3; stop:FileDownloader");

        CacheOperations operations = host.bind();
        assertEquals(CacheItem.CacheItemState.CANCELLED, operations.getItem(url + "slow.mp3").state);
        assertFalse(new File(operations.getItemPath(url + "slow.mp3")).exists());
    }

    @Test
    public void deleteRemovesFileAndItem() throws Exception {
        host.run("DOWNLOAD FROM_URI=" + url + "d.mp3; DELETE FROM_URI=" + url + "d.mp3");

        String path = last("AudioCache.broadcast.DELETED").getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH");
        assertFalse(new File(path).exists());
        assertFalse(host.bind().isItemCached(url + "d.mp3"));
    }

    @Test
    public void cacheMapRules() throws Exception {
        host.run("START");
        final AtomicReference<String> deleted = new AtomicReference<String>();
        AudioCacheMap map = new AudioCacheMap(2, new AudioCacheMap.CacheDeleteListener() {
            @Override
            public void onDeleteResult(String key, String path, boolean status) {
                deleted.set(key + " " + status);
            }
        });
        File file = File.createTempFile("old", ".mp3");
        map.setPath("old", file.getPath());
        map.setFlag("old", true);
        map.setState("kept", CacheItem.CacheItemState.READY);
        assertTrue(map.isCached("old") && !map.isCached("kept"));
        map.getItem("old"); // "kept" is now the least recently used
        // With capacity 2, this third key evicts the first key in access order, "kept". It was
        // never downloaded, so no file task starts.
        map.setState("new", CacheItem.CacheItemState.QUEUED);
        assertFalse(map.isKnown("kept"));

        map.setState("newest", CacheItem.CacheItemState.QUEUED); // drops "old" and its file
        // The FileDeleteTask runs on the AsyncTask executor and reports on the main thread, so
        // deliver must run both before the listener has been called.
        host.deliver(null);
        assertEquals("old true", deleted.get());
        assertFalse(file.exists());

        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setState("newest", CacheItem.CacheItemState.ERROR);
        other.setState("more", CacheItem.CacheItemState.READY);
        // Only "more" is new to map, so "newest" keeps its QUEUED state. Adding "more" makes three
        // items and evicts "new", the least recently used.
        map.mergeFrom(other);
        assertEquals(CacheItem.CacheItemState.QUEUED, map.getItem("newest").state);
        assertTrue(map.isKnown("more"));
    }

    @Test
    public void savedCacheLoadsInAnotherInstance() throws Exception {
        // The stop step's deliver waits until all work is done and the SAVED answer has arrived,
        // because AudioCacheService answers as "AudioCache".
        host.run("SET_ITEM FROM_URI=saved STATUS=READY; SAVE_CACHE FILENAME=s.cache; stop:AudioCacheService");
        assertEquals("s.cache", last("AudioCache.broadcast.SAVED").getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME"));
        assertTrue(read("s.cache").isKnown("saved"));

        AudioCacheService.registerCacheMap("s.cache", null);
        // This LOAD_CACHE runs in a new AudioCacheService instance, since the stop step removed
        // the old one.
        host.run("LOAD_CACHE FILENAME=s.cache");
        assertEquals("s.cache", last("AudioCache.broadcast.LOADED").getStringExtra("com.torvalin.relatrisuaka.extra.FILENAME"));
        assertTrue(host.bind().isItemKnown("saved"));

        // a load that ends after a switch to another file does not block the next load of it
        host.run("SAVE_CACHE FILENAME=o.cache");
        Application app = RuntimeEnvironment.getApplication();
        for (String filename : new String[] {"s.cache", "o.cache"}) {
            // Both loads are started before either is delivered, so the second request is already
            // queued while the first is still pending.
            app.startService(host.intent(new String[] {"LOAD_CACHE", "FILENAME=" + filename}));
        }
        host.deliver(null);
        host.answers.clear();
        host.run("LOAD_CACHE FILENAME=s.cache; LOAD_CACHE FILENAME=s.cache");
        // Each of the two later loads of s.cache must answer LOADED.
        assertEquals(2, host.answers.stream().filter(a -> a.getAction().endsWith("AudioCache.broadcast.LOADED")).count());
    }

    @Test
    public void loadOfMissingFileAnswersError() throws Exception {
        host.run("LOAD_CACHE FILENAME=missing.cache");
        // For a missing file the loader itself answers FILE_NOT_FOUND; the test expects the
        // service to answer ERROR.
        assertTrue(last("AudioCache.broadcast.ERROR") != null);
    }

    @Test
    public void mergedOldFileIsDeleted() throws Exception {
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("old item", CacheItem.CacheItemState.READY);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput("old.cache", 0)) {
            old.writeTo(out);
        }
        // AudioCacheLoader as the first word starts the loader directly, with MERGE_AND_DELETE as
        // a boolean extra.
        host.run("SET_ITEM FROM_URI=active STATUS=READY; AudioCacheLoader FILENAME=old.cache MERGE_AND_DELETE=true");
        assertTrue(last("AudioCache.broadcast.LOADED") != null);
        assertTrue(host.bind().isItemKnown("old item") && host.bind().isItemKnown("active"));
        assertFalse(RuntimeEnvironment.getApplication().getFileStreamPath("old.cache").exists());

        // old.cache no longer exists, so the loader answers FILE_NOT_FOUND before it reads
        // anything.
        host.run("AudioCacheLoader FILENAME=old.cache MERGE_AND_DELETE=true");
        assertTrue(last("AudioCacheLoader.broadcast.FILE_NOT_FOUND") != null);
    }

    @Test
    public void downloadForAnotherFileUpdatesIt() throws Exception {
        String path = new File(RuntimeEnvironment.getApplication().getCacheDir(), "u.mp3").getPath();
        // FileDownloader is started directly with an extra AUDIO_CACHE_FILENAME, which its answers
        // copy. The file other.cache, not the active one, must end up marking the key as
        // downloaded at the given path.
        host.run("START; FileDownloader FROM_URI=" + url + "u.mp3 TO_PATH=" + path + " AUDIO_CACHE_FILENAME=other.cache");

        assertEquals(path, last("AudioCache.broadcast.DOWNLOADED").getStringExtra("com.torvalin.relatrisuaka.extra.TO_PATH"));
        AudioCacheMap other = read("other.cache");
        assertTrue(other.isCached(url + "u.mp3"));
        assertEquals(path, other.getPath(url + "u.mp3"));
    }

    @Test
    public void destroyedServiceSavesChangedCache() throws Exception {
        // d.cache does not exist yet. Destroying the service after a change is expected to start
        // AudioCacheSaver, and the stop step's deliver waits for its SAVED answer.
        host.run("LOAD_CACHE FILENAME=d.cache; SET_ITEM FROM_URI=changed STATUS=READY; stop:AudioCacheService");

        assertTrue(last("AudioCacheSaver.broadcast.SAVED") != null);
        assertTrue(read("d.cache").isKnown("changed"));
    }
}
