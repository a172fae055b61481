/*
 * Pulls artist, album and year from an audio stream in one forward pass. An ID3v2 tag at the start
 * is read first, then the stream is skipped to its last 128 bytes to look for an ID3v1 tag. Values
 * from ID3v2 win, and ID3v1 only fills fields that are still empty.
 */
package com.ixtavio.pro.draggonballzringtones;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/** The tags of an audio file, read from its ID3v2 tag (at the start) and ID3v1 tag (the last 128 bytes). */
public class TrackInfo
{
    public String artist = "";
    public String album = "";
    public String year = "";

    /**
     * Reads the tags of a file of the given length from its start; a length below 0 means
     * unknown, and the whole stream is read to find the end. A file without tags gives empty
     * fields.
     */
    static TrackInfo read(InputStream in, long length) throws IOException
    {
        if (length < 0)
        {
            byte[] all = readAll(in);
            // Buffering gives the second call a known length; for example, a 5000-byte body
            // becomes read(all, 5000).
            return read(new java.io.ByteArrayInputStream(all), all.length);
        }
        TrackInfo info = new TrackInfo();
        DataInputStream data = new DataInputStream(in);
        long position = 0;
        // A stream shorter than the 10-byte header cannot hold an ID3v2 tag, and none of it is
        // consumed here.
        if (length >= 10)
        {
            byte[] header = new byte[10];
            data.readFully(header);
            position = 10;
            if (header[0] == 'I' && header[1] == 'D' && header[2] == '3')
            {
                // The tag size sits in header bytes 6 to 9 and does not count the header. For
                // example, bytes 00 00 02 01 give 2<<7 | 1 = 257.
                int size = syncsafe(header, 6);
                // Capped at the bytes that remain, so a corrupt size cannot make readFully run
                // past a stream of the stated length.
                byte[] tag = new byte[(int) Math.min(size, length - 10)];
                data.readFully(tag);
                position += tag.length;
                // header[3] is the major version: 2, 3 or 4.
                info.readFrames(tag, header[3]);
            }
        }
        // At least 128 bytes must remain after what was consumed. A file whose ID3v2 tag leaves
        // fewer than 128 bytes is never checked for ID3v1.
        if (length - position >= 128)
        {
            // skip may skip fewer bytes than asked, so it repeats until the last 128 bytes are
            // reached. For example, length 1000 at position 10 skips 862 bytes.
            for (long skip = length - 128 - position; skip > 0; )
                skip -= data.skip(skip);
            byte[] tag = new byte[128];
            data.readFully(tag);
            if (tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
            {
                Charset latin = Charset.forName("ISO-8859-1");
                // Within the ID3v1 tag, artist is at offset 33 and album at 63 (30 bytes each),
                // and year is at 93 (4 bytes).
                if (info.artist.isEmpty())
                    info.artist = text(tag, 33, 30, latin);
                if (info.album.isEmpty())
                    info.album = text(tag, 63, 30, latin);
                if (info.year.isEmpty())
                    info.year = text(tag, 93, 4, latin);
            }
        }
        return info;
    }

    static byte[] readAll(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        for (int n = in.read(buffer); n > 0; n = in.read(buffer))
            bytes.write(buffer, 0, n);
        return bytes.toByteArray();
    }

    private static int syncsafe(byte[] b, int at)
    {
        // Each byte carries only its low 7 bits, so four bytes give a value of at most 28 bits.
        return (b[at] & 0x7f) << 21 | (b[at + 1] & 0x7f) << 14 | (b[at + 2] & 0x7f) << 7 | (b[at + 3] & 0x7f);
    }

    /** Takes artist, album and year from the text frames of an ID3v2.2, 2.3 or 2.4 tag. */
    private void readFrames(byte[] tag, int version)
    {
        // ID3v2.2 frames have 3-character ids and a 6-byte header with a 3-byte size. Versions 2.3
        // and 2.4 have 4-character ids and 10-byte headers with the size at offset 4.
        int idLength = version == 2 ? 3 : 4;
        int headerLength = version == 2 ? 6 : 10;
        // A zero byte where an id should start marks padding, which ends the frames.
        for (int at = 0; at + headerLength <= tag.length && tag[at] != 0; )
        {
            String id = new String(tag, at, idLength, Charset.forName("ISO-8859-1"));
            int size;
            if (version == 2)
                size = (tag[at + 3] & 0xff) << 16 | (tag[at + 4] & 0xff) << 8 | (tag[at + 5] & 0xff);
            else if (version == 4)
                size = syncsafe(tag, at + 4);
            else
                size = (tag[at + 4] & 0xff) << 24 | (tag[at + 5] & 0xff) << 16 | (tag[at + 6] & 0xff) << 8 | (tag[at + 7] & 0xff);
            int start = at + headerLength;
            // A zero, negative or overrunning size stops parsing, and any fields already found are
            // kept.
            if (size <= 0 || start + size > tag.length)
                break;
            String value = frameText(tag, start, size);
            if (id.equals("TPE1") || id.equals("TP1"))
                artist = value;
            else if (id.equals("TALB") || id.equals("TAL"))
                album = value;
            else if (id.equals("TYER") || id.equals("TYE") || id.equals("TDRC"))
                year = value;
            // Jumps past the frame's data to the next header; the flag bytes of 2.3 and 2.4
            // headers are never read.
            at = start + size;
        }
    }

    /** A text frame: an encoding byte, then the text in that encoding. */
    private static String frameText(byte[] tag, int start, int size)
    {
        // Indexed by the frame's encoding byte: 0 is Latin-1, 1 is UTF-16 with a byte-order mark,
        // 2 is UTF-16BE and 3 is UTF-8.
        String[] encodings = {"ISO-8859-1", "UTF-16", "UTF-16BE", "UTF-8"};
        int encoding = tag[start];
        // Any other encoding byte gives an empty value, which the ID3v1 tag may then fill.
        if (encoding < 0 || encoding > 3)
            return "";
        return text(tag, start + 1, size - 1, Charset.forName(encodings[encoding]));
    }

    private static String text(byte[] bytes, int start, int length, Charset charset)
    {
        String text = new String(bytes, start, length, charset);
        // Cuts at the first NUL, which drops the NUL padding of ID3v1 fields and any later strings
        // in a frame, then trims spaces.
        int end = text.indexOf('\0');
        return (end >= 0 ? text.substring(0, end) : text).trim();
    }
}
