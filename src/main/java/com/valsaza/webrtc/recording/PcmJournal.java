/*
 * Journals a two-lane call recording to disk and turns it into a stereo WAV. Each lane, local and
 * remote, is an append-only file of 16-bit mono 16 kHz packets, each tagged with a start frame and
 * a CRC. append resamples arbitrary input, while appendAtFrame takes samples that are already
 * aligned; both keep a lane's packets in ascending, non-overlapping order. The checkpoint methods
 * sync the lanes and republish a properties manifest, plus a metadata sidecar for group sessions.
 * finish or finishAtFrame merges the lanes into the WAV with local on the left channel, and
 * recover reopens sessions from their manifests after a restart, reusing a matching WAV or
 * re-merging the lanes.
 */
package com.valsaza.webrtc.recording;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.zip.CRC32;

final class PcmJournal {
    static final int RATE = 16000;
    /**
     * Stored in every manifest; completedStatus refuses to reuse a WAV whose manifest names
     * another format, so recovery re-merges instead.
     */
    private static final String FORMAT = "s16le-16000-stereo-local-left";
    /**
     * Six hours of frames: 21,600 s × 16,000 = 345,600,000. Every packet must end at or before
     * this frame, and 44 + 4 bytes per frame still fits the WAV's 32-bit size fields.
     */
    private static final long MAX_FRAMES = 21_600L * RATE;
    /**
     * Largest packet a lane file may hold: 3,200 frames is 200 ms at 16 kHz, which is exactly what
     * resample yields from the longest input validPcm accepts.
     */
    private static final int MAX_PACKET_FRAMES = 3_200;
    /**
     * 200 ms of 96 kHz stereo 16-bit input: 19,200 frames × 4 bytes = 76,800.
     */
    static final int MAX_INPUT_BYTES = 76_800;

    final String id;
    final String path;
    private final File directory;
    /**
     * Capture-clock time in nanoseconds that maps to frame 0; the time-based methods subtract it
     * before converting.
     */
    private final long origin;
    private final FileOutputStream[] output = new FileOutputStream[2];
    /**
     * Exclusive end frame of the last packet written to each lane, index 0 local and 1 remote; a
     * new packet may not start before it.
     */
    private final long[] laneEnd = new long[2];
    /**
     * Bytes written to each lane by appendAtFrame, header included; group manifests store them so
     * recovery can tell whether a lane grew after the checkpoint.
     */
    private final long[] laneBytes = new long[2];
    private RandomAccessFile lockFile;
    private FileLock lock;
    /**
     * Timeline length in frames; merge writes exactly this many frames after extending it to both
     * lane ends.
     */
    private volatile long elapsedFrames;
    private volatile long localFrames;
    private volatile long remoteFrames;
    private Map<String, Object> groupStats = Collections.emptyMap();
    private long groupLate;
    private String groupError;
    private long groupDropped;
    private boolean finished;
    /**
     * Set when group diagnostics could not be written or trusted. It then marks the manifest's
     * groupMetadataState unknown and makes groupStatus report a failure; nothing here ever clears
     * it.
     */
    private volatile boolean groupMetadataUnknown;
    /**
     * Fresh random ID written into both the manifest and the sidecar of each group checkpoint, so
     * loadGroupMetadata can detect a sidecar from a different checkpoint.
     */
    private String groupCheckpointID;
    /**
     * True once any group-only method runs or a recovered manifest says group; it adds the group
     * fields to manifests and statuses.
     */
    private boolean group;
    private long cutoffDroppedFrames;
    private long stopRequestedFrames;
    private long arrivalTailFrames;
    private long checkpointMax;
    private long queueHighWater;
    private long windowHighWater;
    private Map<String, Object> localCapture;

    /**
     * Starts a new session. It takes the lock, refuses to reuse an ID that left any artifact
     * behind, creates empty lane files and publishes an initial recording manifest. On any
     * failure, the streams and lock opened so far are closed before the exception propagates.
     */
    public PcmJournal(File applicationDirectory, File recordingsDirectory, String id, long origin)
            throws IOException {
        validateID(id);
        directory = privateDirectory(applicationDirectory, recordingsDirectory);
        this.id = id;
        this.origin = origin;
        path = child(directory, id + ".wav").getPath();
        try {
            if (!acquire()) throw new IOException("session_in_use");
            // The .lock file is not in this list because acquire has just created it.
            for (String suffix : new String[] {
                ".manifest", ".manifest.tmp", ".local.pcm", ".remote.pcm", ".wav",
                ".wav.part", ".group.meta", ".group.meta.tmp"
            }) if (child(directory, id + suffix).exists()) throw new IOException(
                    "session_already_exists");
            for (int i = 0; i < 2; i++) output[i] = new FileOutputStream(laneFile(i));
            // checkpoint(origin) maps to frame 0, so the first manifest records an empty
            // recording.
            checkpoint(origin);
        } catch (IOException | RuntimeException exception) {
            closeResources();
            throw exception;
        }
    }

    /**
     * Bare instance used by recover: it has no lock, no lane streams and an origin of 0, so only
     * frame-based state loaded from the manifest is meaningful.
     */
    private PcmJournal(File applicationDirectory, File recordingsDirectory, String id)
            throws IOException {
        validateID(id);
        directory = privateDirectory(applicationDirectory, recordingsDirectory);
        this.id = id;
        origin = 0;
        path = child(directory, id + ".wav").getPath();
    }

    /**
     * tryLock returns null when another process holds the lock and throws when this JVM already
     * holds it, so both cases mean the session is busy. The RandomAccessFile stays open in
     * lockFile for closeResources to close.
     */
    private boolean acquire() throws IOException {
        lockFile = new RandomAccessFile(child(directory, id + ".lock"), "rw");
        try {
            lock = lockFile.getChannel().tryLock();
        } catch (OverlappingFileLockException exception) {
            return false;
        }
        return lock != null;
    }

    /**
     * A missing key reads as 0. A non-number, a negative value or one above maximum all become
     * invalid_manifest, so callers can handle every bad manifest value the same way.
     */
    private static long boundedLong(Properties properties, String key, long maximum) throws IOException {
        try {
            long value = Long.parseLong(properties.getProperty(key, "0"));
            if (value < 0 || value > maximum) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException exception) {
            throw new IOException("invalid_manifest");
        }
    }

    /**
     * Resolves a name inside parent while rejecting links: a canonical path that differs from the
     * absolute one means a symlink or a path element such as .. is involved.
     */
    private static File child(File parent, String name) throws IOException {
        File value = new File(parent, name);
        if (!value.getCanonicalFile().equals(value.getAbsoluteFile())) throw new IOException(
                "symlink_not_allowed");
        // exists() follows links, so a link to a missing target reports false; finding the name in
        // the directory listing anyway exposes it.
        if (!value.exists()) {
            String[] entries = parent.list();
            if (entries == null) throw new IOException("directory_unavailable");
            for (String entry : entries) if (name.equals(entry)) throw new IOException(
                    "dangling_symlink_not_allowed");
        }
        return value;
    }

    /**
     * Releases both lanes, then the lock, then the lock file, ignoring close errors and nulling
     * each field, so it can run repeatedly and after partial construction.
     */
    private void closeResources() {
        for (int i = 0; i < output.length; i++) {
            if (output[i] == null) continue;
            try {
                output[i].close();
            } catch (IOException ignored) {
            } finally {
                output[i] = null;
            }
        }
        if (lock != null) {
            try {
                lock.release();
            } catch (IOException ignored) {
            } finally {
                lock = null;
            }
        }
        if (lockFile != null) {
            try {
                lockFile.close();
            } catch (IOException ignored) {
            } finally {
                lockFile = null;
            }
        }
    }

    /**
     * Returns a status only when the manifest describes a finished session whose WAV is exactly
     * what merge would have written for elapsedFrames. Any mismatch yields null, and recover then
     * re-merges from the lanes. elapsedFrames must already hold the manifest's value.
     */
    private RecordingStatus completedStatus(Properties properties, long dropped) throws IOException {
        String state = properties.getProperty("state");
        String error = properties.getProperty("error", "");
        if (!FORMAT.equals(properties.getProperty("format")) || (!"stopped".equals(state)
                && !"failed".equals(state))) return null;
        // A stopped session must carry no error, and a failed one must carry one.
        if ("stopped".equals(state) && !error.isEmpty() || "failed".equals(state) && error.isEmpty()) {
            return null;
        }
        if (!properties.containsKey("elapsedFrames") || !properties.containsKey("localFrames")
                || !properties.containsKey("remoteFrames")) return null;
        long local;
        long remote;
        try {
            // A lane cannot hold more frames than the timeline, because packets within one lane
            // never overlap.
            local = boundedLong(properties, "localFrames", elapsedFrames);
            remote = boundedLong(properties, "remoteFrames", elapsedFrames);
        } catch (IOException exception) {
            return null;
        }
        File wav = child(directory, id + ".wav");
        if (!wav.isFile()) return null;
        byte[] actual = new byte[44];
        try (RandomAccessFile file = new RandomAccessFile(wav, "r")) {
            // Size check, e.g. 16,000 frames needs 44 + 64,000 = 64,044 bytes.
            if (file.length() != 44L + elapsedFrames * 4L) return null;
            file.readFully(actual);
        } catch (IOException exception) {
            return null;
        }
        ByteArrayOutputStream expectedHeader = new ByteArrayOutputStream(44);
        header(expectedHeader, elapsedFrames);
        // The stored header must match byte for byte what header would write for this frame count.
        if (!Arrays.equals(actual, expectedHeader.toByteArray())) return null;
        // Dividing by 16 turns frames into milliseconds, at 16 frames per ms.
        RecordingStatus status = new RecordingStatus(id, state, path, elapsedFrames / 16L,
                local, remote, dropped, error.isEmpty() ? null : error);
        return groupStatus(status);
    }

    /**
     * Encodes the group sidecar stamped with this session and checkpoint ID. Null means there is
     * nothing to publish, either because the metadata is already unknown or because encoding
     * failed.
     */
    private byte[] diagnostics(String checkpointID) {
        if (groupMetadataUnknown) return null;
        try {
            GroupRecordingMetadata metadata = new GroupRecordingMetadata(groupStats, groupLate);
            metadata.sessionID = id;
            metadata.checkpointID = checkpointID;
            return metadata.encode();
        } catch (IOException | RuntimeException exception) {
            return null;
        }
    }

    /**
     * Serialises the manifest and caps it at 8,192 bytes, the same limit recover applies to
     * non-legacy manifests.
     */
    private static byte[] encode(Properties properties) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        properties.store(output, "Call recording PoC v1");
        if (output.size() > 8_192) throw new IOException("manifest_limit");
        return output.toByteArray();
    }

    /**
     * Maps a capture timestamp to the nearest frame. Times before origin clamp to frame 0, and
     * times more than six hours after it fail.
     */
    private long frameAt(long sinceEpochNanos) throws IOException {
        long elapsed = Math.max(0, sinceEpochNanos - origin);
        if (elapsed > 21_600_000_000_000L) throw new IOException("duration_limit");
        // Rounds to the nearest frame: 1 ms (1,000,000 ns) gives (16,000,000,000 + 500,000,000) /
        // 10^9 = 16 frames. The product stays below 3.5 × 10^17, so it cannot overflow.
        return (elapsed * RATE + 500_000_000L) / 1_000_000_000L;
    }

    /**
     * Adds the group diagnostics to a status; non-group statuses pass through unchanged.
     */
    private RecordingStatus groupStatus(RecordingStatus status) {
        if (!group) return status;
        // A success whose group metadata is unknown is downgraded to failed with a dedicated
        // error, while an existing error is kept as it is.
        if (groupMetadataUnknown && status.error == null) {
            status = new RecordingStatus(status.sessionID, "failed", status.path,
                    status.elapsedMs, status.localFrames, status.remoteFrames,
                    status.droppedFrames, "group_metadata_unavailable_partial_preserved");
        }
        status.localCapture = localCapture;
        status.group = true;
        status.groupMetadataState = groupMetadataUnknown ? "unknown" : "known";
        status.sourceStats = groupMetadataUnknown ? Collections.emptyMap() : groupStats;
        status.lateFrames = groupLate;
        status.cutoffDroppedFrames = cutoffDroppedFrames;
        status.stopRequestedFrames = stopRequestedFrames;
        status.arrivalTailFrames = arrivalTailFrames;
        status.checkpointMaxDurationMs = checkpointMax;
        status.queueHighWaterBytes = queueHighWater;
        status.sourceWindowHighWaterFrames = windowHighWater;
        return status;
    }

    /**
     * Writes the 44-byte PCM WAV header for 16 kHz, 16-bit stereo, with a block align of 4 bytes
     * and a byte rate of 64,000.
     */
    private static void header(OutputStream output, long frames) throws IOException {
        output.write(new byte[] {'R', 'I', 'F', 'F'});
        // Each stereo frame takes 4 bytes, and the RIFF size is the data plus 36, e.g. 16,000
        // frames gives 64,000 data bytes and a RIFF size of 64,036.
        long data = frames * 4;
        writeLittleEndian(output, 36 + data, 4);
        output.write(new byte[] {'W', 'A', 'V', 'E', 'f', 'm', 't', ' '});
        writeLittleEndian(output, 16, 4);
        writeLittleEndian(output, 1, 2);
        writeLittleEndian(output, 2, 2);
        writeLittleEndian(output, RATE, 4);
        writeLittleEndian(output, RATE * 4, 4);
        writeLittleEndian(output, 4, 2);
        writeLittleEndian(output, 16, 2);
        output.write(new byte[] {'d', 'a', 't', 'a'});
        writeLittleEndian(output, data, 4);
    }

    private File laneFile(int lane) throws IOException {
        return child(directory, id + (lane == 0 ? ".local.pcm" : ".remote.pcm"));
    }

    /**
     * Writes the least significant byte first; bits above bytes × 8 are dropped.
     */
    private static void writeLittleEndian(OutputStream output, long value, int bytes) throws IOException {
        for (int index = 0; index < bytes; index++) output.write((int) (value >> index * 8) & 255);
    }

    /**
     * Restores group stats and the late-frame count from the manifest, reading either the
     * versioned sidecar or the legacy inline form. Any failure, or a manifest already marked
     * unknown, leaves the metadata unknown with empty stats rather than failing recovery.
     */
    private void loadGroupMetadata(Properties properties) {
        try {
            if ("unknown".equals(properties.getProperty("groupMetadataState"))) {
                groupMetadataUnknown = true;
                return;
            }
            GroupRecordingMetadata metadata = "1".equals(properties.getProperty(
                            "groupMetadataVersion")) || "2".equals(properties.getProperty(
                            "groupMetadataVersion")) ?
                    GroupRecordingMetadata.read(child(directory, id + ".group.meta"), id) :
                    GroupRecordingMetadata.readLegacy(properties.getProperty("sourceStats"),
                            boundedLong(properties, "lateFrames", Long.MAX_VALUE));
            // publishSnapshot writes the sidecar before its manifest, so a crash between the two
            // leaves a sidecar whose checkpoint ID no longer matches, and it is rejected as stale.
            if (properties.containsKey("groupCheckpointID") && !properties.getProperty(
                    "groupCheckpointID").equals(metadata.checkpointID)) throw new IOException(
                    "stale_group_metadata");
            groupStats = metadata.sources;
            groupLate = metadata.lateFrames;
        } catch (IOException | RuntimeException exception) {
            groupMetadataUnknown = true;
            groupStats = Collections.emptyMap();
        }
    }

    /**
     * Builds the final WAV from both lanes and publishes the final manifest. Each lane is scanned
     * first for its frame count and last end frame, then read again with fresh cursors to
     * interleave it. The WAV is written to .wav.part and synced before being renamed, so the final
     * name only ever receives synced data.
     */
    private RecordingStatus merge(String failure, long dropped) throws IOException {
        Scan local = scan(laneFile(0));
        Scan remote = scan(laneFile(1));
        localFrames = local.frames;
        remoteFrames = remote.frames;
        // The WAV covers every valid packet, even when the recorded timeline is shorter.
        elapsedFrames = Math.max(elapsedFrames, Math.max(local.end, remote.end));
        // A corrupt or cut-off lane turns an otherwise successful finish into a failure, but the
        // valid packets before the tear are still merged.
        if (failure == null && (local.torn || remote.torn)) failure = "truncated_pcm_tail";
        File part = child(directory, id + ".wav.part");
        try (FileOutputStream output = new FileOutputStream(part);
                Cursor localCursor = new Cursor(laneFile(0));
                Cursor remoteCursor = new Cursor(laneFile(1))) {
            header(output, elapsedFrames);
            // Holds 4,096 stereo frames at 4 bytes each (16 KiB).
            byte[] window = new byte[4_096 * 4];
            for (long start = 0; start < elapsedFrames; start += 4_096) {
                int frames = (int) Math.min(4_096, elapsedFrames - start);
                // Zeroing first makes every frame that no packet covers silent, including gaps
                // between packets and lanes shorter than the timeline.
                Arrays.fill(window, (byte) 0);
                // Local fills channel 0 (left) and remote fills channel 1, matching the left-local
                // format name.
                localCursor.mix(window, start, frames, 0);
                remoteCursor.mix(window, start, frames, 1);
                output.write(window, 0, frames * 4);
            }
            output.getFD().sync();
        }
        // The manifest is saved only after the WAV is renamed into place. A crash before the save
        // leaves a recording manifest, which recovery re-merges.
        if (!part.renameTo(child(directory, id + ".wav"))) throw new IOException("wav_publish_failed");
        RecordingStatus status = new RecordingStatus(id, failure == null ? "stopped" : "failed",
                path, elapsedFrames / 16L, localFrames, remoteFrames, dropped, failure);
        save(status);
        return groupStatus(status);
    }

    /**
     * Averages a frame's channels of little-endian signed 16-bit samples. Integer division
     * truncates toward zero, e.g. 100 and -51 give 24.
     */
    private static int mono(byte[] pcm, int frame, int channels) {
        int total = 0;
        for (int channel = 0; channel < channels; channel++) {
            int index = (frame * channels + channel) * 2;
            total += (short) ((pcm[index] & 255) | (pcm[index + 1] & 255) << 8);
        }
        return total / channels;
    }

    /**
     * Canonicalises the recordings directory and requires it to be the application directory or
     * inside it, creating it if needed. The second canonical check catches the path resolving
     * differently after mkdirs, as when a link appears in between.
     */
    public static File privateDirectory(File applicationDirectory, File recordingsDirectory)
            throws IOException {
        if (applicationDirectory == null || recordingsDirectory == null || !recordingsDirectory.isAbsolute()) {
            throw new IOException("invalid_directory");
        }
        File root = applicationDirectory.getCanonicalFile();
        File value = recordingsDirectory.getCanonicalFile();
        // Appending the separator stops a sibling such as app-files2 from matching a root named
        // app-files.
        if (!value.equals(root) && !value.getPath().startsWith(root.getPath() + File.separator)) {
            throw new IOException("directory_outside_app_files");
        }
        if (!value.isDirectory() && !value.mkdirs()) throw new IOException("directory_unavailable");
        if (!value.getCanonicalFile().equals(value)) throw new IOException("directory_changed");
        return value;
    }

    /**
     * Builds the manifest for a status. elapsed is passed separately because groupCheckpoint
     * records its cutoff rather than elapsedFrames.
     */
    private Properties properties(RecordingStatus status, long elapsed) {
        Properties properties = new Properties();
        properties.setProperty("version", "1");
        properties.setProperty("sessionID", id);
        properties.setProperty("format", FORMAT);
        properties.setProperty("state", status.state);
        properties.setProperty("elapsedFrames", Long.toString(elapsed));
        properties.setProperty("localFrames", Long.toString(status.localFrames));
        properties.setProperty("remoteFrames", Long.toString(status.remoteFrames));
        properties.setProperty("droppedFrames", Long.toString(status.droppedFrames));
        properties.setProperty("error", status.error == null ? "" : status.error);
        if (group) {
            // Each call draws a new checkpoint ID and keeps it in groupCheckpointID. The sidecar
            // published with this manifest must therefore be encoded with the ID read back from
            // these properties.
            groupCheckpointID = UUID.randomUUID().toString();
            properties.setProperty("group", "true");
            RecordingStatus.LocalCapture.write(properties, localCapture);
            properties.setProperty("groupMetadataVersion", "2");
            properties.setProperty("groupCheckpointID", groupCheckpointID);
            properties.setProperty("groupMetadataState", groupMetadataUnknown ? "unknown" : "known");
            properties.setProperty("cutoffDroppedFrames", Long.toString(cutoffDroppedFrames));
            properties.setProperty("stopRequestedFrames", Long.toString(stopRequestedFrames));
            properties.setProperty("arrivalTailFrames", Long.toString(arrivalTailFrames));
            properties.setProperty("checkpointMaxDurationMs", Long.toString(checkpointMax));
            properties.setProperty("queueHighWaterBytes", Long.toString(queueHighWater));
            properties.setProperty("sourceWindowHighWaterFrames", Long.toString(windowHighWater));
            // Lane byte counts at this checkpoint; recover marks the metadata stale if a lane file
            // has since grown longer.
            properties.setProperty("localPcmBytes", Long.toString(laneBytes[0]));
            properties.setProperty("remotePcmBytes", Long.toString(laneBytes[1]));
        }
        return properties;
    }

    /**
     * Writes to a sibling .tmp file, syncs it and renames it over the target, so the target name
     * is only replaced by fully synced contents.
     */
    private void publishFile(String suffix, byte[] data) throws IOException {
        File temporary = child(directory, id + suffix + ".tmp");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            output.write(data);
            output.getFD().sync();
        }
        if (!temporary.renameTo(child(directory, id + suffix))) throw new IOException(
                "checkpoint_publish_failed");
    }

    /**
     * Publishes the sidecar before the manifest. If the sidecar fails, the metadata is marked
     * unknown and the manifest is re-encoded to say so, keeping recovery from trusting a sidecar
     * left from an earlier checkpoint. A manifest failure propagates to the caller.
     */
    private void publishSnapshot(Properties properties, byte[] manifest, byte[] diagnostics)
            throws IOException {
        if (diagnostics != null) {
            try {
                publishFile(".group.meta", diagnostics);
            } catch (IOException | RuntimeException exception) {
                groupMetadataUnknown = true;
                Properties unknown = new Properties();
                unknown.putAll(properties);
                unknown.setProperty("groupMetadataState", "unknown");
                manifest = encode(unknown);
            }
        }
        publishFile(".manifest", manifest);
    }

    /**
     * Reconciles the sessions found by their manifests, handling them in name order. Invalid IDs
     * and sessions whose lock is held are skipped. Finished sessions with a matching WAV are
     * reported as they stand, and the rest are re-merged. An I/O or argument failure inside a
     * session yields a recovery_failed status instead of stopping the others.
     */
    public static List<RecordingStatus> recover(File applicationDirectory, File recordingsDirectory)
            throws IOException {
        File root = privateDirectory(applicationDirectory, recordingsDirectory);
        // Only names ending in .manifest match, so the .manifest.tmp files left by interrupted
        // publishes are ignored.
        File[] manifests = root.listFiles((directory, name) -> name.endsWith(".manifest"));
        if (manifests == null) throw new IOException("directory_unavailable");
        Arrays.sort(manifests, (left, right) -> left.getName().compareTo(right.getName()));
        List<RecordingStatus> statuses = new ArrayList<>();
        for (File manifest : manifests) {
            String sessionID = manifest.getName().substring(
                    0, manifest.getName().length() - ".manifest".length());
            try {
                validateID(sessionID);
            } catch (IllegalArgumentException exception) {
                continue;
            }
            PcmJournal recovered = new PcmJournal(applicationDirectory, root, sessionID);
            try {
                // A held lock means a live journal still owns the session, so it is left alone and
                // gets no status.
                if (!recovered.acquire()) continue;
                Properties properties = new Properties();
                File manifestFile = child(root, manifest.getName());
                // The 4 MiB cap bounds loading before the tighter 8,192-byte check below, which
                // only legacy group manifests may exceed.
                if (manifestFile.length() > 4 * 1024 * 1024L) throw new IOException(
                        "invalid_manifest");
                try (FileInputStream input = new FileInputStream(manifestFile)) {
                    properties.load(input);
                }
                boolean groupManifest = "true".equals(properties.getProperty("group"));
                // Legacy group manifests carry inline source stats and may exceed the normal size limit.
                boolean legacyGroup = groupManifest && properties.containsKey("sourceStats")
                        && !properties.containsKey("groupMetadataVersion");
                if (manifestFile.length() > 8_192L && !legacyGroup) throw new IOException(
                        "invalid_manifest");
                recovered.group = groupManifest;
                if (groupManifest) {
                    recovered.loadGroupMetadata(properties);
                    recovered.localCapture = RecordingStatus.LocalCapture.read(properties);
                    try {
                        recovered.stopRequestedFrames = boundedLong(properties,
                                "stopRequestedFrames", MAX_FRAMES);
                        recovered.arrivalTailFrames = boundedLong(properties,
                                "arrivalTailFrames", MAX_PACKET_FRAMES);
                        recovered.cutoffDroppedFrames = boundedLong(properties, "cutoffDroppedFrames",
                                Long.MAX_VALUE);
                        // Cutoff drops are a subset of all drops, so a larger count marks the
                        // diagnostics invalid.
                        if (recovered.cutoffDroppedFrames > boundedLong(properties, "droppedFrames",
                                Long.MAX_VALUE)) throw new IOException("invalid_cutoff_count");
                        recovered.checkpointMax = boundedLong(properties,
                                "checkpointMaxDurationMs", Long.MAX_VALUE);
                        recovered.queueHighWater = boundedLong(properties,
                                "queueHighWaterBytes", Long.MAX_VALUE);
                        recovered.windowHighWater = boundedLong(properties,
                                "sourceWindowHighWaterFrames", Long.MAX_VALUE);
                    } catch (IOException diagnosticFailure) {
                        recovered.cutoffDroppedFrames = 0;
                        recovered.groupMetadataUnknown = true;
                    }
                    try {
                        // Lanes grown past the last checkpoint make the stored group metadata stale.
                        if ("recording".equals(properties.getProperty("state"))
                                && properties.containsKey("localPcmBytes")
                                && (recovered.laneFile(0).length() > boundedLong(properties,
                                "localPcmBytes", Long.MAX_VALUE) || recovered.laneFile(1).length()
                                > boundedLong(properties, "remotePcmBytes", Long.MAX_VALUE))) {
                            recovered.groupMetadataUnknown = true;
                        }
                    } catch (IOException diagnosticFailure) {
                        recovered.groupMetadataUnknown = true;
                    }
                }

                String version = properties.getProperty("version");
                // Unlike the group fields above, which only mark the metadata unknown, a failure
                // here fails the whole session with recovery_failed.
                if (!"1".equals(version) || !sessionID.equals(properties.getProperty("sessionID"))) {
                    throw new IOException("invalid_manifest");
                }
                recovered.elapsedFrames = boundedLong(properties, "elapsedFrames", MAX_FRAMES);
                long dropped = boundedLong(properties, "droppedFrames", Long.MAX_VALUE);
                // completedStatus relies on elapsedFrames having just been set from the manifest.
                RecordingStatus completed = recovered.completedStatus(properties, dropped);
                if (completed != null) {
                    statuses.add(completed);
                    continue;
                }
                String error = properties.getProperty("error", "");
                // A session still marked recording with no error was interrupted; re-merging it
                // still produces a WAV, but the status is reported as failed.
                if (error.isEmpty() && "recording".equals(properties.getProperty("state"))) {
                    error = "recovered_after_interruption";
                }
                statuses.add(recovered.merge(error.isEmpty() ? null : error, dropped));
            } catch (IOException | IllegalArgumentException exception) {
                // The session is reported with zero duration and zero counts.
                statuses.add(new RecordingStatus(sessionID, "failed", recovered.path, 0, 0, 0, 0,
                        "recovery_failed"));
            } finally {
                // Releases the lock even when the session failed or was skipped by continue.
                recovered.closeResources();
            }
        }
        return statuses;
    }

    /**
     * Mixes the input down to mono and converts it to 16 kHz, returning little-endian 16-bit
     * samples. The output length rounds to the nearest frame with a minimum of one, e.g. 960
     * frames at 48 kHz give (15,360,000 + 24,000) / 48,000 = 320.
     */
    private static byte[] resample(byte[] pcm, int sampleRate, int channels) {
        int frames = pcm.length / (channels * 2);
        int outputFrames = Math.max(1, (int) ((frames * (long) RATE + sampleRate / 2)
                / sampleRate));
        byte[] output = new byte[outputFrames * 2];
        // Linear interpolation between neighbouring mono-mixed source frames.
        for (int index = 0; index < outputFrames; index++) {
            long source = index * (long) sampleRate;
            // Output frame index sits at source position index × sampleRate / 16,000. left is the
            // whole part and fraction is the remainder in steps of 1/16,000. At 44.1 kHz, index 1
            // gives left 2 and fraction 12,100, so the value is (m2 × 3,900 + m3 × 12,100) /
            // 16,000. Clamping to the last frame keeps the tail inside the input.
            int left = Math.min(frames - 1, (int) (source / RATE));
            int right = Math.min(frames - 1, left + 1);
            int fraction = (int) (source % RATE);
            int value = (mono(pcm, left, channels) * (RATE - fraction)
                    + mono(pcm, right, channels) * fraction) / RATE;
            output[index * 2] = (byte) value;
            output[index * 2 + 1] = (byte) (value >> 8);
        }
        return output;
    }

    /**
     * Publishes a manifest for status at the current elapsedFrames. For group sessions, a sidecar
     * that cannot be encoded marks the metadata unknown in both the field and the manifest.
     */
    private void save(RecordingStatus status) throws IOException {
        Properties properties = properties(status, elapsedFrames);
        byte[] diagnostics = group ? diagnostics(properties.getProperty("groupCheckpointID"))
                : null;
        if (group && diagnostics == null) {
            groupMetadataUnknown = true;
            properties.setProperty("groupMetadataState", "unknown");
        }
        publishSnapshot(properties, encode(properties), diagnostics);
    }

    /**
     * Reads a lane file once to count its samples, find the end frame of its last valid packet and
     * learn whether it ended in a torn or corrupt packet. An empty lane gives zero frames and an
     * end of 0.
     */
    private static Scan scan(File file) throws IOException {
        Scan result = new Scan();
        try (Cursor cursor = new Cursor(file)) {
            while (cursor.read()) {
                result.frames += cursor.pcm.length / 2;
                result.end = cursor.end;
            }
            result.torn = cursor.torn;
        }
        return result;
    }

    /**
     * Accepts 16-bit input with 1 or 2 channels at 8–96 kHz that holds whole frames and at most
     * 200 ms (sampleRate / 5 frames), e.g. 48 kHz stereo allows up to 9,600 frames, or 38,400
     * bytes.
     */
    public static boolean validPcm(byte[] data, int sampleRate, int channels) {
        return data != null && data.length > 0 && data.length <= MAX_INPUT_BYTES
                && sampleRate >= 8_000 && sampleRate <= 96_000 && channels >= 1
                && channels <= 2 && data.length % (channels * 2) == 0
                && data.length / (channels * 2) <= sampleRate / 5;
    }

    /**
     * Restricting IDs to 1–128 letters, digits, underscores and hyphens keeps every derived file
     * name inside the recordings directory.
     */
    public static void validateID(String id) {
        if (id == null || !id.matches("[A-Za-z0-9_-]{1,128}")) {
            throw new IllegalArgumentException("invalid_session_id");
        }
    }

    /**
     * Places a packet by arrival time. The input is validated, resampled to 16 kHz mono and
     * started at the frame nearest time, unless that would overlap the lane's previous packet, in
     * which case it starts right after it. The samples are written without a sync; the next
     * checkpoint or finish syncs them.
     */
    public void append(boolean remote, byte[] pcm, int sampleRate, int channels, long time)
            throws IOException {
        if (finished) throw new IOException("journal_closed");
        if (!validPcm(pcm, sampleRate, channels)) throw new IOException("unsupported_pcm");
        byte[] resampled = resample(pcm, sampleRate, channels);
        int frames = resampled.length / 2;
        // E.g. if the lane ends at frame 16,010 and time maps to 16,000, the packet starts at
        // 16,010, shifting later audio rather than overwriting earlier audio.
        long start = Math.max(frameAt(time), laneEnd[remote ? 1 : 0]);
        long end = start + frames;
        // Checked before anything is written, so a rejected packet leaves the lane untouched.
        if (end > MAX_FRAMES) throw new IOException("duration_limit");
        CRC32 checksum = new CRC32();
        checksum.update(resampled);
        // Packet: start frame, frame count, CRC32 of the samples, then the samples.
        DataOutputStream packet = new DataOutputStream(output[remote ? 1 : 0]);
        packet.writeLong(start);
        packet.writeInt(frames);
        packet.writeInt((int) checksum.getValue());
        packet.write(resampled);
        laneEnd[remote ? 1 : 0] = end;
        if (remote) remoteFrames += frames;
        else localFrames += frames;
        elapsedFrames = Math.max(elapsedFrames, end);
    }

    /**
     * Writes already-converted 16 kHz mono samples at a frame the caller chooses. A packet must
     * hold whole samples, at most 3,200 frames, and must not start before the lane's last end.
     */
    public void appendAtFrame(boolean remote, byte[] pcm, long start) throws IOException {
        if (finished || pcm == null || pcm.length == 0 || pcm.length % 2 != 0
                || pcm.length / 2 > MAX_PACKET_FRAMES) throw new IOException("invalid_aligned_pcm");
        int frames = pcm.length / 2;
        // start > MAX_FRAMES - frames tests the end bound without computing start + frames, which
        // could overflow.
        if (start < laneEnd[remote ? 1 : 0] || start < 0 || start > MAX_FRAMES - frames) {
            throw new IOException("invalid_aligned_range");
        }
        CRC32 checksum = new CRC32();
        checksum.update(pcm);
        DataOutputStream packet = new DataOutputStream(output[remote ? 1 : 0]);
        packet.writeLong(start);
        packet.writeInt(frames);
        packet.writeInt((int) checksum.getValue());
        packet.write(pcm);
        // Adds the 16 header bytes plus the samples, matching how much the lane file grew.
        laneBytes[remote ? 1 : 0] += pcm.length + 16L;
        long end = laneEnd[remote ? 1 : 0] = start + frames;
        if (remote) remoteFrames += frames;
        else localFrames += frames;
        elapsedFrames = Math.max(elapsedFrames, end);
    }

    /**
     * Raises the timeline to time, syncs both lanes so the data the manifest counts is on disk
     * first, and publishes a recording manifest.
     */
    public void checkpoint(long time) throws IOException {
        elapsedFrames = Math.max(elapsedFrames, frameAt(time));
        for (FileOutputStream value : output) if (value != null) value.getFD().sync();
        // At 62,500 ns per frame (10^9 / 16,000), elapsedFrames converts back to a timestamp, so
        // status derives the same duration truncated to whole milliseconds, e.g. 16,001 frames
        // gives 1,000 ms.
        save(status(origin + elapsedFrames * 62_500L, "recording", null, 0));
    }

    /**
     * Group variant of checkpoint: the caller supplies the cutoff frame, which must not move
     * backwards and replaces elapsedFrames. The manifest carries the error and drop count from
     * setGroupMetadata.
     */
    public void checkpointAtFrame(long frames) throws IOException {
        group = true;
        if (frames < elapsedFrames || frames > MAX_FRAMES) throw new IOException("invalid_cutoff");
        elapsedFrames = frames;
        for (FileOutputStream value : output) if (value != null) value.getFD().sync();
        save(statusAtFrame(frames, "recording", groupError, groupDropped));
    }

    /**
     * Ends a time-based session. The timeline is extended to time, truncated to whole frames and
     * capped at six hours. The lanes are synced and closed so merge reads them complete, and the
     * lock is released whatever happens.
     */
    public RecordingStatus finish(long time, String failure, long dropped) throws IOException {
        if (finished) throw new IOException("journal_closed");
        // Set before any work, so a failed finish cannot be retried on the same instance and
        // append refuses further packets.
        finished = true;
        try {
            elapsedFrames = Math.max(elapsedFrames,
                    Math.min(MAX_FRAMES, Math.max(0, time - origin) / 62_500L));
            for (int index = 0; index < output.length; index++) {
                if (output[index] == null) continue;
                output[index].getFD().sync();
                output[index].close();
                output[index] = null;
            }
            return merge(failure, dropped);
        } finally {
            closeResources();
        }
    }

    /**
     * Group variant of finish: the cutoff must cover the end of both lanes and becomes the
     * timeline length that merge starts from.
     */
    public RecordingStatus finishAtFrame(long frames, String failure, long dropped) throws IOException {
        group = true;
        if (finished) throw new IOException("journal_closed");
        finished = true;
        try {
            if (frames < Math.max(laneEnd[0], laneEnd[1]) || frames < 0
                    || frames > MAX_FRAMES) throw new IOException("invalid_cutoff");
            elapsedFrames = frames;
            for (int index = 0; index < output.length; index++) {
                if (output[index] == null) continue;
                output[index].getFD().sync();
                output[index].close();
                output[index] = null;
            }
            return merge(failure, dropped);
        } finally {
            closeResources();
        }
    }

    /**
     * Prepares a group checkpoint in two phases. The manifest and sidecar bytes are built now,
     * capturing the current counters and a new checkpoint ID, while the returned snapshot syncs
     * the lanes and publishes the bytes later. The lane descriptors are captured here, so both
     * lanes must still be open when this is called.
     */
    public GroupCheckpointWriter.Snapshot groupCheckpoint(long frames) throws IOException {
        group = true;
        Properties properties = properties(statusAtFrame(frames, "recording", groupError,
                groupDropped), frames);
        byte[] diagnostics = diagnostics(properties.getProperty("groupCheckpointID"));
        if (diagnostics == null) properties.setProperty("groupMetadataState", "unknown");
        byte[] manifest = encode(properties);
        FileDescriptor localFD = output[0].getFD();
        FileDescriptor remoteFD = output[1].getFD();
        return new GroupCheckpointWriter.Snapshot() {
            @Override public int bytes() {
                // Size of what publish will write, letting the caller account for bytes in pending
                // snapshots.
                return manifest.length + (diagnostics == null ? 0 : diagnostics.length);
            }

            @Override public void publish() throws IOException {
                // Lanes are synced before the manifest so the data the manifest counts is durable
                // first.
                localFD.sync();
                remoteFD.sync();
                publishSnapshot(properties, manifest, diagnostics);
            }
        };
    }

    /**
     * Copies the group counters that later manifests and statuses report; it does not set the
     * group flag itself.
     */
    public void setGroupDiagnostics(RecordingStatus status) {
        localCapture = status.localCapture;
        cutoffDroppedFrames = status.cutoffDroppedFrames;
        stopRequestedFrames = status.stopRequestedFrames;
        arrivalTailFrames = status.arrivalTailFrames;
        checkpointMax = status.checkpointMaxDurationMs;
        queueHighWater = status.queueHighWaterBytes;
        windowHighWater = status.sourceWindowHighWaterFrames;
    }

    /**
     * Records the source stats, late frames, error and drop count that later group checkpoints and
     * statuses use, and switches the journal into group mode.
     */
    public void setGroupMetadata(Map<String, Object> sourceStats, long late, String error, long dropped) {
        group = true;
        groupStats = sourceStats;
        groupLate = late;
        groupError = error;
        groupDropped = dropped;
    }

    /**
     * Builds a status whose duration is the larger of the journal's timeline and the time since
     * origin, truncated to milliseconds and capped at six hours.
     */
    public RecordingStatus status(long time, String state, String error, long dropped) {
        long elapsed = Math.min(MAX_FRAMES, Math.max(elapsedFrames,
                Math.max(0, time - origin) / 1_000_000L * 16L));
        return new RecordingStatus(id, state, path, elapsed / 16L, localFrames, remoteFrames,
                dropped, error);
    }

    /**
     * Builds a status at an explicit cutoff, carrying the current group stats and late frames but
     * none of the other group counters.
     */
    public RecordingStatus statusAtFrame(long frames, String state, String error, long dropped) {
        RecordingStatus status = new RecordingStatus(id, state, path, frames / 16L, localFrames,
                remoteFrames, dropped, error);
        status.group = true;
        status.sourceStats = groupStats;
        status.lateFrames = groupLate;
        return status;
    }

    /**
     * Result of scan: the sample count, the end frame of the last valid packet and whether reading
     * stopped at a bad packet.
     */
    public static final class Scan {
        long frames;
        long end;
        boolean torn;

        private Scan() {}
    }

    /**
     * Sequential reader of one lane file. read loads the next packet into first, end and pcm, and
     * mix copies it into stereo windows. Packets must come in ascending, non-overlapping order,
     * and the first bad packet ends reading for good.
     */
    public static final class Cursor implements Closeable {
        final DataInputStream stream;
        long first;
        long end;
        byte[] pcm;
        boolean eof;
        boolean torn;

        public Cursor(File file) throws IOException {
            stream = new DataInputStream(
                    new BufferedInputStream(new FileInputStream(file)));
        }

        /**
         * Marks the rest of the file unusable: reading stops and the lane counts as torn.
         */
        private boolean invalid() {
            torn = true;
            eof = true;
            pcm = null;
            return false;
        }

        @Override public void close() throws IOException {
            stream.close();
        }

        /**
         * Copies the lane's samples that fall in the window [start, start + frames) into one
         * channel of output, where each frame takes 4 bytes. A packet that extends past the window
         * is kept for the next call, and packets wholly before the window copy nothing. Windows
         * must be requested in increasing order.
         */
        public void mix(byte[] output, long start, int frames, int channel) throws IOException {
            if (pcm == null && !read()) return;
            while (pcm != null && first < start + frames) {
                long copyStart = Math.max(first, start);
                long copyEnd = Math.min(end, start + frames);
                for (long frame = copyStart; frame < copyEnd; frame++) {
                    // E.g. with a window starting at 4,096 and a packet starting at 4,000, frame
                    // 4,096 lands at byte 0 + channel × 2 and reads packet bytes 192–193.
                    int destination = (int) (frame - start) * 4 + channel * 2;
                    int source = (int) (frame - first) * 2;
                    output[destination] = pcm[source];
                    output[destination + 1] = pcm[source + 1];
                }
                // Stops without reading when the packet continues into the next window; otherwise
                // it advances, ending at EOF or at a bad packet.
                if (end > start + frames || !read()) break;
            }
        }

        public boolean read() throws IOException {
            if (eof) return false;
            // The first byte is read on its own so that EOF exactly between packets is a clean
            // end, while EOF inside a packet throws EOFException and marks the lane torn.
            int firstByte = stream.read();
            if (firstByte == -1) {
                eof = true;
                pcm = null;
                return false;
            }
            // Rebuilds the big-endian long that writeLong wrote.
            long start = (long) firstByte << 56;
            try {
                for (int index = 6; index >= 0; index--) {
                    start |= (long) stream.readUnsignedByte() << index * 8;
                }
                int frames = stream.readInt();
                int expected = stream.readInt();
                // Rejects a packet that overlaps the previous one (end starts at 0), has no frames
                // or too many, or runs past six hours. The CRC is checked only after the samples
                // are read.
                if (start < end || start < 0 || frames <= 0 || frames > MAX_PACKET_FRAMES
                        || start > MAX_FRAMES - frames) return invalid();
                byte[] decoded = new byte[frames * 2];
                stream.readFully(decoded);
                CRC32 checksum = new CRC32();
                checksum.update(decoded);
                if ((int) checksum.getValue() != expected) return invalid();
                this.first = start;
                end = start + frames;
                pcm = decoded;
                return true;
            } catch (EOFException exception) {
                return invalid();
            }
        }
    }
}
