// Stand-in for the WebRTC engine's capture-timestamped microphone samples (in no published build):
// the samples plus the capture clock readings that CallRecordingPoc.onLocalSamples reads.
package org.webrtc.audio;

public final class CaptureTimestampedAudioSamples extends JavaAudioDeviceModule.AudioSamples {
  public final long captureEpoch;
  public final long firstReadFrame;
  public final long hardwareFramePosition;
  public final long hardwareBoottimeNanos;
  public final long startBeforeNanos;
  public final long startAfterNanos;
  public final long threadStartNanos;
  public final int readBytes;

  public CaptureTimestampedAudioSamples(int audioFormat, int channelCount, int sampleRate, byte[] data,
      long captureEpoch, long firstReadFrame, long hardwareFramePosition, long hardwareBoottimeNanos,
      long startBeforeNanos, long startAfterNanos, long threadStartNanos, int readBytes) {
    super(audioFormat, channelCount, sampleRate, data);
    this.captureEpoch = captureEpoch;
    this.firstReadFrame = firstReadFrame;
    this.hardwareFramePosition = hardwareFramePosition;
    this.hardwareBoottimeNanos = hardwareBoottimeNanos;
    this.startBeforeNanos = startBeforeNanos;
    this.startAfterNanos = startAfterNanos;
    this.threadStartNanos = threadStartNanos;
    this.readBytes = readBytes;
  }
}
