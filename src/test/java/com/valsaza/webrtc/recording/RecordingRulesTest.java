/*
 * Tests the recorder's parts directly, below the channel: PcmJournal resamples each side into a 16
 * kHz stereo WAV, RecordingSession's queue and stop rules decide how a session fails,
 * CaptureSampleClock maps capture reads to timestamps, and RecordingExportStore names exports and
 * numbers copies. Sessions hand their writer task to a hook that the test runs on its own thread,
 * so the test decides when queued packets are written.
 */
package com.valsaza.webrtc.recording;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the recorder and its export rest on, below the channel. */
@RunWith(RobolectricTestRunner.class)
public class RecordingRulesTest {
  /**
   * Each test writes its journals and WAVs under a fresh temporary root.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * Builds mono 16-bit little-endian samples that all equal value; 480 frames at 48 kHz is 10 ms.
   */
  private static byte[] pcm(int frames, short value) {
    ByteBuffer buffer = ByteBuffer.allocate(frames * 2).order(ByteOrder.LITTLE_ENDIAN);
    for (int i = 0; i < frames; i++) buffer.putShort(value);
    return buffer.array();
  }

  @Test
  public void journalResamplesEachSideToItsClockFrameAndChannel() throws Exception {
    File root = folder.getRoot(), directory = new File(root, "account");
    // A session id that climbs out of its directory is refused.
    assertThrows(IllegalArgumentException.class, () -> PcmJournal.validateID("../s"));
    // More than a fifth of a second in one packet is refused.
    assertFalse(PcmJournal.validPcm(pcm(9_601, (short) 1), 48_000, 1));

    // Times are nanoseconds from an arbitrary origin, and each append passes the time of its first
    // sample.
    long origin = 5_000_000_000L;
    PcmJournal journal = new PcmJournal(root, directory, "s1", origin);
    // 10 ms of local audio at 48 kHz becomes 160 frames at 16 kHz, starting at frame 0.
    journal.append(false, pcm(480, (short) 1000), 48_000, 1, origin);
    // 10 ms later at 48 kHz is frame 160 at 16 kHz.
    journal.append(true, pcm(480, (short) -2000), 48_000, 1, origin + 10_000_000L);
    // Finishing 20 ms after the origin gives elapsedMs 20 and 320 frames in all, so each side's
    // 160 frames fill only part of the file.
    RecordingStatus status = journal.finish(origin + 20_000_000L, null, 0);
    assertEquals("stopped", status.state);
    assertEquals(20, status.elapsedMs);
    assertEquals(160, status.localFrames);
    assertEquals(160, status.remoteFrames);

    ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(new File(directory, "s1.wav").toPath())).order(ByteOrder.LITTLE_ENDIAN);
    // The size is the 44-byte header plus 320 frames of two 16-bit channels, 4 bytes each.
    assertEquals(44 + 320 * 4, wav.capacity());
    assertEquals(0x46464952, wav.getInt(0));
    assertEquals(16_000, wav.getInt(24));
    // Local audio is the left channel, remote the right one, each at its own frames.
    assertEquals(1000, wav.getShort(44));
    // Where one side had no audio its channel holds 0: at frame 0 the right channel is silent, and
    // at frame 160 the left one is.
    assertEquals(0, wav.getShort(46));
    assertEquals(0, wav.getShort(44 + 160 * 4));
    assertEquals(-2000, wav.getShort(44 + 160 * 4 + 2));
  }

  @Test
  public void sessionFailsWholeOnOverflowAndWhenLocalAudioNeverCame() throws Exception {
    File root = folder.getRoot(), directory = new File(root, "account");
    // The writer task is captured instead of run, so packets queue until the test starts it.
    Runnable[] writer = new Runnable[1];
    RecordingSession full = new RecordingSession(new PcmJournal(root, directory, "s1", 0), () -> 0, 1,
        task -> writer[0] = task, () -> {});
    // Only this first packet is accepted before the writer runs. The next one returns false and
    // ends the session.
    assertTrue(full.offer(false, pcm(480, (short) 1), 48_000, 1, 0));
    // The writer hasn't taken the first packet: the second one ends the session, it isn't skipped.
    assertFalse(full.offer(true, pcm(480, (short) 1), 48_000, 1, 0));
    // Once the session has ended, later offers are refused as well.
    assertFalse(full.offer(false, pcm(480, (short) 1), 48_000, 1, 0));
    new Thread(writer[0]).start();
    RecordingStatus overflowed = full.awaitFinal(5_000);
    assertEquals("queue_overflow", overflowed.error);
    // Only the first local packet was written: 480 frames at 48 kHz make 160 frames at 16 kHz. The
    // overflowing packet's 160 frames count as dropped.
    assertEquals(160, overflowed.droppedFrames);
    assertEquals(160, overflowed.localFrames);

    RecordingSession silent = new RecordingSession(new PcmJournal(root, directory, "s2", 0), () -> 0, 8,
        task -> writer[0] = task, () -> {});
    // Local audio is declared enabled but only a remote packet arrives, so the stop finds no local
    // samples.
    silent.setLocalEnabled(true);
    assertTrue(silent.offer(true, pcm(480, (short) 1), 48_000, 1, 0));
    silent.requestStop("s2");
    new Thread(writer[0]).start();
    RecordingStatus partial = silent.awaitFinal(5_000);
    assertEquals("failed", partial.state);
    assertEquals("local_samples_not_observed_partial_preserved", partial.error);
    // The session fails, yet the partial WAV stays on disk.
    assertTrue(new File(directory, "s2.wav").isFile());
  }

  @Test
  public void captureClockMapsReadsThroughFreshOrRecentHardwareStamps() {
    CaptureSampleClock clock = new CaptureSampleClock();
    long stamp = 1_000_000_000L;
    // The hardware took frame 960 at stamp: the read of frames 480..959 began 10 ms earlier.
    assertEquals(stamp - 10_000_000L, clock.firstSample(1, 480, 480, 48_000, 960, stamp, stamp));
    // Without a fresh stamp the anchor serves for 200 ms of receipts, then no longer.
    assertEquals(stamp, clock.firstSample(1, 960, 480, 48_000, -1, 0, stamp + 10_000_000L));
    // A receipt 300 ms later is past the 200 ms window.
    assertEquals(CaptureSampleClock.UNKNOWN, clock.firstSample(1, 1440, 480, 48_000, -1, 0, stamp + 300_000_000L));
    // A new capture epoch drops the anchor; a stamp placing samples after their receipt is refused.
    assertEquals(CaptureSampleClock.UNKNOWN, clock.firstSample(2, 960, 480, 48_000, -1, 0, stamp + 10_000_000L));
    // Frame 480 stamped at stamp would put frames 480..959 after their receipt at stamp, so the
    // stamp is refused.
    assertEquals(CaptureSampleClock.UNKNOWN, clock.firstSample(2, 480, 480, 48_000, 480, stamp, stamp));
  }

  @Test
  public void exportNamesFollowTheCallAndCopiesCountFromThePlainName() throws Exception {
    Map<String, Object> single = new HashMap<>();
    single.put("callKind", "single");
    single.put("selfNameSnapshot", "Me/Myself");
    single.put("peerNameSnapshot", "  ");
    single.put("peerID", "u7");
    single.put("elapsedMs", 61_001L);
    // The slash becomes _, the blank peer name falls back to peerID, 61,001 ms rounds up to 1m2s,
    // and ab-12cd-9 keeps its letters and digits in upper case, here AB12CD.
    assertEquals("Single call_Me_Myself and u7_Unknown time_1m2s_AB12CD",
        RecordingExportStore.friendlyStem(single, "ab-12cd-9"));
    Map<String, Object> group = new HashMap<>();
    group.put("callKind", "group");
    group.put("groupNameSnapshot", "Team\nA");
    group.put("elapsedMs", 3_725_000L);
    // Uses the ZH strings: the newline becomes _, 3,725,000 ms is 1 h 2 min 5 s, and a null id
    // gives UNKNOWN.
    assertEquals("群聊_Team_A_我_时间未知_1小时2分5秒_UNKNOWN",
        RecordingExportStore.friendlyStem(group, null, RecordingStrings.ZH));

    Set<String> taken = new HashSet<>(Arrays.asList("T_copy2.wav", "T_copy3.wav"));
    // The store's plain name is T_copy2; a copy strips the suffix back to T and takes the next
    // free number, skipping copy2 and copy3.
    RecordingExportStore store = new RecordingExportStore(folder.getRoot(), "s1", "stamp", () -> "print", "T_copy2",
        new RecordingExportStore.Backend() {
          @Override public boolean nameExists(String name) { return taken.contains(name); }
          @Override public RecordingExportStore.Entry publish(String name, RecordingExportStore.BeforePublish ready) {
            return new RecordingExportStore.Entry("content://media/external/downloads/1", name, 1, "d");
          }
          @Override public boolean valid(RecordingExportStore.Entry entry, boolean bytes) { return true; }
        });
    // A copy of "T_copy2" counts from "T", past the names already taken.
    assertEquals("T_copy4.wav", store.export(true).name);
    // A stem with a path separator is refused with IOException.
    assertThrows(IOException.class, () -> RecordingExportStore.audioStem("a/b.wav"));
  }
}
