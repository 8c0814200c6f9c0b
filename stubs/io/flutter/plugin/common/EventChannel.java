// Stand-in for Flutter's EventChannel: the Dart side listens and cancels with the method calls
// "listen" and "cancel", and each event goes back to it as an "event" (or "error"/"endOfStream") message.
package io.flutter.plugin.common;

public final class EventChannel {
  public interface EventSink {
    void success(Object event);
    void error(String errorCode, String errorMessage, Object errorDetails);
    void endOfStream();
  }

  public interface StreamHandler {
    void onListen(Object arguments, EventSink events);
    void onCancel(Object arguments);
  }

  private final BinaryMessenger messenger;
  private final String name;

  public EventChannel(BinaryMessenger messenger, String name) {
    this.messenger = messenger;
    this.name = name;
  }

  public void setStreamHandler(StreamHandler handler) {
    if (handler == null) {
      messenger.setMessageHandler(name, null);
      return;
    }
    EventSink sink = new EventSink() {
      @Override public void success(Object event) { messenger.send(name, new MethodCall("event", event), null); }
      @Override public void error(String code, String message, Object details) {
        // Flutter sends code, message and details; this joins the first two and drops details.
        messenger.send(name, new MethodCall("error", code + ": " + message), null);
      }
      @Override public void endOfStream() { messenger.send(name, new MethodCall("endOfStream", null), null); }
    };
    messenger.setMessageHandler(name, (call, reply) -> {
      if ("listen".equals(call.method)) handler.onListen(call.arguments, sink);
      else if ("cancel".equals(call.method)) handler.onCancel(call.arguments);
      else { reply.notImplemented(); return; }
      reply.success(null);
    });
  }
}
