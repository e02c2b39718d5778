package com.google.android.a.a.a;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.a.a.e;
import com.samsung.srjo.redemption.dao.DiskCacheDao;
import com.samsung.srjo.redemption.model.DiskCache;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The cache file of one streamed media. Bytes read from the network are written at their own
 * offsets in the stream, so the ranges recorded in {@link DiskCacheDao} can be read back from the
 * same offsets. The file lives in the app's cache folder, named after the media's web URL
 * ({@link e}), so every link handed out for the same media shares it.
 */
public class c {

    /** The file on disk. */
    public final File a;

    private RandomAccessFile writer;
    private long position;

    private c(File file) {
        a = file;
    }

    /**
     * Returns the cache file for the stream link, or null for an empty link.
     */
    public static c a(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        File folder = new File(context.getCacheDir(), "media");
        folder.mkdirs();
        return new c(new File(folder, md5(new e().a(url))));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(text.hashCode());
        }
    }

    /**
     * True while the file is open for writing.
     */
    public boolean c() {
        return writer != null;
    }

    /**
     * Opens the file for writing at offset. A file with no range recorded for the URL holds
     * nothing usable, so it starts empty.
     */
    public void a(DiskCacheDao diskCacheDao, String url, long offset) throws g {
        try {
            writer = new RandomAccessFile(a, "rw");
            if (diskCacheDao.findByUrl(new e().a(url)).isEmpty()) {
                writer.setLength(0);
            }
            position = offset;
            writer.seek(position);
        } catch (IOException e) {
            throw new g(e);
        }
    }

    /**
     * Sets the offset the next bytes are written at; an open writer moves there now.
     */
    public void a(long offset) throws g {
        position = offset;
        if (writer != null) {
            try {
                writer.seek(position);
            } catch (IOException e) {
                throw new g(e);
            }
        }
    }

    /**
     * Moves the writer to offset.
     */
    public void b(long offset) throws g {
        position = offset;
        if (writer == null) {
            throw new g("Cache file is not open");
        }
        try {
            writer.seek(position);
        } catch (IOException e) {
            throw new g(e);
        }
    }

    /**
     * Writes length bytes of buffer, from offset, at the writer's position.
     */
    public void a(byte[] buffer, int length, int offset) throws g {
        if (writer == null) {
            throw new g("Cache file is not open");
        }
        try {
            writer.write(buffer, offset, length);
            position += length;
        } catch (IOException e) {
            throw new g(e);
        }
    }

    /**
     * The size of the file.
     */
    public long a() throws g {
        try {
            return writer != null ? writer.length() : a.length();
        } catch (IOException e) {
            throw new g(e);
        }
    }

    /**
     * Closes the writer.
     */
    public void b() throws g {
        if (writer == null) {
            return;
        }
        try {
            writer.close();
        } catch (IOException e) {
            throw new g(e);
        } finally {
            writer = null;
        }
    }

    /**
     * True when the ranges recorded for the media cover it whole, with no gap from the end of its
     * 14-byte header (which is never cached) to the full length recorded with them, and the file
     * holds that length.
     */
    public boolean a(List<DiskCache> diskCaches) {
        if (diskCaches == null || diskCaches.isEmpty()) {
            return false;
        }
        long fullLength = diskCaches.get(0).getFullLength();
        List<DiskCache> byOffset = new ArrayList<>(diskCaches);
        Collections.sort(byOffset, (x, y) -> Long.compare(x.getOffsetValue(), y.getOffsetValue()));
        long covered = 14;
        for (DiskCache range : byOffset) {
            if (range.getOffsetValue() > covered) {
                break;
            }
            covered = Math.max(covered, range.getOffsetValue() + range.getLength());
        }
        return fullLength > 0 && covered >= fullLength && a.length() >= fullLength;
    }

    /**
     * The file on disk.
     */
    public File d() {
        return a;
    }
}
