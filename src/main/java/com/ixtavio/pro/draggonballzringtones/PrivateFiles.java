/*
 * Reads and writes whole UTF-8 text files in the app's private storage. Each call opens, uses and
 * closes its own stream.
 */
package com.ixtavio.pro.draggonballzringtones;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Text files in the app's private folder (the saved playlists and cache maps). */
final class PrivateFiles
{
    private PrivateFiles()
    {
    }

    /** A missing file is a FileNotFoundException. */
    static String read(Context context, String fileName) throws IOException
    {
        InputStream in = context.openFileInput(fileName);
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // The loop ends when read returns -1 at end of file. Bytes are decoded only after all
            // of them are collected, so a multibyte character split between two reads stays whole.
            for (int n = in.read(buffer); n > 0; n = in.read(buffer))
                bytes.write(buffer, 0, n);
            return bytes.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    static void write(Context context, String fileName, String text) throws IOException
    {
        // MODE_PRIVATE replaces any existing file of that name rather than appending to it.
        OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
        try
        {
            out.write(text.getBytes("UTF-8"));
        }
        finally
        {
            out.close();
        }
    }
}
