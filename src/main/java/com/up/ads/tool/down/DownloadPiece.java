package com.up.ads.tool.down;

/**
 * One byte range of a download: start is the next byte to fetch, end the last one (inclusive).
 */
public class DownloadPiece {
    /**
     * Once a piece is done, start is past end, and DownloadTask.start() then skips that piece.
     */
    public long start;
    public long end;
    public int index;
}
