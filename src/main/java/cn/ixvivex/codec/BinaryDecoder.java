package cn.ixvivex.codec;

public interface BinaryDecoder extends Decoder{

    /**
     * Decodes a byte array into a byte array, throwing DecoderException on failure.
     */
    public byte[] decode(byte[] array) throws DecoderException;

}
