/*
 * Lets the AudioRenderer base decode Opus audio. A format is claimed only when the native Opus
 * libraries are available and its sample MIME type is audio/opus, ignoring case. Each decoder is
 * built with the format's initialization data.
 */
package com.cybera.audio360exo;

import com.google.android.exoplayer2.Format;

public final class OpusRenderer extends AudioRenderer {

  private static final int NUM_BUFFERS = 16;
  private static final int INITIAL_INPUT_BUFFER_SIZE = 5760;

  public OpusRenderer(AudioTrackInterface audioTrack) {
    super(audioTrack);
  }

  @Override
  protected int supportsFormatInternal(Format format) {
    // Returns 3 when both checks pass and 0 otherwise, so a missing native library rejects even
    // audio/opus.
    boolean supportedMimeType = OpusDecoder.OPUS_LIBS.isAvailable()
        && "audio/opus".equalsIgnoreCase(format.sampleMimeType);
    return supportedMimeType
        ? 3 : 0;
  }

  @Override
  protected OpusDecoder createDecoder(Format format) throws OpusDecoderException {
    // The same count, 16, is passed for both buffer-count arguments, with an initial input buffer
    // size of 5760.
    return new OpusDecoder(NUM_BUFFERS, NUM_BUFFERS, INITIAL_INPUT_BUFFER_SIZE,
        format.initializationData);
  }

}
