/*
 * Byte-array form of Encoder; failures surface as commons-codec EncoderException.
 */
package cn.ixvivex.codec;

import org.apache.commons.codec.EncoderException;

public interface BinaryEncoder extends Encoder{
    public byte[] encode(byte[] array) throws  EncoderException;

}
