/*
 * Runs the app's tag and stream-status readers against an asset and local HTTP servers and checks
 * what reaches their callbacks. Each result, and each status from the downloader as a url-and-code
 * string, is added to one shared list; waiting pumps the main looper, since the readers post their
 * results there, and statuses can then be read by their position in the list.
 */
package com.ixtavio.pro.draggonballzringtones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Strings here are status reports; every other entry is parsed track info.
     */
    private final List<Object> results = new ArrayList<Object>();

    private final TrackInfoCallback callback = new TrackInfoCallback()
    {
        @Override
        public void onTrackInfo(TrackInfo trackInfo)
        {
            results.add(trackInfo);
        }
    };

    private final Downloader.DownloadListener listener = new Downloader.DownloadListener()
    {
        @Override
        public void onTrackInfoDownloaded(TrackInfo2 trackInfo)
        {
            results.add(trackInfo);
        }

        @Override
        public void onStatus(String url, int status)
        {
            results.add(url + " " + status);
        }
    };

    /**
     * Waits until the newest entry is not a status string, so a test that expects a status first
     * still gets the final TrackInfo or TrackInfo2.
     */
    private Object last() throws InterruptedException
    {
        TestHost.until(() -> results.size() > 0 && !(results.get(results.size() - 1) instanceof String));
        return results.get(results.size() - 1);
    }

    @Test
    public void readsTheId3v2TagsOfAnAsset() throws Exception
    {
        new AssetInfoTask(callback).execute(RuntimeEnvironment.getApplication().getAssets().openFd("audio477507_tone2.mp3"));

        TrackInfo info = (TrackInfo) last();
        assertEquals("Placeholder Artist", info.artist);
        assertEquals("Placeholder Tones", info.album);
        assertEquals("2018", info.year);
    }

    @Test
    public void readsTheId3v1TagOfARemoteFileAndNothingFromAnUntaggedOne() throws Exception
    {
        // A 400-byte file with a 128-byte ID3v1 block: TAG at 0, artist at 33, album at 63, year
        // at 93, the rest zero bytes.
        byte[] file = new byte[400];
        byte[] tag = new byte[128];
        System.arraycopy("TAG".getBytes(), 0, tag, 0, 3);
        System.arraycopy("Remote Artist".getBytes(), 0, tag, 33, 13);
        System.arraycopy("Remote Album".getBytes(), 0, tag, 63, 12);
        System.arraycopy("1999".getBytes(), 0, tag, 93, 4);
        // The block goes to bytes 272 to 399, the last 128 of the file, where ID3v1 is read from.
        System.arraycopy(tag, 0, file, file.length - 128, 128);
        HttpServer tagged = TestHost.serve(200, "audio/mpeg", file);
        // 300 zero bytes have no TAG marker, so the reader is expected to give empty strings
        // rather than fail.
        HttpServer untagged = TestHost.serve(200, "audio/mpeg", new byte[300]);
        try
        {
            new RemoteInfoTask(callback).execute(TestHost.url(tagged, "/a.mp3"));
            TrackInfo info = (TrackInfo) last();
            assertEquals(Arrays.asList("Remote Artist", "Remote Album", "1999"), Arrays.asList(info.artist, info.album, info.year));

            new RemoteInfoTask(callback).execute(TestHost.url(untagged, "/b.mp3"));
            // Waits by count, since both results are TrackInfo and last would return the first one
            // at once.
            TestHost.until(() -> results.size() == 2);
            info = (TrackInfo) results.get(1);
            assertEquals(Arrays.asList("", "", ""), Arrays.asList(info.artist, info.album, info.year));
        }
        finally
        {
            tagged.stop(0);
            untagged.stop(0);
        }
    }

    @Test
    public void readsALiveStreamsStatusPage() throws Exception
    {
        // The page holds six comma-separated numbers and then the stream name, which itself
        // contains a comma and must come back whole.
        HttpServer server = TestHost.serve(200, "text/html", "<html><body>12,1,30,100,9,128,Artist - Song, live</body></html>".getBytes());
        try
        {
            new Downloader(listener).execute(TestHost.url(server, "/stream"));

            TrackInfo2 info = (TrackInfo2) last();
            assertEquals("Artist - Song, live", info.getStreamName());
            assertEquals(Arrays.asList(12, 1, 30, 100, 9, 128), Arrays.asList(info.currentListeners, info.online,
                    info.peakListeners, info.maxListeners, info.uniqueListeners, info.bitrate));
            // A single entry shows that a successful read reports no status string.
            assertEquals(1, results.size());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void reportsAFailingStreamUrl() throws Exception
    {
        HttpServer missing = TestHost.serve(404, "text/html", "gone".getBytes());
        HttpServer other = TestHost.serve(200, "text/html", "<html>a web page</html>".getBytes());
        try
        {
            String url = TestHost.url(missing, "/stream");
            new Downloader(listener).execute(url);
            // A failure gives back the shared TrackInfo2.empty() instance, checked by identity,
            // after status -1 for the 404 reply.
            assertSame(TrackInfo2.empty(), last());
            assertEquals(url + " -1", results.get(0));

            // Cleared so the next status is again at index 0.
            results.clear();
            url = TestHost.url(other, "/stream");
            new Downloader(listener).execute(url);
            assertSame(TrackInfo2.empty(), last());
            // A 200 reply whose page lacks the expected numbers reports -3 instead.
            assertEquals(url + " -3", results.get(0));
        }
        finally
        {
            missing.stop(0);
            other.stop(0);
        }
    }
}
