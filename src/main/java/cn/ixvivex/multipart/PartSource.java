package cn.ixvivex.multipart;

import java.io.IOException;
import java.io.InputStream;

/**
 * A simple representation of a source for part data.
 *
 */
public interface PartSource {

    /**
     * Gets FileName
     * @return  the name or <tt>null</tt> of the file header
     */
    String getFileName();

    /**
     * The number of bytes in this source.
     *
     * @return the appropriate Content-Length header value
     */
    long getLength();

    /**
     * Creates an InputStream which represents this source.
     *
     * @return The stream which represents this source.
     */
    InputStream createInputStream() throws IOException;
}
