/*
 * Deletes each given path on a background thread and hands the combined result to the callback on
 * the main thread. The callback may be null.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.os.AsyncTask;

import java.io.File;

/** Deletes files off the main thread and reports whether all went. */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
    public interface DeleteCallback
    {
        void onDeleteResult(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback)
    {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths)
    {
        boolean deleted = true;
        for (String path : paths)
            deleted &= new File(path).delete();
        return deleted;
    }

    @Override
    protected void onPostExecute(Boolean result)
    {
        if (callback != null)
            callback.onDeleteResult(result);
    }
}
