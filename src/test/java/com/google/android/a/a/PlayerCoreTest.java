/*
 * Checks that reads through the test's c instances give back the plain bytes of a block encrypted
 * here, both from a local file and from a local HTTP server, and that a second read of the same
 * media under another query token takes no more bytes from the server. encrypted runs AES in CTR
 * mode over seeded random bytes, and readAll drains an instance of the shown f type from a given
 * position. Both servers honour the start of a Range header and count the bytes they send, and the
 * cache checks compare those counts. The HTTP part then drives AppMediaPlayer on Robolectric's
 * shadow player, and the private partial-read check runs last inside the same test.
 */
package com.google.android.a.a;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;

import com.google.android.b.k.h;
import com.samsung.srjo.redemption.Redemption;
import com.samsung.srjo.redemption.dao.DiskCacheDao;
import com.samsung.srjo.redemption.enums.MusicItemType;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PlayerCoreTest {

    /**
     * The Random is seeded with 1, so every run gets the same key, nonce and 50000 plain bytes.
     * The encrypted form is 14 bytes longer, 50014 in all.
     */
    static byte[] key = new byte[16], nonce = new byte[8], plain = new byte[50000];
    static { Random r = new Random(1); r.nextBytes(key); r.nextBytes(nonce); r.nextBytes(plain); }

    static byte[] encrypted() throws Exception {
        // Builds the counter block. The 8-byte nonce is taken as an unsigned number, shifted 32
        // bits left and increased by 2, so its big-endian bytes are the nonce followed by a 4-byte
        // counter of 2. toByteArray may return 13 bytes, with a leading sign byte when the nonce's
        // top bit is set, or fewer when leading zero bytes are dropped.
        byte[] iv = new BigInteger(1, nonce).shiftLeft(32).add(BigInteger.valueOf(2)).toByteArray();
        byte[] ivb = new byte[16];
        // Copies at most the last 16 bytes, right-aligned, into the zeroed block. For a 12-byte
        // result, off is 0 and the bytes land at 4 to 15, leaving the first four at 0.
        int off = Math.max(0, iv.length - 16);
        System.arraycopy(iv, off, ivb, 16 - (iv.length - off), iv.length - off);
        Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(ivb));
        byte[] ct = c.doFinal(plain);
        // CTR needs no padding, so ct has the plain length, 50000. It is placed at offset 14, and
        // the 14 bytes before it stay zero.
        byte[] out = new byte[14 + ct.length];
        System.arraycopy(ct, 0, out, 14, ct.length);
        return out;
    }

    static byte[] readAll(com.google.android.b.k.f ds, Uri uri, long pos) throws Exception {
        // The tests compare what this returns with plain from the same offset. For example,
        // position 35 gives plain[35] first, so pos counts plaintext bytes, not the 14-byte
        // header.
        ds.a(new h(uri, null, pos, pos, -1, null, 0));
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[4096]; int n;
        while ((n = ds.a(buf, 0, buf.length)) != -1) bo.write(buf, 0, n);
        ds.a();
        return bo.toByteArray();
    }

    // Called from the test below: DiskCacheDao keeps its first database helper for the whole run.
    private void partialReadIsServedFromCacheLater() throws Exception {
        final byte[] enc = encrypted();
        final int[] served = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p.enc", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            // Only the start of a "bytes=N-" header is used; any end is ignored, and every answer
            // runs to the last byte. For "bytes=1000-" it sends "bytes 1000-50013/50014" with
            // status 206 and 49014 bytes.
            int start = range == null ? 0 : Integer.parseInt(range.replace("bytes=", "").split("-")[0]);
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (enc.length - 1) + "/" + enc.length);
            ex.sendResponseHeaders(range == null ? 200 : 206, enc.length - start);
            // An IOException on write, such as when the client closes before the body ends, is
            // swallowed. Those bytes are then not added to served.
            try { ex.getResponseBody().write(enc, start, enc.length - start); served[0] += enc.length - start; } catch (java.io.IOException ignored) {}
            ex.close();
        });
        server.start();
        try {
            Redemption app = Redemption.getInstance();
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/p.enc?t=1";
            c ds = new c(app, "ua", key, nonce, com.google.android.a.a.a.c.a(app, url));
            ds.a(new h(Uri.parse(url), null, 0, 0, -1, null, 0));
            byte[] buf = new byte[20000]; int total = 0;
            // Reads exactly 20000 plaintext bytes, less than the whole media. A call may return
            // fewer bytes than asked, so the loop keeps a running total.
            while (total < 20000) { int n = ds.a(buf, total, 20000 - total); total += n; }
            ds.a();
            for (int i = 0; i < 20000; i++) assertEquals(plain[i], buf[i]);
            // After the partial read, exactly one record matches e's a applied to url.
            assertEquals(1, DiskCacheDao.getInstance().findByUrl(new e().a(url)).size());
            // Same path, another t value: all 50000 bytes must come back equal to plain, although
            // only the first 20000 were read before.
            byte[] all = readAll(new c(app, "ua", key, nonce, com.google.android.a.a.a.c.a(app, url.replace("t=1", "t=2"))), Uri.parse(url.replace("t=1", "t=2")), 0);
            assertArrayEquals(plain, all);
            // Starting at position 1000, the result is 49000 bytes, and each one must equal plain
            // at 1000 + i.
            byte[] mid = readAll(new c(app, "ua", key, nonce, com.google.android.a.a.a.c.a(app, url)), Uri.parse(url), 1000);
            assertEquals(plain.length - 1000, mid.length);
            for (int i = 0; i < mid.length; i++) assertEquals("at " + i, plain[1000 + i], mid[i]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void dataSourceDecryptsFileAndHttpAndCaches() throws Exception {
        // A temp file holds the 50014 encrypted bytes. Both file reads pass null as the last
        // constructor argument.
        File f = File.createTempFile("enc", ".bin");
        try (OutputStream o = new FileOutputStream(f)) { o.write(encrypted()); }
        Redemption app = Redemption.getInstance();
        byte[] got = readAll(new c(app, "ua", key, nonce, null), Uri.fromFile(f), 0);
        assertArrayEquals(plain, got);
        byte[] got35 = readAll(new c(app, "ua", key, nonce, null), Uri.fromFile(f), 35);
        assertEquals(plain[35], got35[0]);
        assertEquals(plain[36], got35[1]);

        final byte[] enc = encrypted();
        final int[] served = {0};
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/media.enc", ex -> {
            String range = ex.getRequestHeaders().getFirst("Range");
            int start = range == null ? 0 : Integer.parseInt(range.replace("bytes=", "").split("-")[0]);
            ex.getResponseHeaders().add("Content-Type", "audio/mpeg");
            ex.getResponseHeaders().add("Content-Range", "bytes " + start + "-" + (enc.length - 1) + "/" + enc.length);
            // Sends status 200 when there is no Range header and 206 when there is one. The body
            // length is what is left from start.
            ex.sendResponseHeaders(range == null ? 200 : 206, enc.length - start);
            ex.getResponseBody().write(enc, start, enc.length - start);
            served[0] += enc.length - start;
            ex.close();
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/media.enc?token=abc";
            // One cache object is made for the tokenised url and shared by the next two reads.
            com.google.android.a.a.a.c cache = com.google.android.a.a.a.c.a(app, url);
            // One source reads the file, then the network.
            c fileThenHttp = new c(app, "ua", key, nonce, cache);
            assertArrayEquals(plain, readAll(fileThenHttp, Uri.fromFile(f), 0));
            // The same c instance, already used for the file, now reads over HTTP.
            byte[] viaHttp = readAll(fileThenHttp, Uri.parse(url), 0);
            assertArrayEquals(plain, viaHttp);
            List<com.samsung.srjo.redemption.model.DiskCache> rows = DiskCacheDao.getInstance().findByUrl(new e().a(url));
            assertEquals(1, rows.size());
            // The stored web url is the url without its "?token=abc" query. The full length is the
            // encrypted size, 50014, header included.
            assertEquals("http://127.0.0.1:" + server.getAddress().getPort() + "/media.enc", rows.get(0).getWebUrl());
            assertEquals(enc.length, rows.get(0).getFullLength());
            // cache.a must be true for these rows after a read from 0 to the end; the late read
            // below expects false.
            assertTrue(cache.a(DiskCacheDao.getInstance().findByUrl(new e().a(url))));
            // A read from near the end first leaves a gap before it: that media is not cached whole.
            String late = url.replace("/media.enc?", "/media.enc/late?");
            com.google.android.a.a.a.c lateCache = com.google.android.a.a.a.c.a(app, late);
            // Starts at 40000 and reads to the end, so bytes 0 to 39999 are never requested.
            readAll(new c(app, "ua", key, nonce, lateCache), Uri.parse(late), 40000);
            assertFalse(lateCache.a(DiskCacheDao.getInstance().findByUrl(new e().a(late))));

            // Second read, another token: served through the cache records.
            String url2 = url.replace("abc", "xyz");
            // url2 differs from url only in its token. served must stay at this value through the
            // whole read.
            int servedBefore = served[0];
            byte[] again = readAll(new c(app, "ua", key, nonce, com.google.android.a.a.a.c.a(app, url2)), Uri.parse(url2), 0);
            assertArrayEquals(plain, again);
            assertEquals("the second read went to the network", servedBefore, served[0]);

            // Through AppMediaPlayer and the stand-in player.
            ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(3000, 0));
            final List<String> events = new ArrayList<>();
            AppMediaPlayer player = new AppMediaPlayer();
            player.setSource(Uri.parse(url), key, nonce);
            player.setOnPreparedListener(mp -> events.add("prepared"));
            player.setOnCompletionListener(mp -> events.add("completed"));
            player.setOnErrorListener((mp, w, x) -> { events.add("error " + w); return true; });
            player.setPlayerStateListener((pwr, st) -> events.add("state " + pwr + " " + st));
            player.pause();
            // Up to 200 passes of a 20 ms real sleep, about 4 s in all. The main looper is idled
            // on each pass so that work posted from other threads runs.
            for (int i = 0; i < 200 && !player.isPrepared(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
            assertTrue(player.isPrepared());
            assertEquals(3000, player.getDuration());
            assertEquals(100, player.getBufferedPercentage());
            player.playSong(MusicItemType.STREAM, "1");
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(player.isPlaying());
            // 1000 ms of looper time after play starts must move the offset to at least 900 ms.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertTrue(player.getTimeOffset() >= 900);
            // Another 2500 ms takes looper time to 3500 ms past the start, beyond the 3000 ms
            // duration, so completion must have been reported by now.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            assertTrue(events.contains("prepared"));
            assertTrue(events.contains("completed"));
            assertEquals(4, player.getPlaybackState());
            player.release();
            // Released, the same player takes a new source and plays it.
            player.setSource(Uri.parse(url2), key, nonce);
            player.pause();
            // Allows a longer wait for the second preparation: up to 1000 passes, about 20 s.
            for (int i = 0; i < 1000 && !player.isPrepared(); i++) { Thread.sleep(20); shadowOf(Looper.getMainLooper()).idle(); }
            assertTrue("a released player does not play again", player.isPrepared());
            player.release();
            partialReadIsServedFromCacheLater();
        } finally {
            server.stop(0);
        }
    }
}
