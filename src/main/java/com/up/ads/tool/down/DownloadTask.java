/*
 * Downloads one URL into a local file in byte-range pieces, each run by a DownloadThread on its
 * own thread while start() blocks on a latch. On a fresh start plan() sends a HEAD request, sizes
 * the file and splits it into ranges. A restored DownloadProgress skips planning, and only pieces
 * with bytes left are started. Threads report bytes through onThreadDownByte, and each finish
 * counts the latch down, marking the task failed if the piece did not finish.
 */
package com.up.ads.tool.down;

import com.up.ads.tool.AdLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Downloads a URL into a file in pieces, one DownloadThread a piece. Progress is kept in the
 * file's .tmp beside it, so a stopped or failed download resumes on the next start().
 */
public class DownloadTask implements IDownListener {
    private final String url;
    private final File file;
    private final int pieceCount;
    private final List<DownloadThread> threads = new ArrayList<DownloadThread>();
    private DownloadProgress progress;
    private boolean resumeSupported = true;
    private volatile boolean failed;
    private CountDownLatch running;

    public DownloadTask(String url, File file, int pieceCount) {
        this.url = url;
        this.file = file;
        // A count of zero or less becomes one piece.
        this.pieceCount = Math.max(1, pieceCount);
    }

    /**
     * Runs the download to its end.
     *
     * @return true when the whole file is there
     */
    public boolean start() {
        failed = false;
        progress = new DownloadProgress(url, file.getAbsolutePath());
        // A restored progress keeps its earlier pieces, and resumeSupported then keeps its current
        // value, which is true for a new task.
        if (!progress.restored && !plan()) {
            return false;
        }
        List<DownloadThread> started = new ArrayList<DownloadThread>();
        for (int i = 0; i < progress.pieceCount(); i++) {
            DownloadPiece piece = progress.getPiece(i);
            // A piece whose start has passed its end is already complete and gets no thread.
            if (piece.start <= piece.end) {
                DownloadThread thread = new DownloadThread(url, piece, file, resumeSupported);
                thread.setListener(this);
                started.add(thread);
            }
        }
        // The latch counts only the threads that were started; if none were, it is zero and await
        // returns at once.
        running = new CountDownLatch(started.size());
        synchronized (threads) {
            threads.clear();
            threads.addAll(started);
        }
        for (DownloadThread thread : started) {
            new Thread(thread, "DownloadThread").start();
        }
        try {
            running.await();
        } catch (InterruptedException e) {
            // If interrupted while waiting, the workers are told to stop and the download counts
            // as failed; the .tmp progress is kept for a later start.
            stop();
            return false;
        }
        if (!failed && progress.isComplete()) {
            // The .tmp progress is deleted only on full success, so any lesser outcome keeps the
            // resume data.
            progress.deleteTempFile();
            return true;
        }
        return false;
    }

    public void stop() {
        synchronized (threads) {
            for (DownloadThread thread : threads) {
                thread.stop();
            }
        }
    }

    /** Asks the server for the length and whether it takes ranges, and splits the file. */
    private boolean plan() {
        HttpURLConnection http = null;
        try {
            http = (HttpURLConnection) new URL(url).openConnection();
            http.setRequestMethod("HEAD");
            long length = http.getContentLengthLong();
            if (http.getResponseCode() != HttpURLConnection.HTTP_OK || length <= 0) {
                return false;
            }
            // Without byte-range support the whole file is fetched as a single piece.
            resumeSupported = "bytes".equals(http.getHeaderField("Accept-Ranges"));
            int count = resumeSupported ? pieceCount : 1;
            // Each piece is length / count bytes and the last one takes the remainder: 10 bytes in
            // 3 pieces gives 0–2, 3–5 and 6–9.
            long size = length / count;
            for (int i = 0; i < count; i++) {
                progress.addPiece(i * size, i == count - 1 ? length - 1 : (i + 1) * size - 1, i);
            }
            progress.setTotalSize(length);
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            // The file is created or resized to its full length up front, so every range has its
            // place before any thread starts.
            out.setLength(length);
            out.close();
            return true;
        } catch (Exception e) {
            AdLog.error("download plan failed: " + e);
            return false;
        } finally {
            if (http != null) {
                http.disconnect();
            }
        }
    }

    @Override
    public synchronized void onThreadDownByte(int bytes, int pieceIndex) {
        progress.addPieceProgress(bytes, pieceIndex);
        if (resumeSupported) {
            progress.save();
        }
    }

    @Override
    public void onThreadDownFinish(boolean finished, Exception exc, int responseCode, DownloadPiece piece, long contentLength) {
        if (!finished) {
            // Any unfinished piece fails the whole task, but the latch is still counted down so
            // start() does not wait forever.
            failed = true;
        }
        running.countDown();
    }
}
