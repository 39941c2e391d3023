package com.galvovio.navmobile.Coder;

/** Turns an encoded object back into its original form. */
public interface Decoder {
    Object decode(Object source) throws DecoderException;
}
