package com.galvovio.navmobile.Coder.String;

import com.galvovio.navmobile.Coder.Decoder;
import com.galvovio.navmobile.Coder.DecoderException;

/**
 * Decoder narrowed to String input and output; failures surface as DecoderException.
 */
public interface StringDecoder extends Decoder {
    String decode(String str) throws DecoderException;
}
