package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.concurrent.Executor;

/**
 * Bounded one-slot coordinator for group checkpoints.
 *
 * <p>This class accepts only a preassembled, size-capped snapshot, which a separate worker
 * publishes. The single-slot replacement is drop-oldest, so queued work is newest-state bounded
 * rather than unbounded.
 */
class GroupCheckpointWriter {
  static final int MAX_SNAPSHOT_BYTES = 272 * 1024;
  /**
   * Five times the per-snapshot cap, about 1.33 MiB.
   */
  static final int RESERVED_BYTES = 5 * MAX_SNAPSHOT_BYTES;

  public interface Snapshot {
    int bytes();

    /** Executed only by the writer thread. */
    void publish() throws IOException;
  }

  private final Executor executor;
  private Snapshot pending;
  private boolean running;
  private boolean closed;
  private IOException failure;
  private long maximumNanos;

  public GroupCheckpointWriter() {
    this(runnable -> new Thread(runnable, "group-checkpoint").start());
  }

  public GroupCheckpointWriter(Executor executor) {
    this.executor = executor;
  }

  public synchronized void submit(Snapshot snapshot) throws IOException {
    if (closed) throw new IOException("checkpoint_closed");
    if (snapshot.bytes() > MAX_SNAPSHOT_BYTES) throw new IOException("checkpoint_snapshot_limit");
    // A publish failure is sticky; every later submit rethrows the same exception.
    if (failure != null) throw failure;
    // Drop-oldest: a snapshot not yet taken by the worker is replaced.
    pending = snapshot;
    // While a worker runs it will pick up the replaced pending snapshot, so no second task is
    // started.
    if (running) return;
    running = true;
    try {
      executor.execute(this::run);
    } catch (RuntimeException e) {
      running = false;
      pending = null;
      failure = new IOException("checkpoint_executor_failed", e);
      notifyAll();
      throw failure;
    }
  }

  public synchronized IOException failure() {
    return failure;
  }

  public synchronized long maximumMillis() {
    return maximumNanos / 1_000_000L;
  }

  public synchronized void closeAndJoin() throws IOException {
    closed = true;
    // Discards queued work; closing waits only for the publish already in progress.
    pending = null;
    boolean interrupted = false;
    while (running) {
      try {
        wait();
      } catch (InterruptedException e) {
        interrupted = true;
      }
    }
    if (interrupted) Thread.currentThread().interrupt();
    if (failure != null) throw failure;
  }

  /**
   * Drains pending until it is empty. running is cleared under the same lock that submit checks,
   * so a snapshot is never left without a worker.
   */
  private void run() {
    while (true) {
      Snapshot snapshot;
      synchronized (this) {
        snapshot = pending;
        pending = null;
        if (snapshot == null) {
          running = false;
          notifyAll();
          return;
        }
      }
      long startedNanos = System.nanoTime();
      try {
        snapshot.publish();
      } catch (IOException | RuntimeException e) {
        synchronized (this) {
          // A failed publish voids any newer queued state; later submissions fail.
          failure = new IOException("checkpoint_io_failed", e);
          pending = null;
        }
      } finally {
        synchronized (this) {
          // Records the longest publish time, including failed publishes.
          maximumNanos = Math.max(maximumNanos, System.nanoTime() - startedNanos);
        }
      }
    }
  }
}
