/*
 * A Commons Codec Encoder narrowed to encoding one String into another String.
 */
package com.galvovio.navmobile.Coder.String;

import org.apache.commons.codec.Encoder;
import org.apache.commons.codec.EncoderException;

public interface StringEncoder extends Encoder {
    String encode(String str) throws EncoderException;
}
