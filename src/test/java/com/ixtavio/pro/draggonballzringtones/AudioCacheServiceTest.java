/*
 * Drives the audio cache service through its start intents and checks the results through the
 * broadcasts it sends and the files it leaves on disk. A download from a local HTTP server must
 * land in the cache directory once, and a repeat request must be answered from the cache. Failing
 * or non-audio responses must cache nothing, a delete must remove the file, and saved maps must
 * reload and merge. Every test gets its services from service(), which switches the service to a
 * named map file and consumes the first load result. The services list and the server field are
 * shared with stop(), which tears them down after each test.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
    /**
     * Package prefix from which every action, broadcast and extra name in these tests is built.
     */
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    /**
     * The bytes served as the track. The cached file is compared to them byte for byte, so they
     * never need to be playable audio.
     */
    private static final byte[] TRACK = "ID3 not really an mp3, but bytes all the same".getBytes();

    private final TestHost host = new TestHost();
    /**
     * Every service a test builds is recorded here so stop() can destroy it, even when an
     * assertion fails part-way through.
     */
    private final List<AudioCacheService> services = new ArrayList<AudioCacheService>();
    /**
     * Holds the server started by download() or by a test, so stop() can shut it down.
     */
    private HttpServer server;

    @Before
    public void listen()
    {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // All six cache broadcasts are registered before any service exists, so none that is sent
        // during creation or the first load is missed.
        host.listen(CACHE + "DOWNLOADED", CACHE + "ALREADY_IN_CACHE", CACHE + "ERROR", CACHE + "DELETED",
                CACHE + "SAVED", CACHE + "LOADED");
    }

    @After
    public void stop()
    {
        // The broadcast manager outlives a test, so the services must leave it.
        for (AudioCacheService service : services)
            service.onDestroy();
        if (server != null)
            server.stop(0);
    }

    private AudioCacheService service(String file) throws Exception
    {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(service);
        // Switching the file starts the load of that map. Exactly one of LOADED or ERROR is
        // expected, depending on whether the map file is already in app storage.
        service.switchFile(file);
        // The map is read from its file; a first run finds none and reports a load error.
        host.await(CACHE + (host.app.getFileStreamPath(file).exists() ? "LOADED" : "ERROR"));
        // The load broadcast is cleared so that a later await of LOADED or ERROR only matches a
        // new broadcast.
        host.received.clear();
        return service;
    }

    private void send(AudioCacheService service, String action, String uri)
    {
        // The URI travels as the FROM_URI extra. A startId of 1 is enough here because the service
        // is called directly rather than started.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(P + "extra.FROM_URI", uri), 0, 1);
    }

    private String download(AudioCacheService service) throws Exception
    {
        // Serves TRACK with status 200 and an audio type, and keeps the server in the field so
        // stop() closes it.
        server = TestHost.serve(200, "audio/mpeg", TRACK);
        String uri = TestHost.url(server, "/tracks/tone.mp3");
        send(service, "DOWNLOAD", uri);
        Intent downloaded = host.await(CACHE + "DOWNLOADED");
        // The DOWNLOADED broadcast must name the same URI that was requested.
        assertEquals(uri, downloaded.getStringExtra(P + "extra.FROM_URI"));
        return uri;
    }

    @Test
    public void downloadsOnceThenAnswersFromTheCache() throws Exception
    {
        AudioCacheService service = service("download_cache.dat");
        String uri = download(service);

        File file = new File(service.getPath(uri));
        // The cached file sits directly in the map's cache directory, and looking up its bare file
        // name resolves to that same full path.
        assertEquals(new File(service.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(file.getPath(), service.getCacheFilePath(file.getName()));

        // Only the services started by the second request are inspected, so the second download
        // must not start a FileDownloader at all.
        host.served.clear();
        send(service, "DOWNLOAD", uri);
        host.await(CACHE + "ALREADY_IN_CACHE");
        for (Intent started : host.served)
            assertFalse(started.getComponent().getClassName().endsWith("FileDownloader"));
    }

    @Test
    public void aFailingUrlEndsInErrorAndCachesNothing() throws Exception
    {
        AudioCacheService service = service("error_cache.dat");
        // Status 404 with an audio content type: the item must end in the ERROR state and must not
        // be marked as cached.
        server = TestHost.serve(404, "audio/mpeg", TRACK);
        String missing = TestHost.url(server, "/missing.mp3");
        send(service, "DOWNLOAD", missing);
        host.await(CACHE + "ERROR");
        assertFalse(service.isCached(missing));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(missing).state);

        // Status 200 but an HTML content type: this too must end in ERROR, and no file may exist
        // at the path the cache would have created.
        HttpServer page = TestHost.serve(200, "text/html; charset=utf-8", "<html>moved</html>".getBytes());
        try
        {
            String html = TestHost.url(page, "/page.mp3");
            host.received.clear();
            send(service, "DOWNLOAD", html);
            host.await(CACHE + "ERROR");
            assertFalse(service.isCached(html));
            assertFalse(new File(service.cache.createPath(html)).exists());

            // A download that fails after the screen moved to another file is still finished.
            host.listen(P + "FileDownloader.broadcast.ERROR");
            send(service, "DOWNLOAD", missing);
            service.switchFile("other_error_cache.dat");
            host.await(P + "FileDownloader.broadcast.ERROR");
            assertFalse(service.isPending(missing));
        }
        finally
        {
            // This second server is not held in the field, so it is stopped here instead.
            page.stop(0);
        }
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheItem() throws Exception
    {
        AudioCacheService service = service("delete_cache.dat");
        String uri = download(service);
        File file = new File(service.getPath(uri));
        // The map reference is taken before the service is destroyed, so the outcome can still be
        // checked afterwards.
        AudioCacheMap map = service.cache;

        // The screen goes away before the file is gone; the map still learns of it.
        send(service, "DELETE", uri);
        // The service is destroyed right after DELETE and removed from the list so stop() does not
        // destroy it twice. DELETED must still arrive, and the map must show the entry as uncached
        // and back in READY.
        service.onDestroy();
        services.remove(service);
        host.await(CACHE + "DELETED");

        assertFalse(file.exists());
        assertFalse(map.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, map.getState(uri));
    }

    @Test
    public void savedEntriesSurviveANewServiceAndOtherFilesMergeIn() throws Exception
    {
        AudioCacheService service = service("saved_cache.dat");
        String uri = download(service);
        // SAVE_CACHE carries no URI. SAVED confirms the map was written to saved_cache.dat.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        host.await(CACHE + "SAVED");

        // A second map built directly and written to its own file, holding one cached entry whose
        // path is the bare name other.mp3.
        AudioCacheMap other = new AudioCacheMap(null);
        other.setCached("http://127.0.0.1/other.mp3", true);
        other.setPath("http://127.0.0.1/other.mp3", "other.mp3");
        other.write(host.app, "other_cache.dat");

        // A new process: nothing registered, so the new service reads the saved file.
        service.onDestroy();
        // Clearing the registration for the file forces the next service to read saved_cache.dat
        // from disk rather than reuse an in-memory map.
        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService fresh = service("saved_cache.dat");
        assertTrue(fresh.isCached(uri));

        host.received.clear();
        fresh.loadAndMerge("other_cache.dat");
        host.await(CACHE + "LOADED");
        assertTrue(fresh.isCached(uri));
        assertTrue(fresh.isCached("http://127.0.0.1/other.mp3"));
        // After the merge, the relative path other.mp3 is resolved against this service's cache
        // directory.
        assertEquals(new File(fresh.cache.getDirectory(), "other.mp3").getPath(), fresh.getPath("http://127.0.0.1/other.mp3"));

        // What a service learned before it was given a file joins that file's saved entries.
        AudioCacheService.registerCache("saved_cache.dat", null);
        AudioCacheService early = Robolectric.buildService(AudioCacheService.class).create().get();
        services.add(early);
        // This entry is set while the service has no file yet. Switching afterwards must keep it
        // alongside the entries loaded from disk.
        early.setCached("http://127.0.0.1/early.mp3", true);
        host.received.clear();
        early.switchFile("saved_cache.dat");
        host.await(CACHE + "LOADED");
        assertTrue(early.isCached(uri));
        assertTrue(early.isCached("http://127.0.0.1/early.mp3"));
    }
}
