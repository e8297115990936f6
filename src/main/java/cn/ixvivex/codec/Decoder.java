package cn.ixvivex.codec;

public interface Decoder {

    /**
     * Decodes an arbitrary object, reporting failure as DecoderException.
     */
    public abstract Object decode(Object input) throws DecoderException;
}
