package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;

import com.valsaza.webrtc.FlutterWebRTCPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONObject;
import org.webrtc.EngineAudioTrack;
import org.webrtc.MediaStreamTrack;
import org.webrtc.audio.CaptureTimestampedAudioSamples;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * Host lines for call recording and its export: what the WebRTC engine does (tracks, PCM), what the
 * Dart side writes (the recording index) and what a killed process leaves (an unfinished journal).
 * "$FILES" in their arguments stands for the app's files directory, as Dart's path_provider gives it.
 */
final class RecordingCommands {
  /**
   * The engine is modelled as 48 kHz mono.
   */
  private static final int RATE = 48_000;
  /**
   * 480 samples make one 10 ms frame, which is 960 bytes at 16 bits.
   */
  private static final int FRAME = RATE / 100;

  /** The engine's side of one host: the tracks it handed over and the microphone's read position. */
  private static final class Engine {
    final List<EngineAudioTrack> tracks = new ArrayList<>();
    long framesRead;
  }

  /**
   * An entry lasts only while its host is reachable elsewhere.
   */
  private static final Map<DartHost, Engine> ENGINES = new WeakHashMap<>();

  static void register() {
    // "@track local ID" or "@track remote PEER_CONNECTION_ID ID": the engine hands a live audio track to the plug-in.
    DartHost.COMMANDS.put("track", (host, args) -> {
      // The local form needs two words and the remote form three; fewer throws an index error.
      String[] parts = args.trim().split("\\s+");
      boolean remote = "remote".equals(parts[0]);
      EngineAudioTrack track = new EngineAudioTrack(parts[remote ? 2 : 1]);
      engine(host).tracks.add(track);
      // A local track is added with no peer connection id.
      plugin(host).addTrack(remote ? parts[1] : null, track);
    });
    // "@pcm MS [timestamped]": MS ms of a 440 Hz tone to every live track's sinks and as microphone samples.
    DartHost.COMMANDS.put("pcm", (host, args) -> {
      String[] parts = args.trim().split("\\s+");
      // Any second word other than "timestamped" gives plain samples.
      pcm(host, Long.parseLong(parts[0]), parts.length > 1 && "timestamped".equals(parts[1]));
    });
    // An unknown track id throws IllegalArgumentException from track().
    DartHost.COMMANDS.put("end", (host, args) -> track(host, args.trim()).end());
    DartHost.COMMANDS.put("disable", (host, args) -> track(host, args.trim()).setEnabled(false));
    DartHost.COMMANDS.put("enable", (host, args) -> track(host, args.trim()).setEnabled(true));
    // "@dart CHANNEL METHOD JSON": a Dart call whose arguments name files under $FILES.
    DartHost.COMMANDS.put("dart", (host, args) -> host.run(files(host, args)));
    // "@index DIRECTORY SESSION [JSON]": the Dart side's index of a finished recording; JSON adds fields.
    DartHost.COMMANDS.put("index", (host, args) -> {
      // The limit of 3 keeps the JSON of extra fields whole.
      String[] parts = files(host, args).trim().split("\\s+", 3);
      writeIndex(new File(parts[0]), parts[1], new JSONObject(parts.length > 2 ? parts[2] : "{}"));
    });
    // "@unfinished DIRECTORY SESSION TO_DIRECTORY": the session's journal as a process killed now leaves it.
    DartHost.COMMANDS.put("unfinished", (host, args) -> {
      String[] parts = files(host, args).trim().split("\\s+");
      File to = new File(parts[2]);
      to.mkdirs();
      for (String suffix : new String[] {".manifest", ".local.pcm", ".remote.pcm", ".origin.json"}) {
        File from = new File(parts[0], parts[1] + suffix);
        // Missing journal parts are skipped, and an earlier copy is overwritten, so the target
        // shows the journal as it is now.
        if (from.exists()) Files.copy(from.toPath(), new File(to, from.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
      }
    });
    // "@wav FILE_OR_CONTENT_URI": prints the WAV's format, length and loudest sample per channel.
    DartHost.COMMANDS.put("wav", (host, args) -> host.print("wav " + args.trim() + " " + describeWav(host, files(host, args).trim())));
  }

  private static Engine engine(DartHost host) {
    return ENGINES.computeIfAbsent(host, ignored -> new Engine());
  }

  static FlutterWebRTCPlugin plugin(DartHost host) {
    return (FlutterWebRTCPlugin) host.activity().getFlutterEngine().getPlugins().get(FlutterWebRTCPlugin.class);
  }

  private static EngineAudioTrack track(DartHost host, String id) {
    for (EngineAudioTrack track : engine(host).tracks) if (track.id().equals(id)) return track;
    throw new IllegalArgumentException("no track " + id);
  }

  private static String files(DartHost host, String text) {
    // Every occurrence is replaced, not only the first.
    return text.replace("$FILES", host.app.getFilesDir().getPath());
  }

  static void pcm(DartHost host, long millis, boolean timestamped) throws Exception {
    Engine engine = engine(host);
    // The duration is rounded up to whole 10 ms frames: 25 gives three frames. Zero or less sends
    // nothing but still waits and settles.
    for (long done = 0; done < millis; done += 10) {
      // Each 10 ms frame is read after its 10 ms have passed, as the microphone and the network give it.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      byte[] frame = new byte[FRAME * 2];
      ByteBuffer samples = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
      for (int i = 0; i < FRAME; i++) {
        // The amplitude is 8000 of 32767, and the phase counts from framesRead, so a second frame
        // starts at sample 480 with no jump.
        samples.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * (engine.framesRead + i) / RATE)));
      }
      // One timestamp serves every track and the microphone read of this frame.
      long now = SystemClock.elapsedRealtimeNanos();
      for (EngineAudioTrack track : engine.tracks) {
        // Ended tracks get nothing.
        if (track.state() == MediaStreamTrack.State.LIVE) track.deliver(frame, RATE, 1, now);
      }
      // A capture-timestamped read says where it starts in the capture stream and when the
      // hardware took its last frame: now, at the end of this read.
      plugin(host).onWebRtcAudioRecordSamplesReady(timestamped
          ? new CaptureTimestampedAudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, RATE, frame, 1,
              engine.framesRead, engine.framesRead + FRAME, now, -1, -1, -1, frame.length)
          : new JavaAudioDeviceModule.AudioSamples(AudioFormat.ENCODING_PCM_16BIT, 1, RATE, frame));
      // This advances only after the read, so the capture positions above run from framesRead to
      // framesRead + 480, e.g. 960 to 1440 for the third frame.
      engine.framesRead += FRAME;
      // The recorder's writer threads run in real time: a moment per frame, as a device has.
      Thread.sleep(1);
    }
    // Let the writers take up the last frames so a status read next counts them.
    Thread.sleep(200);
    // The 200 ms and settle run even when no frame was sent.
    host.settle();
  }

  static void writeIndex(File directory, String session, JSONObject extra) throws Exception {
    JSONObject index = new JSONObject()
        .put("sessionID", session)
        .put("accountKey", directory.getName())
        .put("state", "stopped")
        .put("files", new JSONObject()
            .put("wav", session + ".wav")
            .put("nativeManifest", session + ".manifest")
            .put("index", session + ".recording.json"));
    // Extra fields override the defaults, e.g. {"state":"recording"} replaces "stopped".
    for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
      String key = keys.next();
      index.put(key, extra.get(key));
    }
    // An existing index for the session is overwritten.
    Files.write(new File(directory, session + ".recording.json").toPath(), index.toString().getBytes(StandardCharsets.UTF_8));
  }

  /** Format, length in frames and ms, and the loudest sample of the left (local) and right (remote) channel. */
  static String describeWav(DartHost host, String where) throws Exception {
    try (InputStream raw = where.startsWith("content:")
        ? host.app.getContentResolver().openInputStream(Uri.parse(where)) : new FileInputStream(where)) {
      byte[] bytes = raw.readAllBytes();
      ByteBuffer wav = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
      // These are bytes 0–3 and 8–11, the RIFF and WAVE tags of a WAV header; a file under 12
      // bytes throws here.
      String tags = new String(bytes, 0, 4, StandardCharsets.US_ASCII) + "/" + new String(bytes, 8, 4, StandardCharsets.US_ASCII);
      // These offsets assume the canonical 44-byte header, with the data chunk straight after a
      // 16-byte fmt chunk.
      int channels = wav.getShort(22), rate = wav.getInt(24), bits = wav.getShort(34), data = wav.getInt(40);
      int peakLeft = 0, peakRight = 0;
      // Samples are read as 16-bit stereo frames of 4 bytes whatever the header says, and a
      // trailing partial frame is skipped.
      for (int at = 44; at + 3 < bytes.length; at += 4) {
        // Widened to int, so -32768 gives 32768.
        peakLeft = Math.max(peakLeft, Math.abs(wav.getShort(at)));
        peakRight = Math.max(peakRight, Math.abs(wav.getShort(at + 2)));
      }
      // Example: 96000 data bytes at 2 channels and 16 bits give 24000 frames, which is 500 ms at
      // 48000 Hz.
      long frames = data / (channels * bits / 8);
      return tags + " channels=" + channels + " rate=" + rate + " bits=" + bits + " bytes=" + bytes.length
          + " frames=" + frames + " ms=" + frames * 1000 / rate + " peakLeft=" + peakLeft + " peakRight=" + peakRight;
    }
  }

  private RecordingCommands() {}
}
