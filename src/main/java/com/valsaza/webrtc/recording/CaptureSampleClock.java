package com.valsaza.webrtc.recording;

/** Maps a captured PCM sample to an Android native-audio-clock sample time. */
final class CaptureSampleClock {
  static final long UNKNOWN = -1L;
  // 200 ms.
  static final long MAX_AGE_NANOS = 200_000_000L;

  private long epoch = UNKNOWN;
  private int rate;
  private boolean anchored;
  private long anchorPosition;
  private long anchorNanos;
  private long anchorReceipt;

  public CaptureSampleClock() {}

  /**
   * Converts a frame position to nanoseconds using the anchor; at 48000 Hz a delta of 480 frames
   * is 10,000,000 ns.
   */
  private static long mapped(long anchorPosition, long anchorNanos, long position, int rate) {
    long delta = position - anchorPosition;
    // Only positions within two seconds of the anchor are mapped.
    if (delta < -2L * rate || delta > 2L * rate) return UNKNOWN;
    // The two-second bound keeps delta * 1e9 within long range for rates up to 96000.
    long offset = delta * 1_000_000_000L / rate;
    // Reject arithmetic overflow.
    if (offset > 0 && anchorNanos > Long.MAX_VALUE - offset) return UNKNOWN;
    return anchorNanos + offset;
  }

  private static boolean plausible(long mappedFirst, int frames, int rate, long receipt) {
    // A valid sample has a non-negative timestamp that is not later than its receipt and
    // does not represent an inexplicably old history.
    if (mappedFirst < 0
        || mappedFirst > Long.MAX_VALUE - MAX_AGE_NANOS
        || (long) frames * 1_000_000_000L / rate + mappedFirst > receipt) {
      return false;
    }
    return receipt - mappedFirst <= MAX_AGE_NANOS;
  }

  public long firstSample(
      long readEpoch,
      long readStart,
      int frames,
      int sampleRate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt) {
    // Frames are capped at a fifth of a second of audio, for example 9600 at 48000 Hz.
    if (readEpoch <= 0
        || readStart < 0
        || frames <= 0
        || sampleRate < 8_000
        || sampleRate > 96_000
        || frames > sampleRate / 5
        || receipt <= 0) {
      return UNKNOWN;
    }
    // An epoch or rate change invalidates every historical anchor.
    if (readEpoch != epoch || sampleRate != rate) {
      epoch = readEpoch;
      rate = sampleRate;
      anchored = false;
    }
    // A fresh hardware timestamp replaces the anchor; an implausible one also clears the old
    // anchor.
    if (hardwarePosition >= 0 && hardwareNanos > 0) {
      long first = mapped(hardwarePosition, hardwareNanos, readStart, sampleRate);
      if (!plausible(first, frames, sampleRate, receipt)) {
        anchored = false;
        return UNKNOWN;
      }
      anchorPosition = hardwarePosition;
      anchorNanos = hardwareNanos;
      anchorReceipt = receipt;
      anchored = true;
      return first;
    }
    // Without a fresh timestamp, the last anchor is reused only for 200 ms of receipt time after
    // it was taken.
    if (!anchored
        || receipt < anchorReceipt
        || receipt - anchorReceipt > MAX_AGE_NANOS) {
      return UNKNOWN;
    }
    long first = mapped(anchorPosition, anchorNanos, readStart, sampleRate);
    return plausible(first, frames, sampleRate, receipt) ? first : UNKNOWN;
  }

  // Maps without changing the anchor state.
  public long bufferedFirstSample(
      long readEpoch,
      long readStart,
      int frames,
      int sampleRate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt) {
    if (readEpoch <= 0
        || readStart < 0
        || frames <= 0
        || sampleRate < 8_000
        || sampleRate > 96_000
        || frames > sampleRate / 5
        || receipt <= 0) {
      return UNKNOWN;
    }
    long first;
    if (hardwarePosition >= 0 && hardwareNanos > 0) {
      first = mapped(hardwarePosition, hardwareNanos, readStart, sampleRate);
    } else if (epoch == readEpoch && rate == sampleRate
        // Falls back to the live anchor of the same epoch and rate.
        && anchored && Math.abs(receipt - anchorReceipt) <= MAX_AGE_NANOS) {
      first = mapped(anchorPosition, anchorNanos, readStart, sampleRate);
    } else {
      return UNKNOWN;
    }
    return plausible(first, frames, sampleRate, receipt) ? first : UNKNOWN;
  }
}
