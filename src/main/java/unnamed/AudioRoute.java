package unnamed;

/** A call audio output route; its kind is its class. */
public abstract class AudioRoute {
  private AudioRoute() {}

  public static final class Speaker extends AudioRoute {}

  public static final class Earpiece extends AudioRoute {}

  public static final class Bluetooth extends AudioRoute {}

  public static final class Headset extends AudioRoute {}
}
