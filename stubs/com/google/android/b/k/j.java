// Stand-in for ExoPlayer 2 (not served) under the short names the code uses: com.google.android.b.k.j is
// DefaultDataSource: reads file, asset and content URIs through l, c and d, and any other URI over
// HTTP(S) with HttpURLConnection (errors as m.a_2 / m.c).
package com.google.android.b.k;

import android.content.Context;
import android.net.Uri;

import com.google.android.b.l.w;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class j implements f {

    private final Context context;
    private final p<? super f> listener;
    private final String userAgent;
    private final boolean allowCrossProtocolRedirects;
    private f dataSource;

    public j(Context context, p<? super f> listener, String userAgent, boolean allowCrossProtocolRedirects) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.listener = listener;
        this.userAgent = userAgent;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public long a(h dataSpec) throws IOException {
        String scheme = dataSpec.a.getScheme();
        if (w.a(dataSpec.a)) {
            if (dataSpec.a.getPath().startsWith("/android_asset/")) {
                dataSource = new c(context, listener);
            } else {
                dataSource = new l(listener);
            }
        } else if ("asset".equals(scheme)) {
            dataSource = new c(context, listener);
        } else if ("content".equals(scheme)) {
            dataSource = new d(context, listener);
        } else {
            // Each scheme not matched above goes to HTTP in this stub, including rtmp, which
            // ExoPlayer's DefaultDataSource hands to its own RTMP source when that extension is
            // present.
            dataSource = new Http(userAgent, allowCrossProtocolRedirects, listener);
        }
        return dataSource.a(dataSpec);
    }

    @Override
    public int a(byte[] buffer, int offset, int readLength) throws IOException {
        return dataSource.a(buffer, offset, readLength);
    }

    @Override
    public Uri b() {
        return dataSource == null ? null : dataSource.b();
    }

    @Override
    public void a() {
        if (dataSource != null) {
            try {
                dataSource.a();
            } finally {
                dataSource = null;
            }
        }
    }

    /** A GET (or POST with the spec's body) with a Range header for the spec's bytes. */
    private static final class Http implements m {

        private static final int TIMEOUT_MS = 8000;

        private final String userAgent;
        private final boolean allowCrossProtocolRedirects;
        private final p<? super f> listener;
        private HttpURLConnection connection;
        private InputStream inputStream;
        private long bytesRemaining;
        private boolean opened;

        Http(String userAgent, boolean allowCrossProtocolRedirects, p<? super f> listener) {
            this.userAgent = userAgent;
            this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
            this.listener = listener;
        }

        @Override
        public long a(h dataSpec) throws IOException {
            int responseCode;
            try {
                URL url = new URL(dataSpec.a.toString());
                int redirects = 0;
                while (true) {
                    connection = (HttpURLConnection) url.openConnection();
                    connection.setConnectTimeout(TIMEOUT_MS);
                    connection.setReadTimeout(TIMEOUT_MS);
                    connection.setInstanceFollowRedirects(true);
                    if (userAgent != null) {
                        connection.setRequestProperty("User-Agent", userAgent);
                    }
                    if (dataSpec.d != 0 || dataSpec.e != -1) {
                        connection.setRequestProperty("Range", "bytes=" + dataSpec.d + "-"
                                + (dataSpec.e != -1 ? String.valueOf(dataSpec.d + dataSpec.e - 1) : ""));
                    }
                    if (dataSpec.b != null) {
                        connection.setDoOutput(true);
                        connection.setRequestMethod("POST");
                        OutputStream out = connection.getOutputStream();
                        out.write(dataSpec.b);
                        out.close();
                    }
                    responseCode = connection.getResponseCode();
                    // HttpURLConnection follows redirects within one protocol only.
                    String location = connection.getHeaderField("Location");
                    if (allowCrossProtocolRedirects && responseCode >= 300 && responseCode < 400
                            && location != null && ++redirects <= 20) {
                        url = new URL(url, location);
                        connection.disconnect();
                        continue;
                    }
                    break;
                }
            } catch (IOException e) {
                throw new a_2(e);
            }
            if (responseCode < 200 || responseCode > 299) {
                connection.disconnect();
                connection = null;
                throw new c(responseCode);
            }
            try {
                inputStream = connection.getInputStream();
                long contentLength = connection.getContentLengthLong();
                // A 200 answer to a ranged request starts at byte 0: skip to the position.
                if (responseCode == 200 && dataSpec.d != 0) {
                    // This stub skips the bytes while opening, so open blocks until they are read;
                    // ExoPlayer's DefaultHttpDataSource only records how many to skip and discards
                    // them during the first reads.
                    long skipped = 0;
                    while (skipped < dataSpec.d) {
                        long n = inputStream.skip(dataSpec.d - skipped);
                        if (n <= 0) {
                            throw new java.io.EOFException();
                        }
                        skipped += n;
                    }
                    if (contentLength != -1) {
                        contentLength -= dataSpec.d;
                    }
                }
                bytesRemaining = dataSpec.e != -1 ? dataSpec.e : contentLength;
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
        public int a(byte[] buffer, int offset, int readLength) throws IOException {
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
            // When the stream ends while bytesRemaining still expects more, this stub returns -1
            // as a normal end, whereas DefaultHttpDataSource throws an EOFException in that case.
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
            return connection == null ? null : Uri.parse(connection.getURL().toString());
        }

        @Override
        public void a() {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException ignored) {
            } finally {
                inputStream = null;
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                if (opened) {
                    opened = false;
                    if (listener != null) {
                        listener.a(this);
                    }
                }
            }
        }
    }
}
