/*
 * Stores upgrade evidence as a JSON object in an atomically written file in the no-backup
 * directory, and checks its shape on every parse and before the first write. ensureEvidence
 * creates the evidence once and afterwards returns the stored copy. markUserCompleted adds a user
 * id to the completed list. ensureInstallationProof requires the evidence to exist, then loads or
 * generates an installation id and hex secret kept in a second file. The synchronized methods
 * share the class lock, so their read-modify-write steps do not interleave.
 */
package unnamed;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UpgradeEvidenceStore {
  /**
   * The first stored evidence wins: when a file already exists, the argument is neither validated
   * nor written, and the stored map is returned instead.
   */
  public static synchronized Map<String, Object> ensureEvidence(
      Context context, Map<String, Object> evidence) throws Exception {
    Map<String, Object> existing = readEvidence(context);
    if (existing != null) {
      return existing;
    }
    validateEvidence(evidence);
    writeEvidence(context, evidence);
    return evidence;
  }

  public static synchronized Map<String, Object> markUserCompleted(
      Context context, String uid) throws Exception {
    Map<String, Object> evidence = readEvidence(context);
    // A user id missing from eligibleUsers is refused with the same error as absent evidence. The
    // list cast holds because readEvidence validated the map.
    if (evidence == null || !((List<?>) evidence.get("eligibleUsers")).contains(uid)) {
      throw new IOException("No matching upgrade evidence");
    }
    // Adding an id twice leaves one entry, but the file is still rewritten.
    List<Object> completed = new ArrayList<>((List<Object>) evidence.get("completedUsers"));
    if (!completed.contains(uid)) {
      completed.add(uid);
    }
    evidence.put("completedUsers", completed);
    writeEvidence(context, evidence);
    return evidence;
  }

  public static synchronized Map<String, Object> readEvidence(Context context) throws Exception {
    AtomicFile file = evidenceFile(context);
    if (!file.getBaseFile().exists()) {
      return null;
    }
    try (FileInputStream input = file.openRead()) {
      ByteArrayOutputStream output = new ByteArrayOutputStream();
      byte[] chunk = new byte[1024];
      int read;
      while ((read = input.read(chunk)) != -1) {
        // The size check runs before each chunk is written, so a file of exactly 65536 bytes loads
        // but one byte more throws.
        if (output.size() + read > 65536) {
          throw new IOException("Oversized evidence");
        }
        output.write(chunk, 0, read);
      }
      return parseEvidence(new JSONObject(output.toString("UTF-8")));
    }
  }

  public static AtomicFile evidenceFile(Context context) {
    return new AtomicFile(new File(context.getNoBackupFilesDir(), "history-migration-v1.json"));
  }

  public static Map<String, Object> parseEvidence(JSONObject evidence) throws Exception {
    Map<String, Object> result = new HashMap<>();
    Iterator<String> keys = evidence.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      Object value = evidence.get(key);
      // Top-level JSON arrays become Lists so the instanceof List checks in validateEvidence pass,
      // while their elements keep their JSON types.
      if (value instanceof JSONArray) {
        List<Object> values = new ArrayList<>();
        JSONArray jsonValues = (JSONArray) value;
        for (int index = 0; index < jsonValues.length(); index++) {
          values.add(jsonValues.get(index));
        }
        value = values;
      }
      result.put(key, value);
    }
    validateEvidence(result);
    return result;
  }

  public static synchronized Map<String, String> ensureInstallationProof(Context context)
      throws Exception {
    if (readEvidence(context) == null) {
      throw new IOException("Upgrade evidence must precede installation proof");
    }
    AtomicFile file = new AtomicFile(
        new File(context.getNoBackupFilesDir(), "history-installation-v1.json"));
    String identifier = null;
    String secret = null;
    if (file.getBaseFile().exists()) {
      try (FileInputStream input = file.openRead()) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int read;
        while ((read = input.read(chunk)) != -1) {
          // Exceeding 8192 bytes is raised as JSONException, so the catch below treats an
          // oversized pair like a corrupt one and regenerates it. IOExceptions from reading still
          // propagate.
          if (buffer.size() + read > 8192) {
            throw new JSONException("Oversized pair");
          }
          buffer.write(chunk, 0, read);
        }
        JSONObject pair = new JSONObject(buffer.toString("UTF-8"));
        identifier = pair.optString("installationID");
        secret = pair.optString("installationSecret");
        // optString yields an empty string for an absent key, so a pair with no id, or whose
        // secret is not exactly 64 lowercase hex characters, is discarded.
        if (identifier.isEmpty() ||
            !secret.matches("[a-f0-9]{64}")) {
          identifier = null;
          secret = null;
        }
      } catch (JSONException ignored) {
        // An unreadable pair is replaced by a freshly generated one.
        identifier = null;
        secret = null;
      }
    }
    if (identifier == null) {
      identifier = UUID.randomUUID().toString();
      // Thirty-two random bytes give 64 hex digits, the form the check above accepts. Masking with
      // 0xff turns a byte of -1 into 255, formatted as ff.
      byte[] randomBytes = new byte[32];
      new SecureRandom().nextBytes(randomBytes);
      StringBuilder secretBuilder = new StringBuilder();
      for (byte value : randomBytes) {
        secretBuilder.append(String.format("%02x", value & 0xff));
      }
      secret = secretBuilder.toString();
      JSONObject pair = new JSONObject();
      pair.put("installationID", identifier);
      pair.put("installationSecret", secret);
      // AtomicFile publishes the new content only on finishWrite. On failure, failWrite drops the
      // partial write and the error is rethrown.
      FileOutputStream output = file.startWrite();
      try {
        output.write(pair.toString().getBytes("UTF-8"));
        file.finishWrite(output);
      } catch (Exception error) {
        file.failWrite(output);
        throw error;
      }
    }
    Map<String, String> result = new HashMap<>();
    result.put("installationID", identifier);
    result.put("installationSecret", secret);
    return result;
  }

  public static void validateEvidence(Map<String, Object> evidence) throws IOException {
    // version is compared via intValue, so any Number that truncates to 1 passes. kind must be one
    // of the three listed strings, and both address fields must be Strings.
    if (evidence == null ||
        !(evidence.get("version") instanceof Number) ||
        ((Number) evidence.get("version")).intValue() != 1 ||
        !Arrays.asList("legacy", "fresh", "modern")
            .contains(evidence.get("kind")) ||
        !(evidence.get("eligibleUsers") instanceof List) ||
        !(evidence.get("completedUsers") instanceof List) ||
        !(evidence.get("apiAddr") instanceof String) ||
        !(evidence.get("chatAddr") instanceof String)) {
      throw new IOException("Invalid upgrade evidence");
    }
  }

  /**
   * No validation happens here: callers pass either a map they just validated or one read back
   * through parseEvidence.
   */
  public static void writeEvidence(Context context, Map<String, Object> evidence) throws Exception {
    AtomicFile file = evidenceFile(context);
    FileOutputStream output = file.startWrite();
    try {
      output.write(new JSONObject(evidence).toString().getBytes("UTF-8"));
      file.finishWrite(output);
    } catch (Exception error) {
      file.failWrite(output);
      throw error;
    }
  }
}
