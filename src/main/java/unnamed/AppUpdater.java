package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.io.File;

/** Hands a downloaded APK to the system installer through the app's update file provider. */
public final class AppUpdater implements MethodChannel.MethodCallHandler {
  private final Context context;
  private final MethodChannel channel;

  public AppUpdater(Context context, BinaryMessenger messenger) {
    this.context = context;
    // This channel name must match the one the Dart side uses.
    channel = new MethodChannel(messenger, "com.chatsmi.app/app_update");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    if (!"installApk".equals(call.method)) {
      result.notImplemented();
      return;
    }
    String path = call.argument("path");
    // An empty path is refused just like a missing one.
    if (path == null || path.isEmpty()) {
      result.error("invalid_path", "An APK path is required", null);
      return;
    }
    File apk = new File(path);
    // isFile is false both for a directory and for a missing file.
    if (!apk.isFile()) {
      result.error("file_not_found", "No APK at " + path, null);
      return;
    }
    // getUriForFile throws IllegalArgumentException for a file outside the provider's configured
    // paths; the catch below reports that.
    try {
      // The installer reads the file through a content uri; it gets read access for this intent
      // only.
      Uri uri = FileProvider.getUriForFile(
          context, context.getPackageName() + ".update_provider", apk);
      Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(uri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // Only an activity can start another in its own task.
      if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      // true means the installer was started, not that the install finished.
      result.success(true);
    } catch (RuntimeException exception) {
      // A file outside the provider's paths, or no installer to take the intent.
      result.error("install_failed", exception.getMessage(), null);
    }
  }

  public void dispose() {
    // Only the handler is cleared; the channel object stays.
    channel.setMethodCallHandler(null);
  }
}
