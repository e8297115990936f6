/*
 * Byte-array form of Decoder; failures surface as commons-codec DecoderException.
 */
package cn.ixvivex.codec;

import org.apache.commons.codec.DecoderException;

public interface BinaryDecoder extends Decoder{

    public byte[] decode(byte[] array) throws DecoderException;

}
