// Stand-in for the Flutter Firebase messaging plug-in's service (not served by any registry): a real
// FirebaseMessagingService whose received messages are handed to the Dart side's listener.
package io.flutter.plugins.firebase.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.function.Consumer;

public class FlutterFirebaseMessagingService extends FirebaseMessagingService {
  /** Where the plug-in hands messages on to Dart; set by the Dart side's stand-in. */
  public static volatile Consumer<RemoteMessage> dartListener;

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {
    Consumer<RemoteMessage> listener = dartListener;
    if (listener != null) listener.accept(remoteMessage);
  }
}
