package unnamed;

import io.flutter.embedding.engine.FlutterEngine;

/**
 * Remembers which Flutter engine was configured last. Channel handlers of a replaced engine check
 * isCurrent and do nothing; the generation number lets services drop requests sent for an older
 * engine.
 */
public final class EngineRegistry {
  private static FlutterEngine current;
  private static int generation;

  /** Makes the engine current, then runs the callback so work tied to the engine can follow it. */
  public static void register(FlutterEngine engine, Runnable onCurrent) {
    synchronized (EngineRegistry.class) {
      current = engine;
      // The generation goes up even when the same engine registers again.
      generation++;
    }
    // The callback runs outside the lock, so its work does not block isCurrent or
    // currentGeneration on other threads.
    onCurrent.run();
  }

  public static synchronized boolean isCurrent(FlutterEngine engine) {
    // null is never current, even before the first register.
    return engine != null && engine == current;
  }

  public static synchronized int currentGeneration() {
    return generation;
  }
}
