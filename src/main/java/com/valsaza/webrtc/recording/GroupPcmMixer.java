/*
 * Resamples each source's PCM to 16 kHz mono by linear interpolation, keeps the results as
 * positioned segments, and sums overlapping segments into separate local and remote blocks of
 * BLOCK frames along one shared output cursor. add keeps a Phase per key so that consecutive
 * packets continue one output timeline, and flush emits blocks only up to the reorder window
 * behind producedEnd, or to the end once completed. Remote sums pass through a peak limiter before
 * conversion to 16-bit. Segments are acknowledged through Output when the cursor passes them, on
 * completion or on discard, and frames that miss the cursor are reported as lost or cut off.
 */
package com.valsaza.webrtc.recording;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Mixes local and remote PCM into 16 kHz mono blocks of BLOCK frames. */
final class GroupPcmMixer {
    /**
     * At 16 kHz one block is 10 ms, and the reorder windows of 100 ms and 210 ms are how far
     * behind producedEnd flush stops before completion, so late segments can still be mixed.
     */
    static final int BLOCK = 160, REORDER = 1600, HARDWARE_CAPTURE_REORDER = 3360;
    /**
     * 80 frames (5 ms): a packet starting further than this from its key's expected next frame
     * restarts the key's phase.
     */
    static final int ARRIVAL_PHASE_TOLERANCE = BLOCK / 2;

    public interface Output {
        /** One mixed block; null means that side had no samples in this block. */
        void block(long start, byte[] local, byte[] remote) throws IOException;

        /** A source interval became unrecoverable. */
        void lost(String userId, long frames);

        /** Frames cut off when the mixer completes. */
        default void cutoffLost(String userId, long frames) {
            lost(userId, frames);
        }

        /** The given budget bytes may be released. */
        void released(long bytes);
        /** A segment's reservation and budget are no longer needed. */
        default void acknowledged(long reservation, long bytes) {
            released(bytes);
        }
        /** Called after a block was emitted, with the new cursor. */
        default void advanced(long frameEnd) {}
    }

    /**
     * Per-key resampler state: inputs and outputs count frames consumed and produced since first,
     * end is the next expected output frame, and previous is the last mono input sample, used to
     * interpolate across packet edges.
     */
    public static final class Phase {
        final int rate;
        final long first;
        long inputs, outputs, end;
        double previous;

        public Phase(int rate, long first) {
            this.rate = rate;
            this.first = first;
            end = first;
        }
    }

    /**
     * Resampled samples placed at output frame first; frames before first + offset were already
     * behind the cursor when added and are never mixed.
     */
    public static final class Segment {
        final String key;
        final boolean local, arrival;
        final long first, budget, reservation;
        final float[] values;
        final int offset;

        public Segment(
            String key,
            boolean local,
            long first,
            float[] values,
            int offset,
            long budget,
            long reservation,
            boolean arrival
        ) {
            this.arrival = arrival;
            this.reservation = reservation;
            this.key = key;
            this.local = local;
            this.first = first;
            this.values = values;
            this.offset = offset;
            this.budget = budget;
        }
    }

    private final Output output;
    private final int reorderFrames;
    private final Map<String, Phase> phases = new HashMap<>();
    private final List<Segment> segments = new ArrayList<>();
    private long cursor;
    private double gain = 1;

    public GroupPcmMixer(Output output) {
        this(output, REORDER);
    }

    /**
     * Only the two named reorder profiles are accepted.
     */
    public GroupPcmMixer(Output output, int reorderFrames) {
        if (
            reorderFrames != REORDER && reorderFrames != HARDWARE_CAPTURE_REORDER
        ) throw new IllegalArgumentException("unsupported_reorder_profile");
        this.output = output;
        this.reorderFrames = reorderFrames;
    }

    public void add(String key, boolean local, byte[] pcm, int rate, int channels, long first, long budget) {
        add(key, local, pcm, rate, channels, first, budget, 0L);
    }

    public void add(
        String key,
        boolean local,
        byte[] pcm,
        int rate,
        int channels,
        long first,
        long budget,
        long reservation
    ) {
        add(key, local, pcm, rate, channels, first, budget, reservation, false);
    }

    public void add(
        String key,
        boolean local,
        byte[] pcm,
        int rate,
        int channels,
        long first,
        long budget,
        long reservation,
        boolean arrival
    ) {
        // The given first only decides whether the phase continues; a continued segment is placed
        // at phase.first plus the outputs produced so far, which absorbs drift up to the
        // tolerance.
        var phase = phases.get(key);
        var inputFrames = pcm.length / (channels * Short.BYTES);
        if (
            phase == null
                || phase.rate != rate
                || Math.abs(first - phase.end) > ARRIVAL_PHASE_TOLERANCE
        ) {
            phase = new Phase(rate, first);
            phase.previous = mono(pcm, 0, channels);
            phases.put(key, phase);
        }
        var start = phase.inputs;
        // The output count comes from the running input total, so rounding never builds up: at
        // 44100 Hz each 441 input frames give 160 outputs, and at 48000 Hz each 480 give 160.
        var end = (phase.inputs += inputFrames) * 16000L / rate;
        var from = phase.outputs;
        var outputFrames = (int) (end - from);
        var segmentFirst = phase.first + from;
        var samples = new float[outputFrames];
        for (var i = 0; i < outputFrames; i++) {
            // Position in this packet's input frames for output i; at 48000 Hz the outputs map to
            // 2.0, 5.0, 8.0 and so on, the third input of each group of three.
            var source = (double) (phase.outputs + i + 1) * rate / 16000.0 - 1 - start;
            var before = (int) Math.floor(source);
            var fraction = source - before;
            // A negative position lies between packets and uses the previous packet's last sample;
            // indices are clamped into this packet.
            var a = before < 0
                ? phase.previous
                : mono(pcm, Math.min(inputFrames - 1, before), channels);
            var next = Math.max(0, Math.min(inputFrames - 1, before + 1));
            var b = mono(pcm, next, channels);
            samples[i] = (float) (a + (b - a) * fraction);
        }
        phase.outputs = end;
        phase.previous = mono(pcm, inputFrames - 1, channels);
        phase.end = phase.first + end;
        // Frames the cursor has already passed cannot be mixed, so they are reported lost, and a
        // segment that is late in full is acknowledged at once instead of being stored.
        var requestedLate = Math.max(0, cursor - segmentFirst);
        var late = Math.min(outputFrames, requestedLate);
        if (late > 0) output.lost(key, late);
        if (late == outputFrames) {
            output.acknowledged(reservation, budget);
            return;
        }
        segments.add(
            new Segment(
                key,
                local,
                segmentFirst,
                samples,
                (int) late,
                budget,
                reservation,
                arrival
            )
        );
    }

    public void flush(long producedEnd, boolean completed) throws IOException {
        flush(producedEnd, producedEnd, completed);
    }

    public void flush(long producedEnd, long bytesEnd, boolean completed) throws IOException {
        // Before completion only whole blocks up to producedEnd minus the window are mixed; for
        // example, producedEnd 5000 with 1600 gives 3400, rounded down to 3360. On completion
        // mixing runs to bytesEnd, and the last block may be short.
        var limit = completed
            ? bytesEnd
            : Math.max(0, producedEnd - reorderFrames) / BLOCK * BLOCK;
        while (cursor < limit) {
            var blockFrames = (int) Math.min(BLOCK, limit - cursor);
            var local = new double[blockFrames];
            var remote = new double[blockFrames];
            var hasLocal = false;
            var hasRemote = false;
            for (var segment : segments) {
                var overlapFirst = Math.max(cursor, segment.first + segment.offset);
                var overlapLast = Math.min(
                    cursor + blockFrames,
                    segment.first + segment.values.length
                );
                // On completion, non-arrival segments are cut at producedEnd while arrival
                // segments may run on to bytesEnd.
                if (completed && !segment.arrival) {
                    overlapLast = Math.min(overlapLast, producedEnd);
                }
                if (overlapLast <= overlapFirst) continue;
                if (segment.local) hasLocal = true;
                else hasRemote = true;
                for (var frame = overlapFirst; frame < overlapLast; frame++) {
                    var index = (int) (frame - cursor);
                    if (segment.local) local[index] += segment.values[(int) (frame - segment.first)];
                    else remote[index] += segment.values[(int) (frame - segment.first)];
                }
            }
            // A side with no overlapping segment is passed as null rather than as silence.
            var localPcm = hasLocal ? new byte[blockFrames * Short.BYTES] : null;
            var remotePcm = hasRemote ? new byte[blockFrames * Short.BYTES] : null;
            for (var frame = 0; frame < blockFrames; frame++) {
                var peak = Math.abs(remote[frame]);
                // The limiter acts on the remote sum only: the gain drops at once to keep the peak
                // under a fixed ceiling below 16-bit full scale, and otherwise recovers toward the
                // target with a 1600-frame (100 ms) time constant. Local samples are only clamped.
                var target = peak > 0 ? Math.min(1, 32112.64 / peak) : 1;
                gain = target < gain ? target : target + (gain - target) * Math.exp(-0.000625);
                if (localPcm != null) put(localPcm, frame, local[frame]);
                if (remotePcm != null) put(remotePcm, frame, remote[frame] * gain);
            }
            output.block(cursor, localPcm, remotePcm);
            cursor += blockFrames;
            output.advanced(cursor);
            // Segments wholly behind the new cursor are released; on completion their unmixed tail
            // past the progress limit is first reported as cut off.
            for (var i = segments.iterator(); i.hasNext(); ) {
                var segment = i.next();
                if (segment.first + segment.values.length <= cursor) {
                    if (completed) {
                        accountCutoff(segment, segment.arrival ? bytesEnd : producedEnd);
                    }
                    i.remove();
                    output.acknowledged(segment.reservation, segment.budget);
                }
            }
        }
        // Segments still held after a completed flush are cut off and acknowledged, which leaves
        // the mixer empty.
        if (completed) {
            for (var segment : segments) {
                accountCutoff(segment, segment.arrival ? bytesEnd : producedEnd);
                output.acknowledged(segment.reservation, segment.budget);
            }
            segments.clear();
        }
    }

    /**
     * Counts the frames from the later of progress and the first mixable frame up to the segment
     * end.
     */
    private void accountCutoff(Segment segment, long progress) {
        var activeEnd = segment.first + segment.values.length;
        var beyondTimestamp = Math.max(progress, segment.first + segment.offset);
        var unresolved = Math.max(0L, activeEnd - beyondTimestamp);
        if (unresolved > 0) output.cutoffLost(segment.key, unresolved);
    }

    /**
     * Reports every frame not yet mixed as lost and acknowledges every segment, without emitting
     * any blocks.
     */
    public void discardRemaining() {
        for (var segment : segments) {
            var activeEnd = segment.first + segment.values.length;
            var keep = Math.max(cursor, segment.first + segment.offset);
            var dropped = Math.max(0L, activeEnd - keep);
            if (dropped > 0) output.lost(segment.key, dropped);
            output.acknowledged(segment.reservation, segment.budget);
        }
        segments.clear();
    }

    /**
     * Averages interleaved little-endian 16-bit channels; integer division truncates toward zero.
     */
    private static int mono(byte[] pcm, int frame, int channels) {
        var sum = 0;
        for (var channel = 0; channel < channels; channel++) {
            var index = (frame * channels + channel) * Short.BYTES;
            var low = pcm[index] & 0xff;
            var high = pcm[index + 1] & 0xff;
            sum += (short) ((high << 8) | low);
        }
        return sum / channels;
    }

    /**
     * Rounds, clamps to the 16-bit range and writes the value little-endian.
     */
    private static void put(byte[] pcm, int frame, double sample) {
        var value = (int) Math.max(
            Short.MIN_VALUE,
            Math.min(Short.MAX_VALUE, Math.round(sample))
        );
        pcm[frame * Short.BYTES] = (byte) value;
        pcm[frame * Short.BYTES + 1] = (byte) (value >> 8);
    }
}
