/*
 * Serves the Flutter method-channel calls that export a call recording's audio and report, open or
 * share the exported copy, and writes a session's origin timestamp file. handle claims one
 * process-wide busy flag. It then builds a validated snapshot of the session on a worker thread
 * and posts the reply to the main looper. On Android Q and later a RecordingExportStore decides
 * what to do, and its backend here saves WAV bytes into the shared Downloads collection and
 * re-checks saved entries. Earlier releases get a copy in the app cache, offered through a share
 * chooser.
 */
package com.valsaza.webrtc.recording;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public final class RecordingProductFiles {
  /**
   * Lets only one export-family call run at a time across the process; a call that arrives while
   * another is working gets "export_busy" at once. The worker clears it in its finally block
   * before the reply is posted.
   */
  private static final AtomicBoolean EXPORT_BUSY = new AtomicBoolean();

  // Resolves a child entry, refusing symlinks and dangling symlinks.
  private static File child(File parent, String name) throws IOException {
    File file = new File(parent, name);
    // Comparing the canonical path with the parent's canonical path plus the name rejects an entry
    // that is itself a symlink or resolves elsewhere, such as through "..", while a symlink above
    // the parent is allowed. A missing file canonicalises to that path, so that case reaches the
    // checks below.
    if (!file.getCanonicalFile().equals(new File(parent.getCanonicalFile(), name))) {
      throw new IOException("symlink_not_allowed");
    }
    // exists() follows links, so a dangling symlink reports false and falls through to the
    // directory listing.
    if (file.exists()) return file;
    // If the parent lists the name although exists() was false, the entry is a link whose target
    // is missing. A null listing means the parent could not be read as a directory.
    String[] entries = parent.list();
    if (entries == null) throw new IOException("directory_unavailable");
    for (String entry : entries) {
      if (name.equals(entry)) throw new IOException("dangling_symlink_not_allowed");
    }
    return file;
  }

  private static RecordingExportStore exportStore(Context context, RecordingExportArchive.Snapshot snapshot, String sessionID, RecordingStrings strings) throws IOException {
    // Takes the parent directory of the snapshot's first file. An empty file list throws a
    // RuntimeException, which handle reports as "export_unavailable".
    File directory = snapshot.files().get(0).getParentFile();
    String stem = friendlyStem(snapshot, sessionID, strings);
    return new RecordingExportStore(
        directory,
        sessionID,
        snapshot.sourceStamp(),
        snapshot::fingerprint,
        stem,
        strings,
        new RecordingExportStore.Backend() {
          @Override
          public boolean nameExists(String name) throws IOException {
            // Looks for a Downloads row with the same display name in this app's folder; the
            // folder is matched in its trailing-slash form, as valid does.
            try (Cursor cursor = context.getContentResolver().query(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Downloads._ID},
                MediaStore.Downloads.DISPLAY_NAME + "=? AND " +
                    MediaStore.Downloads.RELATIVE_PATH + "=?",
                new String[]{name, "Download/FenvaTra/"},
                null)) {
              // A null cursor is an error rather than "name free", so a possible clash is never
              // reported as absent.
              if (cursor == null) throw new IOException("download_unavailable");
              return cursor.moveToFirst();
            } catch (SecurityException e) {
              // Permission failures reach the store as its AccessRequired type instead of a bare
              // SecurityException.
              throw new RecordingExportStore.AccessRequired(e);
            }
          }

          @Override
          public RecordingExportStore.Entry publish(
              String name,
              RecordingExportStore.BeforePublish beforePublish) throws IOException {
            // saveDownload calls beforePublish with the finished entry while the row is still
            // pending, and only then makes it visible.
            return saveDownload(context, snapshot, name, beforePublish);
          }

          // Checks that the entry is still our own published download, optionally re-hashing its bytes.
          @Override
          public boolean valid(
              RecordingExportStore.Entry entry, boolean checkBytes) throws IOException {
            Uri uri = Uri.parse(entry.uri);
            Uri downloads = MediaStore.Downloads.EXTERNAL_CONTENT_URI;
            Uri primary = MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            // Only URIs inside this device's media Downloads collection are accepted, under the
            // external volume's name or the primary volume's that insert returns. A stored entry
            // that points anywhere else counts as invalid rather than being queried.
            if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) ||
                !MediaStore.AUTHORITY.equals(uri.getAuthority()) ||
                (!uri.toString().startsWith(downloads.toString() + "/") &&
                    !uri.toString().startsWith(primary.toString() + "/"))) {
              return false;
            }
            String[] projection = new String[]{
                MediaStore.Downloads.DISPLAY_NAME,
                MediaStore.Downloads.RELATIVE_PATH,
                MediaStore.Downloads.OWNER_PACKAGE_NAME,
                MediaStore.Downloads.IS_PENDING,
                MediaStore.Downloads.SIZE,
                MediaStore.Downloads.MIME_TYPE};
            try (Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null)) {
              // A row that no longer exists makes the entry invalid.
              if (cursor == null || !cursor.moveToFirst()) return false;
              // Every stored fact must still hold: same name and folder, owned by this package, no
              // longer pending, same byte size, and a WAV MIME type.
              boolean metadata = entry.name.equals(cursor.getString(0)) &&
                  "Download/FenvaTra/".equals(cursor.getString(1)) &&
                  context.getPackageName().equals(cursor.getString(2)) &&
                  cursor.getInt(3) == 0 &&
                  cursor.getLong(4) == entry.size &&
                  isWaveMimeType(cursor.getString(5));
              // Without checkBytes the metadata result alone decides; failed metadata never
              // triggers hashing.
              if (!metadata || !checkBytes) return metadata;
              MessageDigest digest = RecordingExportStore.digest();
              try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
                if (stream == null) return false;
                byte[] buffer = new byte[65536];
                long copied = 0L;
                for (int read = stream.read(buffer); read != -1; read = stream.read(buffer)) {
                  copied += read;
                  // Stops as soon as more bytes arrive than were recorded. With entry.size 100000,
                  // the second 65536-byte read brings copied to 131072 and returns false without
                  // reading further.
                  if (copied > entry.size) return false;
                  digest.update(buffer, 0, read);
                }
                // A shorter stream fails on length, and a same-length stream must also match the
                // stored hex digest.
                return copied == entry.size &&
                    entry.digest.equals(RecordingExportStore.hex(digest.digest()));
              }
            } catch (FileNotFoundException e) {
              // A row removed between the query and the open counts as invalid rather than as an
              // error.
              return false;
            } catch (SecurityException e) {
              throw new RecordingExportStore.AccessRequired(e);
            }
          }
        });
  }

  private static String friendlyStem(RecordingExportArchive.Snapshot snapshot, String sessionID, RecordingStrings strings) throws IOException {
    try {
      // Parses the session index JSON and passes ten of its fields to the store's naming rule; a
      // parse failure becomes "invalid_recording_index".
      JSONObject root = new JSONObject(new String(snapshot.indexBytes(), StandardCharsets.UTF_8));
      HashMap<String, Object> fields = new HashMap<>();
      for (String key : new String[]{
          "callKind", "selfNameSnapshot", "selfID", "peerNameSnapshot", "peerID",
          "groupNameSnapshot", "groupID", "callConnectedAtMs", "startedAtUnixMs", "elapsedMs"}) {
        // opt yields null for an absent key, so every one of the ten keys is present in the map,
        // possibly with a null value.
        fields.put(key, root.opt(key));
      }
      return RecordingExportStore.friendlyStem(fields, sessionID, strings);
    } catch (JSONException e) {
      throw new IOException("invalid_recording_index", e);
    }
  }

  public static boolean handle(Context context, MethodCall call, MethodChannel.Result result) {
    // Names outside these four return false so the caller can route them elsewhere; for these four
    // the reply always comes later from the worker.
    if (!"callRecordingPocExport".equals(call.method) &&
        !"callRecordingPocExportStatus".equals(call.method) &&
        !"callRecordingPocOpenExport".equals(call.method) &&
        !"callRecordingPocShareExport".equals(call.method)) return false;
    // The locale is read on the calling thread before the busy check, and RecordingStrings.EN is
    // used if it cannot be parsed.
    RecordingStrings strings = language(call);
    if (!EXPORT_BUSY.compareAndSet(false, true)) {
      result.error("export_busy", "export_busy", null);
      return true;
    }
    new Thread(() -> {
      Runnable finish;
      try {
        Object sessionValue = call.argument("sessionID");
        Object directoryValue = call.argument("directory");
        // Both sessionID and directory must be strings; anything else ends in
        // "export_unavailable".
        if (!(sessionValue instanceof String) || !(directoryValue instanceof String)) {
          throw new IOException("invalid_arguments");
        }
        String sessionID = (String) sessionValue;
        boolean status = "callRecordingPocExportStatus".equals(call.method);
        boolean open = "callRecordingPocOpenExport".equals(call.method);
        boolean share = "callRecordingPocShareExport".equals(call.method);
        // The snapshot is closed when this block ends, before finish runs. The runnables built
        // here capture only the entry, its result map, the intent and the reply object.
        try (RecordingExportArchive.Snapshot snapshot = RecordingExportArchive.prepare(
            context.getFilesDir(),
            new File((String) directoryValue),
            sessionID,
            RecordingProductFiles::validateIndex,
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O)) {
          if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            RecordingExportStore store = exportStore(context, snapshot, sessionID, strings);
            // Status, open and share only look up an existing export, while a plain export writes
            // one. Only an explicit Boolean TRUE "duplicate" argument is passed on as true.
            RecordingExportStore.Entry entry = status || open || share ? store.status()
                : store.export(Boolean.TRUE.equals(call.argument("duplicate")));
            // An intent is launched only when an entry exists and does not require access.
            // Otherwise the reply is the entry's result map or {"saved": false}.
            if ((open || share) && entry != null && !entry.accessRequired) {
              Uri uri = Uri.parse(entry.uri);
              Intent intent;
              if (share) {
                intent = shareChooser(uri, strings.shareRecording, strings);
              } else {
                intent = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, RecordingExportStore.MIME_TYPE);
                // Putting the URI in ClipData as well as the data lets
                // FLAG_GRANT_READ_URI_PERMISSION give the viewer read access.
                intent.setClipData(ClipData.newRawUri(entry.name, uri));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
              }
              finish = launch(context, intent, entry.result(), result, open);
            } else {
              finish = () -> result.success(entry == null
                  ? Collections.singletonMap("saved", Boolean.FALSE)
                  : entry.result());
            }
          } else if (status || open || share) {
            finish = () -> result.success(
                Collections.singletonMap("saved", Boolean.FALSE));
          } else {
            // Older releases get a fresh cache copy exposed through FileProvider. The reply
            // reports saved false plus the file name, and the share chooser is launched.
            File exported = legacyAudioFile(context, snapshot, sessionID, strings);
            Uri uri = shareUri(
                context,
                context.getPackageName() + ".fileProvider.com.crazecoder.openfile",
                exported);
            HashMap<String, Object> exportResult = new HashMap<>();
            exportResult.put("saved", Boolean.FALSE);
            exportResult.put("name", exported.getName());
            finish = launch(
                context,
                shareChooser(uri, strings.exportRecording, strings),
                exportResult,
                result,
                false);
          }
        }
      } catch (IOException | RuntimeException e) {
        // Every IOException or RuntimeException, including index mismatches and symlink refusals,
        // maps to the single "export_unavailable" code.
        finish = () -> result.error("export_unavailable", "export_unavailable", null);
      } finally {
        // The flag is released before the reply is posted, so a new call may start while this
        // reply is still queued.
        EXPORT_BUSY.set(false);
      }
      // Flutter method-channel results are answered on the platform's main thread, so finish is
      // posted there.
      new Handler(Looper.getMainLooper()).post(finish);
    }, "call-recording-export").start();
    return true;
  }

  private static boolean isWaveMimeType(String value) {
    // Any of these four spellings is accepted, compared without regard to case, when validating a
    // stored entry's type.
    return "audio/wav".equalsIgnoreCase(value) ||
        "audio/x-wav".equalsIgnoreCase(value) ||
        "audio/wave".equalsIgnoreCase(value) ||
        "audio/vnd.wave".equalsIgnoreCase(value);
  }

  public static RecordingStrings language(MethodCall call) {
    try {
      return RecordingStrings.from(call.argument("locale"));
    } catch (RuntimeException e) {
      return RecordingStrings.EN;
    }
  }

  private static Runnable launch(
      Context context,
      Intent intent,
      Map<String, Object> success,
      MethodChannel.Result result,
      boolean open) {
    // Runs on the main thread. If the activity starts, "launched" is set to true in the given map
    // before it is sent. If it throws a RuntimeException, the error code depends on the open flag,
    // so the pre-Q export reports "export_share_unavailable".
    return () -> {
      try {
        context.startActivity(intent);
        success.put("launched", Boolean.TRUE);
        result.success(success);
      } catch (RuntimeException e) {
        result.error(
            open ? "export_open_unavailable" : "export_share_unavailable",
            open ? "export_open_unavailable" : "export_share_unavailable",
            null);
      }
    };
  }

  private static File legacyAudioFile(Context context, RecordingExportArchive.Snapshot snapshot, String sessionID, RecordingStrings strings) throws IOException {
    String name = friendlyStem(snapshot, sessionID, strings) + ".wav";
    // The name goes through RecordingExportStore.audioStem before anything is created on disk; its
    // return value is not used.
    RecordingExportStore.audioStem(name);
    File root = child(context.getCacheDir(), "call_recording_exports");
    if (!root.isDirectory() && !root.mkdirs()) throw new IOException("export_cache_unavailable");
    // Each export gets its own random subdirectory, so repeated exports with the same friendly
    // name never collide. mkdir fails if the directory already exists.
    File directory = child(root, UUID.randomUUID().toString());
    if (!directory.mkdir()) throw new IOException("export_cache_unavailable");
    File output = child(directory, name);
    try (OutputStream stream = new BufferedOutputStream(new FileOutputStream(output))) {
      snapshot.writeTo(stream);
      return output;
    } catch (IOException | RuntimeException e) {
      output.delete();
      directory.delete();
      throw e;
    }
  }

  private static RecordingExportStore.Entry saveDownload(Context context, RecordingExportArchive.Snapshot snapshot, String name, RecordingExportStore.BeforePublish beforePublish) throws IOException {
    ContentValues values = new ContentValues();
    values.put(MediaStore.Downloads.DISPLAY_NAME, name);
    values.put(MediaStore.Downloads.MIME_TYPE, RecordingExportStore.MIME_TYPE);
    values.put(MediaStore.Downloads.RELATIVE_PATH, "Download/FenvaTra");
    // The row is created pending, so it stays hidden from other apps until the bytes and the
    // beforePublish step are done.
    values.put(MediaStore.Downloads.IS_PENDING, 1);
    Uri uri = context.getContentResolver().insert(
        MediaStore.Downloads.EXTERNAL_CONTENT_URI,
        values);
    if (uri == null) throw new IOException("download_unavailable");
    try {
      String displayName;
      try (Cursor cursor = context.getContentResolver().query(
          uri,
          new String[]{MediaStore.Downloads.DISPLAY_NAME},
          null,
          null,
          null)) {
        if (cursor == null || !cursor.moveToFirst()) throw new IOException("download_unavailable");
        // The entry records the name the provider actually stored, which may differ from the
        // requested one.
        displayName = cursor.getString(0);
      }
      RecordingExportStore.audioStem(displayName);
      try (OutputStream raw = context.getContentResolver().openOutputStream(uri, "w")) {
        if (raw == null) throw new IOException("download_unavailable");
        MessageDigest digest = RecordingExportStore.digest();
        // A one-element array lets the anonymous stream add to the count it shares with this
        // method.
        long[] size = new long[]{0L};
        // Counting sits below the digest stream, so size and hash cover exactly the bytes handed
        // to the provider.
        OutputStream counted = new FilterOutputStream(raw) {
          @Override public void write(int value) throws IOException {
            out.write(value);
            size[0]++;
          }

          @Override public void write(byte[] bytes, int offset, int length)
              throws IOException {
            out.write(bytes, offset, length);
            size[0] += length;
          }
        };
        // Closing this chain flushes the buffer through the digest and counter before the digest
        // and size are read below.
        try (OutputStream stream = new BufferedOutputStream(
            new DigestOutputStream(counted, digest))) {
          snapshot.writeTo(stream);
        }
        RecordingExportStore.Entry entry = new RecordingExportStore.Entry(
            uri.toString(), displayName, size[0],
            RecordingExportStore.hex(digest.digest()));
        // If beforePublish throws, the catch below deletes the still-pending row, so nothing
        // half-recorded becomes visible.
        beforePublish.ready(entry);
        ContentValues done = new ContentValues();
        done.put(MediaStore.Downloads.IS_PENDING, 0);
        // The pending flag must be cleared on exactly one row; any other count is a publish
        // failure.
        if (context.getContentResolver().update(uri, done, null, null) != 1) {
          throw new IOException("download_publish_failed");
        }
        return entry;
      }
    } catch (IOException | RuntimeException e) {
      try {
        // Delete failures are swallowed so the caller sees the original exception.
        context.getContentResolver().delete(uri, null, null);
      } catch (RuntimeException ignored) {}
      throw e;
    }
  }

  private static Intent shareChooser(Uri uri, String title, RecordingStrings strings) {
    // The URI travels both as EXTRA_STREAM and as ClipData with a read grant. The chooser gets
    // NEW_TASK so it can be started from a non-activity context.
    Intent send = new Intent(Intent.ACTION_SEND)
        .setType(RecordingExportStore.MIME_TYPE)
        .putExtra(Intent.EXTRA_STREAM, uri);
    send.setClipData(ClipData.newRawUri(strings.recordingFile, uri));
    send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    Intent chooser = Intent.createChooser(send, title);
    return chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
  }

  private static Uri shareUri(Context context, String authority, File file) throws IOException {
    try {
      // FileProvider.getUriForFile is called by reflection; any reflective failure becomes
      // "share_provider_unavailable".
      return (Uri) FileProvider.class
          .getMethod("getUriForFile", Context.class, String.class, File.class)
          .invoke(null, context, authority, file);
    } catch (ReflectiveOperationException e) {
      throw new IOException("share_provider_unavailable", e);
    }
  }

  private static void validateIndex(byte[] bytes, String accountKey, String sessionID) throws IOException {
    try {
      JSONObject index = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
      String state = index.optString("state");
      JSONObject files = index.optJSONObject("files");
      // Accepts the index only for the requested session and account, in a stopped, failed or
      // recovered state, with file names derived from the session ID. For "s1" these must be
      // "s1.wav", "s1.manifest" and "s1.recording.json".
      if (sessionID.equals(index.optString("sessionID")) &&
          accountKey.equals(index.optString("accountKey")) &&
          ("stopped".equals(state) || "failed".equals(state) ||
              "recovered".equals(state)) &&
          files != null &&
          (sessionID + ".wav").equals(files.optString("wav")) &&
          (sessionID + ".manifest").equals(files.optString("nativeManifest")) &&
          (sessionID + ".recording.json").equals(files.optString("index"))) {
        return;
      }
      throw new IOException("recording_index_mismatch");
    } catch (JSONException e) {
      throw new IOException("invalid_recording_index", e);
    }
  }

  public static void writeOrigin(
      File rootDirectory,
      File subdirectory,
      String sessionID,
      long startedAtElapsedRealtimeNanos) throws IOException {
    PcmJournal.validateID(sessionID);
    File directory = PcmJournal.privateDirectory(rootDirectory, subdirectory);
    long nowNanos = SystemClock.elapsedRealtimeNanos();
    long nowUnixMs = System.currentTimeMillis();
    // Converts the time elapsed since the start into milliseconds, clamped at zero if the start
    // lies ahead of now. A start 5000000000 ns ago gives an offset of 5000, so startedAtUnixMs is
    // the current wall time minus 5000.
    long offsetMs = Math.max(0L, nowNanos - startedAtElapsedRealtimeNanos) / 1_000_000L;
    long startedAtUnixMs = nowUnixMs - offsetMs;
    try {
      JSONObject origin = new JSONObject();
      origin.put("sessionID", sessionID);
      origin.put("startedAtUnixMs", startedAtUnixMs);
      origin.put("startedAtElapsedRealtimeNanos", startedAtElapsedRealtimeNanos);
      File target = child(directory, sessionID + ".origin.json");
      File temporary = child(directory, sessionID + ".origin.json.tmp");
      // An origin is written at most once per session; an existing target is refused, while a
      // leftover temporary file is simply overwritten.
      if (target.exists()) {
        throw new IOException("origin_already_exists");
      }
      try (FileOutputStream stream = new FileOutputStream(temporary)) {
        stream.write(origin.toString().getBytes(StandardCharsets.UTF_8));
        // The bytes are synced to disk before the rename, so the published name never points at
        // unwritten data.
        stream.getFD().sync();
      }
      // Writing to a temporary file and renaming it into place means readers see either no origin
      // file or a complete one.
      if (!temporary.renameTo(target)) {
        throw new IOException("origin_publish_failed");
      }
    } catch (org.json.JSONException e) {
      throw new IOException("invalid_origin", e);
    }
  }

  private RecordingProductFiles() {}
}
