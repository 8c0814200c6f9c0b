// Stand-in for the Flutter engine's BinaryMessenger (the engine can't run here). Messages are
// MethodCall objects handed over as they are, not encoded bytes; the channel classes are the only users.
package io.flutter.plugin.common;

public interface BinaryMessenger {
  /** What answers the messages that arrive on one channel from the Dart side. */
  interface MessageHandler {
    void onMessage(MethodCall message, MethodChannel.Result reply);
  }

  /** Sets, or with null clears, the handler of a channel. */
  void setMessageHandler(String channel, MessageHandler handler);

  /** Sends a message to the Dart side; reply may be null when no answer is wanted. */
  void send(String channel, MethodCall message, MethodChannel.Result reply);
}
