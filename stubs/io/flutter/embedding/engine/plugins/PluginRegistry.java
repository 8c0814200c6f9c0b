// Stand-in for the Flutter engine's plug-in registry: attaches each plug-in added, detaches all on destroy.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

public final class PluginRegistry {
  private final FlutterPlugin.FlutterPluginBinding binding;
  private final List<FlutterPlugin> plugins = new ArrayList<>();

  public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
    this.binding = binding;
  }

  public void add(FlutterPlugin plugin) {
    // Flutter skips a second plug-in of one class.
    plugins.add(plugin);
    plugin.onAttachedToEngine(binding);
  }

  /** The first plug-in of that class, or null. */
  public FlutterPlugin get(Class<? extends FlutterPlugin> type) {
    for (FlutterPlugin plugin : plugins) if (type.isInstance(plugin)) return plugin;
    return null;
  }

  public void removeAll() {
    for (FlutterPlugin plugin : plugins) plugin.onDetachedFromEngine(binding);
    plugins.clear();
  }
}
