/*
 * A text field whose value is encoded to UTF-8 once, in the constructor. That one byte array
 * serves both the length and every stream.
 */
package cn.ixvivex.multipart;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/** A form field sent as UTF-8 text. */
public class StringPart extends Part {
	private final String mName;
	private final String mValue;
	private final byte[] mContent;

	public StringPart(String name, String value) {
		mName = name;
		mValue = value;
		// The value must not be null, because encoding calls a method on it.
		mContent = utf8(value);
	}

	public String getRawValue() {
		return mValue;
	}

	@Override
	public String getName() {
		return mName;
	}

	@Override
	public long lengthOfData() {
		return mContent.length;
	}

	@Override
	protected String getFileName() {
		// No file name, so the header carries no filename attribute.
		return null;
	}

	@Override
	protected String getContentType() {
		return "text/plain; charset=UTF-8";
	}

	@Override
	protected InputStream createInputStream() {
		return new ByteArrayInputStream(mContent);
	}
}
