/*
 * Generic contract that turns one object into its decoded form or throws DecoderException.
 */
package cn.ixvivex.codec;

import org.apache.commons.codec.DecoderException;

public interface Decoder {

    public abstract Object decode(Object input) throws DecoderException;
}
