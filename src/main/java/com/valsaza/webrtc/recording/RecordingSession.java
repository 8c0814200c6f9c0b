/*
 * Buffers 16-bit PCM frames from callers in a bounded queue, and one background writer task
 * appends them to a PcmJournal, checkpointing it about every 500 ms. offer() admits a frame only
 * within limits on bytes, audio duration and queue slots; a refused frame adds to the dropped
 * count and fails the session. fail() and requestStop() close admission. The writer then drains
 * what is left, finalizes the journal, opens the completion latch and runs onFinished.
 * awaitFinal() waits on that latch, and status() returns the final status once it is set, or
 * otherwise a live status built from the journal.
 */
package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

final class RecordingSession {
  /**
   * These two limits apply to all queued packets together: 4 MiB of PCM and 5 s of summed packet
   * duration.
   */
  private static final long MAX_BUFFER_BYTES = 4L * 1024 * 1024;
  private static final long MAX_BUFFER_NANOS = 5_000_000_000L;
  public interface Clock { long nanoTime(); }
  public static final class Packet {
    /**
     * time is the first-sample timestamp passed to offer(), and durationNanos is the packet length
     * rounded up to whole nanoseconds.
     */
    final boolean remote; final byte[] pcm; final int rate, channels; final long time, durationNanos;
    public Packet(boolean remote, byte[] pcm, int rate, int channels, long time, long durationNanos) { this.remote = remote; this.pcm = pcm; this.rate = rate; this.channels = channels; this.time = time; this.durationNanos = durationNanos; }
  }
  private final PcmJournal journal;
  private final Clock clock;
  private final ArrayBlockingQueue<Packet> queue;
  private final CountDownLatch completed = new CountDownLatch(1);
  /**
   * accepting goes from true to false only in endAdmission(). localEverRequired stays true once
   * local audio has been enabled while the session was accepting.
   */
  private volatile boolean accepting = true, localEnabled = true, localEverRequired;
  private volatile String error;
  private volatile RecordingStatus finalStatus;
  /**
   * dropped is counted in 16 kHz frames (see offer()), and stoppedAt stays 0 until admission ends.
   */
  private volatile long dropped, stoppedAt;
  /**
   * Guarded by this object's monitor: offer() adds to these totals and release() subtracts from
   * them.
   */
  private long bufferedBytes, bufferedNanos;
  public RecordingSession(PcmJournal journal, Clock clock, int capacity, Executor executor, Runnable onFinished) {
    this.journal = journal;
    this.clock = clock;
    queue = new ArrayBlockingQueue<>(capacity);
    // The writer starts from the constructor, so the executor must actually run it, or nothing is
    // written and awaitFinal() never completes.
    executor.execute(() -> run(onFinished));
  }
  /**
   * While accepting, the cutoff is the current time; after a stop it stays at stoppedAt, so
   * checkpoints and live status never pass the stop point.
   */
  private synchronized long checkpointCutoff() { return accepting ? clock.nanoTime() : stoppedAt; }
  /**
   * Records the stop time before admission closes, so that once this method returns
   * offer() refuses every later frame.
   */
  private void endAdmission() {
    if (accepting) { stoppedAt = clock.nanoTime(); accepting = false; }
  }
  /**
   * Called in a finally after each append, so a failed append still frees its share of the buffer
   * budget.
   */
  private synchronized void release(Packet p) {
    bufferedBytes -= p.pcm.length;
    bufferedNanos -= p.durationNanos;
  }
  private void run(Runnable onFinished) {
    long lastCheckpoint = clock.nanoTime();
    try {
      // The loop keeps running after a stop until the queue is empty. The 100 ms poll timeout
      // makes it recheck accepting even when no packets arrive.
      while (accepting || !queue.isEmpty()) {
        Packet p = queue.poll(100, TimeUnit.MILLISECONDS);
        if (p != null) {
          try {
            journal.append(p.remote, p.pcm, p.rate, p.channels, p.time);
          } finally {
            release(p);
          }
        }
        long now = clock.nanoTime();
        if (now - lastCheckpoint >= 500_000_000L) { journal.checkpoint(checkpointCutoff()); lastCheckpoint = now; }
      }
    } catch (InterruptedException e) { Thread.currentThread().interrupt(); fail("writer_interrupted");
    } catch (IOException | RuntimeException e) { fail("writer_io_failed"); }
    finally {
      // If local audio was ever enabled but the journal holds no local frames, the session ends as
      // failed. This applies only when there is no earlier error, since fail() keeps the first
      // error.
      if (error == null && localEverRequired && journal.status(stoppedAt, "recording", null, dropped).localFrames == 0) fail("local_samples_not_observed_partial_preserved");
      // A stoppedAt of 0 means no stop time was recorded, so the current clock is used as the end.
      try { finalStatus = journal.finish(stoppedAt == 0 ? clock.nanoTime() : stoppedAt, error, dropped); }
      catch (IOException | RuntimeException e) { fail("finalize_failed"); finalStatus = journal.status(stoppedAt, "failed", error, dropped); }
      // Leftover packets can remain if the loop exited through an exception, so the queue is
      // cleared and the totals reset under the monitor.
      synchronized (this) { queue.clear(); bufferedBytes = 0; bufferedNanos = 0; }
      // finalStatus is assigned before the countdown, so awaitFinal() always sees it once the
      // latch opens.
      completed.countDown();
      // Runtime exceptions from the callback are swallowed, so the writer task still ends
      // normally.
      try { onFinished.run(); } catch (RuntimeException ignored) {}
    }
  }
  public RecordingStatus awaitFinal(long timeoutMs) throws InterruptedException, TimeoutException {
    if (!completed.await(timeoutMs, TimeUnit.MILLISECONDS)) throw new TimeoutException("recording_finalize_timeout");
    return finalStatus;
  }
  /**
   * The first error wins, and calls after finalization do nothing.
   */
  public synchronized void fail(String value) {
    if (finalStatus != null) return;
    if (error == null) error = value;
    endAdmission();
  }
  public boolean isAccepting() { return accepting; }
  public boolean isFinal() { return finalStatus != null; }
  /**
   * Returns true both when the frame is queued and when a local frame is skipped because local
   * audio is disabled; false means the frame was refused.
   */
  public synchronized boolean offer(boolean remote, byte[] pcm, int rate, int channels, long firstSampleNanos) {
    if (!accepting) return false;
    if (!remote && !localEnabled) return true;
    if (!PcmJournal.validPcm(pcm, rate, channels)) { fail("unsupported_pcm"); return false; }
    long frames = pcm.length / (channels * 2);
    // Rounds up. For example, 960 bytes of mono audio at 48000 Hz is 480 frames, giving (480e9 +
    // 47999) / 48000 = 10,000,000 ns.
    long duration = (frames * 1_000_000_000L + rate - 1) / rate;
    if (bufferedBytes + pcm.length > MAX_BUFFER_BYTES || bufferedNanos + duration > MAX_BUFFER_NANOS
        || queue.remainingCapacity() == 0) {
      // Dropped audio is converted to 16 kHz frames, rounded to the nearest, with a minimum of 1.
      // For example, 480 frames at 48000 Hz gives (7,680,000 + 24,000) / 48000 = 160.
      dropped += Math.max(1, (frames * 16_000 + rate / 2L) / rate);
      fail("queue_overflow");
      return false;
    }
    // The PCM is copied, so the caller may reuse its buffer after offer() returns.
    Packet p = new Packet(remote, Arrays.copyOf(pcm, pcm.length), rate, channels, firstSampleNanos, duration);
    bufferedBytes += pcm.length;
    bufferedNanos += duration;
    // Capacity was checked above under this same monitor, and only offer() adds to the queue, so
    // add() always has room here.
    queue.add(p);
    return true;
  }
  /** Requires the exact session identity before stopping. */
  public synchronized void requestStop(String requestedSessionID) {
    // A mismatched id throws and leaves the session running.
    if (!journal.id.equals(requestedSessionID)) throw new IllegalArgumentException("session_mismatch");
    endAdmission();
  }
  public synchronized void setLocalEnabled(boolean enabled) {
    // Once admission has closed, changes to local enabling are ignored.
    if (!accepting) return;
    localEnabled = enabled;
    localEverRequired |= enabled;
  }
  /**
   * finalStatus is read once into a local variable, so a finalization running at the same time
   * cannot change the answer halfway through.
   */
  public RecordingStatus status() { RecordingStatus f = finalStatus; if (f != null) return f; return journal.status(checkpointCutoff(), error == null ? "recording" : "failed", error, dropped); }
}
