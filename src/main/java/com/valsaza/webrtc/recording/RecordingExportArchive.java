/*
 * Opens a locked, validated read snapshot of one recording's files and streams its WAV. prepare
 * checks that the account directory sits under filesDir/call_recordings_poc, optionally inside a
 * 64-hex-character subdirectory, and takes an exclusive lock on the session's .lock file. It then
 * opens the WAV, index JSON, manifest and optional origin JSON in that order. It checks the WAV
 * header, the manifest's final state, and the index through the caller's validator. The returned
 * Snapshot holds the lock and open channels until closed; writeTo may run once while the lock is
 * valid, and fingerprint and sourceStamp identify the content without the index.
 */
package com.valsaza.webrtc.recording;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.LinkOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/** Byte-bound, identity-verified physical archive snapshot for one recording. */
final class RecordingExportArchive {
    /** An open, length-bounded read channel on one recording file. */
    public static final class Source implements Closeable {
        final File file;
        final FileChannel channel;
        final long length;
        public Source(File file, long maxLength, boolean requireRegular) throws IOException {
            this.file = file;
            if (!file.isFile()) throw new IOException("recording_incomplete");
            // With requireRegular the open refuses a symbolic link at the final path element;
            // otherwise a plain FileInputStream channel is used.
            channel = requireRegular
                ? FileChannel.open(file.toPath(), StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)
                : new java.io.FileInputStream(file).getChannel();
            try {
                length = channel.size();
                // The length is taken once here and later serves as the exact byte count for reads
                // and the unchanged-size checks; empty files and files above maxLength are
                // refused.
                if (length <= 0 || length > maxLength) throw new IOException("invalid_file_length");
            } catch (IOException | RuntimeException error) {
                // The channel is closed on failure because the caller never receives this Source
                // to close it.
                try { channel.close(); } catch (IOException closeError) { error.addSuppressed(closeError); }
                throw error;
            }
        }
        public byte[] bytes() throws IOException {
            ByteBuffer buffer = ByteBuffer.allocate((int) length); channel.position(0);
            while (buffer.hasRemaining()) if (channel.read(buffer) <= 0) throw new IOException("file_truncated");
            return buffer.array();
        }
        @Override public void close() throws IOException { channel.close(); }
    }

    public interface IndexValidator {
        void validate(byte[] index, String accountDirectoryName, String sessionID) throws IOException;
    }

    public static final class Snapshot implements Closeable {
        /**
         * prepare fixes the order: 0 is the WAV, 1 the index, 2 the manifest and 3 the optional
         * origin; indexBytes and writeTo rely on these positions.
         */
        private final List<Source> sources = new ArrayList<>();
        private FileChannel lockChannel;
        private FileLock lock;
        private boolean written;

        private Source add(File file, long maxLength, boolean noFollow) throws IOException {
            Source source = new Source(file, maxLength, noFollow); sources.add(source); return source;
        }
        @Override public void close() throws IOException {
            IOException error = null;
            for (Source source : sources) {
                // Every resource is closed even if an earlier one fails; when several fail, only
                // the last error is thrown.
                try { source.close(); } catch (IOException current) { error = current; }
            }
            try {
                if (lock != null && lock.isValid()) lock.release();
            } catch (IOException current) { error = current; }
            try {
                if (lockChannel != null) lockChannel.close();
            } catch (IOException current) { error = current; }
            if (error != null) throw error;
        }
        public List<File> files() {
            List<File> result = new ArrayList<>();
            for (Source source : sources) result.add(source.file);
            return Collections.unmodifiableList(result);
        }
        /** Logical artifact identity excludes the volatile index and mtimes. */
        public String fingerprint() throws IOException {
            java.security.MessageDigest digest = RecordingExportStore.digest();
            byte[] buffer = new byte[64 * 1024];
            for (Source source : sources) {
                // The index is skipped; every other source contributes "name:length;" followed by
                // its bytes, for example "s1.wav:64044;" then 64044 bytes.
                if (source.file.getName().endsWith(".recording.json")) continue;
                digest.update((source.file.getName() + ":" + source.length + ";").getBytes(StandardCharsets.UTF_8));
                long remaining = source.length; source.channel.position(0);
                while (remaining > 0) {
                    int count = source.channel.read(ByteBuffer.wrap(buffer, 0, (int) Math.min(buffer.length, remaining)));
                    if (count <= 0) throw new IOException("export_source_truncated");
                    digest.update(buffer, 0, count); remaining -= count;
                }
                // Compares the current size with the length recorded at open, so a file that grew
                // during hashing is rejected.
                if (source.channel.size() != source.length) throw new IOException("export_source_changed");
            }
            return RecordingExportStore.hex(digest.digest());
        }

        public byte[] indexBytes() throws IOException { return sources.get(1).bytes(); }

        /** Cheap stamp of source names, sizes and modification times, excluding the index. */
        public String sourceStamp() throws IOException {
            StringBuilder stamp = new StringBuilder();
            for (Source source : sources) {
                if (source.file.getName().endsWith(".recording.json")) continue;
                // Uses the current channel size and modification time, so a change to either gives
                // a different stamp without reading any content; the index is excluded as in
                // fingerprint.
                stamp.append(source.file.getName()).append(':').append(source.channel.size())
                    .append(':').append(source.file.lastModified()).append(';');
            }
            return RecordingExportStore.hash(stamp.toString());
        }
        public void writeTo(OutputStream output) throws IOException {
            // The given stream is closed even when the snapshot is refused.
            try (OutputStream stream = output) {
                // One-shot: a second call, or a call after close released the lock, fails.
                if (written || lock == null || !lock.isValid()) {
                    throw new IOException("export_snapshot_closed_or_used");
                }
                written = true;
                Source wav = sources.get(0); byte[] buffer = new byte[64 * 1024];
                wav.channel.position(0); long remaining = wav.length;
                while (remaining > 0) {
                    ByteBuffer current = ByteBuffer.wrap(buffer, 0, (int) Math.min(buffer.length, remaining));
                    int count = wav.channel.read(current); if (count <= 0) throw new IOException("export_source_truncated");
                    stream.write(buffer, 0, count); remaining -= count;
                }
                // Checked after the copy, so a size change is reported only after the bytes have
                // already gone to the stream.
                for (Source source : sources) if (source.channel.size() != source.length) throw new IOException("export_source_changed");
            }
        }
    }

    public static Snapshot prepare(File filesDir, File accountDirectory, String sessionID, IndexValidator indexValidator) throws IOException {
        return prepare(filesDir, accountDirectory, sessionID, indexValidator, true);
    }

    public static Snapshot prepare(File filesDir, File accountDirectory, String sessionID, IndexValidator indexValidator, boolean requireRegular) throws IOException {
        // sessionID is embedded in every file name built below.
        PcmJournal.validateID(sessionID);
        // Only "." or ".." components, split on "/", count as traversal.
        if (filesDir == null || accountDirectory == null || !accountDirectory.isAbsolute() || hasTraversal(accountDirectory)) throw new IOException("recording_account_directory_required");
        String accountName = accountDirectory.getName();
        if (!accountName.matches("[A-Za-z0-9_-]{1,512}")) throw new IOException("recording_account_directory_required");
        File canonicalFiles = filesDir.getCanonicalFile();
        File root = new File(canonicalFiles, "call_recordings_poc");
        File canonicalAccount = accountDirectory.getCanonicalFile();
        File parent = accountDirectory.getParentFile();
        File accountParent = root;
        // Account directories may sit one level under a 64-character lowercase hex directory, as
        // in filesDir/call_recordings_poc/H/acct where H is that hex name, instead of directly in
        // filesDir/call_recordings_poc/acct.
        if (parent.getName().matches("[a-f0-9]{64}")) {
            String outer = parent.getName(); parent = parent.getParentFile();
            accountParent = new File(root, outer);
            if (!accountParent.getCanonicalFile().equals(accountParent)) throw new IOException("recording_account_directory_required");
        }
        // The canonical comparisons ensure that filesDir, call_recordings_poc, the optional hex
        // directory and the account each resolve to the expected location, and that the account is
        // an existing directory.
        if (parent == null || !"call_recordings_poc".equals(parent.getName()) ||
            parent.getParentFile() == null ||
            !parent.getParentFile().getCanonicalFile().equals(canonicalFiles) ||
            !parent.getCanonicalFile().equals(root) || !root.getCanonicalFile().equals(root) ||
            !canonicalAccount.equals(new File(accountParent, accountName)) || !canonicalAccount.isDirectory()) {
            throw new IOException("recording_account_directory_required");
        }
        Snapshot snapshot = new Snapshot();
        try {
            File lockFile = child(canonicalAccount, sessionID + ".lock");
            // The lock file is created if absent and its contents are never read.
            snapshot.lockChannel = requireRegular
                ? FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)
                : new RandomAccessFile(lockFile, "rw").getChannel();
            // tryLock returns null when another process holds the lock and throws
            // OverlappingFileLockException when this JVM already holds it; both become
            // recording_in_use.
            try { snapshot.lock = snapshot.lockChannel.tryLock(); }
            catch (OverlappingFileLockException error) { throw new IOException("recording_in_use", error); }
            if (snapshot.lock == null) throw new IOException("recording_in_use");
            // The add order sets the Snapshot positions used by indexBytes and writeTo; the limits
            // are 64 KiB for the JSON files and 8 KiB for the manifest.
            Source wav = snapshot.add(child(canonicalAccount, sessionID + ".wav"), MAX_WAV, requireRegular);
            Source index = snapshot.add(child(canonicalAccount, sessionID + ".recording.json"), 64 * 1024, requireRegular);
            Source manifest = snapshot.add(child(canonicalAccount, sessionID + ".manifest"), 8 * 1024, requireRegular);
            File origin = child(canonicalAccount, sessionID + ".origin.json");
            if (origin.exists()) snapshot.add(origin, 64 * 1024, requireRegular);
            long frames = validateWav(wav);
            Properties properties = new Properties();
            properties.load(new java.io.ByteArrayInputStream(manifest.bytes()));
            String state = properties.getProperty("state"), error = properties.getProperty("error", "");
            // The manifest must describe a finished recording. Its state is "stopped" with an
            // empty error or "failed" with a non-empty one, elapsedFrames equals the WAV frame
            // count, and the local and remote frame counts do not exceed it.
            if (!"1".equals(properties.getProperty("version")) || !sessionID.equals(properties.getProperty("sessionID")) ||
                !"s16le-16000-stereo-local-left".equals(properties.getProperty("format")) ||
                ((!"stopped".equals(state) || !error.isEmpty()) && (!"failed".equals(state) || error.isEmpty())) ||
                number(properties, "elapsedFrames") != frames || number(properties, "localFrames") > frames ||
                number(properties, "remoteFrames") > frames) {
                throw new IOException("recording_not_final");
            }
            // The result is unused; the call only rejects a missing or negative droppedFrames
            // entry.
            number(properties, "droppedFrames");
            indexValidator.validate(index.bytes(), accountName, sessionID);
            return snapshot;
        } catch (IOException | RuntimeException error) {
            // Closing releases the lock and every opened channel, so a failed prepare leaves
            // nothing held.
            try { snapshot.close(); } catch (IOException closeError) { error.addSuppressed(closeError); }
            throw error;
        }
    }

    private static File child(File directory, String name) throws IOException {
        File file = new File(directory, name);
        // Because directory is already canonical, a link at the file itself makes its canonical
        // path differ from its absolute path.
        if (!file.getCanonicalFile().equals(file.getAbsoluteFile())) {
            throw new IOException("symlink_not_allowed");
        }
        // exists follows links, so a link to a missing target reports false; finding the name in
        // the directory listing identifies that case.
        if (!file.exists()) {
            String[] names = directory.list();
            if (names == null) throw new IOException("directory_unavailable");
            for (String entry : names) {
                if (entry.equals(name)) throw new IOException("dangling_symlink_not_allowed");
            }
        }
        return file;
    }

    private static long validateWav(Source source) throws IOException {
        // A valid file has a 44-byte header followed by at least one 4-byte frame of two 16-bit
        // channels.
        long length = source.length; if (length <= 44 || (length - 44) % 4 != 0) throw new IOException("invalid_wav");
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        source.channel.position(0);
        while (header.hasRemaining()) if (source.channel.read(header) <= 0) throw new IOException("truncated_wav");
        header.flip();
        // The chunk tags must equal fixed constants, with format length 16, format 1, two
        // channels, 16000 samples per second, a byte rate of 64000 (16000 × 2 channels × 2 bytes),
        // block align 4 and 16 bits per sample. Both size fields, read as unsigned, must agree
        // with the file length.
        if (header.getInt(0) != 0x46464952 || (header.getInt(4) & 0xffffffffL) + 8 != source.length ||
            header.getInt(8) != 0x45564157 || header.getInt(12) != 0x20746d66 || header.getInt(16) != 16 ||
            header.getShort(20) != 1 || header.getShort(22) != 2 ||
            header.getInt(24) != 16000 ||
            header.getInt(28) != 64000 ||
            header.getShort(32) != 4 || header.getShort(34) != 16 ||
            header.getInt(36) != 0x61746164 ||
            (header.getInt(40) & 0xffffffffL) + 44 != source.length) {
            throw new IOException("invalid_wav");
        }
        // Each frame is 4 bytes; for example a 64044-byte file holds (64044 − 44) / 4 = 16000
        // frames.
        return (source.length - 44) / 4;
    }

    private static long number(Properties properties, String key) throws IOException {
        try {
            // A missing key parses the empty default and fails, so absent and malformed values
            // both become invalid_manifest.
            long value = Long.parseLong(properties.getProperty(key, ""));
            if (value < 0) throw new NumberFormatException();
            return value;
        } catch (NumberFormatException error) { throw new IOException("invalid_manifest", error); }
    }

    private static boolean hasTraversal(File file) {
        for (String part : file.getPath().split("/")) if (".".equals(part) || "..".equals(part)) return true;
        return false;
    }

    private static final long MAX_WAV = 1382400044L;
}
