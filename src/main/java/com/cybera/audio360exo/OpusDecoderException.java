package com.cybera.audio360exo;

import com.google.android.exoplayer2.audio.AudioDecoderException;

/**
 * Thrown when a libopus decoder error occurs.
 */
public final class OpusDecoderException extends AudioDecoderException {

  /* package */ OpusDecoderException(String message) {
    super(message);
  }

}
