/*
 * A Commons Codec Decoder narrowed to decoding one String into another String.
 */
package com.galvovio.navmobile.Coder.String;

import org.apache.commons.codec.Decoder;
import org.apache.commons.codec.DecoderException;

public interface StringDecoder extends Decoder {
    String decode(String str) throws DecoderException;
}
