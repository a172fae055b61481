/*
 * Base for background lookups built on AsyncTask, and home of the blocking HTTP GET helper that
 * RemoteInfoTask and SetRingtoneService both use. fetch runs on the caller's thread and hands the
 * open body to a BodyReader.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/** A cancellable lookup of track info in the background. */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /** Something that reads an HTTP body. */
    interface BodyReader<T>
    {
        /**
         * length is the Content-Length, or -1 when the server sent none.
         */
        T read(InputStream body, long length) throws IOException;
    }

    /** GETs the URL and reads its body; an answer other than 200 is an IOException. */
    static <T> T fetch(String url, BodyReader<T> reader) throws IOException
    {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // SHOUTcast servers send their status pages to browsers only.
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        try
        {
            // getResponseCode sends the request. The finally block below disconnects on every
            // path, including this exception.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            InputStream body = connection.getInputStream();
            try
            {
                // The reader must finish with the body before returning, because the body is
                // closed right after.
                return reader.read(body, connection.getContentLength());
            }
            finally
            {
                body.close();
            }
        }
        finally
        {
            connection.disconnect();
        }
    }
}
