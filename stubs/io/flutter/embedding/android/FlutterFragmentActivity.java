// Stand-in for Flutter's FlutterFragmentActivity: it creates an engine on create, configures it (which
// registers the app's plug-ins through GeneratedPluginRegistrant when the app holds one, as the real
// embedding does), and cleans it up and destroys it on destroy. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity {
  private FlutterEngine flutterEngine;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    flutterEngine = new FlutterEngine(this);
    configureFlutterEngine(flutterEngine);
  }

  public FlutterEngine getFlutterEngine() {
    return flutterEngine;
  }

  public void configureFlutterEngine(FlutterEngine flutterEngine) {
    try {
      Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
          .getMethod("registerWith", FlutterEngine.class)
          .invoke(null, flutterEngine);
    } catch (ClassNotFoundException absent) {
      // An app without plug-ins has no registrant.
    } catch (ReflectiveOperationException e) {
      Log.w("FlutterFragmentActivity", "Cannot register plug-ins", e);
    }
  }

  public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {}

  @Override
  protected void onDestroy() {
    if (flutterEngine != null) {
      cleanUpFlutterEngine(flutterEngine);
      flutterEngine.destroy();
      flutterEngine = null;
    }
    super.onDestroy();
  }
}
