// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.c is
// AssetDataSource: reads a file of the app's assets (asset:///x or file:///android_asset/x). Its errors
// are a c.a_2 with the I/O error as cause.
package com.google.android.b.k;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.Uri;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public final class c implements f {

    public static final class a_2 extends IOException {

        public a_2(IOException cause) {
            super(cause);
        }
    }

    private final AssetManager assetManager;
    private final p<? super c> listener;
    private InputStream inputStream;
    private Uri uri;
    private long bytesRemaining;
    private boolean opened;

    public c(Context context, p<? super c> listener) {
        this.assetManager = context.getAssets();
        this.listener = listener;
    }

    @Override
    public long a(h dataSpec) throws a_2 {
        try {
            uri = dataSpec.a;
            String path = uri.getPath();
            if (path.startsWith("/android_asset/")) {
                path = path.substring(15);
            } else if (path.startsWith("/")) {
                path = path.substring(1);
            }
            inputStream = assetManager.open(path, AssetManager.ACCESS_RANDOM);
            if (inputStream.skip(dataSpec.d) < dataSpec.d) {
                throw new EOFException();
            }
            if (dataSpec.e != -1) {
                bytesRemaining = dataSpec.e;
            } else {
                // An asset's available() is its remaining length; 0 would mean unknown.
                bytesRemaining = inputStream.available();
                if (bytesRemaining == Integer.MAX_VALUE) {
                    bytesRemaining = -1;
                }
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
        // normal end, whereas ExoPlayer's AssetDataSource throws its exception wrapping an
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
        } catch (IOException ignored) {
        } finally {
            inputStream = null;
            if (opened) {
                opened = false;
                if (listener != null) {
                    listener.a(this);
                }
            }
        }
    }
}
