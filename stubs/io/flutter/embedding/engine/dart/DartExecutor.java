// Stand-in for the Flutter engine's DartExecutor: it keeps the Android handlers of each channel and
// plays the messenger between them and a Dart side that the start (or a test) plugs in.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

public final class DartExecutor implements BinaryMessenger {
  /** The Dart side: gets what Android sends on a channel (invokeMethod calls and events). */
  public interface DartSide {
    void onMessage(String channel, MethodCall message, MethodChannel.Result reply);
  }

  private final Map<String, MessageHandler> handlers = new HashMap<>();
  private DartSide dartSide;

  public BinaryMessenger getBinaryMessenger() {
    return this;
  }

  public void setDartSide(DartSide side) {
    dartSide = side;
  }

  @Override
  public void setMessageHandler(String channel, MessageHandler handler) {
    if (handler == null) handlers.remove(channel);
    else handlers.put(channel, handler);
  }

  /** Dart sends a call on a channel; a channel without a handler answers notImplemented. */
  public void dispatch(String channel, MethodCall call, MethodChannel.Result reply) {
    MessageHandler handler = handlers.get(channel);
    if (handler == null) reply.notImplemented();
    else handler.onMessage(call, reply);
  }

  @Override
  public void send(String channel, MethodCall message, MethodChannel.Result reply) {
    // Platform messages reach Dart on the main thread, as the engine's do.
    Runnable delivery = () -> {
      if (dartSide != null) dartSide.onMessage(channel, message, reply);
      else if (reply != null) reply.notImplemented();
    };
    if (Looper.myLooper() == Looper.getMainLooper()) delivery.run();
    else new Handler(Looper.getMainLooper()).post(delivery);
  }
}
