package com.galvovio.navmobile.Coder.String;

import com.galvovio.navmobile.Coder.Encoder;
import com.galvovio.navmobile.Coder.EncoderException;

/**
 * Encoder narrowed to String input and output; failures surface as EncoderException.
 */
public interface StringEncoder extends Encoder {
    String encode(String str) throws EncoderException;
}
