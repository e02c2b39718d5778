// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.d is
// ContentDataSource: reads a content:// URI through the ContentResolver. Its errors are a d.a_2 with
// the I/O error as cause.
package com.google.android.b.k;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class d implements f {

    public static final class a_2 extends IOException {

        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final ContentResolver resolver;
    private final p<? super d> listener;
    private AssetFileDescriptor fileDescriptor;
    private FileInputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public d(Context context, p<? super d> listener) {
        this.resolver = context.getContentResolver();
        this.listener = listener;
    }

    @Override
    public long a(h dataSpec) throws a_2 {
        try {
            uri = dataSpec.a;
            fileDescriptor = resolver.openAssetFileDescriptor(uri, "r");
            if (fileDescriptor == null) {
                throw new FileNotFoundException("Could not open file descriptor for: " + uri);
            }
            inputStream = new FileInputStream(fileDescriptor.getFileDescriptor());
            long start = fileDescriptor.getStartOffset();
            if (inputStream.skip(start + dataSpec.d) - start != dataSpec.d) {
                throw new EOFException();
            }
            if (dataSpec.e != -1) {
                bytesRemaining = dataSpec.e;
            } else {
                long length = fileDescriptor.getLength();
                bytesRemaining = length == AssetFileDescriptor.UNKNOWN_LENGTH ? -1 : length - dataSpec.d;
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
            int toRead = bytesRemaining == -1 ? readLength : (int) Math.min(bytesRemaining, readLength);
            read = inputStream.read(buffer, offset, toRead);
        } catch (IOException e) {
            throw new a_2(e);
        }
        // When the stream ends while bytesRemaining still expects more, this stub returns -1 as a
        // normal end, whereas ExoPlayer's ContentDataSource throws its exception wrapping an
        // EOFException in that case.
        if (read == -1) {
            return -1;
        }
        if (bytesRemaining != -1) {
            bytesRemaining -= read;
        }
        if (listener != null) {
            listener.a(this, read);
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
        try {
            if (inputStream != null) {
                inputStream.close();
            }
            if (fileDescriptor != null) {
                fileDescriptor.close();
            }
        } catch (IOException ignored) {
        } finally {
            inputStream = null;
            fileDescriptor = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.a(this);
                }
            }
        }
    }
}
