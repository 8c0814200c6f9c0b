package unnamed;

import android.content.Context;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodChannel;
import io.openim.live.alert.flutter_openim_live_alert.services.CallService;

import java.util.Map;

/**
 * The incoming-call alert plug-in: Dart starts and dismisses call alerts on its channel, and
 * CallActionActivity asks Dart through the same channel whether to accept or reject.
 */
public final class CallActivityBridge implements FlutterPlugin {
  // Static because CallActionActivity runs apart from the plug-in instance.
  public static MethodChannel channel;

  @Override
  @SuppressWarnings("unchecked")
  public void onAttachedToEngine(FlutterPluginBinding binding) {
    Context context = binding.getApplicationContext();
    // This channel name must match the one the Dart side uses.
    channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_openim_live_alert");
    channel.setMethodCallHandler((call, result) -> {
      // The startIncomingCall branch hands result to CallService, so it must not answer it here as
      // well.
      if ("startIncomingCall".equals(call.method)) {
        // CallService answers the result itself, at once or when the service has presented.
        CallService.startIncomingCall(context, (Map<String, Object>) call.arguments, result);
      } else if ("dismissIncomingCall".equals(call.method)) {
        CallService.dismissCall(context, call.argument("roomID"), true);
        // The answer is sent at once, without waiting for the dismissal to finish.
        result.success(null);
      } else {
        result.notImplemented();
      }
    });
  }

  @Override
  public void onDetachedFromEngine(FlutterPluginBinding binding) {
    channel.setMethodCallHandler(null);
    // Setting this to null lets static users see that the plug-in is detached.
    channel = null;
  }

  /** Brings the app's existing task forward rather than starting a second launch activity. */
  public static void bringAppToFront(Context context) {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // NEW_TASK is needed from a non-activity context. REORDER_TO_FRONT brings an existing instance
    // forward.
    launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    context.startActivity(launch);
  }
}
