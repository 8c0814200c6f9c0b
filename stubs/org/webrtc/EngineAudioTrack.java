// Stand-in for an audio track of the WebRTC engine (its native track can't load here): a real
// org.webrtc.AudioTrack with the id, state, enabled flag and sinks kept in Java; deliver() plays
// the engine handing decoded PCM to the track's sinks.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EngineAudioTrack extends AudioTrack {
  private final String id;
  private final List<AudioTrackSink> sinks = new CopyOnWriteArrayList<>();
  private volatile State state = State.LIVE;
  private volatile boolean enabled = true;

  public EngineAudioTrack(String id) {
    super(1L);
    this.id = id;
  }

  @Override public String id() { return id; }

  @Override public String kind() { return AUDIO_TRACK_KIND; }

  @Override public State state() { return state; }

  @Override public boolean enabled() { return enabled; }

  @Override public boolean setEnabled(boolean enabled) {
    this.enabled = enabled;
    return true;
  }

  @Override public void addSink(AudioTrackSink sink) { sinks.add(sink); }

  @Override public void removeSink(AudioTrackSink sink) { sinks.remove(sink); }

  /**
   * Unlike org.webrtc, dispose here frees no native track, and the track stays usable afterwards.
   */
  @Override public void dispose() { end(); }

  /** The remote side stopped sending or the track was stopped: it stays ended. */
  public void end() {
    state = State.ENDED;
    sinks.clear();
  }

  /** Hands 16-bit PCM to every sink, as the engine's audio thread does. */
  public void deliver(byte[] pcm, int sampleRate, int channels, long captureMonotonicNs) {
    for (AudioTrackSink sink : sinks) {
      sink.onData(ByteBuffer.wrap(pcm), 16, sampleRate, channels, pcm.length / (2 * channels), captureMonotonicNs);
    }
  }
}
