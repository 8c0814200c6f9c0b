package unnamed;

import android.view.View;
import android.view.WindowManager;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** The activity window's channel: keeps the screen on while Dart asks for it. */
public final class WindowChannelHandler implements MethodChannel.MethodCallHandler {
  private final View decorView;
  private final WindowManager windowManager;
  private final MethodChannel channel;

  public WindowChannelHandler(View decorView, WindowManager windowManager, BinaryMessenger messenger) {
    this.decorView = decorView;
    this.windowManager = windowManager;
    channel = new MethodChannel(messenger, "com.chatsmi.app/window");
    channel.setMethodCallHandler(this);
  }

  @Override
  public void onMethodCall(MethodCall call, MethodChannel.Result result) {
    // setKeepScreenOn is the only method; any other gets notImplemented.
    if (!"setKeepScreenOn".equals(call.method)) {
      result.notImplemented();
      return;
    }
    // The decor view's params are the window's attributes; updateViewLayout hands the change to
    // the window manager.
    WindowManager.LayoutParams params = (WindowManager.LayoutParams) decorView.getLayoutParams();
    // Anything but Boolean true, including a missing argument, clears the flag.
    if (Boolean.TRUE.equals(call.argument("enabled"))) {
      params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    } else {
      params.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    }
    // Changing params alone does not reach the window until this call.
    windowManager.updateViewLayout(decorView, params);
    result.success(null);
  }

  public void release() {
    // Detaches only the handler, so later calls on the channel get no answer from here.
    channel.setMethodCallHandler(null);
  }
}
