/*
 * Fetches one piece's byte range over HTTP and writes it into the target file at the piece's
 * offset; it runs as a Runnable on a worker thread. download() allows up to three consecutive
 * failed attempts. It reports each written chunk through the listener's onThreadDownByte and the
 * outcome once through onThreadDownFinish. stop() may be called from another thread: its volatile
 * flag ends both the read loop and the retry loop without marking the piece finished. The listener
 * must be set before run() for any events to be delivered.
 */
package com.up.ads.tool.down;

import com.up.ads.tool.AdLog;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadThread implements Runnable {

    private static long threadCounter = 0;
    private String url = null;
    private DownloadPiece piece;
    private long threadId = 0;
    private volatile boolean stopped;
    private boolean finished;
    private File targetFile = null;
    private boolean resumeSupported = true;
    private IDownListener listener;

    String fileName = null;

    public DownloadThread(String url, DownloadPiece piece, File file, boolean resumeSupported) {
        this.url = url;
        this.targetFile = file;
        this.resumeSupported = resumeSupported;
        this.piece = piece;
        threadId = ++threadCounter;
        // 解析url, 获取文件名
        int index = url.lastIndexOf("/");
        if (index > 0) {
            fileName = url.substring(index + 1);
        }
    }

    private void onBytesRead(int byteCount) {
        if (null != listener) {
            listener.onThreadDownByte(byteCount, piece.index);
        }
    }


    private void notifyFinish(Exception exc, int responseCode, long contentLength) {
        if (null != listener) {
            listener.onThreadDownFinish(finished, exc, responseCode, piece, contentLength);
        }
    }

    private void download() {
        int failTimes = 0;
        int responseCode = -1;
        long contentLength = 0;
        Throwable throwable = null;
        finished = false;
        // A full (200) response starts again at the piece's first byte.
        long firstByte = piece.start;
        // failTimes is reset to 0 as soon as an attempt reads data, so only three failures in a
        // row end the loop.
        while (!finished && !stopped && failTimes < 3) {

            failTimes++;
            long startPosition = piece.start;

            AdLog.infoLog("Start:" + startPosition + "----" + piece.end + ",retry: " + failTimes);

            HttpURLConnection http = null;
            try {
                url = url.replaceAll(" ", "%20");

                http = (HttpURLConnection) new URL(this.url).openConnection();
                http.setConnectTimeout(10000);
                http.setReadTimeout(10000);
                http.setRequestMethod("GET");
                http.setRequestProperty("User-Agent", "Mozilla/5.0 ( compatible ) ");
                http.setRequestProperty("Accept", "*/*");

                // Set range of requested file.
                if (resumeSupported) {
                    // The range runs from the current position to the piece's end.
                    http.setRequestProperty("Range", "bytes=" + startPosition + "-" + piece.end);
                }
                // 请求不压缩的内容: set before getContentLength, which implicitly connects.
                http.setRequestProperty("Accept-Encoding", "identity");
                // -1 means the length is unknown. connect() is then called explicitly, and the
                // value is only passed on to the listener.
                contentLength = http.getContentLength();
                if (contentLength < 0) {
                    http.connect();
                }

                // Any other code, such as 200 when a range was requested, writes nothing and
                // counts as a failed attempt.
                responseCode = http.getResponseCode();

                // Accept a partial response, or a full one only when not resuming.
                if (responseCode == HttpURLConnection.HTTP_PARTIAL || (responseCode == HttpURLConnection.HTTP_OK && !resumeSupported)) {
                    // Open file and seek to the start position.
                    InputStream input = http.getInputStream();
                    // "rwd" mode writes each chunk's content through to storage before write
                    // returns.
                    RandomAccessFile out = new RandomAccessFile(targetFile, "rwd");
                    long position = resumeSupported ? startPosition : firstByte;
                    out.seek(position);
                    try {
                        int n = 0;
                        byte[] buffer = new byte[4096];
                        while (!stopped && (n = input.read(buffer, 0, buffer.length)) > 0) {
                            out.write(buffer, 0, n);
                            position += n;
                            // Only bytes past those an earlier attempt counted are reported.
                            if (position > startPosition) {
                                // Suppose piece.start has moved from 0 to 4096 since the thread
                                // began and a retry gets a 200. Writing then restarts at byte 0
                                // and reports nothing until position passes 4096. With a 206,
                                // position starts at startPosition, so every chunk is reported in
                                // full.
                                onBytesRead((int) Math.min(n, position - startPosition));
                            }
                            if (failTimes > 0) {
                                failTimes = 0;
                            }
                        }
                        // A read that returns -1 ends the loop and sets finished. A stop leaves
                        // finished false, so the piece is reported as unfinished.
                        if (!stopped) {
                            finished = true;
                        }
                    } catch (Throwable e) {
                        throwable = e;
                        AdLog.error("downThread 异常:" + e);
                    } finally {
                        try {
                            input.close();
                        } catch (Throwable e1) {
                        }
                        try {
                            out.close();
                        } catch (Throwable e1) {
                        }
                    }
                }
            } catch (Throwable e) {
                throwable = e;
            } finally {
                if (http != null) {
                    try {
                        http.disconnect();
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }
            // Pauses one second before the next attempt; an interrupt only cuts the pause short.
            if (!stopped && !finished) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                }
            }
        }
        // Called exactly once, whatever the outcome. The exception is never null and wraps the
        // last Throwable caught, which may come from an earlier attempt, so listeners should go by
        // the finished flag.
        notifyFinish(new Exception(throwable), responseCode, contentLength);


    }

    void stop() {
        AdLog.infoLog("DownTread stoped at pieceindex:" + piece.index + ", id " + threadId);

        // The flag is volatile, so the download thread sees it at its next buffer read or retry
        // check. A blocking read already in progress still runs until it returns or times out.
        stopped = true;
    }

    void setListener(IDownListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        download();
    }
}
