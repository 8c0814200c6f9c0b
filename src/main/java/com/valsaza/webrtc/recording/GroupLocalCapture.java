/*
 * Holds copies of local 16-bit PCM capture packets in a bounded queue until a Host is bound and
 * the gate is open, then hands them over in arrival order, trimmed so that no samples from before
 * the gate time reach the host. offer validates and queues each packet, bind sets the owner or
 * changes the gate, and the private flush works out each packet's first-sample time, cuts the
 * frames that come before max(origin, gateNanos) and delivers the rest. A packet whose capture
 * timestamp cannot be resolved yet is held for up to WAIT_NANOS, after which its start is
 * estimated from its receipt time. Every public method synchronizes on the instance, so the queue,
 * byte count and gate fields are changed only under that lock; close and fail both leave the
 * capture closed for good.
 */
package com.valsaza.webrtc.recording;

import java.util.ArrayDeque;
import java.util.Arrays;

/** Bounded admission of local capture packets before they are handed to the host. */
final class GroupLocalCapture {
    /** Upper bound on copied local PCM bytes held while pending. */
    static final int MAX_BYTES = 131072;

    /**
     * Second limit beside MAX_BYTES; an offer that would exceed either one first tries to flush to
     * make room, and otherwise fails the capture.
     */
    private static final int MAX_PACKETS = 32;
    /**
     * 80 ms: the longest a packet with an unresolved timestamp waits before flush estimates its
     * start from its receipt time, measured from the head packet's receipt to the newest receipt
     * known.
     */
    private static final long WAIT_NANOS = 80_000_000L;

    /** Receives the trimmed packets and gate decisions once bound. */
    public interface Host {
        /**
         * Receives one trimmed packet. A false return stops the flush and drops the pending packets.
         */
        boolean pcm(byte[] pcm, int sampleRate, int channels, long sampleEndNanos);
        /** Called once for every packet removed from the pending queue. */
        void callback(long receiptNanos);
        /** Receives the admission time on the first bind. */
        void admitted(long enqueuedNanos);
        /**
         * Receives the gate state on the first bind and on every later bind, including binds that
         * leave the state unchanged.
         */
        void enabled(boolean active, long observedNanos);
        /**
         * Signals that a delivered packet's start time was estimated from its receipt time instead
         * of a resolved capture timestamp.
         */
        void uncertain();

        /**
         * Like pcm, but also carries the gate boundary when the packet was trimmed exactly at it.
         * The default ignores the boundary.
         */
        default boolean pcmWithBoundary(
            byte[] pcm,
            int sampleRate,
            int channels,
            long sampleEndNanos,
            SampleBoundary boundary
        ) {
            return pcm(pcm, sampleRate, channels, sampleEndNanos);
        }
    }

    /**
     * Notified with a reason code when the capture fails; fail closes the capture and offer
     * returns early once closed, so this fires at most once per instance.
     */
    public interface Failure {
        void fail(String reason);
    }

    /** A read-once boundary for the one sample block it names. */
    public static final class SampleBoundary {
        private final byte[] pcm;
        private final int rate;
        private final int channels;
        private final long endNanos;
        private final long gateNanos;
        /**
         * Set by the first successful match, so every later call returns false.
         */
        private boolean consumed;

        private SampleBoundary(
            byte[] pcm,
            int rate,
            int channels,
            long endNanos,
            long gateNanos
        ) {
            this.pcm = pcm;
            this.rate = rate;
            this.channels = channels;
            this.endNanos = endNanos;
            this.gateNanos = gateNanos;
        }

        /**
         * Returns true only once, for the first caller whose arguments all equal the values stored
         * at creation; synchronization keeps two concurrent callers from both getting true.
         */
        public synchronized boolean consumeIfMatches(
            byte[] pcm,
            int rate,
            int channels,
            long endNanos,
            long gateNanos
        ) {
            // The PCM array is compared by reference, so only the exact array that flush handed to
            // the host matches, not an equal copy.
            if (consumed || this.pcm != pcm) return false;
            if (
                this.rate != rate
                    || this.channels != channels
                    || this.endNanos != endNanos
                    || this.gateNanos != gateNanos
            ) {
                return false;
            }
            consumed = true;
            return true;
        }
    }

    /**
     * Passed to Host.admitted on the first bind only.
     */
    private final long admittedNanos;
    private final Failure failure;
    private final ArrayDeque<Packet> pending = new ArrayDeque<>();
    private final CaptureSampleClock clock = new CaptureSampleClock();
    private final RecordingSession.Clock diagnosticClock;
    private final CaptureClockTrace trace;
    private final boolean diagnostics;
    /**
     * Null until the first bind and again after close; flush delivers nothing while it is null.
     */
    private Host host;
    /**
     * Set once, from earliestNanos on the first bind; together with gateNanos it forms the trim
     * edge max(origin, gateNanos).
     */
    private long origin;
    /**
     * Moved to the observed time on each disabled-to-enabled change, so audio captured while the
     * gate was closed is trimmed away.
     */
    private long gateNanos;
    private boolean enabled;
    private boolean closed;
    /**
     * Sum of the pcm lengths in pending, kept in step by offer, flush and clear.
     */
    private int bytes;

    public GroupLocalCapture(long admittedNanos, boolean enabled, Failure failure) {
        this(admittedNanos, enabled, failure, false);
    }

    public GroupLocalCapture(long admittedNanos, boolean enabled, Failure failure, boolean diagnostics) {
        // Uses System.nanoTime as the clock for diagnostic gate timestamps.
        this(admittedNanos, enabled, failure, diagnostics, System::nanoTime);
    }

    public GroupLocalCapture(
        long admittedNanos,
        boolean enabled,
        Failure failure,
        boolean diagnostics,
        RecordingSession.Clock diagnosticClock
    ) {
        this.diagnosticClock = diagnosticClock;
        this.diagnostics = diagnostics;
        trace = new CaptureClockTrace(diagnostics);
        this.admittedNanos = admittedNanos;
        this.enabled = enabled;
        this.failure = failure;
    }

    public synchronized void bind(
        Host host,
        long earliestNanos,
        boolean enabled,
        long observedNanos
    ) {
        // A closed capture cannot be bound again; close and fail both set closed.
        if (closed) throw new IllegalStateException("capture_closed");
        var wasEnabled = this.enabled;
        // First bind: fixes origin and the gate at earliestNanos, reports admission and the gate
        // state, and discards anything queued if the gate starts closed.
        if (this.host == null) {
            this.host = host;
            origin = earliestNanos;
            gateNanos = earliestNanos;
            host.admitted(admittedNanos);
            this.enabled = enabled;
            if (diagnostics) {
                trace.gate(wasEnabled, enabled, observedNanos, diagnosticClock.nanoTime());
            }
            this.host.enabled(enabled, observedNanos);
            if (!enabled) clear();
        } else if (this.host != host) {
            throw new IllegalArgumentException("capture_owner_changed");
        } else {
            // On an enabled-to-disabled change, drain first so packets queued while the gate was
            // open still reach the host, without waiting for unresolved timestamps.
            if (wasEnabled && !enabled) flush(true);
            // Reopening moves the gate to observedNanos; flush trims packets whose samples start
            // earlier.
            if (!this.enabled && enabled) gateNanos = observedNanos;
            this.enabled = enabled;
            if (diagnostics && wasEnabled != enabled) {
                trace.gate(wasEnabled, enabled, observedNanos, diagnosticClock.nanoTime());
            }
            this.host.enabled(enabled, observedNanos);
            if (!enabled) clear();
        }
        // Delivers packets queued before this bind or held back earlier, though unresolved
        // timestamps may still keep some pending.
        if (enabled) flush(false);
    }

    public synchronized void offer(
        byte[] pcm,
        int sampleRate,
        int channels,
        long receiptNanos,
        boolean timeStamped,
        long timestampGeneration,
        long readPositionFrames,
        long deviceFrameTimeFrames,
        long deviceFrameTimeNanos
    ) {
        // Used when no read-thread timing is known: passes -1 for the three timing fields and the
        // full array length as readBytes, which in the shown code feed only the trace.
        offer(
            pcm,
            sampleRate,
            channels,
            receiptNanos,
            timeStamped,
            timestampGeneration,
            readPositionFrames,
            deviceFrameTimeFrames,
            deviceFrameTimeNanos,
            -1,
            -1,
            -1,
            pcm == null ? 0 : pcm.length
        );
    }

    public synchronized void offer(
        byte[] pcm,
        int sampleRate,
        int channels,
        long receiptNanos,
        boolean timeStamped,
        long timestampGeneration,
        long readPositionFrames,
        long deviceFrameTimeFrames,
        long deviceFrameTimeNanos,
        long startBeforeNanos,
        long startAfterNanos,
        long threadStartNanos,
        int readBytes
    ) {
        if (closed) return;
        // Frame count assumes 16-bit samples; null data or a non-positive channel count gives 0,
        // so tracing still works before validation.
        var frames = pcm == null || channels <= 0 ? 0 : pcm.length / (channels * Short.BYTES);
        // In the shown code this estimate feeds only the trace; flush computes the delivered
        // timing again from the queued packet.
        var firstSampleNanos = timeStamped
            ? clock.firstSample(
                timestampGeneration,
                readPositionFrames,
                frames,
                sampleRate,
                deviceFrameTimeFrames,
                deviceFrameTimeNanos,
                receiptNanos
            )
            : -1L;
        // Every packet offered to an open capture is traced, even while the gate is closed.
        trace.sample(
            enabled,
            timestampGeneration,
            readPositionFrames,
            frames,
            sampleRate,
            deviceFrameTimeFrames,
            deviceFrameTimeNanos,
            receiptNanos,
            firstSampleNanos,
            startBeforeNanos,
            startAfterNanos,
            threadStartNanos,
            readBytes
        );
        // Packets offered while the gate is closed are dropped without being queued.
        if (!enabled) return;
        // Invalid PCM fails the whole capture rather than skipping one packet.
        if (!PcmJournal.validPcm(pcm, sampleRate, channels)) {
            fail("unsupported_local_pcm");
            return;
        }
        // With a host bound and this packet about to overflow the byte or packet limit, try to
        // make room by flushing with this receipt as the time horizon; if the host rejects a
        // packet, or the flush leaves the capture closed, disabled or unbound, the new packet is
        // dropped without failing.
        if (
            host != null
                && pcm.length <= MAX_BYTES
                && (pcm.length > MAX_BYTES - bytes || pending.size() >= MAX_PACKETS)
                && (!flush(false, receiptNanos) || closed || !enabled || host == null)
        ) return;
        // Still no room, as for a packet larger than MAX_BYTES, a full queue with no host, or a
        // flush held back by an unresolved timestamp: the capture fails. Example: 130000 bytes
        // pending and no host leaves 1072 bytes, so a 1920-byte packet fails here.
        if (pcm.length > MAX_BYTES - bytes || pending.size() >= MAX_PACKETS) {
            fail("local_capture_prepare_overflow");
            return;
        }
        // Stores a copy, so the caller may reuse its array after offer returns.
        pending.add(
            new Packet(
                Arrays.copyOf(pcm, pcm.length),
                sampleRate,
                channels,
                receiptNanos,
                timeStamped,
                timestampGeneration,
                readPositionFrames,
                deviceFrameTimeFrames,
                deviceFrameTimeNanos
            )
        );
        bytes += pcm.length;
        // Once bound, delivers at once unless an unresolved timestamp at the head holds the queue.
        if (host != null) flush(false);
    }

    /**
     * Final state: later offers return at once and bind throws; pending packets are discarded, not
     * flushed.
     */
    public synchronized void close() {
        closed = true;
        enabled = false;
        host = null;
        clear();
    }

    public synchronized String diagnosticsJson() {
        return trace.snapshotJson();
    }

    /**
     * Drains all pending packets, estimating unresolved timestamps from receipt time instead of
     * waiting.
     */
    public synchronized void flushForStop() {
        if (!closed && host != null) flush(true);
    }

    /**
     * Uses the newest pending receipt as the horizon, or 0 when the queue is empty, in which case
     * the loop does nothing.
     */
    private boolean flush(boolean drain) {
        return flush(drain, pending.isEmpty() ? 0L : pending.peekLast().receiptNanos);
    }

    /**
     * Delivers packets from the head in order until the queue empties or the host is unbound,
     * returns true early while a packet with an unresolved timestamp must still wait, and returns
     * false after discarding the rest if the host rejects a packet.
     */
    private boolean flush(boolean drain, long observedNanos) {
        while (host != null && !pending.isEmpty()) {
            var packet = pending.peek();
            // Without a capture timestamp the start is receipt time minus the packet's duration,
            // floored at 0; for example, 160 frames at 16000 Hz received at 50 ms start at 40 ms.
            var stampedSampleNanos = packet.timeStamped
                ? clock.bufferedFirstSample(
                    packet.timestampGeneration,
                    packet.readPositionFrames,
                    packet.frames(),
                    packet.sampleRate,
                    packet.deviceFrameTimeFrames,
                    packet.deviceFrameTimeNanos,
                    packet.receiptNanos
                )
                : Math.max(
                    0L,
                    packet.receiptNanos - packet.frames() * 1_000_000_000L / packet.sampleRate
                );
            // Only a hardware-anchored timestamp may carry an exact gate boundary.
            var anchored = packet.timeStamped
                && stampedSampleNanos != CaptureSampleClock.UNKNOWN
                && packet.deviceFrameTimeFrames >= 0
                && packet.deviceFrameTimeNanos > 0;
            if (stampedSampleNanos == CaptureSampleClock.UNKNOWN) {
                // The horizon is the latest time this call knows of. Example: head received at 100
                // ms and newest at 150 ms gives 50 ms, under 80 ms, so unless draining flush
                // returns true and leaves the queue as it is.
                var horizonNanos = Math.max(observedNanos, pending.peekLast().receiptNanos);
                if (!drain && horizonNanos - packet.receiptNanos < WAIT_NANOS) return true;
                trace.fallback(
                    packet.timestampGeneration,
                    packet.readPositionFrames,
                    packet.frames(),
                    packet.sampleRate,
                    packet.deviceFrameTimeFrames,
                    packet.deviceFrameTimeNanos,
                    packet.receiptNanos,
                    horizonNanos,
                    WAIT_NANOS,
                    drain,
                    pending.size(),
                    bytes
                );
                host.uncertain();
                stampedSampleNanos = Math.max(
                    0,
                    packet.receiptNanos - packet.frames() * 1_000_000_000L / packet.sampleRate
                );
            }
            // An untimestamped packet is reported uncertain here; a timestamped one that fell back
            // was already reported above.
            if (!packet.timeStamped) host.uncertain();
            // The packet leaves the queue and its callback fires before trimming, so packets that
            // lie wholly before the gate still get a callback.
            pending.remove();
            bytes -= packet.pcm.length;
            host.callback(packet.receiptNanos);
            // Trim edge: the later of the first-bind origin and the last reopen time.
            var trimEnd = Math.max(origin, gateNanos);
            var lateNanos = trimEnd > stampedSampleNanos ? trimEnd - stampedSampleNanos : 0L;
            // Frames before the edge are rounded up, so no sample earlier than the edge survives.
            // A packet more than 2 s late is dropped whole, which also keeps lateNanos *
            // sampleRate small. Example: at 48000 Hz, 1.01 ms late gives ceil(48.48) = 49 frames
            // skipped.
            var skippedFrames = lateNanos > 2_000_000_000L
                ? packet.frames()
                : (lateNanos * packet.sampleRate + 999_999_999L) / 1_000_000_000L;
            if (skippedFrames >= packet.frames()) continue;
            var floorApply = skippedFrames > 0;
            // An untrimmed packet passes its queued array as is; a trimmed one gets a new array
            // that starts at the first kept frame.
            var pcm = skippedFrames == 0
                ? packet.pcm
                : Arrays.copyOfRange(
                    packet.pcm,
                    (int) skippedFrames * packet.channels * Short.BYTES,
                    packet.pcm.length
                );
            // The end is the untrimmed start plus the full duration, so trimming moves the start
            // but not the end.
            var endNanos = stampedSampleNanos
                + packet.frames() * 1_000_000_000L / packet.sampleRate;
            // True when the edge falls inside the last skipped frame, meaning the first kept frame
            // is the first one at or after the edge.
            var floorTransition = floorApply
                && stampedSampleNanos < trimEnd
                && (trimEnd - stampedSampleNanos) * packet.sampleRate
                > (skippedFrames - 1L) * 1_000_000_000L
                && (trimEnd - stampedSampleNanos) * packet.sampleRate
                <= skippedFrames * 1_000_000_000L;
            // A boundary is attached only to hardware-anchored timestamps; it names the exact
            // array and end time handed to the host, so it can be claimed once through
            // consumeIfMatches.
            var boundary = floorTransition && anchored
                ? new SampleBoundary(
                    pcm,
                    packet.sampleRate,
                    packet.channels,
                    endNanos,
                    trimEnd
                )
                : null;
            var accepted = host.pcmWithBoundary(
                pcm,
                packet.sampleRate,
                packet.channels,
                endNanos,
                boundary
            );
            // A rejection discards everything still queued; offer then drops its own packet as
            // well.
            if (!accepted) {
                clear();
                return false;
            }
        }
        return true;
    }

    private void clear() {
        pending.clear();
        bytes = 0;
    }

    /**
     * Closes the capture before notifying, so no later offer can queue or fail again; host stays
     * set, but offer ignores a closed capture.
     */
    private void fail(String reason) {
        closed = true;
        enabled = false;
        clear();
        failure.fail(reason);
    }

    /**
     * Queued copy of one offered packet, with the timing inputs flush needs to work out its start
     * again.
     */
    public static final class Packet {
        final byte[] pcm;
        final int sampleRate;
        final int channels;
        final long receiptNanos;
        final boolean timeStamped;
        final long timestampGeneration;
        final long readPositionFrames;
        final long deviceFrameTimeFrames;
        final long deviceFrameTimeNanos;

        public Packet(
            byte[] pcm,
            int sampleRate,
            int channels,
            long receiptNanos,
            boolean timeStamped,
            long timestampGeneration,
            long readPositionFrames,
            long deviceFrameTimeFrames,
            long deviceFrameTimeNanos
        ) {
            this.pcm = pcm;
            this.sampleRate = sampleRate;
            this.channels = channels;
            this.receiptNanos = receiptNanos;
            this.timeStamped = timeStamped;
            this.timestampGeneration = timestampGeneration;
            this.readPositionFrames = readPositionFrames;
            this.deviceFrameTimeFrames = deviceFrameTimeFrames;
            this.deviceFrameTimeNanos = deviceFrameTimeNanos;
        }

        /**
         * Assumes interleaved 16-bit samples; for example, 1920 bytes of stereo is 480 frames.
         */
        public int frames() {
            return pcm.length / (channels * Short.BYTES);
        }
    }
}
