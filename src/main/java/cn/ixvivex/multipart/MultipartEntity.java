/*
 * Builds a multipart/form-data body for the Apache HTTP client. It writes each part in order and
 * then the closing boundary.
 */
package cn.ixvivex.multipart;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.http.entity.AbstractHttpEntity;

/** A multipart/form-data request body made of the given parts, ended by "--boundary--". */
public class MultipartEntity extends AbstractHttpEntity {
	private final Part[] mParts;
	private final String mBoundary;

	public MultipartEntity(Part[] parts) {
		mParts = parts;
		// A random boundary with the UUID's dashes removed is unlikely to appear inside any part's
		// data.
		mBoundary = "----" + UUID.randomUUID().toString().replace("-", "");
		setContentType("multipart/form-data; boundary=" + mBoundary);
	}

	/**
	 * Repeatable because every send opens a new stream for each part.
	 */
	public boolean isRepeatable() {
		return true;
	}

	public long getContentLength() {
		// Sums the same byte counts that writeTo emits, so Content-Length matches the body as long
		// as each part's lengthOfData matches its stream.
		long length = Part.utf8("--" + mBoundary + "--" + Part.CRLF).length;
		for (Part part : mParts) {
			length += part.length(mBoundary);
		}
		return length;
	}

	public InputStream getContent() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Buffers the whole body in memory to return it as a stream.
		writeTo(out);
		return new ByteArrayInputStream(out.toByteArray());
	}

	public void writeTo(OutputStream out) throws IOException {
		for (Part part : mParts) {
			part.send(out, mBoundary);
		}
		out.write(Part.utf8("--" + mBoundary + "--" + Part.CRLF));
		out.flush();
	}

	public boolean isStreaming() {
		return false;
	}
}
