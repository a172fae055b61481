/*
 * A started service that queues download requests on one worker thread, so they run one after
 * another in arrival order. Each transfer writes to TO_PATH plus ".part" and renames that file to
 * TO_PATH only when it completes. CANCEL intents are handled at once on the main thread by storing
 * a cutoff time per uri. The worker checks that cutoff before a transfer and after every read. A
 * count of queued requests, shared between the main thread and the worker, stops the service when
 * the last one ends.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP(S) into TO_PATH, one request at a time, and reports each step as a
 * local broadcast that echoes the request. A CANCEL stops the requests for its uri made before it.
 */
public class FileDownloader extends Service
{
    private static final String P = "com.ixtavio.pro.draggonballzringtones.";
    private static final String BROADCAST = P + "FileDownloader.broadcast.";

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /** The time of the last CANCEL for each uri. */
    private final Map<String, Long> cancels = new ConcurrentHashMap<String, Long>();
    /**
     * The newest start id. stopSelf(int) stops the service only if no later start came in, so a
     * request that arrives while the last task is finishing keeps the service alive.
     */
    private int lastStartId;
    /**
     * The number of requests queued or running on the worker. It is read and changed only while
     * synchronized on the service.
     */
    private int running;

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        // Recorded before the null and CANCEL checks, so those start ids also count as the newest.
        lastStartId = startId;
        if (intent == null)
            return START_NOT_STICKY;
        String uri = intent.getStringExtra(P + "extra.FROM_URI");
        if ((P + "FileDownloader.action.CANCEL").equals(intent.getAction()))
        {
            // The cancel's TIMESTAMP, or the current time when it has none, becomes the cutoff for
            // this uri. A later CANCEL for the same uri replaces the earlier cutoff.
            cancels.put(uri, intent.getLongExtra(P + "extra.TIMESTAMP", System.currentTimeMillis()));
            return START_NOT_STICKY;
        }
        synchronized (this)
        {
            // The count goes up before the task is queued. Otherwise a task that finishes in the
            // meantime could see zero and stop the service while this request still waits.
            running++;
        }
        worker.execute(new Runnable()
        {
            @Override
            public void run()
            {
                download(intent);
                synchronized (FileDownloader.this)
                {
                    // Only the task that brings the count to zero stops the service.
                    if (--running == 0)
                        stopSelf(lastStartId);
                }
            }
        });
        return START_NOT_STICKY;
    }

    private boolean isCancelled(Intent request)
    {
        Long cancelled = cancels.get(request.getStringExtra(P + "extra.FROM_URI"));
        // A request without a TIMESTAMP counts as stamped 0, so any recorded cancel for its uri
        // cancels it. For example, a cancel stamped 2000 cancels requests stamped 1500 or 2000 but
        // not one stamped 2500.
        return cancelled != null && cancelled >= request.getLongExtra(P + "extra.TIMESTAMP", 0);
    }

    private void broadcast(String what, Intent request)
    {
        broadcast(new Intent(BROADCAST + what), request);
    }

    private void broadcast(Intent broadcast, Intent request)
    {
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Every broadcast carries all of the request's extras, so a receiver can match it by
        // FROM_URI or TO_PATH. PROGRESS and ERROR broadcasts add their own extras on top.
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }

    private void download(Intent request)
    {
        File target = new File(request.getStringExtra(P + "extra.TO_PATH"));
        // The target path only ever receives a complete file, and only by the rename below.
        File part = new File(target.getPath() + ".part");
        // A request cancelled while it waited in the queue is reported without any network access.
        if (isCancelled(request))
        {
            broadcast("CANCELLED", request);
            return;
        }
        // An existing target counts as already downloaded unless OVERWRITE is set, and no
        // connection is made.
        if (target.exists() && !request.getBooleanExtra(P + "extra.OVERWRITE", false))
        {
            broadcast("DOWNLOADED", request);
            return;
        }
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(request.getStringExtra(P + "extra.FROM_URI")).openConnection();
            String accept = request.getStringExtra(P + "extra.ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            // Any final status other than 200 becomes an ERROR broadcast that carries the code and
            // the reason phrase.
            if (code != HttpURLConnection.HTTP_OK)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            String type = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(P + "extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and in lower case. So
            // "Text/HTML; charset=UTF-8" matches a list entry "text/html", and the list's entries
            // must themselves be lower case to match.
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim().toLowerCase()))
                throw new IOException("Unacceptable content type " + type);

            // DOWNLOADING is sent only after the status and type checks pass.
            broadcast("DOWNLOADING", request);
            // getContentLength() returns -1 when the server sends no length, so TOTAL_BYTES can be
            // -1 in PROGRESS broadcasts.
            long total = connection.getContentLength();
            long bytes = 0;
            boolean cancelled = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try
            {
                byte[] buffer = new byte[16384];
                // The loop ends at end of stream, where read returns -1, or when a cancel is seen.
                // The cancel check runs after a read and before its write, so the chunk just read
                // is dropped. One PROGRESS broadcast goes out per chunk of at most 16384 bytes,
                // with the running byte total.
                for (int n = in.read(buffer); n > 0 && !(cancelled = isCancelled(request)); n = in.read(buffer))
                {
                    out.write(buffer, 0, n);
                    bytes += n;
                    broadcast(new Intent(BROADCAST + "PROGRESS").putExtra(P + "extra.PROGRESS_BYTES", bytes)
                            .putExtra(P + "extra.TOTAL_BYTES", total), request);
                }
            }
            finally
            {
                // Both streams are closed before the rename or delete, even when a read or write
                // throws.
                out.close();
                in.close();
            }
            if (cancelled)
            {
                // A cancelled transfer deletes the partial file and leaves any existing target
                // untouched.
                part.delete();
                broadcast("CANCELLED", request);
            }
            else if (!part.renameTo(target))
                throw new IOException("Could not write " + target);
            else
                broadcast("DOWNLOADED", request);
        }
        catch (IOException e)
        {
            // Any failure (connection, status, type, read, write or rename) deletes the partial
            // file and sends ERROR. A null exception message is sent as the text "null".
            part.delete();
            broadcast(new Intent(BROADCAST + "ERROR").putExtra(P + "extra.ERROR_MESSAGE", String.valueOf(e.getMessage())), request);
        }
        finally
        {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    public void onDestroy()
    {
        // Requests still queued are dropped without any broadcast, and the worker thread is
        // interrupted.
        worker.shutdownNow();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // The service only supports being started; it cannot be bound.
        return null;
    }
}
