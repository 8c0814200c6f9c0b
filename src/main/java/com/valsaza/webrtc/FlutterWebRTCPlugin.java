package com.valsaza.webrtc;

import android.content.Context;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.valsaza.webrtc.audio.AudioSwitchManager;
import com.valsaza.webrtc.audio.CallAudioRouteBridge;
import com.valsaza.webrtc.recording.CallForegroundService;
import com.valsaza.webrtc.recording.CallRecordingPoc;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.webrtc.MediaStreamTrack;
import org.webrtc.audio.JavaAudioDeviceModule;

/**
 * The call-media plug-in's entry point: recording, audio route, screen capture and call service
 * calls. The WebRTC engine hands it its tracks and its microphone samples.
 */
public final class FlutterWebRTCPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler,
    CallRecordingPoc.TrackResolver, JavaAudioDeviceModule.SamplesReadyCallback {
  // Keyed by (peer connection id, track id); local tracks have a null peer connection id.
  private final Map<List<String>, MediaStreamTrack> tracks = new ConcurrentHashMap<>();
  private Context context;
  private MethodChannel channel;
  private CallAudioRouteBridge audioRoute;
  // Read on the engine's audio thread.
  private volatile CallRecordingPoc recording;

  @Override
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    context = binding.getApplicationContext();
    // recording is created before the handler is set, because onMethodCall and the sample callback
    // use it without a null check.
    recording = new CallRecordingPoc(context);
    audioRoute = new CallAudioRouteBridge(
        context, binding.getBinaryMessenger(), new AudioSwitchManager(context));
    // This channel name must match the one the Dart side uses.
    channel = new MethodChannel(binding.getBinaryMessenger(), "FlutterWebRTC.Method");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    // The handler is cleared first, so no call arrives while recording and audioRoute are being
    // disposed.
    channel.setMethodCallHandler(null);
    recording.dispose();
    audioRoute.dispose();
  }

  /** The engine hands over a track it created (peerConnectionID null) or received. */
  public void addTrack(String peerConnectionID, MediaStreamTrack track) {
    // List keys compare by content, and a list may hold a null peer id even though the map itself
    // rejects null keys. Adding the same pair again replaces the track.
    tracks.put(Arrays.asList(peerConnectionID, track.id()), track);
  }

  /** One-to-one calls don't say which side a track is on: a local track goes first. */
  @Override
  public MediaStreamTrack resolve(String id, String peerConnectionID) {
    // A local track shadows a remote track with the same id.
    MediaStreamTrack local = tracks.get(Arrays.asList(null, id));
    return local != null ? local : tracks.get(Arrays.asList(peerConnectionID, id));
  }

  @Override
  public MediaStreamTrack resolveGroupTrack(String id, String peerConnectionID, boolean remote) {
    // Group calls say which side they mean, so only that side is looked up.
    return tracks.get(Arrays.asList(remote ? peerConnectionID : null, id));
  }

  @Override
  public void onWebRtcAudioRecordSamplesReady(JavaAudioDeviceModule.AudioSamples samples) {
    // This runs on the engine's audio thread, which is why recording is volatile.
    recording.onLocalSamples(samples);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // recording returns true when it has answered result; only then is the switch skipped.
    if (recording.handle(call, result, this)) {
      return;
    }
    switch (call.method) {
      case "startScreenCapture":
        // A receiver without a handler answers on the thread that sends, the main thread here.
        ScreenCaptureService.start(context, new ResultReceiver(null) {
          @Override
          protected void onReceiveResult(int resultCode, Bundle resultData) {
            if (resultCode == ScreenCaptureService.READY) {
              result.success(true);
            } else {
              result.error("screen_capture_failed", resultData.getString("error"), null);
            }
          }
        });
        break;
      case "stopScreenCapture":
        ScreenCaptureService.stop(context);
        result.success(null);
        break;
      case "startCallForegroundService":
        // call.argument yields null for a missing key, and null is passed on as it is.
        CallForegroundService.start(context, call.argument("caller"), call.argument("leaseID"),
            new CallForegroundService.Callback() {
              @Override
              public void ready() {
                result.success(true);
              }

              @Override
              public void failed(String code) {
                result.error(code, null, null);
              }
            });
        break;
      case "stopCallForegroundService":
        // Success is answered at once, without waiting for the service to stop.
        CallForegroundService.release(call.argument("leaseID"));
        result.success(null);
        break;
      default:
        result.notImplemented();
    }
  }
}
