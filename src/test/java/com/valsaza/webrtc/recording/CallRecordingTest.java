/*
 * Exercises call recording end to end through the FlutterWebRTC.Method channel of a DartHost: fake
 * tracks and PCM are fed with "@" commands, replies are read back as status maps, and the
 * resulting WAV files are checked byte by byte. The tests cover a one-to-one recording, the
 * refusals at start, a group recording whose remote tracks change, recovery of an unfinished
 * journal into a WAV, and export into Downloads with reuse, copies, open and share. The $FILES
 * placeholder is replaced by the app's files directory before each call, so every path lands in
 * app storage.
 */
package com.valsaza.webrtc.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fenvatra.app.start.DartHost;

import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Call recording and its export through the WebRTC plug-in's channel, as the Dart side uses them. */
@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {
  /**
   * One-to-one start arguments with the session id as %s. Tests splice in a preparationID or swap
   * the remote track id by plain string replacement on this text.
   */
  private static final String START = "{\"sessionID\":\"%s\",\"directory\":\"$FILES/call_recordings_poc/account1\","
      + "\"localTrackID\":\"mic\",\"remoteTrackID\":\"peer\",\"remotePeerConnectionID\":\"pc1\",\"localEnabled\":true}";
  /**
   * The first %s is the session id. The second is an optional extra JSON member, written with its
   * leading comma, such as the duplicate flag.
   */
  private static final String EXPORT = "{\"sessionID\":\"%s\",\"directory\":\"$FILES/call_recordings_poc/account1\"%s}";
  // Each test stops what it starts: the recording service's lease is process-wide.
  private final DartHost host = new DartHost();

  /**
   * Every channel call goes through here: $FILES is expanded, the JSON becomes the argument
   * object, and the whole reply comes back so callers can read either value or errorCode.
   */
  private DartHost.Reply call(String method, String json) throws Exception {
    return host.call("FlutterWebRTC.Method", method, DartHost.fromJson(json.replace("$FILES", host.app.getFilesDir().getPath())));
  }

  @SuppressWarnings("unchecked")
  private Map<String, Object> status(String method, String json) throws Exception {
    // Recording methods answer even a refusal with a map that holds the reason under error, so
    // tests read state or error from the same map.
    return (Map<String, Object>) call(method, json).value;
  }

  /**
   * The track ids match START: local mic, and remote peer on connection pc1. Without the
   * microphone grant a start is refused.
   */
  private void tracks() throws Exception {
    host.run("@grant android.permission.RECORD_AUDIO");
    host.run("@track local mic");
    host.run("@track remote pc1 peer");
  }

  /** A 16 kHz stereo WAV whose header gives its length and whose channels both carry the tone; its frames. */
  private static long recorded(File file) throws Exception {
    byte[] bytes = Files.readAllBytes(file.toPath());
    ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    // First the fixed header tag, then the channel count at byte 22, the rate at byte 24, and the
    // data size at byte 40, which must equal the file length less the 44-byte header.
    assertEquals(0x46464952, wav.getInt(0));
    assertEquals(2, wav.getShort(22));
    assertEquals(16_000, wav.getInt(24));
    assertEquals(bytes.length - 44, wav.getInt(40));
    // Scans each 4-byte stereo frame for the peak of each channel, and both peaks must exceed
    // 7000, so neither side may be silent. The frame count is the data bytes over 4: 300 ms at 16
    // kHz is 4,800 frames, or 19,200 bytes.
    int left = 0, right = 0;
    for (int at = 44; at < bytes.length; at += 4) {
      left = Math.max(left, Math.abs(wav.getShort(at)));
      right = Math.max(right, Math.abs(wav.getShort(at + 2)));
    }
    assertTrue(left > 7000 && right > 7000);
    return (bytes.length - 44) / 4;
  }

  @Test
  public void oneToOneRecordingStopsIntoWavOfBothSides() throws Exception {
    tracks();
    assertEquals("prepared", status("callRecordingPocPrepare", "{\"preparationID\":\"p1\"}").get("state"));
    // The preparation made above is spliced in as the first JSON member, so this start is carried
    // by it.
    String start = String.format(START, "call1").replace("{", "{\"preparationID\":\"p1\",");
    assertEquals("recording", status("callRecordingPocStart", start).get("state"));
    host.run("@pcm 300");
    assertTrue((Long) status("callRecordingPocStatus", "{\"sessionID\":\"call1\"}").get("remoteFrames") > 0);
    Map<String, Object> stopped = status("callRecordingPocStop", "{\"sessionID\":\"call1\"}");
    assertEquals("stopped", stopped.get("state"));
    // 300 ms of each side at 16 kHz, in a file as long as the recording.
    assertEquals(4_800L, stopped.get("localFrames"));
    assertEquals(4_800L, stopped.get("remoteFrames"));
    // Frames over 16 gives milliseconds at 16 kHz: 4,800 / 16 = 300. The file's length must
    // therefore match elapsedMs exactly.
    assertEquals(stopped.get("elapsedMs"), recorded(new File((String) stopped.get("path"))) / 16);
  }

  @Test
  public void startIsRefusedWithoutMicrophoneWhileBusyOrForUnknownTracks() throws Exception {
    host.run("@track local mic");
    host.run("@track remote pc1 peer");
    // The microphone check comes first: the start is refused for the missing grant even though
    // both tracks exist.
    assertEquals("microphone_permission_required", status("callRecordingPocStart", String.format(START, "call1")).get("error"));
    host.run("@grant android.permission.RECORD_AUDIO");
    // With the grant in place, a remote track id that was never registered is refused.
    assertEquals("invalid_arguments_or_tracks",
        status("callRecordingPocStart", String.format(START, "call1").replace("\"peer\"", "\"nobody\"")).get("error"));
    // A preparation that was never made can't carry a start into the foreground.
    assertEquals("foreground_start_required",
        status("callRecordingPocStart", String.format(START, "call1").replace("{", "{\"preparationID\":\"p9\",")).get("error"));
    // Without a preparationID the start succeeds, and a second session started while it records is
    // refused as busy.
    assertEquals("recording", status("callRecordingPocStart", String.format(START, "call1")).get("state"));
    assertEquals("recording_busy", status("callRecordingPocStart", String.format(START, "call2")).get("error"));
    // Stopping call1 frees the process-wide recording lease for the tests that follow.
    status("callRecordingPocStop", "{\"sessionID\":\"call1\"}");
  }

  @Test
  @SuppressWarnings("unchecked")
  public void groupRecordingFollowsItsTrackUpdates() throws Exception {
    tracks();
    host.run("@track remote pc2 bo");
    String remote = "{\"participantSID\":\"P%s\",\"publicationSID\":\"T%s\",\"trackID\":\"%s\",\"userID\":\"%s\","
        + "\"generation\":1,\"enabled\":true,\"peerConnectionID\":\"%s\"}";
    String group = "{\"sessionID\":\"room1\",\"directory\":\"$FILES/call_recordings_poc/account1\",\"accountID\":\"me\","
        + "\"roomID\":\"r7\",\"callGeneration\":1,\"localTrackID\":\"mic\",\"localEnabled\":true,\"remoteTracks\":[%s]}";
    String peer = String.format(remote, "A", "A", "peer", "ana", "pc1"), bo = String.format(remote, "B", "B", "bo", "bo", "pc2");
    // Two remote tracks on different peer connections, each with its own participant, publication
    // and generation 1, start the group together.
    assertEquals("recording", status("callRecordingPocStartGroup", String.format(group, peer + "," + bo)).get("state"));
    host.run("@pcm 300 timestamped");
    // Bo's track ends, and the update then lists only Ana's track, so Bo's source stops taking
    // audio while the recording goes on.
    host.run("@end bo");
    assertEquals("recording", status("callRecordingPocUpdateGroupTracks", String.format(group, peer)).get("state"));
    host.run("@pcm 300 timestamped");
    Map<String, Object> stopped = status("callRecordingPocStop", "{\"sessionID\":\"room1\"}");
    assertEquals("stopped", stopped.get("state"));
    // Sources are keyed by participant (length-prefixed) and publication, then generation. Bo's
    // source took audio only until it was removed; Ana's and the microphone's all along.
    Map<String, Map<String, Object>> sources = (Map<String, Map<String, Object>>) stopped.get("sourceStats");
    // Two 300 ms feeds give 9,600 frames each to the microphone and to Ana, keyed "2:" + "PA" +
    // "TA" + "#1". Bo has only the first feed's 4,800.
    assertEquals(9_600L, sources.get("local").get("frames"));
    assertEquals(9_600L, sources.get("2:PATA#1").get("frames"));
    assertEquals(4_800L, sources.get("2:PBTB#1").get("frames"));
    // The mixed file covers at least the longest source's 9,600 frames.
    assertTrue(recorded(new File((String) stopped.get("path"))) >= 9_600);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void unfinishedJournalIsRecoveredIntoWav() throws Exception {
    tracks();
    status("callRecordingPocStart", String.format(START, "call1"));
    host.run("@pcm 300");
    host.run("@unfinished $FILES/call_recordings_poc/account1 call1 $FILES/call_recordings_poc/crashed");
    // Recovery scans the crashed directory and returns one status per session found. Each is
    // flagged recovered_after_interruption and carries the frames written before the cut.
    List<Object> recovered = (List<Object>) call("callRecordingPocRecover", "{\"directory\":\"$FILES/call_recordings_poc/crashed\"}").value;
    Map<String, Object> status = (Map<String, Object>) recovered.get(0);
    assertEquals("recovered_after_interruption", status.get("error"));
    assertEquals(4_800L, status.get("localFrames"));
    assertEquals(status.get("elapsedMs"), recorded(new File((String) status.get("path"))) / 16);
    // The live session is still stopped so that the process-wide lease is released.
    status("callRecordingPocStop", "{\"sessionID\":\"call1\"}");
  }

  @Test
  @SuppressWarnings("unchecked")
  public void exportPublishesIntoDownloadsReusesAndCopies() throws Exception {
    tracks();
    status("callRecordingPocStart", String.format(START, "call1"));
    host.run("@pcm 100");
    status("callRecordingPocStop", "{\"sessionID\":\"call1\"}");
    // @index stores the metadata the export name is built from: a single call with peer Ana and
    // 100 ms elapsed.
    host.run("@index $FILES/call_recordings_poc/account1 call1 {\"callKind\":\"single\",\"peerNameSnapshot\":\"Ana\",\"elapsedMs\":100}");

    Map<String, Object> saved = (Map<String, Object>) call("callRecordingPocExport", String.format(EXPORT, "call1", "")).value;
    // The name parts are kind, self and peer, then "Unknown time" because no time was indexed,
    // then the length rounded up from 100 ms to 1s, then the session id in upper case.
    assertEquals("Single call_Me and Ana_Unknown time_1s_CALL1.wav", saved.get("name"));
    byte[] published;
    try (InputStream in = host.app.getContentResolver().openInputStream(Uri.parse((String) saved.get("uri")))) {
      published = in.readAllBytes();
    }
    // The published bytes must equal the stopped recording's WAV in app storage.
    assertArrayEquals(Files.readAllBytes(new File(host.app.getFilesDir(), "call_recordings_poc/account1/call1.wav").toPath()), published);
    Map<String, Object> found = (Map<String, Object>) call("callRecordingPocExportStatus", String.format(EXPORT, "call1", "")).value;
    Map<String, Object> again = (Map<String, Object>) call("callRecordingPocExport", String.format(EXPORT, "call1", "")).value;
    Map<String, Object> copy = (Map<String, Object>) call("callRecordingPocExport", String.format(EXPORT, "call1", ",\"duplicate\":true")).value;
    // The status call finds the same uri, and a plain second export reuses it. Only duplicate true
    // makes a new entry, named with _copy2 as the first copy number.
    assertEquals(saved.get("uri"), found.get("uri"));
    assertEquals(true, again.get("reused"));
    assertEquals(saved.get("uri"), again.get("uri"));
    assertEquals("Single call_Me and Ana_Unknown time_1s_CALL1_copy2.wav", copy.get("name"));

    // Open issues a VIEW with audio/wav for the export's uri, and share issues a CHOOSER; both
    // show up as activity lines.
    call("callRecordingPocOpenExport", String.format(EXPORT, "call1", ""));
    call("callRecordingPocShareExport", String.format(EXPORT, "call1", ""));
    assertTrue(host.lines.contains("activity android.intent.action.VIEW " + saved.get("uri") + " audio/wav flags=0x10000001"));
    assertTrue(host.lines.contains("activity android.intent.action.CHOOSER flags=0x10000001"));
    // A session that was never recorded has nothing to export.
    assertEquals("export_unavailable", call("callRecordingPocExport", String.format(EXPORT, "call9", "")).errorCode);
  }
}
