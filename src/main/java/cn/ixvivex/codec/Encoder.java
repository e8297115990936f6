/*
 * Generic contract that turns one object into its encoded form or throws EncoderException.
 */
package cn.ixvivex.codec;

import org.apache.commons.codec.EncoderException;

public interface Encoder {

    public abstract Object encode(Object obj) throws EncoderException;
}
