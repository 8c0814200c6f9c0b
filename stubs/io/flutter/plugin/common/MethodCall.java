// Stand-in for Flutter's MethodCall: a method name and its decoded arguments (a Map, a List or a value).
package io.flutter.plugin.common;

import java.util.Map;

public final class MethodCall {
  public final String method;
  public final Object arguments;

  public MethodCall(String method, Object arguments) {
    this.method = method;
    this.arguments = arguments;
  }

  /** The value of one argument; null when the arguments are null; a ClassCastException when not a map. */
  @SuppressWarnings("unchecked")
  public <T> T argument(String key) {
    if (arguments == null) return null;
    if (arguments instanceof Map) return (T) ((Map<?, ?>) arguments).get(key);
    throw new ClassCastException();
  }
}
