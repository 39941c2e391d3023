package com.galvovio.navmobile.Coder;

/** Thrown when an Encoder meets input it cannot encode. */
public class EncoderException extends Exception {
    public EncoderException(String message) {
        super(message);
    }
}
