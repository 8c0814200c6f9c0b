/*
 * Holds a recording's outcome: its counts, its error and, for group calls, extra metrics. toMap()
 * turns it into an ordered map, adds the group fields and rates the quality as complete or
 * partial. The nested LocalCapture records the frame at which local capture first passed each
 * stage. It also adds up the unknown-coverage frames between enabling local audio and the next
 * accepted PCM. It saves that data as "localCapture."-prefixed Properties and reads it back,
 * turning any malformed saved data into a minimal map whose state is unknown.
 */
package com.valsaza.webrtc.recording;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

final class RecordingStatus {
  public static final class LocalCapture {
    /**
     * This is the upper bound for every stored frame position and counter; settle() saturates at
     * it and read() rejects values above it.
     */
    static final long MAX = 345_600_000L;
    /**
     * The order of these keys must match the values array built in snapshot().
     */
    static final String[] TIMES = {"observerAdmissionFrame", "firstExpectedFrame",
        "firstEnabledFrame", "firstCallbackReceiptFrame", "firstAcceptedFrame"};
    // pending: frame from which the first PCM after enabling is awaited, -1 when none.
    long admission = -1, expected = -1, enabledAt = -1, receipt = -1, accepted = -1, pending = -1;
    long unknown;
    long epochs;
    boolean enabled;
    boolean expectOrigin;
    boolean clockUnknown;
    public void admitted(long frame) { if (admission < 0) admission = frame; }
    public void expectOrigin() { expectOrigin = true; }
    /**
     * Calling with the current state does nothing. Turning off first settles any pending gap up to
     * frame. Turning on starts a new epoch, using origin 0 if expectOrigin() was called and frame
     * otherwise. For example, after expectOrigin(), enable(true, 480) sets pending and expected to
     * 0 and enabledAt to 480.
     */
    public void enable(boolean on, long frame) {
      if (on == enabled) return;
      if (!on) settle(frame);
      enabled = on;
      if (on) { epochs++; long origin = expectOrigin ? 0 : frame; pending = origin; expectOrigin = false; if (expected < 0) expected = origin; if (enabledAt < 0) enabledAt = frame; }
    }
    public void callback(long frame) { if (receipt < 0) receipt = frame; }
    public void accepted(long frame, long timeFrame) { if (accepted < 0) accepted = frame; settle(timeFrame); }
    /**
     * Adds the gap from pending to frame, never a negative one, then clears pending. For example,
     * pending 100 and frame 580 add 480 unknown frames.
     */
    public void settle(long frame) { if (pending >= 0) { unknown = Math.min(MAX, unknown + Math.max(0, frame - pending)); pending = -1; } }
    public Map<String, Object> snapshot() {
      Map<String, Object> m = new LinkedHashMap<>();
      m.put("version", 1);
      m.put("state", clockUnknown ? "unknown" : "known");
      long[] values = {admission, expected, enabledAt, receipt, accepted};
      for (int i = 0; i < TIMES.length; i++) m.put(TIMES[i], values[i]);
      m.put("unknownFrames", unknown);
      m.put("enableEpochs", epochs);
      m.put("enabled", enabled);
      m.put("awaitingFirstPCM", pending >= 0);
      return Collections.unmodifiableMap(m);
    }
    /**
     * Holds only version and state, and incomplete() treats it as incomplete because its state is
     * not "known".
     */
    public static Map<String, Object> unknown() { Map<String, Object> m = new LinkedHashMap<>(); m.put("version", 1); m.put("state", "unknown"); return m; }
    /**
     * A null map counts as complete. A state other than "known" short-circuits to true before
     * unknownFrames is read.
     */
    public static boolean incomplete(Map<String, Object> m) { return m != null && (!"known".equals(m.get("state")) || ((Number) m.get("unknownFrames")).longValue() > 0); }
    public static long number(Properties p, String key, long min, long max) {
      String v = p.getProperty("localCapture." + key);
      // Reject +, empty prefixes, and leading zeroes so persisted coverage has one canonical decimal form.
      if (v == null || !v.matches("-?(0|[1-9][0-9]*)")) throw new IllegalArgumentException("local_capture_counter");
      // The pattern still allows digit strings too long for a long; parseLong then throws, and
      // read() catches that and returns unknown().
      long n = Long.parseLong(v);
      if (n < min || n > max) throw new IllegalArgumentException("local_capture_counter");
      return n;
    }
    /**
     * Returns null when no "localCapture." key exists at all, and unknown() for a wrong version or
     * state, any unexpected key, or any bad counter or flag.
     */
    public static Map<String, Object> read(Properties p) {
      boolean present = false;
      for (String k : p.stringPropertyNames()) if (k.startsWith("localCapture.")) { present = true; break; }
      if (!present) return null;
      try {
        if (!"1".equals(p.getProperty("localCapture.version")) || (!"known".equals(p.getProperty("localCapture.state")) && !"unknown".equals(p.getProperty("localCapture.state")))) return unknown();
        Set<String> allowed = new HashSet<>(Arrays.asList(TIMES));
        allowed.addAll(Arrays.asList("version", "state", "unknownFrames", "enableEpochs", "enabled", "awaitingFirstPCM"));
        for (String k : p.stringPropertyNames()) if (k.startsWith("localCapture.") && !allowed.contains(k.substring("localCapture.".length()))) return unknown();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("version", 1); m.put("state", p.getProperty("localCapture.state"));
        // Frame positions may be -1 (unset) up to MAX, and the counters below start at 0.
        for (String t : TIMES) m.put(t, number(p, t, -1, MAX));
        m.put("unknownFrames", number(p, "unknownFrames", 0, MAX));
        m.put("enableEpochs", number(p, "enableEpochs", 0, MAX));
        for (String b : new String[]{"enabled", "awaitingFirstPCM"}) {
          String v = p.getProperty("localCapture." + b);
          // Flags must be exactly "true" or "false"; any other spelling, or a missing value, makes
          // the whole result unknown.
          if (!"true".equals(v) && !"false".equals(v)) return unknown();
          m.put(b, Boolean.valueOf(v));
        }
        // A saved gap that was still waiting for its first PCM was never settled, so its coverage
        // is reported as unknown.
        if (Boolean.TRUE.equals(m.get("awaitingFirstPCM"))) m.put("state", "unknown");
        return m;
      } catch (RuntimeException ignored) { return unknown(); }
    }
    public static void write(Properties p, Map<String, Object> m) {
      if (m == null) return;
      // Numbers are written in decimal and Booleans as "true"/"false", so a snapshot() map passes
      // read()'s checks.
      for (Map.Entry<String, Object> e : m.entrySet()) p.setProperty("localCapture." + e.getKey(), e.getValue().toString());
    }
  }
  final String sessionID; final String state; final String path; final long elapsedMs;
  final long localFrames; final long remoteFrames; final long droppedFrames; final String error;
  /**
   * These fields are only output when group is true.
   */
  boolean group; String groupMetadataState = "known"; Map<String, Object> sourceStats;
  long lateFrames, cutoffDroppedFrames, stopRequestedFrames, arrivalTailFrames;
  Map<String, Object> localCapture;
  long checkpointMaxDurationMs, queueHighWaterBytes, sourceWindowHighWaterFrames;
  public RecordingStatus(String sessionID, String state, String path, long elapsedMs, long localFrames, long remoteFrames, long droppedFrames, String error) { this.sessionID = sessionID; this.state = state; this.path = path; this.elapsedMs = elapsedMs; this.localFrames = localFrames; this.remoteFrames = remoteFrames; this.droppedFrames = droppedFrames; this.error = error; }
  public Map<String, Object> toMap() {
    Map<String, Object> m = new LinkedHashMap<>();
    m.put("sessionID", sessionID); m.put("state", state); m.put("path", path); m.put("elapsedMs", elapsedMs);
    m.put("localFrames", localFrames); m.put("remoteFrames", remoteFrames); m.put("droppedFrames", droppedFrames); m.put("error", error);
    if (group) {
      m.put("group", Boolean.TRUE); m.put("groupMetadataState", groupMetadataState); m.put("sourceStats", sourceStats);
      m.put("lateFrames", lateFrames); m.put("cutoffDroppedFrames", cutoffDroppedFrames);
      m.put("stopRequestedFrames", stopRequestedFrames); m.put("arrivalTailFrames", arrivalTailFrames);
      if (localCapture != null) m.put("localCapture", localCapture);
      boolean localCoverageIncomplete = LocalCapture.incomplete(localCapture);
      m.put("quality", droppedFrames > 0 || error != null || localCoverageIncomplete ? "partial" : "complete");
      // Unknown local coverage takes priority. Otherwise "stop_cutoff" is used only when every
      // dropped frame was a cutoff drop and there is no error, for example 320 dropped and 320
      // cutoff. In every other case the reason is null.
      m.put("partialReason", localCoverageIncomplete ? "local_capture_coverage_unknown" : (droppedFrames > 0 && droppedFrames == cutoffDroppedFrames && error == null ? "stop_cutoff" : null));
      m.put("checkpointMaxDurationMs", checkpointMaxDurationMs); m.put("queueHighWaterBytes", queueHighWaterBytes);
      m.put("sourceWindowHighWaterFrames", sourceWindowHighWaterFrames); m.put("channelLayout", "local_remote_mix");
    }
    return m;
  }
}
