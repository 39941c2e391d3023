package com.galvovio.navmobile.Coder;

/** Turns an object into its encoded form. */
public interface Encoder {
    Object encode(Object source) throws EncoderException;
}
