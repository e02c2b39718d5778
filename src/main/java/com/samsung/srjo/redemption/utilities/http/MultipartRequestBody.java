/*
 * Uploads local files as multipart/form-data, each file becoming one part whose field name and
 * file name are both the file's base name. post streams the parts by hand over an
 * HttpURLConnection in 32 KB chunks, while prepareRequestBody builds the same parts through
 * OkHttp's MultipartBuilder. Both store the caller's cancel flag in a field and stop early once it
 * is set.
 */
package com.samsung.srjo.redemption.utilities.http;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;
import com.samsung.srjo.redemption.utilities.Utilities;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.concurrent.atomic.AtomicBoolean;

public class MultipartRequestBody implements GenericRequestBody {

	public static final String CONTENT_TYPE = "multipart/form-data";

	private final String[] paths;
	/**
	 * Fixed per instance from the creation time, so every send of the same object uses the same
	 * delimiter.
	 */
	private final String boundary = "-------------" + System.currentTimeMillis();
	private static final String LINE_FEED = "\r\n";
	private static final String TWO_HYPHENS = "--";

	/**
	 * Holds the flag from whichever of post or prepareRequestBody ran last; uploadFile reads it
	 * through isCancelled().
	 */
	private AtomicBoolean isCancelled;

	public MultipartRequestBody(String ... paths) {
		this.paths = paths;
	}

	@Override
	public void post(HttpURLConnection conn, AtomicBoolean isCancelled) throws IOException {
		// With no paths, nothing is sent and no header is set.
		if(conn == null || paths == null || paths.length == 0) {
			return;
		}

		this.isCancelled = isCancelled;
		conn.setRequestProperty("Content-Type", CONTENT_TYPE + ";" + "boundary=" + boundary);
		// Chunked streaming sends the body without knowing its total length up front.
		conn.setChunkedStreamingMode(32 * 1024);
		
		DataOutputStream dataOutputStream = null;
		try {
			dataOutputStream = new DataOutputStream(conn.getOutputStream());
			if (paths != null) {
				for (String path: paths) {
					// Cancelling between files returns before the closing delimiter is written.
					if(isCancelled()) {
						return;
					}

					// Null entries are skipped, so a list containing only nulls sends just the
					// closing delimiter.
					if(path != null) {
						uploadFile(dataOutputStream, new File(path));
					}
				}
			}
			if (!isCancelled()) {
				// The closing delimiter is --boundary-- followed by CRLF.
				dataOutputStream.writeBytes(TWO_HYPHENS + boundary + TWO_HYPHENS + LINE_FEED);
			}
		} finally {
			Utilities.IOUtils.closeSilently(dataOutputStream);
		}
	}

	@Override
	public RequestBody prepareRequestBody(AtomicBoolean isCancelled) {
		if(paths == null || paths.length == 0) {
			return null;
		}

		this.isCancelled = isCancelled;
		MultipartBuilder requestBodyBuilder = new MultipartBuilder().type(MultipartBuilder.FORM);
		if (paths != null) {
			for (String path: paths) {
				if(isCancelled()) {
					// A cancel during the loop returns no body at all rather than a partial one.
					return null;
				}

				if(path != null) {
					final File currFile = new File(path);
					MediaType mediaType = MediaType.parse(Utilities.FileUtils.getMimeType(currFile));
					// OkHttp reads the file only when the body is written, so a missing file fails
					// at send time, not here.
					requestBodyBuilder.addFormDataPart(currFile.getName(), currFile.getName(), RequestBody.create(mediaType, currFile));
				}
			}
		}

		return requestBodyBuilder.build();
	}

	private void uploadFile(DataOutputStream dataOutputStream, File file) throws IOException {
		try {
			// Part header: the "--boundary" line, then Content-Disposition naming the file, then
			// the blank line before the data; no per-part Content-Type is sent.
			dataOutputStream.writeBytes(TWO_HYPHENS + boundary + LINE_FEED);
			dataOutputStream.writeBytes("Content-Disposition: form-data;name=\"" + file.getName() + "\";filename=\"" + file.getName() + "\"" + LINE_FEED);
			dataOutputStream.writeBytes(LINE_FEED);

			FileInputStream fis = null;
			try {
				fis = new FileInputStream(file);
				int bufferSize = 32 * 1024;
				byte[] buf = new byte[bufferSize];
				int len;

				// The cancel flag is checked after each 32 KB read, so a cancel drops the rest of
				// the file and the part's trailing CRLF.
				while ((len = fis.read(buf)) > 0 && !isCancelled()) {
					dataOutputStream.write(buf, 0, len);
				}
			} finally {
				Utilities.IOUtils.closeSilently(fis);
			}

			if(isCancelled()) {
				return;
			}

			dataOutputStream.writeBytes(LINE_FEED);
		} catch (FileNotFoundException fe) {
			throw fe;
		}
	}

	private boolean isCancelled() {
		return isCancelled != null && isCancelled.get();
	}
}
