/*
 * Adapts a PartSource to Part: the data length and the stream come from the source.
 */
package cn.ixvivex.multipart;

import java.io.IOException;
import java.io.InputStream;

/** A file field: the PartSource's bytes, sent as application/octet-stream under its file name. */
public class FilePart extends Part {
	private final String mName;
	private final PartSource mSource;

	public FilePart(String name, PartSource source) {
		mName = name;
		mSource = source;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public long lengthOfData() {
		return mSource.getLength();
	}

	@Override
	protected String getFileName() {
		// A null file name becomes empty, so the header always carries a filename attribute and
		// the field is sent as a file.
		return mSource.getFileName() == null ? "" : mSource.getFileName();
	}

	@Override
	protected String getContentType() {
		return "application/octet-stream";
	}

	@Override
	protected InputStream createInputStream() throws IOException {
		return mSource.createInputStream();
	}
}
