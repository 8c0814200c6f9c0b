/*
 * Stores per-source recording counters and a late-frame total in a checksummed binary file tied to
 * one session, and reads them back. Each source has frames, drops, first frame, a local flag and,
 * in version 2, a cutoff drop count. write sets the session ID, calls encode and syncs the bytes
 * to a temporary file before renaming it onto the target. read reverses this by checking size,
 * CRC, header and session before passing the payload to readSources; readLegacy parses only a
 * source list from a hex string. A non-null checkpointID makes encode write version 2, and read
 * restores it from version 2 files.
 */
package com.valsaza.webrtc.recording;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

final class GroupRecordingMetadata {
    /**
     * Hard cap for the whole encoded file, trailing 4-byte CRC included; read, readLegacy's hex
     * length check and BoundedBytes all enforce it.
     */
    static final int MAX_BYTES = 256 * 1024;
    /**
     * Keys map to per-source maps holding Number values under "frames", "droppedFrames" and
     * "firstFrame", a Boolean under "local" and, for version 2, "cutoffDroppedFrames"; encode
     * casts the entries to these types.
     */
    final Map<String, Object> sources;
    final long lateFrames;
    /**
     * Set by write just before encode, which writes it with writeUTF, so it must be non-null by
     * then.
     */
    String sessionID;
    String checkpointID;

    public GroupRecordingMetadata(Map<String, Object> sources, long lateFrames) {
        this.sources = sources;
        this.lateFrames = lateFrames;
    }

    public static GroupRecordingMetadata read(File file, String sessionID) throws IOException {
        long size = file.length();
        if (size < 20 || size > MAX_BYTES) throw new IOException("invalid_group_metadata_size");
        byte[] encoded = new byte[(int) size];
        try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.FileInputStream(file))) {
            input.readFully(encoded);
            // A byte left after readFully means the file grew after length() was taken, so the
            // read is refused instead of parsing a partial snapshot.
            if (input.read() != -1) throw new IOException("group_metadata_changed");
        }
        // The CRC covers every byte except the last four, which hold the stored value as a
        // big-endian int; comparing it with the int cast of getValue matches how encode appends
        // it.
        java.util.zip.CRC32 actual = new java.util.zip.CRC32(); actual.update(encoded, 0, encoded.length - 4);
        try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(encoded, encoded.length - 4, 4))) {
            if (input.readInt() != (int) actual.getValue()) throw new IOException("group_metadata_checksum");
        }
        // This stream ends before the CRC, so readSources' end-of-stream check sees only payload
        // bytes.
        try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(encoded, 0, encoded.length - 4))) {
            if (input.readInt() != MAGIC) throw new IOException("invalid_group_metadata_header");
            int version = input.readInt();
            if ((version != 1 && version != 2) || !sessionID.equals(input.readUTF())) throw new IOException("invalid_group_metadata_header");
            // Version 2 inserts the checkpoint ID after the session ID and adds a cutoff count to
            // every source; version 1 yields a null checkpointID, so re-encoding stays at version
            // 1.
            String checkpointID = version == 2 ? input.readUTF() : null;
            long lateFrames = input.readLong();
            if (lateFrames < 0) throw new IOException("invalid_group_metadata_count");
            GroupRecordingMetadata metadata = new GroupRecordingMetadata(readSources(input, version == 2), lateFrames);
            metadata.checkpointID = checkpointID;
            return metadata;
        }
    }

    /**
     * Parses legacy hex-encoded source state into structured metadata.
     * Legacy state never carries cutoff counts.
     */
    public static GroupRecordingMetadata readLegacy(String hex, long lateFrames) throws IOException {
        // Two hex digits make one byte, so the string may be at most twice MAX_BYTES and must have
        // even length; for example "0a" decodes to the single byte 10.
        if (hex == null || hex.length() > MAX_BYTES * 2 || hex.length() % 2 != 0 || lateFrames < 0) {
            throw new IOException("invalid_legacy_group_metadata");
        }
        byte[] encoded = new byte[hex.length() / 2];
        for (int index = 0; index < encoded.length; index += 1) {
            int high = Character.digit(hex.charAt(index * 2), 16);
            int low = Character.digit(hex.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw new IOException("invalid_legacy_group_metadata");
            encoded[index] = (byte) ((high << 4) | low);
        }
        try (java.io.DataInputStream input = new java.io.DataInputStream(new java.io.ByteArrayInputStream(encoded))) {
            // Legacy bytes are only a source list with no header, CRC or cutoff counts, and
            // readSources rejects anything after it.
            return new GroupRecordingMetadata(readSources(input, false), lateFrames);
        }
    }

    /** Reads and strictly validates one source list; cutoff evidence is v2-only. */
    private static Map<String, Object> readSources(java.io.DataInputStream input, boolean cutoff) throws IOException {
        int size = input.readInt();
        if (size < 0 || size > 1024) throw new IOException("invalid_group_metadata_count");
        Map<String, Object> sources = new LinkedHashMap<>();
        for (int index = 0; index < size; index += 1) {
            String key = input.readUTF(); long frames = input.readLong(); long drops = input.readLong();
            // Per source the order is a modified-UTF-8 key, three longs, a boolean, then the
            // cutoff long only when cutoff is true; without it the count defaults to 0 and is not
            // stored in the map.
            long first = input.readLong(); boolean local = input.readBoolean(); long cutoffDropCount = cutoff ? input.readLong() : 0L;
            // The cutoff count is a subset of the dropped frames, so it must lie in 0..drops.
            if (cutoffDropCount < 0 || cutoffDropCount > drops) throw new IOException("invalid_cutoff_count");
            // -1 is the smallest firstFrame accepted, and a repeated key is rejected because the
            // map would otherwise keep only the last entry.
            if (key.length() > 2048 || frames < 0 || drops < 0 || first < -1 || sources.containsKey(key)) {
                throw new IOException("invalid_group_source");
            }
            Map<String, Object> source = new LinkedHashMap<>();
            source.put("frames", frames); source.put("droppedFrames", drops); source.put("firstFrame", first);
            source.put("local", local);
            if (cutoff) source.put("cutoffDroppedFrames", cutoffDropCount);
            sources.put(key, source);
        }
        if (input.read() != -1) throw new IOException("trailing_group_metadata");
        return sources;
    }

    public byte[] encode() throws IOException {
        BoundedBytes bytes = new BoundedBytes();
        java.io.DataOutputStream output = new java.io.DataOutputStream(bytes);
        // Version 1 is written without a checkpoint and version 2 with one, which is what read
        // accepts.
        output.writeInt(MAGIC); output.writeInt(checkpointID == null ? 1 : 2); output.writeUTF(sessionID);
        if (checkpointID != null) output.writeUTF(checkpointID); output.writeLong(lateFrames);
        output.writeInt(sources.size());
        if (sources.size() > 1024 || lateFrames < 0) throw new IOException("invalid_group_metadata");
        for (Map.Entry<String, Object> entry : sources.entrySet()) {
            Map<?, ?> fields = (Map<?, ?>) entry.getValue();
            output.writeUTF(entry.getKey()); output.writeLong(((Number) fields.get("frames")).longValue());
            output.writeLong(((Number) fields.get("droppedFrames")).longValue());
            output.writeLong(((Number) fields.get("firstFrame")).longValue());
            output.writeBoolean(Boolean.TRUE.equals(fields.get("local")));
            if (checkpointID != null) {
                Number cutoff = (Number) fields.get("cutoffDroppedFrames");
                // A missing cutoff entry, as in sources decoded from version 1 or legacy data, is
                // written as 0.
                output.writeLong(cutoff == null ? 0L : cutoff.longValue());
            }
            // Checked after each source, leaving 4 bytes of the budget for the CRC; BoundedBytes
            // also throws an unchecked IllegalArgumentException if a single write would cross
            // MAX_BYTES.
            if (bytes.size() > MAX_BYTES - 4) throw new IOException("group_metadata_too_large");
        }
        // The CRC is taken over everything written so far, which is the range read checks, and is
        // then appended.
        java.util.zip.CRC32 crc = new java.util.zip.CRC32(); bytes.checksum(crc); output.writeInt((int) crc.getValue());
        return bytes.toByteArray();
    }

    public void write(File target, File temporary, String sessionID) throws IOException {
        this.sessionID = sessionID;
        byte[] encoded = encode();
        try (java.io.FileOutputStream output = new java.io.FileOutputStream(temporary)) {
            // The bytes are synced before the rename publishes them under the target name; a false
            // return from renameTo becomes an IOException.
            output.write(encoded); output.getFD().sync();
        }
        if (!temporary.renameTo(target)) throw new IOException("group_metadata_publish_failed");
    }

    /**
     * Output buffer capped at MAX_BYTES so encoding can never grow past
     * the metadata budget.
     */
    public static final class BoundedBytes extends ByteArrayOutputStream {
        public BoundedBytes() { super(MAX_BYTES); }
        /**
         * Reads the inherited buffer directly, so the CRC is computed without copying it.
         */
        public void checksum(java.util.zip.CRC32 crc) { crc.update(buf, 0, count); }

        @Override public synchronized void write(int value) {
            // Single-byte writes fail once count reaches MAX_BYTES; the array overload below
            // rejects any write that would end past it.
            if (count == MAX_BYTES) throw new IllegalArgumentException("group_metadata_too_large");
            super.write(value);
        }

        @Override public synchronized void write(byte[] value, int offset, int length) {
            if (length > MAX_BYTES - count) throw new IllegalArgumentException("group_metadata_too_large");
            super.write(value, offset, length);
        }
    }

    /**
     * Four ASCII letters packed big-endian into the first int of every file.
     */
    private static final int MAGIC = ('G' << 24) | ('M' << 16) | ('D' << 8) | 'T';
}
