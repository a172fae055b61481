/*
 * Finds a stream server's status page from the stream url, fetches it on a background thread and
 * parses it into a TrackInfo2. The status code is set during the background step and read
 * afterwards on the main thread. That code decides whether the listener hears of a failure before
 * it gets the result.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/** Reads a live stream's status from its server's 7.html page. */
public class Downloader extends TrackInfoTask<String, TrackInfo2>
{
    /** The server could not be reached or answered with an error. */
    static final int STATUS_UNREACHABLE = -1;
    /** The server's page is not a status page. */
    static final int STATUS_NOT_A_STATUS_PAGE = -3;

    /**
     * On failure onStatus comes first. onTrackInfoDownloaded always follows, with
     * TrackInfo2.empty() in place of a null result.
     */
    public interface DownloadListener
    {
        void onTrackInfoDownloaded(TrackInfo2 trackInfo);

        void onStatus(String url, int status);
    }

    private final DownloadListener listener;
    private String url;
    /**
     * Stays 0 on success. Each failure sets one of the negative STATUS_ codes, so any non-zero
     * value means an error.
     */
    private int status;

    public Downloader(DownloadListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo2 doInBackground(String... uris)
    {
        url = uris[0];
        Uri stream = Uri.parse(url);
        // Only the scheme and authority of the stream url are kept. Its path and query are
        // dropped, and /7.html is appended at the server root.
        String page = stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html";
        try
        {
            TrackInfo2 info = TrackInfo2.parse(fetch(page, new BodyReader<String>()
            {
                @Override
                public String read(InputStream body, long length) throws IOException
                {
                    // ISO-8859-1 maps every byte to exactly one char, so any body decodes without
                    // error.
                    return new String(TrackInfo.readAll(body), "ISO-8859-1");
                }
            }));
            // A null from parse means the server answered with a page that is not a status page.
            // This is reported apart from an IOException, which means the server could not be
            // reached.
            if (info == null)
                status = STATUS_NOT_A_STATUS_PAGE;
            return info;
        }
        catch (IOException e)
        {
            status = STATUS_UNREACHABLE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo2 info)
    {
        if (status != 0)
            listener.onStatus(url, status);
        listener.onTrackInfoDownloaded(info != null ? info : TrackInfo2.empty());
    }
}
