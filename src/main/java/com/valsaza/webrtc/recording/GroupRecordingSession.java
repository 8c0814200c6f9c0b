/*
 * Buffers PCM buffers from many sources on caller threads and feeds them, in admission order, to a
 * GroupPcmMixer running on one executor task. That task writes mixed blocks into a PcmJournal. The
 * offer path runs under the session lock and checks format, byte budget, queue capacity and
 * per-source time windows. It stamps each accepted buffer with a frame range and a rising
 * reservation number. The writer loop polls the queue, flushes the mixer up to a watermark, sends
 * periodic checkpoints, and finalizes the journal once stopping has begun and the queue is empty.
 * Both sides share counters, per-source frame multisets and the accepting/cutoff state, all
 * guarded by the session monitor.
 */
package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Ordered, bounded admission boundary for one group recording lifecycle. */
final class GroupRecordingSession {
  /**
   * Bounds both the queued packet count and the number of registered sources.
   */
  private static final int QUEUE_CAPACITY = 1_024;
  /**
   * Byte ceiling for queued packets, counted with the per-frame overhead that offer adds to each
   * buffer.
   */
  private static final long BUDGET = 2_662_400L;
  /**
   * Frames are 1/16000 s (62,500 ns each), so 3,200 frames is a 200 ms span limit per source.
   */
  private static final long SOURCE_WINDOW_FRAMES = 3_200;
  /**
   * Widest pending span allowed for arrival-timed buffers, which may also sit in the mixer's
   * reorder and block stages.
   */
  private static final long ALIGNMENT_WINDOW_FRAMES =
      SOURCE_WINDOW_FRAMES + GroupPcmMixer.REORDER + GroupPcmMixer.BLOCK;

  /**
   * Immutable admitted buffer with its frame range [first, end), the byte charge it holds against
   * the budget, and its reservation number. Only converted changes, under the session lock, once
   * the packet has been handed to the mixer.
   */
  public static final class Packet {
    final boolean arrival;
    final boolean local;
    final byte[] pcm;
    final int rate;
    final int channels;
    final long first;
    final long end;
    final long bytes;
    final long reservation;
    final String key;
    boolean converted;

    public Packet(
        String key,
        boolean local,
        byte[] pcm,
        int rate,
        int channels,
        long first,
        long bytes,
        long reservation,
        long endFrame,
        boolean arrival) {
      this.arrival = arrival;
      this.reservation = reservation;
      this.end = endFrame;
      this.key = key;
      this.local = local;
      this.pcm = pcm;
      this.rate = rate;
      this.channels = channels;
      this.first = first;
      this.bytes = bytes;
    }
  }

  /**
   * Snapshot pairing the frame the mixer may flush to with the highest reservation issued at that
   * instant, so packets admitted before that frame are drained before the flush.
   */
  public static final class Watermark {
    final long at;
    final long through;

    public Watermark(long at, long through) {
      this.at = at;
      this.through = through;
    }
  }

  private final PcmJournal journal;
  private final RecordingSession.Clock clock;
  private final long origin;
  private final ArrayBlockingQueue<Packet> queue = new ArrayBlockingQueue<>(QUEUE_CAPACITY);
  private final Map<String, Source> sources = new LinkedHashMap<>();
  /**
   * Packets the mixer has not yet acknowledged, keyed by reservation, so release and converted can
   * find their frame ranges.
   */
  private final Map<Long, Packet> retained = new HashMap<>();
  /**
   * Bytes charged by packets still queued or held by the mixer; offer adds and release subtracts.
   */
  private long buffered;
  /**
   * Pre-incremented on each admission, so the first reservation is 1 and zero means none issued.
   */
  private long nextReservation;
  /**
   * Last frame the mixer reported as committed; pending-window checks measure from here.
   */
  private long committedFrame;
  private long dropped;
  private long late;
  private long cutoffDropped;
  /**
   * Latest end frame among accepted arrival-timed packets; stop lets draining run past the cutoff
   * up to this frame.
   */
  private long acceptedArrivalEnd;
  private long queueHighWater;
  private long windowHighWater;
  private final int reorderFrames;
  private final long alignmentWindowFrames;
  private final RecordingStatus.LocalCapture localCapture = new RecordingStatus.LocalCapture();
  /**
   * Receive time of the local capture start boundary, or -1 until local capture is first enabled.
   */
  private long localCaptureBoundaryNanos = -1;
  /**
   * Twenty slots, one per column named in failureDiagnosticsJson, filled only for the first window
   * overflow.
   */
  private long[] failureDiagnostics;
  private boolean failureDiagnosticsRecorded;
  /**
   * Read without the lock by isAccepting and the writer loop; every write happens inside end under
   * the lock.
   */
  private volatile boolean accepting = true;
  private long cutoff;
  private long drainEnd;
  private String error;
  private final GroupCheckpointWriter checkpoints;
  private volatile RecordingStatus done;
  private final CountDownLatch complete = new CountDownLatch(1);

  public GroupRecordingSession(
      PcmJournal journal,
      RecordingSession.Clock clock,
      long origin,
      Executor executor,
      Runnable onComplete) {
    // Uses the default reorder depth.
    this(journal, clock, origin, executor, onComplete, new GroupCheckpointWriter());
  }

  /**
   * Builds a session whose mixer uses the hardware-capture reorder depth, which also widens the
   * arrival alignment window.
   */
  public static GroupRecordingSession forHardwareCapture(
      PcmJournal journal,
      RecordingSession.Clock clock,
      long origin,
      Executor executor,
      Runnable onComplete) {
    return new GroupRecordingSession(
        journal,
        clock,
        origin,
        executor,
        onComplete,
        new GroupCheckpointWriter(),
        GroupPcmMixer.HARDWARE_CAPTURE_REORDER);
  }

  public GroupRecordingSession(
      PcmJournal journal,
      RecordingSession.Clock clock,
      long origin,
      Executor executor,
      Runnable onComplete,
      GroupCheckpointWriter checkpoints) {
    this(journal, clock, origin, executor, onComplete, checkpoints, GroupPcmMixer.REORDER);
  }

  private GroupRecordingSession(
      PcmJournal journal,
      RecordingSession.Clock clock,
      long origin,
      Executor executor,
      Runnable onComplete,
      GroupCheckpointWriter checkpoints,
      int reorderFrames) {
    // All fields must be assigned before the executor task starts, because run reads them at once
    // on another thread.
    this.checkpoints = checkpoints;
    this.journal = journal;
    this.clock = clock;
    this.origin = origin;
    this.reorderFrames = reorderFrames;
    // Both branches equal BLOCK + reorder + SOURCE_WINDOW_FRAMES; the first reuses the precomputed
    // constant.
    alignmentWindowFrames =
        reorderFrames == GroupPcmMixer.REORDER
            ? ALIGNMENT_WINDOW_FRAMES
            : GroupPcmMixer.BLOCK + reorderFrames + SOURCE_WINDOW_FRAMES;
    executor.execute(() -> run(onComplete));
  }

  /**
   * Current frame on the session clock.
   */
  private long frame() {
    return frameAt(clock.nanoTime());
  }

  /**
   * Frames since origin, floored at 0 and capped at 345,600,000 frames (6 hours at 16,000 frames
   * per second).
   */
  private long frameAt(long nanos) {
    return Math.min(
        345_600_000L,
        Math.max(0L, (nanos - origin) / 62_500L));
  }

  /**
   * Stops admission once and fixes the cutoff frame. For example, cutoff 10,000 with
   * acceptedArrivalEnd 12,000 gives drainEnd 12,000. With acceptedArrivalEnd 14,000 the
   * 4,000-frame tail exceeds 3,200, so the error is set and drainEnd falls back to 10,000.
   */
  private void end() {
    if (accepting) {
      cutoff = frame();
      accepting = false;
      drainEnd = Math.max(cutoff, acceptedArrivalEnd);
      if (drainEnd - cutoff > SOURCE_WINDOW_FRAMES) {
        if (error == null) error = "arrival_clock_out_of_range";
        drainEnd = cutoff;
      }
    }
  }

  /**
   * Refuses a stop aimed at another journal's id; matching calls after the first have no further
   * effect.
   */
  public synchronized void requestStop(String id) {
    if (!journal.id.equals(id)) throw new IllegalArgumentException("session_mismatch");
    end();
  }

  public synchronized void source(String key, boolean local, boolean enabled) {
    sourceAt(key, local, enabled, clock.nanoTime());
  }

  /**
   * Registers a source the first time its key appears and updates its enabled state, ignoring
   * calls once stopping has begun. A source's lane (local or remote) is fixed at first sight.
   */
  public synchronized void sourceAt(
      String key, boolean local, boolean enabled, long nanos) {
    if (!accepting) return;
    Source source = sources.get(key);
    if (source == null) {
      // A new key beyond the capacity fails the whole session rather than being ignored.
      if (sources.size() >= QUEUE_CAPACITY) {
        fail("source_limit");
        return;
      }
      source = new Source(local);
      sources.put(key, source);
    }
    if (source.local != local) {
      throw new IllegalArgumentException("source_lane_changed");
    }
    if (local) {
      // The boundary is taken only on a disabled-to-enabled transition. It is the origin if
      // capture was declared to start from origin, otherwise this call's time.
      if (!localCapture.enabled && enabled) {
        localCaptureBoundaryNanos =
            localCapture.expectOrigin ? origin : nanos;
      }
      localCapture.enable(enabled, frameAt(nanos));
    }
    source.enabled = enabled;
    // Sticky: once a local source has been enabled, finalization expects samples from it.
    source.required |= local && enabled;
  }

  public synchronized void expectLocalFromOrigin() {
    if (accepting) localCapture.expectOrigin();
  }

  /**
   * Turns on one-shot capture of the first window overflow; has no effect after stopping or if
   * already on.
   */
  public synchronized void enableFailureDiagnostics() {
    if (accepting && failureDiagnostics == null) {
      failureDiagnostics = new long[20];
    }
  }

  /**
   * Returns null until an overflow has been recorded. Otherwise returns JSON whose twenty column
   * names line up by position with the recorded values.
   */
  public synchronized String failureDiagnosticsJson() {
    if (failureDiagnostics == null || !failureDiagnosticsRecorded) return null;
    StringBuilder result = new StringBuilder(640);
    result.append("{\"version\":1,");
    result.append("\"event\":\"source_window_overflow\",");
    result.append("\"columns\":[");
    result.append("\"rawOverflow\",\"pendingOverflow\",\"local\",");
    result.append("\"first\",\"converted\",\"rawFirst\",\"rawEnd\",");
    result.append("\"pendingFirst\",\"pendingEnd\",\"committedFrame\",");
    result.append("\"receiptFrame\",\"queueSize\",\"bufferedBytes\",");
    result.append("\"rawLimit\",\"pendingLimit\",\"reorderFrames\",");
    result.append("\"blockFrames\",\"byteBudget\",\"queueCapacity\",");
    result.append("\"arrival\"],\"values\":[");
    for (int i = 0; i < failureDiagnostics.length; i++) {
      if (i != 0) result.append(',');
      result.append(failureDiagnostics[i]);
    }
    result.append("]}");
    return result.toString();
  }

  public synchronized void observerAdmitted() {
    observerAdmittedAt(clock.nanoTime());
  }

  public synchronized void observerAdmittedAt(long nanos) {
    if (accepting) localCapture.admitted(frameAt(nanos));
  }

  public synchronized void localCallback(long nanos) {
    if (accepting) {
      // Same frame conversion as frameAt but without the upper cap.
      localCapture.callback(Math.max(0L, (nanos - origin) / 62_500L));
    }
  }

  public synchronized void localClockUnknown() {
    if (accepting) localCapture.clockUnknown = true;
  }

  /**
   * Receipt-timed entry point: the buffer's start is its receive time.
   */
  public synchronized boolean offer(
      String key, byte[] pcm, int rate, int channels, long nanos) {
    return offer(key, pcm, rate, channels, nanos, false);
  }

  /**
   * Arrival-timed entry point: the receive time marks the buffer's end, and consecutive buffers
   * are laid out on a shared sample clock.
   */
  public synchronized boolean offerArrival(
      String key, byte[] pcm, int rate, int channels, long nanos) {
    return offer(key, pcm, rate, channels, nanos, true);
  }

  public synchronized boolean offerLocalCapture(
      byte[] pcm,
      int rate,
      int channels,
      long nanos,
      GroupLocalCapture.SampleBoundary boundary) {
    return offer(
        "local",
        pcm,
        rate,
        channels,
        nanos,
        true,
        boundary);
  }

  private boolean offer(
      String key,
      byte[] pcm,
      int rate,
      int channels,
      long nanos,
      boolean arrival) {
    return offer(key, pcm, rate, channels, nanos, arrival, null);
  }

  /**
   * Returns true when the buffer was queued or deliberately ignored, false when refused. Every
   * refusal after the source lookup also fails the session with a reason.
   */
  private boolean offer(
      String key,
      byte[] pcm,
      int rate,
      int channels,
      long nanos,
      boolean arrival,
      GroupLocalCapture.SampleBoundary localBoundary) {
    if (!accepting) return false;
    Source source = sources.get(key);
    // Unknown or disabled sources are silently skipped and reported as accepted.
    if (source == null || !source.enabled) return true;
    if (!PcmJournal.validPcm(pcm, rate, channels)) {
      fail("unsupported_pcm");
      return false;
    }
    // Samples are 16-bit, so one sample across all channels takes channels * 2 bytes.
    long samples = pcm.length / (channels * 2);
    long sampleRate = rate;
    // Frame count rounded up. For example, 100 samples at 44,100 Hz is 1,600,000 / 44,100 ≈ 36.3,
    // giving 37 frames.
    long frames = (samples * 16_000L + sampleRate - 1L) / sampleRate;
    // Keep each source on one clock.
    if (source.timingMode != 0
        && source.timingMode != (arrival ? 2 : 1)) {
      source.dropped += frames;
      dropped += frames;
      fail("source_timing_mode_changed");
      return false;
    }
    // Byte charge adds 4 bytes per frame plus two frames of slack. For example, 960 bytes of 48
    // kHz mono is 160 frames, so the charge is 960 + 162 * 4 = 1,608.
    long bytes = pcm.length + (frames + 2L) * 4L;
    if (buffered + bytes > BUDGET || queue.remainingCapacity() == 0) {
      source.dropped += frames;
      dropped += frames;
      fail("queue_overflow");
      return false;
    }
    long nowFrame = Math.max(0L, (nanos - origin) / 62_500L);
    long receiptStart =
        arrival ? Math.max(0L, nowFrame - samples * 16_000L / sampleRate) : nowFrame;
    long start = receiptStart;
    long clockBase = 0L;
    long arrivalInputsBefore = 0L;
    if (arrival) {
      // The receipt time marks the end of the buffer; step back by its duration.
      long clockNow = Math.max(0L, nowFrame - samples * 16_000L / sampleRate);
      // A buffer continues the previous run when the rate is unchanged and its start is not later
      // than the previous end plus the phase tolerance.
      boolean contiguous = source.arrivalRate == rate
          && clockNow <= source.arrivalEnd + GroupPcmMixer.ARRIVAL_PHASE_TOLERANCE;
      // A discontinuity starts a new base no earlier than the previous end, so arrival runs never
      // overlap.
      clockBase = contiguous
          ? source.arrivalBase : Math.max(clockNow, source.arrivalEnd);
      arrivalInputsBefore = contiguous ? source.arrivalInputs : 0L;
      // Frame offsets come from cumulative sample counts, so rounding never drifts. At 44,100 Hz,
      // 100-sample buffers get 36, 36, 36 frames (0–36, 36–72, 72–108), and 441 samples in total
      // land exactly on frame 160.
      long before = arrivalInputsBefore * 16_000L / sampleRate;
      long after = (arrivalInputsBefore + samples) * 16_000L / sampleRate;
      start = clockBase + before;
      frames = after - before;
    }
    // The upper bound also keeps start + frames from passing the 6-hour frame cap.
    if (start > 345_600_000L || frames > 345_600_000L - start) {
      // Saturated timestamps identify no sample range; do not retain them.
      fail("duration_limit");
      return false;
    }
    // These four spans include the new packet. Pending covers packets not yet acknowledged by the
    // mixer; raw covers those not yet handed to it.
    long pendingFirst =
        source.pendingStarts.isEmpty()
            ? start
            : Math.min(start, source.pendingStarts.firstKey());
    long pendingEnd =
        source.pendingEnds.isEmpty()
            ? start + frames
            : Math.max(start + frames, source.pendingEnds.lastKey());
    long rawFirst =
        source.rawStarts.isEmpty()
            ? start
            : Math.min(start, source.rawStarts.firstKey());
    long rawEnd =
        source.rawEnds.isEmpty()
            ? start + frames
            : Math.max(start + frames, source.rawEnds.lastKey());
    // Reject a future clock epoch before it creates dead time.
    if (arrival && start + frames > nowFrame + SOURCE_WINDOW_FRAMES) {
      source.dropped += frames;
      dropped += frames;
      fail("arrival_clock_lead_overflow");
      return false;
    }
    // Reject broken arrival timing instead of filling the receiver span.
    boolean rawOverflow =
        arrival && rawEnd - rawFirst > SOURCE_WINDOW_FRAMES;
    long pendingLimit =
        arrival ? alignmentWindowFrames : SOURCE_WINDOW_FRAMES;
    // The span is measured from whichever is later, the committed frame or the oldest pending
    // start. For example, committed 1,000, pending 800–4,300 gives 3,300, which exceeds the 3,200
    // limit for receipt-timed sources.
    boolean pendingOverflow =
        pendingEnd - Math.max(committedFrame, pendingFirst)
        > pendingLimit;
    if (rawOverflow || pendingOverflow) {
      if (failureDiagnostics != null && !failureDiagnosticsRecorded) {
        failureDiagnostics[0] = rawOverflow ? 1 : 0;
        failureDiagnostics[1] = pendingOverflow ? 1 : 0;
        failureDiagnostics[2] = source.local ? 1 : 0;
        failureDiagnostics[3] = start;
        failureDiagnostics[4] = frames;
        failureDiagnostics[5] = rawFirst;
        failureDiagnostics[6] = rawEnd;
        failureDiagnostics[7] = pendingFirst;
        failureDiagnostics[8] = pendingEnd;
        failureDiagnostics[9] = committedFrame;
        failureDiagnostics[10] = nowFrame;
        failureDiagnostics[11] = queue.size();
        failureDiagnostics[12] = buffered;
        failureDiagnostics[13] = SOURCE_WINDOW_FRAMES;
        failureDiagnostics[14] = pendingLimit;
        failureDiagnostics[15] = reorderFrames;
        failureDiagnostics[16] = GroupPcmMixer.BLOCK;
        failureDiagnostics[17] = BUDGET;
        failureDiagnostics[18] = QUEUE_CAPACITY;
        failureDiagnostics[19] = arrival ? 1 : 0;
        failureDiagnosticsRecorded = true;
      }
      source.dropped += frames;
      dropped += frames;
      fail("source_window_overflow");
      return false;
    }
    // Records the widest accepted pending span for status reporting.
    windowHighWater =
        Math.max(windowHighWater, pendingEnd - Math.max(committedFrame, pendingFirst));
    Packet packet =
        new Packet(
            key,
            source.local,
            Arrays.copyOf(pcm, pcm.length),
            rate,
            channels,
            start,
            bytes,
            ++nextReservation,
            start + frames,
            arrival);
    // Arrival state is updated only after every check has passed, so refused buffers leave the
    // source's clock untouched.
    if (arrival) {
      source.arrivalRate = rate;
      source.arrivalBase = clockBase;
      source.arrivalInputs = arrivalInputsBefore + samples;
      source.arrivalEnd = start + frames;
      acceptedArrivalEnd = Math.max(acceptedArrivalEnd, source.arrivalEnd);
    }
    source.timingMode = arrival ? 2 : 1;
    // Cannot throw here: remainingCapacity was checked above under the same lock.
    queue.add(packet);
    retained.put(packet.reservation, packet);
    increment(source.pendingStarts, packet.first);
    increment(source.pendingEnds, packet.end);
    increment(source.rawStarts, packet.first);
    increment(source.rawEnds, packet.end);
    buffered += bytes;
    queueHighWater = Math.max(queueHighWater, buffered);
    source.frames += frames;
    // first stays -1 until the source's first accepted packet.
    if (source.first < 0) source.first = packet.first;
    if (source.local) {
      long captureFrame;
      // Use the pending boundary frame when this buffer matches it.
      if (arrival
          && localCapture.pending >= 0
          && localBoundary != null
          && localBoundary.consumeIfMatches(
              pcm,
              rate,
              channels,
              nanos,
              localCaptureBoundaryNanos)) {
        captureFrame = frameAt(localCaptureBoundaryNanos);
      } else {
        captureFrame = receiptStart;
      }
      localCapture.accepted(start, captureFrame);
    }
    return true;
  }

  /**
   * The first reason wins and stopping begins; calls after finalization do nothing.
   */
  public synchronized void fail(String value) {
    if (done != null) return;
    if (error == null) error = value;
    end();
  }

  public boolean isAccepting() {
    return accepting;
  }

  public boolean isFinal() {
    return done != null;
  }

  public long originNanos() {
    return origin;
  }

  /**
   * While accepting, the cutoff and drain end track the live clock; afterwards they are frozen by
   * end.
   */
  private synchronized long cutoff() {
    return accepting ? frame() : cutoff;
  }

  private synchronized long drainEnd() {
    return accepting ? frame() : drainEnd;
  }

  /**
   * Both values are read under one lock, so every reservation at or below through was issued no
   * later than frame at.
   */
  private synchronized Watermark watermark() {
    return new Watermark(
        accepting ? frame() : cutoff,
        nextReservation);
  }

  private synchronized void advanced(long frame) {
    committedFrame = frame;
  }

  /**
   * Called when the mixer acknowledges a packet. The byte charge is returned even if the packet is
   * no longer retained. Raw counts are removed only if converted has not already removed them.
   */
  private synchronized void release(long reservation, long bytesValue) {
    buffered -= bytesValue;
    Packet packet = retained.remove(reservation);
    if (packet != null) {
      Source source = sources.get(packet.key);
      decrement(source.pendingStarts, packet.first);
      decrement(source.pendingEnds, packet.end);
      if (!packet.converted) {
        decrement(source.rawStarts, packet.first);
        decrement(source.rawEnds, packet.end);
      }
    }
  }

  /**
   * The identity check skips packets already released, for example when the mixer acknowledged one
   * during add. This keeps the raw counts from being decremented twice.
   */
  private synchronized void converted(Packet packet) {
    if (retained.get(packet.reservation) == packet && !packet.converted) {
      Source source = sources.get(packet.key);
      decrement(source.rawStarts, packet.first);
      decrement(source.rawEnds, packet.end);
      packet.converted = true;
    }
  }

  /**
   * Frames the mixer reports as late; the first such report marks the recording as partial unless
   * an error is already set.
   */
  private synchronized void lost(String key, long framesValue) {
    late += framesValue;
    dropped += framesValue;
    Source source = sources.get(key);
    if (source != null) source.dropped += framesValue;
    if (error == null) error = "late_or_cutoff_frames_partial_preserved";
  }

  /**
   * Frames lost past the cutoff are counted but set no error.
   */
  private synchronized void cutoffLost(String key, long framesValue) {
    cutoffDropped += framesValue;
    late += framesValue;
    dropped += framesValue;
    Source source = sources.get(key);
    if (source != null) {
      source.dropped += framesValue;
      source.cutoffDropped += framesValue;
    }
  }

  /**
   * Writes the current status, source stats and error into the journal's group metadata.
   */
  private synchronized void metadata() {
    RecordingStatus status =
        decorate(
            journal.statusAtFrame(cutoff(), "recording", error, dropped));
    journal.setGroupMetadata(status.sourceStats, late, error, dropped);
    journal.setGroupDiagnostics(status);
  }

  /**
   * Adds per-source stats, in registration order, and session counters to a journal status. The
   * status object is changed in place and returned.
   */
  private RecordingStatus decorate(RecordingStatus status) {
    Map<String, Object> stats = new LinkedHashMap<>();
    for (Map.Entry<String, Source> item : sources.entrySet()) {
      Map<String, Object> value = new LinkedHashMap<>();
      value.put("frames", item.getValue().frames);
      value.put("droppedFrames", item.getValue().dropped);
      value.put("local", item.getValue().local);
      value.put("cutoffDroppedFrames", item.getValue().cutoffDropped);
      value.put("firstFrame", item.getValue().first);
      stats.put(item.getKey(), value);
    }
    status.localCapture = localCapture.snapshot();
    status.group = true;
    status.sourceStats = stats;
    status.lateFrames = late;
    status.cutoffDroppedFrames = cutoffDropped;
    status.stopRequestedFrames = accepting ? 0 : cutoff;
    // Reports only the drain tail past the cutoff, which end limits to 3,200 frames.
    status.arrivalTailFrames = accepting ? 0 : Math.max(0, drainEnd - cutoff);
    status.checkpointMaxDurationMs = checkpoints.maximumMillis();
    status.queueHighWaterBytes = queueHighWater;
    status.sourceWindowHighWaterFrames = windowHighWater;
    return status;
  }

  /**
   * Throws TimeoutException if finalization does not finish within timeout milliseconds.
   */
  public RecordingStatus awaitFinal(long timeout) throws Exception {
    if (!complete.await(timeout, TimeUnit.MILLISECONDS)) {
      throw new TimeoutException("recording_finalize_timeout");
    }
    return status();
  }

  /**
   * Once finalized, returns the journal's final status; before that, a live status that reads
   * failed when any error is set.
   */
  public synchronized RecordingStatus status() {
    RecordingStatus value =
        done != null
            ? done
            : journal.statusAtFrame(
                cutoff(),
                error == null ? "recording" : "failed",
                error,
                dropped);
    return decorate(value);
  }

  /**
   * Writer loop on the executor thread. It owns the mixer and is the only consumer of the queue.
   */
  private void run(Runnable onComplete) {
    GroupPcmMixer mixer =
        new GroupPcmMixer(
            new GroupPcmMixer.Output() {
              @Override
              public void advanced(long frame) {
                GroupRecordingSession.this.advanced(frame);
              }

              @Override
              public void released(long reservation) {
                // Every packet carries a reservation, so the mixer must acknowledge with a byte
                // count instead.
                throw new IllegalStateException("reservation_required");
              }

              @Override
              public void acknowledged(long reservation, long value) {
                GroupRecordingSession.this.release(reservation, value);
              }

              @Override
              public void block(long start, byte[] local, byte[] remote) throws IOException {
                // The false lane receives the local mix and the true lane the remote mix.
                if (local != null) journal.appendAtFrame(false, local, start);
                if (remote != null) journal.appendAtFrame(true, remote, start);
              }

              @Override
              public void lost(String key, long frames) {
                GroupRecordingSession.this.lost(key, frames);
              }

              @Override
              public void cutoffLost(String key, long frames) {
                GroupRecordingSession.this.cutoffLost(key, frames);
              }
            },
            reorderFrames);
    long lastCheckpoint = 0;
    try {
      while (true) {
        try {
          // After stop, keep draining queued packets before the final flush.
          if (!accepting && queue.isEmpty()) {
            mixer.flush(cutoff(), drainEnd(), true);
            break;
          }
          // A failed background checkpoint stops the loop through the catch clauses below.
          if (checkpoints.failure() != null) throw checkpoints.failure();
          // The 20 ms timeout keeps the loop flushing and checking stop even when no audio
          // arrives.
          Packet packet = queue.poll(20, TimeUnit.MILLISECONDS);
          if (packet != null) {
            mixer.add(
                packet.key,
                packet.local,
                packet.pcm,
                packet.rate,
                packet.channels,
                packet.first,
                packet.bytes,
                packet.reservation,
                packet.arrival);
            converted(packet);
          }
          Watermark limit = watermark();
          // Drains only packets reserved up to the watermark; later ones wait for the next pass so
          // the flush cannot run ahead of them.
          while ((packet = queue.peek()) != null
              && packet.reservation <= limit.through) {
            packet = queue.poll();
            mixer.add(
                packet.key,
                packet.local,
                packet.pcm,
                packet.rate,
                packet.channels,
                packet.first,
                packet.bytes,
                packet.reservation,
                packet.arrival);
            converted(packet);
          }
          mixer.flush(limit.at, false);
          // A checkpoint is taken after every 8,000 frames (half a second) of watermark progress.
          if (limit.at - lastCheckpoint >= 8_000L) {
            metadata();
            checkpoints.submit(journal.groupCheckpoint(limit.at));
            lastCheckpoint = limit.at;
          }
        } catch (InterruptedException ignored) {
          // Restores the interrupt flag before ending the loop.
          Thread.currentThread().interrupt();
          fail("writer_interrupted");
          break;
        } catch (IOException | RuntimeException ignored) {
          fail("writer_io_failed");
          break;
        }
      }
    } finally {
      // Runs on every exit, normal or failed, before any counters are finalized.
      mixer.discardRemaining();
      synchronized (GroupRecordingSession.this) {
        localCapture.settle(cutoff());
        for (Source source : sources.values()) {
          // A required local source that never delivered a sample marks the recording as partial
          // unless another error came first.
          if (source.required
              && source.frames == 0
              && error == null) {
            error = "source_samples_not_observed_partial_preserved";
          }
        }
        // Packets left in the queue after a failed loop are counted as dropped.
        for (Packet packet : queue) {
          long frames = packet.end - packet.first;
          dropped += frames;
          Source source = sources.get(packet.key);
          if (source != null) source.dropped += frames;
        }
      }
      try {
        checkpoints.closeAndJoin();
      } catch (IOException ignored) {
        fail("checkpoint_io_failed");
      }
      metadata();
      // Finishes at the drain end. If the journal cannot finish, a failed status is built instead
      // so done is never left null.
      try {
        done =
            journal.finishAtFrame(
                drainEnd(),
                error,
                dropped);
      } catch (IOException | RuntimeException ignored) {
        // Fall back to a failed status when finishing the journal fails.
        fail("finalize_failed");
        done =
            journal.statusAtFrame(
                drainEnd(),
                "failed",
                error,
                dropped);
      }
      // Releases the buffered packets and budget once nothing will read them.
      synchronized (GroupRecordingSession.this) {
        queue.clear();
        retained.clear();
        buffered = 0;
      }
      // The latch is released before the callback, so awaitFinal returns even if onComplete
      // throws.
      complete.countDown();
      try {
        onComplete.run();
      } catch (RuntimeException ignored) {
        // Completion callback failures are ignored.
      }
    }
  }

  /**
   * Per-source admission state. The four maps are multisets of start and end frames: pending for
   * packets not yet acknowledged, raw for packets not yet handed to the mixer. Their first and
   * last keys give the span checked in offer.
   */
  public static final class Source {
    final boolean local;
    final TreeMap<Long, Integer> pendingStarts = new TreeMap<>();
    final TreeMap<Long, Integer> pendingEnds = new TreeMap<>();
    final TreeMap<Long, Integer> rawStarts = new TreeMap<>();
    final TreeMap<Long, Integer> rawEnds = new TreeMap<>();
    boolean enabled;
    boolean required;
    long first = -1;
    long frames;
    long dropped;
    long cutoffDropped;
    /**
     * Arrival clock state: rate, base frame and cumulative sample count of the current contiguous
     * run, and that run's end frame.
     */
    int arrivalRate;
    long arrivalBase;
    long arrivalInputs;
    long arrivalEnd;
    int timingMode;

    public Source(boolean local) {
      this.local = local;
    }
  }

  /**
   * Adds one occurrence of frame to the multiset.
   */
  private static void increment(TreeMap<Long, Integer> counts, long frame) {
    Integer count = counts.get(frame);
    counts.put(frame, count == null ? 1 : count + 1);
  }

  /**
   * Removes one occurrence; the key disappears at zero, and absent frames are ignored.
   */
  private static void decrement(TreeMap<Long, Integer> counts, long frame) {
    Integer count = counts.get(frame);
    if (count == null) return;
    if (count == 1) counts.remove(frame);
    else counts.put(frame, count - 1);
  }
}
