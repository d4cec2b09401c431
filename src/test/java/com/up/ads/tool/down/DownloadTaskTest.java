package com.up.ads.tool.down;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTaskTest {
    private StandInServer server;
    private byte[] content = new byte[100000];
    private File file;

    @Before
    public void serveFile() {
        new Random(7).nextBytes(content);
        server = new StandInServer(0, null).start();
        server.serveFile("game.bin", content);
        file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "game.bin");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aFileIsDownloadedInPieces() throws Exception {
        assertTrue(new DownloadTask(server.url() + "/files/game.bin", file, 3).start());
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
        assertFalse(new File(file.getPath() + ".tmp").exists());
        assertEquals(4, server.count("/files/game.bin"));
    }

    @Test
    public void aDownloadResumesFromItsTmpFile() throws Exception {
        String url = server.url() + "/files/game.bin";
        // a first try that fetched the first 30000 bytes of piece 0 and all of piece 1
        DownloadProgress progress = new DownloadProgress(url, file.getPath());
        progress.addPiece(0, 49999, 0);
        progress.addPiece(50000, 99999, 1);
        progress.setTotalSize(content.length);
        progress.addPieceProgress(30000, 0);
        progress.addPieceProgress(50000, 1);
        assertTrue(progress.save());
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        out.setLength(content.length);
        out.seek(50000);
        out.write(content, 50000, 50000);
        out.close();

        assertTrue(new DownloadTask(url, file, 3).start());
        byte[] got = Files.readAllBytes(file.toPath());
        assertArrayEquals("only the missing range was fetched", new byte[30000], Arrays.copyOf(got, 30000));
        assertArrayEquals(Arrays.copyOfRange(content, 30000, 100000), Arrays.copyOfRange(got, 30000, 100000));
        assertEquals(1, server.count("/files/game.bin"));
        assertFalse(new File(file.getPath() + ".tmp").exists());
    }

    @Test
    public void aFileWithoutRangesOrLengthIsFetchedWholeAgainAfterABreak() throws Exception {
        // HEAD gives the length; each GET sends the whole file chunked, with no length and no
        // ranges, and the first one breaks off halfway
        final AtomicInteger gets = new AtomicInteger();
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", ex -> {
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(content.length));
                ex.sendResponseHeaders(200, -1);
                ex.close();
                return;
            }
            ex.sendResponseHeaders(200, 0);
            if (gets.incrementAndGet() == 1) {
                ex.getResponseBody().write(content, 0, content.length / 2);
                ex.getResponseBody().flush();
                throw new IOException("connection lost");
            }
            ex.getResponseBody().write(content);
            ex.close();
        });
        plain.start();
        try {
            String url = "http://127.0.0.1:" + plain.getAddress().getPort() + "/game.bin";
            assertTrue(new DownloadTask(url, file, 3).start());
            assertArrayEquals(content, Files.readAllBytes(file.toPath()));
            assertEquals(2, gets.get());
        } finally {
            plain.stop(0);
        }
    }

    @Test
    public void aFailedDownloadKeepsItsTmpFile() throws Exception {
        String url = server.url() + "/files/game.bin";
        DownloadProgress progress = new DownloadProgress(url, file.getPath());
        progress.addPiece(0, 99999, 0);
        progress.setTotalSize(content.length);
        assertTrue(progress.save());
        server.stop();
        assertFalse(new DownloadTask(url, file, 3).start());
        assertTrue(new File(file.getPath() + ".tmp").exists());
    }
}
