/*
 * Publishes a recording as a WAV file through a pluggable Backend and keeps small properties
 * records beside it, so that a repeated export can return the earlier result instead of publishing
 * again. export first looks for a validated receipt or intent record. If none is usable, it picks
 * a free file name derived from the title and asks the Backend to publish. It writes an intent
 * record from the publish callback and a receipt once publish returns. friendlyStem separately
 * builds a readable file stem from a call-history row.
 */
package com.valsaza.webrtc.recording;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

final class RecordingExportStore {
  static final String MIME_TYPE = "audio/wav";
  private final File directory;
  private final String id;
  /**
   * Stored as sourceStamp in each record. A record whose stamp differs is ignored by read, so
   * changed source audio is exported again.
   */
  private final String stamp;
  private final Fingerprint fingerprint;
  private final String title;
  private final RecordingStrings strings;
  private final Backend backend;

  public RecordingExportStore(
      File directory, String id, String stamp, Fingerprint fingerprint, String title,
      Backend backend) {
    this(directory, id, stamp, fingerprint, title, RecordingStrings.EN, backend);
  }

  public RecordingExportStore(
      File directory,
      String id,
      String stamp,
      Fingerprint fingerprint,
      String title,
      RecordingStrings strings,
      Backend backend) {
    this.directory = directory;
    this.id = id;
    this.stamp = stamp;
    this.fingerprint = fingerprint;
    this.title = title;
    this.strings = strings;
    this.backend = backend;
  }

  /**
   * Accepts only a name ending in ".wav" with a non-empty stem, at most 200 UTF-8 bytes and no
   * control or path-reserved characters, and returns the stem. For example, "a.wav" gives "a",
   * while ".wav" and "a/b.wav" throw.
   */
  public static String audioStem(String name) throws IOException {
    if (name == null
        || !name.endsWith(".wav")
        || name.length() <= 4
        || name.getBytes(StandardCharsets.UTF_8).length > 200
        || name.matches("(?s).*[\\p{javaISOControl}\\\\/:*?\"<>|].*")) {
      throw new IOException("invalid_export_name");
    }
    return name.substring(0, name.length() - 4);
  }

  /**
   * Resolves a record file for this id. It throws if the absolute and canonical paths differ,
   * which happens when the path goes through a symbolic link. A name that is listed in the
   * directory while exists() is false is also rejected as a link with no target.
   */
  private File child(String suffix) throws IOException {
    PcmJournal.validateID(id);
    File f = new File(directory, id + suffix);
    if (!f.getAbsoluteFile().equals(f.getCanonicalFile())) {
      throw new IOException("export_receipt_symlink");
    }
    if (!f.exists()) {
      String[] names = directory.list();
      if (names == null) {
        throw new IOException("export_receipt_directory_unavailable");
      }
      for (String name : names) {
        if (name.equals(f.getName())) {
          throw new IOException("export_receipt_dangling_symlink");
        }
      }
    }
    return f;
  }

  /**
   * Returns the first candidate that is still non-empty after sanitising. Reserved characters
   * become "_", runs of whitespace become one space, and the ends are trimmed. If every candidate
   * is null or empty it throws, so callers put a fallback string last.
   */
  private static String component(String... candidates) {
    for (String c : candidates) {
      if (c == null) continue;
      String s =
          c.replaceAll("[\\p{javaISOControl}\\\\/:*?\"<>|]", "_")
              .replaceAll("[\\p{javaWhitespace}\\p{Z}]+", " ")
              .trim();
      if (s.isEmpty()) continue;
      // Cut the name to at most 36 UTF-8 bytes without splitting a code point.
      int i = 0;
      int bytes = 0;
      while (i < s.length()) {
        int codePoint = s.codePointAt(i);
        // Counts UTF-8 bytes per code point. With three-byte characters, twelve fit exactly in 36
        // bytes and the thirteenth would make 39, so twelve are kept. A 40-letter ASCII name keeps
        // 36.
        bytes += codePoint <= 127 ? 1 : codePoint <= 2047 ? 2 : codePoint <= 65535 ? 3 : 4;
        if (bytes > 36) break;
        i += Character.charCount(codePoint);
      }
      return s.substring(0, i).trim();
    }
    throw new AssertionError("missing name fallback");
  }

  public static MessageDigest digest() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * Tries the receipt before the intent and returns the first record the Backend accepts, marked
   * as reused. If validation throws AccessRequired, valid stays true, so the record is still
   * returned but flagged accessRequired. Any other IOException propagates.
   */
  private Entry existing(boolean requireVisible) throws IOException {
    for (String suffix : new String[] {".export-receipt", ".export-intent"}) {
      Entry entry = read(suffix);
      if (entry == null) continue;
      boolean valid = true;
      try {
        valid = backend.valid(entry, requireVisible);
      } catch (AccessRequired ignored) {
        entry.accessRequired = true;
      }
      if (!valid) continue;
      entry.reused = true;
      return entry;
    }
    return null;
  }

  public static String friendlyStem(Map<String, ?> row, String id) {
    return friendlyStem(row, id, RecordingStrings.EN);
  }

  /**
   * Group calls prefer the group name, then the peer name, then the group ID. Other calls join
   * self and peer with participantJoiner. The time uses callConnectedAtMs, or startedAtUnixMs when
   * that is not positive, formatted in the JVM default time zone.
   */
  public static String friendlyStem(Map<String, ?> row, String id, RecordingStrings strings) {
    String me = component(string(row, "selfNameSnapshot"), string(row, "selfID"), strings.me);
    String kind = string(row, "callKind");
    String prefix;
    if ("group".equals(kind)) {
      String group =
          component(
              string(row, "groupNameSnapshot"),
              string(row, "peerNameSnapshot"),
              string(row, "groupID"),
              strings.unnamedGroup);
      prefix = strings.groupCall + "_" + group + "_" + me;
    } else {
      String peer = component(string(row, "peerNameSnapshot"), string(row, "peerID"), strings.unknownContact);
      String title = "single".equals(kind) ? strings.singleCall : strings.unknownCall;
      prefix = title + "_" + me + strings.participantJoiner + peer;
    }
    long began = number(row, "callConnectedAtMs");
    if (began <= 0) began = number(row, "startedAtUnixMs");
    String time =
        began > 0
            ? new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT).format(new Date(began))
            : strings.unknownTime;
    String duration = strings.duration(number(row, "elapsedMs"));
    // Keeps only ASCII letters and digits, upper-cased, and cuts to six characters. For example,
    // "ab-12cd34ef" becomes "AB12CD"; null or all-symbol ids give "UNKNOWN".
    String localID = (id == null ? "" : id).replaceAll("[^A-Za-z0-9]", "").toUpperCase(Locale.ROOT);
    if (localID.isEmpty()) localID = "UNKNOWN";
    else if (localID.length() > 6) localID = localID.substring(0, 6);
    return prefix + "_" + time + "_" + duration + "_" + localID;
  }

  /**
   * Values of the wrong type read as "" or 0, so a malformed row falls through to the fallbacks
   * instead of throwing.
   */
  private static String string(Map<String, ?> row, String key) {
    Object value = row.get(key);
    return value instanceof String ? (String) value : "";
  }

  private static long number(Map<String, ?> row, String key) {
    Object value = row.get(key);
    return value instanceof Number ? ((Number) value).longValue() : 0;
  }

  public static String hash(String s) {
    return hex(digest().digest(s.getBytes(StandardCharsets.UTF_8)));
  }

  public static String hex(byte[] raw) {
    StringBuilder s = new StringBuilder();
    for (byte b : raw) s.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return s.toString();
  }

  /**
   * Returns null rather than throwing for any record that is absent, over 8192 bytes or malformed.
   * It does the same when version, MIME type, stamp, session or account differ, or when the name
   * has a path part, an invalid stem or a non-numeric size. child can still throw.
   */
  private Entry read(String suffix) throws IOException {
    File f = child(suffix);
    if (!f.isFile() || f.length() > 8192) return null;
    Properties p = new Properties();
    try (InputStream input = new FileInputStream(f)) {
      p.load(input);
    } catch (IllegalArgumentException ignored) {
      return null;
    }
    if (!"2".equals(p.getProperty("version"))
        || !MIME_TYPE.equals(p.getProperty("mimeType"))
        || !stamp.equals(p.getProperty("sourceStamp"))
        || !id.equals(p.getProperty("sessionID"))
        || !directory.getName().equals(p.getProperty("accountKey"))) return null;
    String uri = p.getProperty("uri");
    String name = p.getProperty("name");
    String digest = p.getProperty("digest");
    if (uri == null
        || name == null
        || digest == null
        || !name.equals(new File(name).getName())
        || name.contains("\\")
        || name.getBytes(StandardCharsets.UTF_8).length > 200) return null;
    try {
      audioStem(name);
      return new Entry(uri, name, Long.parseLong(p.getProperty("size", "")), digest);
    } catch (IOException | NumberFormatException ignored) {
      return null;
    }
  }

  /**
   * Writes to a ".tmp" sibling and syncs it before renaming. A crash during the write leaves the
   * previous record intact instead of a truncated one.
   */
  private void write(String suffix, Entry entry) throws IOException {
    File f = child(suffix);
    File tmp = child(suffix + ".tmp");
    Properties p = new Properties();
    p.setProperty("version", "2");
    p.setProperty("mimeType", MIME_TYPE);
    p.setProperty("sourceStamp", stamp);
    p.setProperty("sessionID", id);
    p.setProperty("accountKey", directory.getName());
    p.setProperty("uri", entry.uri);
    p.setProperty("name", entry.name);
    p.setProperty("size", Long.toString(entry.size));
    p.setProperty("digest", entry.digest);
    try (FileOutputStream s = new FileOutputStream(tmp)) {
      p.store(s, "FenvaTra recording export");
      s.getFD().sync();
    }
    if (!tmp.renameTo(f)) throw new IOException("export_receipt_publish_failed");
  }

  public Entry export(boolean copy) throws IOException {
    // A non-copy export returns a still-valid earlier record, rewriting the receipt unless access
    // must be regained. A copy always publishes a new file.
    Entry entry = existing(true);
    if (entry != null && !copy) {
      if (!entry.accessRequired) write(".export-receipt", entry);
      return entry;
    }
    if (entry == null) entry = read(".export-receipt");
    if (entry == null) entry = read(".export-intent");
    // Called only when neither record can be read. An exception from it stops the export before
    // any name is chosen.
    if (entry == null) fingerprint.get();
    String base = audioStem(title + ".wav");
    // Strips chained copy suffixes in the three listed languages, so "Rec_copy2_copy3" becomes
    // "Rec". Numbering then restarts from that base.
    base = base.replaceFirst("(?:_(?:副本|copy|コピー)(?:[2-9]|[1-9][0-9]+))+$", "");
    String name = copy ? base + "_" + strings.copy + "2.wav" : title + ".wav";
    // With the copy string "copy", a taken "Rec.wav" leads to "Rec_copy2.wav", then
    // "Rec_copy3.wav". Copies start at 2 and probe from 3. The search stops with an error past
    // 100,000.
    for (int i = copy ? 3 : 2; backend.nameExists(name); i++) {
      if (i > 100_000) throw new IOException("export_name_exhausted");
      name = base + "_" + strings.copy + i + ".wav";
    }
    entry =
        backend.publish(
            name,
            published -> {
              // The intent record is written from inside publish, before publish returns. A crash
              // before the receipt is written still leaves a record for existing to find. Copies
              // write neither record.
              if (!copy) write(".export-intent", published);
            });
    if (!copy) write(".export-receipt", entry);
    return entry;
  }

  /**
   * Unlike export, this passes false for requireVisible and never publishes.
   */
  public Entry status() throws IOException {
    return existing(false);
  }

  public static final class Entry {
    final String uri;
    final String name;
    final long size;
    final String digest;
    boolean accessRequired;
    boolean reused;

    public Entry(String uri, String name, long size, String digest) {
      this.uri = uri;
      this.name = name;
      this.size = size;
      this.digest = digest;
    }

    /**
     * saved is the inverse of accessRequired. The location assumes the Backend places files under
     * a Download/FenvaTra folder.
     */
    public Map<String, Object> result() {
      Map<String, Object> result = new HashMap<>();
      result.put("saved", !accessRequired);
      result.put("location", "Download/FenvaTra/" + name);
      result.put("name", name);
      result.put("accessRequired", accessRequired);
      result.put("uri", uri);
      result.put("reused", reused);
      return result;
    }
  }

  public interface Fingerprint {
    String get() throws IOException;
  }

  public interface BeforePublish {
    void ready(Entry entry) throws IOException;
  }

  public interface Backend {
    boolean nameExists(String name) throws IOException;

    Entry publish(String name, BeforePublish report) throws IOException;

    boolean valid(Entry entry, boolean requireVisible) throws IOException;
  }

  /**
   * Thrown by Backend.valid when the file cannot be checked without new access. existing treats it
   * as valid but flags the entry.
   */
  public static final class AccessRequired extends IOException {
    public AccessRequired(Throwable cause) {
      super("export_access_required", cause);
    }
  }
}
