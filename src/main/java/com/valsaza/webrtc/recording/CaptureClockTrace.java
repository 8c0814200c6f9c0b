/*
 * Keeps, only when tracing is on, a bounded log of capture-gate edges and the capture samples
 * around them, plus a small ring of clock faults for each fault kind, and renders both as JSON.
 * sample() first passes each capture to observeFaults, which tracks continuity across consecutive
 * enabled captures of one epoch. Disabled captures go into a three-slot tail ring that gate()
 * copies into the event log ahead of the gate row when the gate turns on; after such a call, up to
 * six enabled captures are logged. The public methods are synchronized and share all counters;
 * without tracing every array stays null and each method returns at once.
 */
package com.valsaza.webrtc.recording;

import java.util.Arrays;

/** A fixed-size trace used to pair gate edges with capture samples. */
final class CaptureClockTrace {
  private static final int GATE = 0;
  private static final int ENABLED_SAMPLE = 1;
  private static final int DISABLED_TAIL = 2;
  /**
   * WIDTH matches the seventeen names in COLUMNS; each row takes WIDTH consecutive longs in events
   * and disabledTail.
   */
  private static final int WIDTH = 17;
  /**
   * Once CAPACITY rows are stored, later rows are dropped and only counted in overflow.
   */
  private static final int CAPACITY = 64;
  private static final int SAMPLE_LIMIT = 6;
  private static final int TAIL_CAPACITY = 3;
  private static final String COLUMNS =
      "\"columns\":[\"event\",\"previousEnabled\",\"enabled\","
          + "\"requestedNanos\",\"appliedNanos\",\"captureEpoch\",\"firstReadFrame\","
          + "\"frames\",\"sampleRate\",\"hardwarePosition\",\"hardwareNanos\","
          + "\"receiptNanos\",\"mappedFirstNanos\","
          + "\"startBeforeNanos\",\"startAfterNanos\",\"threadStartNanos\","
          + "\"readBytes\"]";
  /**
   * FAULT_WIDTH matches the twenty-one names in FAULT_COLUMNS; column 0 holds the fault kind.
   */
  private static final int FAULT_WIDTH = 21;
  /**
   * Each fault kind keeps at most its three newest records, overwriting the oldest in a ring.
   */
  private static final int FAULT_LIMIT = 3;
  private static final int UNKNOWN_RUN = 0;
  private static final int RECEIPT_GAP = 1;
  private static final int BUFFERED_FALLBACK = 2;
  // Gap between receipts of consecutive enabled captures that is recorded as a fault.
  private static final long RECEIPT_GAP_NANOS = 20_000_000L;
  // Fault kinds: UNKNOWN_RUN, RECEIPT_GAP and BUFFERED_FALLBACK.
  private static final int FAULT_KINDS = 3;
  private static final String FAULT_COLUMNS =
      "\"faultColumns\":[\"fault\",\"captureEpoch\",\"firstReadFrame\","
          + "\"frames\",\"sampleRate\",\"hardwarePosition\",\"hardwareNanos\","
          + "\"receiptNanos\",\"mappedFirstNanos\","
          + "\"previousEpoch\",\"previousReadFrame\",\"previousReceiptNanos\","
          + "\"newestReceiptNanos\",\"waitThresholdNanos\",\"forced\","
          + "\"pendingPackets\",\"pendingBytes\","
          // [17..20] stay -1 when not captured.
          + "\"startBeforeNanos\",\"startAfterNanos\",\"threadStartNanos\","
          + "\"readBytes\"]";
  private final boolean tracing;
  private final long[] events;
  private final long[] disabledTail;
  private final long[] faults;
  private final int[] faultCounts;
  private final int[] faultNext;
  /**
   * Counts, per kind, records overwritten after that kind's ring filled; the count stops at
   * Long.MAX_VALUE.
   */
  private final long[] faultReplaced;
  /**
   * Global order number for each fault slot; 0 marks a slot never used, which snapshotJson relies
   * on to skip it.
   */
  private final long[] faultSequences;
  private int count;
  private long faultSequence;
  private long overflow;
  /**
   * Set to SAMPLE_LIMIT by an enabling gate call and decremented per logged enabled capture.
   */
  private int samplesRemaining;
  private int tailCount;
  private int tailNext;
  private boolean unknownRun;
  /**
   * previousEnabled and the three previous fields describe the last enabled capture since
   * continuity was last reset.
   */
  private boolean previousEnabled;
  private long previousEpoch;
  private long previousReadFrame;
  private long previousReceipt;
  /**
   * Number of filled fault slots over all kinds, so at most FAULT_KINDS times FAULT_LIMIT, nine.
   */
  private int faultCount;

  private static final String DISABLED_JSON =
      "{\"version\":1,\"enabled\":false,"
          + COLUMNS
          + ",\"events\":[],\"overflow\":0}";

  public CaptureClockTrace(boolean tracing) {
    this.tracing = tracing;
    events = tracing ? new long[CAPACITY * WIDTH] : null;
    disabledTail = tracing ? new long[TAIL_CAPACITY * WIDTH] : null;
    faults = tracing ? new long[FAULT_KINDS * FAULT_LIMIT * FAULT_WIDTH] : null;
    faultCounts = tracing ? new int[FAULT_KINDS] : null;
    faultNext = tracing ? new int[FAULT_KINDS] : null;
    faultReplaced = tracing ? new long[FAULT_KINDS] : null;
    faultSequences = tracing ? new long[FAULT_KINDS * FAULT_LIMIT] : null;
  }

  private void observeFaults(
      boolean enabled,
      long epoch,
      long position,
      int frames,
      int rate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt,
      long mappedFirst,
      long startBeforeNanos,
      long startAfterNanos,
      long threadStartNanos,
      int readBytes) {
    if (!enabled) {
      resetFaultContinuity();
      return;
    }

    // Contiguous only when the last capture was enabled, in the same epoch, and no disabled
    // capture or gate edge reset continuity in between.
    boolean contiguous = previousEnabled && previousEpoch == epoch;
    boolean unknown = mappedFirst == CaptureSampleClock.UNKNOWN;
    // Only the first unmapped capture of a contiguous run is recorded.
    if (unknown && (!unknownRun || !contiguous)) {
      int start = reserveFault(UNKNOWN_RUN);
      if (start >= 0) {
        writeFaultSample(
            start,
            epoch,
            position,
            frames,
            rate,
            hardwarePosition,
            hardwareNanos,
            receipt,
            CaptureSampleClock.UNKNOWN,
            startBeforeNanos,
            startAfterNanos,
            threadStartNanos,
            readBytes);
      }
    }

    // Example: previous receipt 100_000_000 ns and this receipt 125_000_000 ns give a 25 ms gap,
    // over the 20 ms limit, so a RECEIPT_GAP record is written; a receipt that is equal or earlier
    // is never a gap.
    if (contiguous
        && previousEpoch > 0
        && previousReceipt > 0
        && receipt > previousReceipt
        && receipt - previousReceipt > RECEIPT_GAP_NANOS) {
      int start = reserveFault(RECEIPT_GAP);
      if (start >= 0) {
        writeFaultSample(
            start,
            epoch,
            position,
            frames,
            rate,
            hardwarePosition,
            hardwareNanos,
            receipt,
            mappedFirst,
            startBeforeNanos,
            startAfterNanos,
            threadStartNanos,
            readBytes);
      }
    }

    // Updated only after both checks, so writeFaultSample still sees the prior capture when
    // filling columns 9 to 11.
    previousEnabled = true;
    previousEpoch = epoch;
    previousReadFrame = position;
    previousReceipt = receipt;
    // A mapped capture clears the run, so a later unmapped capture in the same epoch is recorded
    // again.
    unknownRun = unknown;
  }

  /** Claims the next ring slot for the fault kind and returns its start index. */
  private int reserveFault(int fault) {
    // Example: for RECEIPT_GAP (1) with faultNext at 2, the slot is 1*3+2 = 5, its row starts at
    // 5*21 = 105, and faultNext wraps to 0; once three records exist, each new one overwrites the
    // oldest and bumps faultReplaced instead of faultCount.
    int replacement = faultNext[fault];
    int index = fault * FAULT_LIMIT + replacement;
    faultNext[fault] = (replacement + 1) % FAULT_LIMIT;
    if (faultCounts[fault] < FAULT_LIMIT) {
      faultCounts[fault]++;
      faultCount++;
    } else if (faultReplaced[fault] != Long.MAX_VALUE) {
      faultReplaced[fault]++;
    }
    faultSequences[index] = ++faultSequence;
    int base = index * FAULT_WIDTH;
    // Every column starts as UNKNOWN, so columns a caller does not write read -1 in the output.
    for (int i = 0; i < FAULT_WIDTH; i++) {
      faults[base + i] = CaptureSampleClock.UNKNOWN;
    }
    faults[base] = fault;
    return base;
  }

  private void resetFaultContinuity() {
    previousEnabled = false;
    unknownRun = false;
  }

  private void writeFaultSample(
      int base,
      long epoch,
      long position,
      int frames,
      int rate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt,
      long mappedFirst,
      long startBeforeNanos,
      long startAfterNanos,
      long threadStartNanos,
      int readBytes) {
    faults[base + 1] = epoch;
    faults[base + 2] = position;
    faults[base + 3] = frames;
    faults[base + 4] = rate;
    faults[base + 5] = hardwarePosition;
    faults[base + 6] = hardwareNanos;
    faults[base + 7] = receipt;
    faults[base + 8] = mappedFirst;
    // Filled only while the previous capture was enabled; otherwise they keep the UNKNOWN set by
    // reserveFault.
    if (previousEnabled) {
      faults[base + 9] = previousEpoch;
      faults[base + 10] = previousReadFrame;
      faults[base + 11] = previousReceipt;
    }
    faults[base + 17] = startBeforeNanos;
    faults[base + 18] = startAfterNanos;
    faults[base + 19] = threadStartNanos;
    faults[base + 20] = readBytes;
  }

  /**
   * Returns the start index of the next free event row, or -1 when the log is full, counting the
   * loss in a saturating overflow.
   */
  private int reserve() {
    if (count == CAPACITY) {
      if (overflow != Long.MAX_VALUE) overflow++;
      return -1;
    }
    return count++ * WIDTH;
  }

  private static void writeSample(
      long[] samples,
      int start,
      int kind,
      boolean enabled,
      long epoch,
      long position,
      int frames,
      int rate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt,
      long mappedFirst,
      long startBeforeNanos,
      long startAfterNanos,
      long threadStartNanos,
      int readBytes) {
    samples[start] = kind;
    // Gate-only columns 1, 3 and 4 stay -1 in samples.
    samples[start + 1] = -1;
    // Column 2 holds the enabled flag as 1 or 0, as in gate rows.
    samples[start + 2] = enabled ? 1 : 0;
    samples[start + 3] = -1;
    samples[start + 4] = -1;
    samples[start + 5] = epoch;
    samples[start + 6] = position;
    samples[start + 7] = frames;
    samples[start + 8] = rate;
    samples[start + 9] = hardwarePosition;
    samples[start + 10] = hardwareNanos;
    samples[start + 11] = receipt;
    samples[start + 12] = mappedFirst;
    samples[start + 13] = startBeforeNanos;
    samples[start + 14] = startAfterNanos;
    samples[start + 15] = threadStartNanos;
    samples[start + 16] = readBytes;
  }

  public synchronized void fallback(
      long epoch,
      long position,
      int frames,
      int rate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt,
      long newestReceipt,
      long threshold,
      boolean forced,
      int pendingPackets,
      int pendingBytes) {
    if (!tracing) return;
    // Fallback records do not read or change the continuity state used by observeFaults.
    int start = reserveFault(BUFFERED_FALLBACK);
    if (start < 0) return;
    // A fallback has no mapped time.
    // [9..11] are the previous-segment reference; none exists for fallback.
    writeFaultSample(
        start,
        epoch,
        position,
        frames,
        rate,
        hardwarePosition,
        hardwareNanos,
        receipt,
        CaptureSampleClock.UNKNOWN,
        CaptureSampleClock.UNKNOWN,
        CaptureSampleClock.UNKNOWN,
        CaptureSampleClock.UNKNOWN,
        -1);
    // writeFaultSample may have copied the last enabled capture here, so these columns are cleared
    // again.
    faults[start + 9] = CaptureSampleClock.UNKNOWN;
    faults[start + 10] = CaptureSampleClock.UNKNOWN;
    faults[start + 11] = CaptureSampleClock.UNKNOWN;
    // Carry the stall context in columns that a buffered fallback would
    // otherwise leave empty.
    faults[start + 12] = newestReceipt;
    faults[start + 13] = threshold;
    faults[start + 14] = forced ? 1 : 0;
    faults[start + 15] = pendingPackets;
    faults[start + 16] = pendingBytes;
  }

  public synchronized void gate(boolean previous, boolean next, long requested, long applied) {
    if (!tracing) return;
    // Gate edges break fault continuity.
    if (!previous || !next) resetFaultContinuity();
    if (next) {
      // Oldest tail slot: with tailNext 1 and tailCount 3, (1 - 3 + 3) % 3 = 1, so slots 1, 2, 0
      // are copied oldest first; rows that do not fit are counted as overflow.
      int oldest = (tailNext - tailCount + TAIL_CAPACITY) % TAIL_CAPACITY;
      for (int i = 0; i < tailCount; i++) {
        int target = reserve();
        if (target >= 0) {
          System.arraycopy(
              disabledTail, ((oldest + i) % TAIL_CAPACITY) * WIDTH, events, target, WIDTH);
        }
      }
      // Clearing the tail makes the next disabled period start with an empty ring.
      Arrays.fill(disabledTail, 0L);
      tailCount = 0;
      tailNext = 0;
    }
    int start = reserve();
    if (start >= 0) {
      // Gate rows carry only columns 0 to 4; the rest read -1.
      for (int i = 0; i < WIDTH; i++) events[start + i] = -1;
      events[start] = GATE;
      events[start + 1] = previous ? 1 : 0;
      events[start + 2] = next ? 1 : 0;
      events[start + 3] = requested;
      events[start + 4] = applied;
    }
    // A disabling edge sets zero, so no enabled capture is logged until the next enabling call.
    samplesRemaining = next ? SAMPLE_LIMIT : 0;
  }

  public synchronized void sample(
      boolean enabled,
      long epoch,
      long position,
      int frames,
      int rate,
      long hardwarePosition,
      long hardwareNanos,
      long receipt,
      long mappedFirst,
      long startBeforeNanos,
      long startAfterNanos,
      long threadStartNanos,
      int readBytes) {
    if (!tracing) return;
    observeFaults(
        enabled,
        epoch,
        position,
        frames,
        rate,
        hardwarePosition,
        hardwareNanos,
        receipt,
        mappedFirst,
        startBeforeNanos,
        startAfterNanos,
        threadStartNanos,
        readBytes);
    // Disabled captures never enter events directly; the ring overwrites its oldest slot so only
    // the last three remain.
    if (!enabled) {
      // Keep disabled-path overhead O(1). Only the last few disabled captures are kept.
      writeSample(
          disabledTail,
          tailNext * WIDTH,
          DISABLED_TAIL,
          false,
          epoch,
          position,
          frames,
          rate,
          hardwarePosition,
          hardwareNanos,
          receipt,
          mappedFirst,
          startBeforeNanos,
          startAfterNanos,
          threadStartNanos,
          readBytes);
      tailNext = (tailNext + 1) % TAIL_CAPACITY;
      if (tailCount < TAIL_CAPACITY) tailCount++;
      return;
    }
    // Enabled captures past the limit are not logged, though observeFaults has already checked
    // them for faults.
    if (samplesRemaining == 0) return;
    samplesRemaining--;
    int start = reserve();
    if (start < 0) return;
    writeSample(
        events,
        start,
        ENABLED_SAMPLE,
        true,
        epoch,
        position,
        frames,
        rate,
        hardwarePosition,
        hardwareNanos,
        receipt,
        mappedFirst,
        startBeforeNanos,
        startAfterNanos,
        threadStartNanos,
        readBytes);
  }

  public synchronized String snapshotJson() {
    if (!tracing) return DISABLED_JSON;
    // Capacity is only a size estimate per row; StringBuilder grows if it is exceeded.
    StringBuilder json = new StringBuilder(count * 192 + 512 + faultCount * 256);
    json.append("{\"version\":1,\"enabled\":true,");
    // With no faults, the faults and faultReplaced keys are left out of the output.
    if (faultCount > 0) {
      json.append(FAULT_COLUMNS).append(",\"faults\":[");
      long previousFaultSequence = 0;
      // Emit faults in the order they were recorded.
      for (int record = 0; record < faultCount; record++) {
        int selected = -1;
        long selectedSequence = Long.MAX_VALUE;
        /**
         * Each pass picks the smallest sequence above the last one emitted; unused slots hold 0
         * and are never picked, and faultCount equals the number of used slots, so each pass finds
         * one.
         */
        for (int i = 0; i < faultSequences.length; i++) {
          long sequence = faultSequences[i];
          if (sequence > previousFaultSequence && sequence < selectedSequence) {
            selected = i;
            selectedSequence = sequence;
          }
        }
        if (record > 0) json.append(',');
        json.append('[');
        int faultBase = selected * FAULT_WIDTH;
        for (int i = 0; i < FAULT_WIDTH; i++) {
          if (i > 0) json.append(',');
          json.append(faults[faultBase + i]);
        }
        json.append(']');
        previousFaultSequence = selectedSequence;
      }
      // The three counts follow the kind order UNKNOWN_RUN, RECEIPT_GAP, BUFFERED_FALLBACK.
      json.append("],\"faultReplaced\":[")
          .append(faultReplaced[UNKNOWN_RUN])
          .append(',')
          .append(faultReplaced[RECEIPT_GAP])
          .append(',')
          .append(faultReplaced[BUFFERED_FALLBACK])
          .append("],");
    }
    json.append(COLUMNS).append(",\"events\":[");
    for (int event = 0; event < count; event++) {
      if (event > 0) json.append(',');
      json.append('[');
      int base = event * WIDTH;
      for (int i = 0; i < WIDTH; i++) {
        if (i > 0) json.append(',');
        json.append(events[base + i]);
      }
      json.append(']');
    }
    // Overflow counts event rows dropped because the log was full, including flushed tail rows.
    json.append("],\"overflow\":").append(overflow).append('}');
    return json.toString();
  }
}
