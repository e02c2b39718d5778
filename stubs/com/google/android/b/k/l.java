// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.l is
// FileDataSource: reads a local file. Its errors are an l.a_2 with the I/O error as cause.
package com.google.android.b.k;

import android.net.Uri;

import java.io.IOException;
import java.io.RandomAccessFile;

public final class l implements f {

    public static final class a_2 extends IOException {

        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final p<? super l> listener;
    private RandomAccessFile file;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public l(p<? super l> listener) {
        this.listener = listener;
    }

    @Override
    public long a(h dataSpec) throws a_2 {
        try {
            uri = dataSpec.a;
            file = new RandomAccessFile(dataSpec.a.getPath(), "r");
            file.seek(dataSpec.d);
            bytesRemaining = dataSpec.e == -1 ? file.length() - dataSpec.d : dataSpec.e;
            if (bytesRemaining < 0) {
                throw new java.io.EOFException();
            }
        } catch (IOException e) {
            throw new a_2(e);
        }
        opened = true;
        if (listener != null) {
            listener.a(this, dataSpec);
        }
        return bytesRemaining;
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws a_2 {
        if (readLength == 0) {
            return 0;
        }
        if (bytesRemaining == 0) {
            return -1;
        }
        int read;
        try {
            read = file.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
        } catch (IOException e) {
            throw new a_2(e);
        }
        if (read > 0) {
            bytesRemaining -= read;
            if (listener != null) {
                listener.a(this, read);
            }
        }
        return read;
    }

    @Override
    public Uri b() {
        return uri;
    }

    @Override
    public void a() {
        uri = null;
        // An error while closing the file is dropped in this stub, unlike ExoPlayer's
        // FileDataSource, which throws it as a FileDataSourceException.
        try {
            if (file != null) {
                file.close();
            }
        } catch (IOException ignored) {
        } finally {
            file = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.a(this);
                }
            }
        }
    }
}
