package com.google.android.a.a;

import android.net.Uri;

import com.google.android.b.k.h;
import com.google.android.b.k.m;
import com.google.android.b.k.p;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * Reads a stream over HTTP(S) with {@link HttpURLConnection}, asking for the spec's bytes with a
 * Range header. Besides the bytes left to read, it keeps the full length of the media
 * ({@link #c()}), which {@link c} records with the cached ranges. Connection failures are thrown as
 * {@link m.a_2} with the I/O error as cause, answers other than 2xx as {@link m.c}.
 */
/* package */ class d implements m {

    /**
     * True while open. {@link c} clears it before closing a source that an earlier close already
     * ended, so the listener is told of the end once.
     */
    boolean a;

    private final String userAgent;
    private final List<String> contentTypes;
    private final p<? super d> listener;
    private final int connectTimeoutMillis, readTimeoutMillis;
    private final boolean allowCrossProtocolRedirects;
    private final Map<String, String> defaultRequestProperties;

    private HttpURLConnection connection;
    private InputStream inputStream;
    private long bytesRemaining;
    private long fullLength = -1;

    /**
     * @param contentTypes the content types an answer may have; null accepts any
     * @param defaultRequestProperties headers sent with every request, or null
     */
    d(String userAgent, List<String> contentTypes, p<? super d> listener, int connectTimeoutMillis,
      int readTimeoutMillis, boolean allowCrossProtocolRedirects, Map<String, String> defaultRequestProperties) {
        this.userAgent = userAgent;
        this.contentTypes = contentTypes;
        this.listener = listener;
        this.connectTimeoutMillis = connectTimeoutMillis;
        this.readTimeoutMillis = readTimeoutMillis;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
        this.defaultRequestProperties = defaultRequestProperties;
    }

    @Override
    public long a(h dataSpec) throws IOException {
        int responseCode;
        try {
            URL url = new URL(dataSpec.a.toString());
            int redirects = 0;
            while (true) {
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(connectTimeoutMillis);
                connection.setReadTimeout(readTimeoutMillis);
                connection.setInstanceFollowRedirects(true);
                if (defaultRequestProperties != null) {
                    for (Map.Entry<String, String> property : defaultRequestProperties.entrySet()) {
                        connection.setRequestProperty(property.getKey(), property.getValue());
                    }
                }
                connection.setRequestProperty("User-Agent", userAgent);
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
            throw new m.a_2(e);
        }

        if (responseCode < 200 || responseCode > 299) {
            connection.disconnect();
            connection = null;
            throw new m.c(responseCode);
        }

        String contentType = connection.getContentType();
        if (contentTypes != null && (contentType == null || !contentTypes.contains(contentType.split(";")[0].trim()))) {
            connection.disconnect();
            connection = null;
            throw new m.a_2("Invalid content type: " + contentType);
        }

        long contentLength = connection.getContentLengthLong();
        // "bytes 46-999/1000" names the full length after the slash.
        String contentRange = connection.getHeaderField("Content-Range");
        fullLength = -1;
        if (contentRange != null && contentRange.lastIndexOf('/') >= 0) {
            try {
                fullLength = Long.parseLong(contentRange.substring(contentRange.lastIndexOf('/') + 1).trim());
            } catch (NumberFormatException ignored) {
                // "*": the full length is unknown.
            }
        } else if (responseCode == 200) {
            fullLength = contentLength;
        }

        try {
            inputStream = connection.getInputStream();
            // A 200 answer to a ranged request starts at byte 0: skip to the position.
            if (responseCode == 200 && dataSpec.d != 0) {
                long skipped = 0;
                while (skipped < dataSpec.d) {
                    long n = inputStream.skip(dataSpec.d - skipped);
                    if (n <= 0) {
                        throw new EOFException();
                    }
                    skipped += n;
                }
                if (contentLength != -1) {
                    contentLength -= dataSpec.d;
                }
            }
        } catch (IOException e) {
            throw new m.a_2(e);
        }
        bytesRemaining = dataSpec.e != -1 ? dataSpec.e : contentLength;

        a = true;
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
            throw new m.a_2(e);
        }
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

    /**
     * The full length of the media, from the last answer, or -1 when unknown.
     */
    long c() {
        return fullLength;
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
            if (a) {
                a = false;
                if (listener != null) {
                    listener.a(this);
                }
            }
        }
    }
}
