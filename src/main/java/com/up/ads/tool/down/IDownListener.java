/*
 * Lets piece threads report the bytes received for a piece and the piece's end.
 */
package com.up.ads.tool.down;

public interface IDownListener {
    void onThreadDownByte(int bytes, int pieceIndex);

    void onThreadDownFinish(boolean finished, Exception exc, int responseCode, DownloadPiece piece, long contentLength);
}
