package com.galvovio.navmobile.Coder;

/** Thrown when a Decoder meets input it cannot decode. */
public class DecoderException extends Exception {
    public DecoderException(String message) {
        super(message);
    }
}
