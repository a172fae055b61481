/*
 * Holds the numbers and the title from a SHOUTcast status page. parse strips HTML tags, splits the
 * text into seven fields and returns a new instance, while empty() supplies one shared placeholder
 * for when nothing was read.
 */
package com.ixtavio.pro.draggonballzringtones;

/** A live stream's status, as its SHOUTcast server's 7.html page gives it. */
public class TrackInfo2
{
    /**
     * Shared, and mutable through its public fields, so a change to it is seen by every holder of
     * empty().
     */
    private static final TrackInfo2 EMPTY = new TrackInfo2();

    public int currentListeners;
    /** 1 when the stream is on the air. */
    public int online;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String streamName = "";

    /** The result when nothing could be read; compared by identity. */
    public static TrackInfo2 empty()
    {
        return EMPTY;
    }

    /** What the stream plays now; never null. */
    public String getStreamName()
    {
        return streamName;
    }

    /**
     * Parses the 7.html body: current listeners, status, peak, max, unique listeners, bitrate and
     * the song title, separated by commas (the title may hold commas).
     *
     * @return null when the page is not in that form.
     */
    static TrackInfo2 parse(String page)
    {
        // The limit of 7 puts everything after the sixth comma into the title. For example,
        // "<body>3,1,10,100,5,128,Song, Part 2</body>" gives 3 listeners, online 1 and the title
        // "Song, Part 2".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7)
            return null;
        try
        {
            TrackInfo2 info = new TrackInfo2();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.online = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.streamName = fields[6].trim();
            return info;
        }
        catch (NumberFormatException e)
        {
            // A non-integer in any of the first six fields rejects the whole page.
            return null;
        }
    }
}
