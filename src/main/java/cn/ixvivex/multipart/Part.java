/*
 * Frames one part of the body. Subclasses supply the name, file name, content type, data length
 * and data stream. This class writes the boundary line and the headers before the data and a CRLF
 * after it. length and send build the header the same way, so the computed length matches the
 * bytes sent.
 */
package cn.ixvivex.multipart;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * One part of a multipart/form-data body: "--boundary", its headers, a blank line, the data, CRLF.
 * With progress monitoring on, the bytes sent are logged under the owner's name.
 */
public abstract class Part {
	private static final String TAG = "Part";
	static final String CRLF = "\r\n";
	private boolean mMonitorProgress;
	private String mPartOwnerName;

	public abstract String getName();

	/** Bytes of the data alone. */
	public abstract long lengthOfData();

	protected abstract String getFileName();

	protected abstract String getContentType();

	protected abstract InputStream createInputStream() throws IOException;

	public void setMonitorProgress(boolean monitorProgress) {
		mMonitorProgress = monitorProgress;
	}

	public void setPartOwnerName(String partOwnerName) {
		mPartOwnerName = partOwnerName;
	}

	/**
	 * For a StringPart named a with boundary B, the header is --B, CRLF, Content-Disposition:
	 * form-data; name="a", CRLF, Content-Type: text/plain; charset=UTF-8, then two CRLFs.
	 */
	private byte[] header(String boundary) {
		StringBuilder buf = new StringBuilder("--").append(boundary).append(CRLF)
				.append("Content-Disposition: form-data; name=\"").append(getName()).append('"');
		// A null file name leaves out the filename attribute; plain text fields are sent this way.
		if (getFileName() != null) {
			buf.append("; filename=\"").append(getFileName()).append('"');
		}
		buf.append(CRLF).append("Content-Type: ").append(getContentType()).append(CRLF).append(CRLF);
		return utf8(buf.toString());
	}

	long length(String boundary) {
		// Measured in UTF-8 bytes, so a non-ASCII name is counted as encoded.
		return header(boundary).length + lengthOfData() + CRLF.length();
	}

	void send(OutputStream out, String boundary) throws IOException {
		out.write(header(boundary));
		InputStream in = createInputStream();
		try {
			byte[] buf = new byte[4096];
			long sent = 0;
			for (int n; (n = in.read(buf)) != -1; ) {
				out.write(buf, 0, n);
				sent += n;
				if (mMonitorProgress) {
					// Logs after every chunk of up to 4096 bytes.
					Log.d(TAG, mPartOwnerName + " " + getName() + ": " + sent + "/" + lengthOfData());
				}
			}
		} finally {
			// The stream is closed even when a write fails.
			in.close();
		}
		out.write(utf8(CRLF));
	}

	static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this is not expected to be reached.
			throw new RuntimeException(e);
		}
	}
}
