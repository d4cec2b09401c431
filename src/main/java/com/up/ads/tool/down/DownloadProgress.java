/*
 * Tracks the pieces and byte counts of a split download and persists them to a sidecar file at the
 * target path plus ".tmp", so a later instance with the same key can resume. The constructor calls
 * load at once and records the outcome in restored. Callers then add pieces, advance them as bytes
 * arrive and call save. The file holds the key as UTF, the piece count, downloaded and totalSize,
 * then each piece's start and end in index order.
 */
package com.up.ads.tool.down;

import android.util.SparseArray;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class DownloadProgress {
    /**
     * Keyed by piece index. save reads keys 0 to size-1, so pieces must be added with contiguous
     * indexes starting at 0.
     */
    private SparseArray<DownloadPiece> pieces;
    private long totalSize;
    private String key;
    private String tempPath;
    protected boolean restored;

    public DownloadProgress(String key, String filePath) {
        this.key = key;
        this.tempPath = filePath + ".tmp";

        // True only when the temp file exists, carries this key and reads without error; a
        // mismatched or broken file leaves it false.
        restored = load(key);
    }

    int pieceCount() {
        return (pieces == null) ? 0 : pieces.size();
    }

    DownloadPiece getPiece(int index) {
        return (pieces == null) ? null : this.pieces.get(index);
    }

    void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    // 为指定的piece增加下载进度
    synchronized void addPieceProgress(long progress, int index) {
        DownloadPiece p = pieces.get(index);
        if (null != p) {
            advancePiece(p, progress);
        }
    }

    // 向内存中添加一个piece信息
    void addPiece(long start, long end, int index) {
        if (pieces == null)
            pieces = new SparseArray<DownloadPiece>();
        DownloadPiece piece = new DownloadPiece();
        piece.start = start;
        piece.end = end;
        piece.index = index;
        pieces.append(index, piece);
    }

    /**
     * start is the next byte to fetch. For a piece from 0 to 499, reporting 300 bytes moves start
     * to 300 and adds 300 to downloaded.
     */
    void advancePiece(DownloadPiece piece, long progress) {
        piece.start += progress;
        downloaded += progress;
    }

    private long downloaded;

    boolean load(String key) {
        FileInputStream fis = null;
        DataInputStream dis = null;

        boolean result = false;
        try {
            restored = false;
            File file = new File(tempPath);
            if (!file.exists()) {
                return false;
            }
            fis = new FileInputStream(file);
            dis = new DataInputStream(fis);
            this.key = dis.readUTF();
            // A file written for another key is ignored rather than deleted; the key is put back
            // so the next save overwrites that file.
            if (!key.equals(this.key)) {
                this.key = key;
                return false;
            }
            int pieceCount = dis.readInt();
            downloaded = dis.readLong();
            totalSize = dis.readLong();

            if (pieces != null) {
                pieces.clear();
            }
            pieces = new SparseArray<DownloadPiece>();
            for (int i = 0; i < pieceCount; i++) {
                DownloadPiece piece = new DownloadPiece();
                piece.start = dis.readLong();
                piece.end = dis.readLong();
                piece.index = i;

                pieces.append(i, piece);
            }
            result = true;
        } catch (Throwable e) {
            // Unreadable or truncated state is discarded by deleting the temp file, so the next
            // run starts fresh.
            e.printStackTrace();
            deleteTempFile();
        } finally {
            try {
                if (dis != null) {
                    dis.close();
                }
            } catch (Throwable e) {
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Throwable e) {
            }
        }

        return result;
    }

    public long getDownloaded() {
        return downloaded;
    }

    long getTotalSize() {
        return totalSize;
    }

    boolean isComplete() {
        // Because downloaded must be above zero, a zero-size download never counts as complete.
        // With totalSize 1000, it is complete at exactly 1000.
        return (downloaded > 0) && (downloaded == totalSize);
    }

    public void deleteTempFile() {
        try {
            File file = new File(this.tempPath);
            if (file.exists()) {
                file.delete();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    boolean save() {

        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try {
            File file = new File(tempPath);
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            fos = new FileOutputStream(file);
            dos = new DataOutputStream(fos);

            int pieceCount = pieces.size();
            dos.writeUTF(key);
            dos.writeInt(pieceCount);
            dos.writeLong(downloaded);
            dos.writeLong(totalSize);

            for (int i = 0; i < pieceCount; i++) {
                DownloadPiece piece = pieces.get(i);
                dos.writeLong(piece.start);
                dos.writeLong(piece.end);
            }

            dos.close();
            return true;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (dos != null) {
                    dos.close();
                }
            } catch (Throwable e) {
            }
            try {
                if (fos != null) {
                    fos.close();
                }
            } catch (Throwable e) {
            }
        }
    }
}
