/*
 * Serves a part's data from a byte array and opens a fresh stream over the same array on each
 * call, so the data can be sent more than once.
 */
package cn.ixvivex.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A PartSource over bytes held in memory. */
public class ByteArrayPartSource implements PartSource {
	private final String mFileName;
	private final byte[] mBytes;

	public ByteArrayPartSource(String fileName, byte[] bytes) {
		mFileName = fileName;
		mBytes = bytes;
	}

	public String getFileName() {
		return mFileName;
	}

	public long getLength() {
		return mBytes.length;
	}

	public InputStream createInputStream() {
		return new ByteArrayInputStream(mBytes);
	}
}
