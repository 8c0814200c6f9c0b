package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Process;

import io.flutter.plugin.common.MethodCall;

import java.util.List;

import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;

/** Host lines of the call-media plug-in: the app's importance, the platform's audio state, services. */
final class WebRtcCommands {
  private WebRtcCommands() {}

  static void register() {
    // The process importance that decides whether the app may start a foreground service.
    DartHost.COMMANDS.put("foreground", (host, args) ->
        importance(host, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND));
    // Cached stands for background. Either line replaces the process list with this process alone.
    DartHost.COMMANDS.put("background", (host, args) ->
        importance(host, ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED));
    // "@audiomode IN_COMMUNICATION": an AudioManager MODE_ name; the mode listeners hear of it.
    DartHost.COMMANDS.put("audiomode", (host, args) ->
        audio(host).setMode(AudioManager.class.getField("MODE_" + args.trim()).getInt(null)));
    // "@speaker on|off": the platform tells the communication device listeners the route changed.
    DartHost.COMMANDS.put("speaker", (host, args) -> {
      AudioManager audio = audio(host);
      // Any word other than "on" turns the speaker off.
      audio.setSpeakerphoneOn("on".equals(args.trim()));
      // Listeners are told of whatever device the manager reports after the change.
      shadowOf(audio).callOnCommunicationDeviceChangedListeners(audio.getCommunicationDevice());
    });
    // "@audiodevices BUILTIN_EARPIECE WIRED_HEADSET": the connected outputs by AudioDeviceInfo TYPE_
    // name; the device callbacks hear of each one removed and added.
    DartHost.COMMANDS.put("audiodevices", (host, args) -> {
      ShadowAudioManager audio = shadowOf(audio(host));
      // Every current output is removed first, so the list given becomes the whole set.
      for (AudioDeviceInfo device : audio(host).getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
        audio.removeOutputDevice(device, true);
      }
      // Empty words from leading spaces are skipped; no names leaves no outputs.
      for (String type : args.split("\\s+")) {
        if (type.isEmpty()) continue;
        // An unknown TYPE_ name throws NoSuchFieldException.
        AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder()
            .setType(AudioDeviceInfo.class.getField("TYPE_" + type).getInt(null)).build();
        // The builder leaves the port's role unset; the platform's outputs are sinks.
        ReflectionHelpers.setField(ReflectionHelpers.getField(device, "mPort"), "mRole", AudioPort.ROLE_SINK);
        audio.addOutputDevice(device, true);
      }
    });
    // "@nostart CHANNEL METHOD [json]": a Dart call while the system starts none of the services
    // the app asks for; up to 10 s pass for the reply.
    DartHost.COMMANDS.put("nostart", (host, args) -> {
      // The limit of 3 keeps the JSON whole; without it the call gets null arguments.
      String[] parts = args.trim().split("\\s+", 3);
      Object arguments = parts.length < 3 ? null : DartHost.fromJson(parts[2]);
      DartHost.Reply reply = host.new Reply(parts[0] + " " + parts[1] + " " + DartHost.toJson(arguments));
      host.dart().dispatch(parts[0], new MethodCall(parts[1], arguments), reply);
      // This drops the service starts requested so far; none of them is created.
      while (host.shadowApp.getNextStartedService() != null) {}
      // It takes at most 100 steps of 100 ms, stopping at the first reply.
      for (int i = 0; i < 100 && !reply.done; i++) host.advance(100);
      if (!reply.done) host.print(reply.prefix + " -> (no reply)");
    });
  }

  private static AudioManager audio(DartHost host) {
    return (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
  }

  private static void importance(DartHost host, int importance) {
    ActivityManager.RunningAppProcessInfo process =
        new ActivityManager.RunningAppProcessInfo(host.app.getPackageName(), Process.myPid(), null);
    process.importance = importance;
    shadowOf((ActivityManager) host.app.getSystemService(Context.ACTIVITY_SERVICE))
        .setProcesses(List.of(process));
  }
}
