/*
 * Fetches a URL in the background, parses tags from the body with TrackInfo.read, and hands the
 * result to the callback on the main thread. Any IOException, including a non-200 answer, becomes
 * a null result rather than a thrown exception.
 */
package com.ixtavio.pro.draggonballzringtones;

import java.io.IOException;
import java.io.InputStream;

/** Reads the tags of a remote file over HTTP. */
public class RemoteInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoCallback callback;

    public RemoteInfoTask(TrackInfoCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris)
    {
        try
        {
            return fetch(uris[0], new BodyReader<TrackInfo>()
            {
                @Override
                public TrackInfo read(InputStream body, long length) throws IOException
                {
                    return TrackInfo.read(body, length);
                }
            });
        }
        catch (IOException e)
        {
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        callback.onTrackInfo(info);
    }
}
