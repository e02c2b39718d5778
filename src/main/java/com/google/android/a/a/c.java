/*
 * Decrypts AES/CTR-encrypted media read from a file, asset, content or network URI, and for
 * network URIs also saves the raw bytes to a cache file and records the cached byte ranges through
 * DiskCacheDao. Opening with a(h) picks the upstream, builds the counter block and a block-aligned
 * upstream position for the requested offset, and wraps the upstream in CacheDataInputStream and
 * then in a CipherInputStream. It then drops the decrypted bytes that come before the requested
 * offset. CacheDataInputStream serves reads from a disk range when one covers its running
 * localOffset, and otherwise reads upstream and writes each chunk into the cache file. When
 * httpDataSource is set, a() closes the cipher stream first, so the inner stream stores its range
 * record before the network source and cache file are closed.
 */
package com.google.android.a.a;

import android.content.Context;
import android.net.Uri;

import com.google.android.a.a.a.g;
import com.google.android.b.k.f;
import com.google.android.b.k.h;
import com.google.android.b.k.l;
import com.google.android.b.k.p;
import com.google.android.b.l.w;
import com.samsung.srjo.redemption.dao.DiskCacheDao;
import com.samsung.srjo.redemption.model.DiskCache;
import com.samsung.srjo.redemption.model.Range;
import com.samsung.srjo.redemption.utilities.SamLogger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Implements {@link f} that requests payload from network or local sources, caches network
 * payload using {@link com.google.android.a.a.a.c} on the fly and decrypts it with AES/CTR
 * through {@link CacheDataInputStream}.
 */
final class c implements f {


    /**
     * Receives open, byte-count and close callbacks. It is null when built through the package
     * constructor, so every call to it is guarded.
     */
    private final p<? super f> listener;
    /**
     * Local sources, all built with the same listener; a(h) chooses among them by URI.
     */
    private final f fileDataSource, assetDataSource,
            contentDataSource;

    /**
     * Source chosen by the latest local open; it is cleared after it is closed.
     */
    private f currentSource;
    /**
     * AES key and nonce. The nonce is read as an unsigned number and shifted above the low 32 bits
     * of the counter block.
     */
    private final byte[] secretKey, nonce;
    /**
     * Cache file shared by every open of this instance; network bytes are written into it at their
     * source offsets.
     */
    private final com.google.android.a.a.a.c cacheFile;
    private DiskCacheDao diskCacheDao;
    /**
     * Set only for URIs that none of the local checks match, and reset at the start of each open.
     */
    private boolean useCache = false;

    /**
     * Guards the close callback so that it fires once per open.
     */
    private boolean opened;
    /**
     * Decrypting stream over CacheDataInputStream. It is null until the first open, and reads
     * before that fail the a_2.b check.
     */
    private CipherInputStream cipherStream;

    /**
     * Cached ranges after currentRange, in the order DiskCacheDao returned them. read(byte[])
     * takes the next one once localOffset passes the high end of currentRange.
     */
    private List<Range> pendingRanges;
    /**
     * Nulled for URIs matched by w.a and restored from networkDataSource for network URIs, so
     * whether it is set decides which branch a() and b() take.
     */
    private d httpDataSource;
    private final d networkDataSource;
    /**
     * Cached range that read(byte[]) currently serves from cacheReader.
     */
    private Range currentRange;

    /**
     * Reader over the cached media file. initCache opens it and a() closes it on the network
     * branch.
     */
    private RandomAccessFile cacheReader;

    /**
     * Creates an instance.
     *
     * @param context   the context
     * @param listener  the listener for data transfer notification
     * @param userAgent the user agent
     * @param secretKey secretKey for AES
     * @param nonce     nonce for the AES/CTR counter
     * @param cacheFile {@link com.google.android.a.a.a.c} instance
     */
    private c(Context context, p<? super f> listener,
              String userAgent, byte[] secretKey, byte[] nonce, com.google.android.a.a.a.c cacheFile) {
        this(context, listener, new d(userAgent, null, null, 8 * 1000, 8 * 1000, true, null), secretKey,
                nonce, cacheFile);

    }

    /**
     * Entry point with no transfer listener, so listener stays null.
     */
    c(Context context, String userAgent, byte[] secretKey,
      byte[] nonce, com.google.android.a.a.a.c cacheFile) {
        this(context, null, userAgent, secretKey, nonce, cacheFile);
    }

    private c(Context context, p<? super f> listener,
              d httpDataSource, byte[] secretKey, byte[] nonce, com.google.android.a.a.a.c cacheFile) {
        this.listener = listener;
        this.httpDataSource = com.google.android.b.l.a_2.a(httpDataSource);
        // Fixed reference that lets a network open restore httpDataSource after a local open has
        // nulled it.
        this.networkDataSource = this.httpDataSource;
        this.fileDataSource = new l(listener);
        this.assetDataSource = new com.google.android.b.k.c(context, listener);
        this.contentDataSource = new com.google.android.b.k.d(context, listener);
        this.secretKey = secretKey;
        this.nonce = nonce;
        this.cacheFile = cacheFile;
    }

    @Override
    public long a(h dataSpec) throws IOException {
        String scheme = dataSpec.a.getScheme();
        // Reset on every open, so a local open that follows a network open does not write to the
        // cache.
        useCache = false;


        // URIs accepted by w.a go to the asset source when the path is under /android_asset/ and
        // to the file source otherwise. Clearing httpDataSource makes a() and b() use
        // currentSource.
        if (w.a(dataSpec.a)) {

            if (dataSpec.a.getPath().startsWith("/android_asset/")) {
                currentSource = assetDataSource;
            } else {
                currentSource = fileDataSource;
            }

            httpDataSource = null;

        } else if ("asset".equals(scheme)) {
            currentSource = assetDataSource;
        } else if ("content".equals(scheme)) {
            currentSource = contentDataSource;
        } else {
            // Any other scheme is read over the network with caching. The DAO singleton is fetched
            // here for later use by initCache and close.
            useCache = true;
            httpDataSource = networkDataSource;
            diskCacheDao = DiskCacheDao.getInstance();
        }

        // Counter block: the nonce shifted left 32 bits, plus the block index d/16 offset by 2.
        // For d = 40 the index is 2 and the low word is 4.
        byte[] iv = new BigInteger(1, nonce).shiftLeft(32).add(BigInteger.valueOf(dataSpec.d / 16 + 2)).toByteArray();
        byte[] ivBytes = new byte[16];
        // toByteArray can return fewer than 16 bytes, or more when a sign byte is added or the
        // value exceeds 128 bits. The low-order bytes are copied right-aligned, so short values
        // are zero-padded on the left and long ones lose their top bytes.
        int ivOffset = iv.length > ivBytes.length ? iv.length - ivBytes.length : 0;
        int ivLength = iv.length - ivOffset;
        System.arraycopy(iv, ivOffset, ivBytes, ivBytes.length - ivLength, ivLength);
        IvParameterSpec ivSpec = new IvParameterSpec(ivBytes);
        SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");

        Cipher cipher;
        try {
            // A missing algorithm or a bad key or IV length is rethrown unchecked, because a(h)
            // declares only IOException.
            cipher = Cipher.getInstance("AES/CTR/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
        } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }


        // The upstream is opened at the start of the 16-byte block holding d, measured from source
        // offset 14, and the decrypted output is trimmed by the remainder. For d = 40 the
        // remainder is 8, the upstream position is 14 + 40 - 8 = 46, and 8 decrypted bytes are
        // dropped.
        Long bytesToDiscard = dataSpec.d % cipher.getBlockSize();
        h dataSpecMod = new h(dataSpec.a, dataSpec.b,
                dataSpec.c, dataSpec.d + 14 - bytesToDiscard, dataSpec.e,
                dataSpec.f, dataSpec.g);

        CacheDataInputStream dataInputStream;

        if (useCache) {

            // The stream's open() runs initCache before it decides whether to open the upstream.
            dataInputStream = new CacheDataInputStream(httpDataSource, dataSpecMod).open();
        } else {

            dataInputStream = new CacheDataInputStream(currentSource, dataSpecMod).open();
        }

        // Set before the cache and discard steps, so a failure in them still lets a() send the
        // close callback.
        opened = true;

        // Called only while cacheFile.c() is false; a request at position 0 passes 14.
        if (useCache && !cacheFile.c()) {
            cacheFile.a(diskCacheDao, dataSpec.a.toString(), dataSpec.d == 0 ? 14 : dataSpec.d);
        }


        // The cipher was initialised for the block at the aligned upstream position, so its
        // keystream lines up with the bytes read.
        cipherStream = new CipherInputStream(dataInputStream, cipher);

        // CipherInputStream may return fewer bytes than asked, so this loops until the remainder
        // is consumed. An early end of stream stops the loop.
        if (bytesToDiscard != 0) {
            byte[] discardBuffer = new byte[bytesToDiscard.intValue()];
            int discarded = 0;
            while (discarded < discardBuffer.length) {
                int n = cipherStream.read(discardBuffer, discarded, discardBuffer.length - discarded);
                if (n < 0) {
                    break;
                }
                discarded += n;
            }
        }

        // The listener is told of the open after the discard, using the caller's original spec.
        if (listener != null) {
            listener.a(this, dataSpec);
        }

        // Length from the upstream open, or from initCache when served from disk. It is counted
        // from the aligned position, not from the caller's offset.
        return dataInputStream.contentLength;

    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {

        // Requires an earlier open. Any negative count from the cipher stream is reported as -1,
        // and the listener sees only non-negative counts.
        com.google.android.b.l.a_2.b(cipherStream != null);
        int bytesRead = cipherStream.read(buffer, offset, readLength);
        if (bytesRead < 0) {
            return -1;
        } else {
            if (listener != null) {
                listener.a(this, bytesRead);
            }
            return bytesRead;
        }

    }

    @Override
    public void a() {


        // httpDataSource is cleared only by opens of URIs matched by w.a.
        if (httpDataSource != null) {
            try {
                // Closing the cipher stream closes CacheDataInputStream, whose close() writes or
                // updates the range record. It has its own try, so a failure here does not stop
                // the network and cache cleanup below.
                if (cipherStream != null) {
                    cipherStream.close();
                }
            } catch (Exception ignored) {

            }
            try {
                // Field a of d is cleared before the source is closed. A failure at any step skips
                // the rest of this block.
                httpDataSource.a = false;
                httpDataSource.a();
                cacheFile.b();
                if (cacheReader != null) {
                    cacheReader.close();
                    cacheReader = null;
                }
            } catch (Exception ignored) {

            }
        } else if (currentSource != null) {
            try {
                currentSource.a();
            } catch (Exception ignored) {

            } finally {
                // Cleared even when close throws, so b() stops reporting that URI.
                currentSource = null;
            }
        }
        // A second call to a() without a new open sends no callback.
        if (opened) {
            opened = false;
            if (listener != null) {
                listener.a(this);
            }
        }
    }

    @Override
    public Uri b() {
        // Prefers the network source when set, then the current local source, then null.
        return httpDataSource == null ? currentSource == null ? null : currentSource.b() : httpDataSource.b();
    }

    /**
     * An {@link InputStream} over the upstream source that serves already cached ranges from
     * disk and writes bytes read from the upstream to the cache file when caching is used.
     */
    private class CacheDataInputStream extends InputStream {

        /**
         * Source read when no cached range serves a request; for network URIs this is
         * httpDataSource.
         */
        private final f upstream;
        /**
         * The aligned spec built in a(h); its d is the upstream position, not the caller's offset.
         */
        private final h dataSpec;
        boolean endOfInput;
        /**
         * opened means the upstream is open at the current localOffset; a disk read clears it so
         * the next upstream read reopens there. closed makes close() close the upstream once.
         */
        private boolean opened, closed;
        private long contentLength;
        /**
         * Records found for the URL by initCache; null when caching is off.
         */
        private List<DiskCache> diskCaches;
        /**
         * Source offset of the next byte handed out, advanced by both disk reads and upstream
         * reads.
         */
        private long localOffset;
        private final byte[] singleByteBuffer;

        private CacheDataInputStream(f upstream, h dataSpec) {
            this.upstream = upstream;
            this.dataSpec = dataSpec;
            endOfInput = false;
            singleByteBuffer = new byte[1];
            localOffset = dataSpec.d;
        }

        /**
         * Opens the upstream unless the requested position is served from the disk cache.
         *
         * @return the {@link CacheDataInputStream}
         * @throws IOException when encountered an error.
         */
        public CacheDataInputStream open() throws IOException {
            SamLogger.debug("MP3AESCTRUriDataSource", "## DataSourceInputStream open() called");

            // With caching, a disk range that covers d means the upstream is not opened here. It
            // opens on the first read the disk cannot serve.
            if (c.this.useCache) {
                localOffset = dataSpec.d;
                if (!initCache()) {
                    checkOpened(dataSpec);
                }
            } else {
                checkOpened(dataSpec);
            }

            return this;
        }

        @Override
        public int read() throws IOException {
            // Goes through the cache-aware read(byte[]); the mask keeps byte values in 0 to 255 so
            // they never equal -1.
            if (read(singleByteBuffer) == -1) {
                return -1;
            }
            return singleByteBuffer[0] & 0xFF;
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            SamLogger.debug("MP3AESCTRUriDataSource", "## read() called with: " + " ranges size = " + (diskCaches == null ? 0 : diskCaches.size()));


            // Only this overload serves from disk; read(byte[],int,int) always goes upstream.
            if (c.this.useCache) {

                // The span tested runs from localOffset to localOffset plus the buffer length,
                // capped at the range's full length, so a read near the end of the media still
                // counts as covered.
                if (currentRange != null && currentRange.contains(localOffset, Math.min(localOffset + buffer.length, currentRange.getFullLength()))) {
                    SamLogger.debug("MP3AESCTRUriDataSource", "## read() file in currentRange with local offset :: " + localOffset);
                    if (cacheReader != null) {
                        SamLogger.debug("MP3AESCTRUriDataSource", "## read() currentRange Low " + currentRange.getLow() + " | High " + currentRange.getHigh());
                        // cacheReader is positioned absolutely on every read, because cache file
                        // offsets match source offsets.
                        cacheReader.seek(localOffset);
                        int read = cacheReader.read(buffer);
                        localOffset = localOffset + read;
                        // Makes the next upstream read reopen at the advanced localOffset instead
                        // of continuing from its old position.
                        opened = false;
                        SamLogger.debug("MP3AESCTRUriDataSource", "## reading from disk read = [" + read + "] with position = [" + dataSpec.d + "]");
                        return read;
                    }
                } else {
                    SamLogger.debug("MP3AESCTRUriDataSource", "## read() currentRange fails with high :: " + (currentRange == null ? "NA" : currentRange.getHigh()));
                    // Once localOffset passes the high end of the current range, the next pending
                    // range becomes current. This read still goes upstream; later reads can use
                    // the new range.
                    if (pendingRanges != null && !pendingRanges.isEmpty() &&
                            localOffset > currentRange.getHigh()) {
                        SamLogger.debug("MP3AESCTRUriDataSource", "## read() next range available with ranges size : " + pendingRanges.size());
                        Range currentRangeTemp = pendingRanges.get(0);
                        currentRange = currentRangeTemp;
                        pendingRanges.remove(0);
                    } else {
                        SamLogger.debug("MP3AESCTRUriDataSource", "## read() no ranges available");
                    }
                }
                // Reached when no range covers the span and also when cacheReader is null.
                int read1 = read(buffer, 0, buffer.length);
                SamLogger.debug("MP3AESCTRUriDataSource", "## read() reading from web read = [" + read1 + "] with local offset = [" + localOffset + "]");
                return read1;
            }

            return read(buffer, 0, buffer.length);
        }


        @Override
        public int read(byte[] buffer, int offset, int readLength)
                throws IOException {
            com.google.android.b.l.a_2.b(!closed);
            if (endOfInput) {
                return -1;
            }
            // After disk reads or on first use, the upstream is opened at localOffset, or at d
            // while localOffset is 0.
            if (!opened) {
                h resumedDataSpec = new h(dataSpec.a, dataSpec.b,
                        dataSpec.c, this.localOffset > 0 ? this.localOffset : dataSpec.d, dataSpec.e,
                        dataSpec.f, dataSpec.g);
                SamLogger.debug("MP3AESCTRUriDataSource", "## trying to open from a new dataSpec :: " + dataSpec.d);
                checkOpened(resumedDataSpec);
            }

            checkOpened(dataSpec);

            int read = upstream.a(buffer, 0, readLength);

            if (read != -1) {
                try {
                    // When caching, bytes are written to the cache file at localOffset before
                    // localOffset advances. If g is thrown, the bytes are still returned and
                    // localOffset is still advanced.
                    if (useCache) {

                        try {
                            cacheFile.b(localOffset);
                            cacheFile.a(buffer, read, offset);
                        } finally {
                            localOffset += read;
                        }

                        SamLogger.debug("MP3AESCTRUriDataSource", "## writing to disk called with dataSpec.position :: " + dataSpec.d);
                        SamLogger.debug("MP3AESCTRUriDataSource", "## writing to disk cache file size :: " + cacheFile.a());
                        SamLogger.debug("MP3AESCTRUriDataSource", "## writing to disk read :: " + read);
                    }

                } catch (g e) {
                    e.printStackTrace();
                }

            }


            return read;
        }

        @Override
        public long skip(long byteCount) throws IOException {
            // The default InputStream.skip reads and discards through read(byte[],int,int), so
            // skipped bytes still come from upstream and are written to the cache.
            com.google.android.b.l.a_2.b(!closed);
            checkOpened(dataSpec);
            return super.skip(byteCount);
        }

        /**
         * Records the cached range in the database and closes the upstream.
         */
        @Override
        public void close() {

            SamLogger.debug("MP3AESCTRUriDataSource", "## close() called with cache file size :: " + cacheFile.a.length() + "/" + httpDataSource.c());
            SamLogger.debug("MP3AESCTRUriDataSource", "## close() localOffset :: " + localOffset);
            // Records are stored only when the cache file path is non-empty.
            int personalIdLength = cacheFile.d().getAbsolutePath().length();

            // Runs only when caching is on and cacheFile.a(diskCaches) returns false.
            if (useCache && !cacheFile.a(diskCaches) && personalIdLength > 0) {
                boolean contains = false;
                // A record matches when its range contains this stream's position d; the loop
                // stops at the first match, so at most one record is updated.
                for (DiskCache dbCache : this.diskCaches) {

                    Range cacheItemRange = dbCache.getRange();
                    SamLogger.debug("MP3AESCTRUriDataSource", String.format("## close() query range low :: %s and high :: %s against dataSpec.position :: %s", cacheItemRange.getLow(), cacheItemRange.getHigh(), dataSpec.d));
                    SamLogger.debug("MP3AESCTRUriDataSource", "## close() diskCache before update, length :: " + dbCache.getLength() + " Offset :: " + dbCache.getOffsetValue() + "");
                    if (cacheItemRange.contains(dataSpec.d)) {
                        contains = true;

                        try {
                            SamLogger.debug("MP3AESCTRUriDataSource", "## close() found existing record of dataSpec.position : " + dataSpec.d);
                            long available = cacheFile.a();
                            if (available > 0) {
                                // The length runs from the record's offset to localOffset. Only
                                // the first record whose range contains d is updated, and only
                                // while cacheFile.a() is positive.
                                dbCache.setLength(localOffset - dbCache.getOffsetValue());
                                SamLogger.debug("MP3AESCTRUriDataSource", "## close() diskCache.getLength() :: " + dbCache.getLength() + " vs cache.available() :: " + cacheFile.a());
                                diskCacheDao.update(dbCache);
                                SamLogger.debug("MP3AESCTRUriDataSource", "## close() diskCache after update, length :: " + dbCache.getLength() + " Offset :: " + dbCache.getOffsetValue());
                            }
                        } catch (g e) {
                            e.printStackTrace();
                        }
                        break;
                    }
                }

                if (!contains) {
                    SamLogger.debug("MP3AESCTRUriDataSource", "## close() no existing record for dataSpec.position :: " + dataSpec.d);
                    SamLogger.debug("MP3AESCTRUriDataSource", "## close() adding new item existing record for dataSpec.position :: " + dataSpec.d);
                    // The new record holds offset d, the bytes read since d, the total from
                    // httpDataSource.c(), the URL key from e().a that initCache looks up, and the
                    // cache file's name and path.
                    DiskCache cached = new DiskCache();
                    cached.setOffsetValue(dataSpec.d);

                    // The length is the number of bytes read since d; in the first case that is the
                    // whole media after its 14-byte header.
                    if (dataSpec.d == 14 && httpDataSource.c() - (localOffset - dataSpec.d) == 14) {
                        // For a total of 1014 read fully from 14, localOffset is 1014 and 1014 -
                        // 1000 = 14, so the length is 1000.
                        cached.setLength(httpDataSource.c() - 14);
                    } else {
                        cached.setLength(localOffset - dataSpec.d);
                    }

                    cached.setFullLength(httpDataSource.c());
                    cached.setWebUrl(new e().a(dataSpec.a.toString()));
                    cached.setFileName(cacheFile.d().getName());
                    cached.setFileUrl(cacheFile.d().getAbsolutePath());
                    diskCacheDao.insert(cached);
                    SamLogger.debug("MP3AESCTRUriDataSource", "## close() adding new item, length :: " + cached.getLength() + " Offset :: " + cached.getOffsetValue() + "");

                }
            }

            SamLogger.debug("MP3AESCTRUriDataSource", "close() closing data source with open state :: " + (opened ? "opened" : "not opened"));
            // The upstream is closed once even if close() is called again.
            if (!closed) {
                upstream.a();
                closed = true;
            }
        }

        private void checkOpened(h dataSpecMod)
                throws IOException {
            SamLogger.debug("MP3AESCTRUriDataSource", "## checkOpened() called with: dataSpecMod position = [" + dataSpecMod.d + "]");
            // Does nothing once the stream is open, so callers may call it freely. Each real open
            // replaces contentLength.
            if (!opened) {
                if (upstream != null) {
                    contentLength = upstream.a(dataSpecMod);
                    opened = true;
                }

            } else {
                SamLogger.debug("MP3AESCTRUriDataSource", "## checkOpened ::  is already opened");
            }
        }

        private boolean initCache() {
            SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() called with dataSpec.position :: " + dataSpec.d);
            if (!useCache) {
                return false;
            }

            // Looked up by the URL mapped through e().a, the same key that close() stores.
            diskCaches = diskCacheDao.findByUrl(new e().a(dataSpec.a.toString()));
            boolean foundMediaCacheRecord = false;

            currentRange = null;
            pendingRanges = new ArrayList<>(diskCaches.size());

            for (DiskCache diskCache : diskCaches
                    ) {

                SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() allOfThem diskCache length     :: " + diskCache.getLength());
                SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() allOfThem diskCache full length :: " + diskCache.getFullLength());
                SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() allOfThem diskCache range low  :: " + diskCache.getRange().getLow());
                SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() allOfThem diskCache range high :: " + diskCache.getRange().getHigh());

                // Once a record containing d is found the flag stays set, so that record and every
                // later one in DAO order become pending ranges; earlier records are ignored.
                if (diskCache.getRange().contains(dataSpec.d)) {
                    foundMediaCacheRecord = true;
                }

                if (foundMediaCacheRecord) {
                    Range range = diskCache.getRange();
                    // The range gets the file path and the full length so that read(byte[]) can
                    // cap its containment check.
                    range.setFileUrl(diskCache.getFileUrl());
                    range.setFullLength(diskCache.getFullLength());
                    pendingRanges.add(range);

                    SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() found with dataSpec.position " + (dataSpec.d + " vs Range [" + diskCache.getRange().getLow() + "," + diskCache.getRange().getHigh() + "]"));
                }
            }


            if (pendingRanges != null && pendingRanges.size() > 0) {
                SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() found ranges with size : " + pendingRanges.size());
                // The first pending range becomes current and leaves the list, so pendingRanges
                // keeps only the ranges after it.
                Range first = pendingRanges.get(0);
                currentRange = first;
                pendingRanges.remove(0);

                File mediaFile = new File(first.getFileUrl());
                // An empty or missing file makes initCache return false, so the upstream is opened
                // even though currentRange is set.
                if (mediaFile.length() > 0) {

                    try {

                        cacheReader = new RandomAccessFile(mediaFile, "r");
                        cacheFile.a(dataSpec.d);
                        long seek;
                        // A range starting at 14 seeks to d itself; other ranges seek relative to
                        // their low end. For example, low 14 with d 46 gives 46, and low 1000 with
                        // d 1030 gives 30.
                        if (first.getLow() == 14 && dataSpec.d == 14) {
                            seek = dataSpec.d;
                        } else if (first.getLow() == 14 && dataSpec.d != 14) {
                            seek = dataSpec.d;
                        } else {
                            seek = (dataSpec.d - first.getLow()) + (first.getLow() == 14 ? 14 : 0);
                        }
                        SamLogger.debug("MP3AESCTRUriDataSource", "## initCache() seeking dataFile to :: " + seek);
                        cacheReader.seek(seek);
                    } catch (IOException e) {
                        // A failed open or seek is only printed, and the method still reports the
                        // range as found.
                        e.printStackTrace();
                    }


                    // Counted from d to the end: a full length of 5014 with d 46 gives 4968.
                    contentLength = first.getFullLength() - dataSpec.d;


                    return true;
                }
            }
            return false;
        }
    }
}
