package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;

import com.fenvatra.app.MainActivity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * Plays the Dart side and the parts of the Android host that Robolectric leaves out: it launches
 * MainActivity, sends script lines as Dart calls, runs the services and activities the app starts,
 * and records one output line per reply, event, Android-to-Dart call and started activity.
 */
public final class DartHost {
  /** A host line: "@name args". Each job's host lines are added to COMMANDS by name. */
  public interface Command { void run(DartHost host, String args) throws Exception; }

  /**
   * Filled once when the class loads, then shared by every DartHost.
   */
  public static final Map<String, Command> COMMANDS = new HashMap<>();
  static {
    COMMANDS.put("grant", (host, args) -> host.shadowApp.grantPermissions(args.trim()));
    COMMANDS.put("deny", (host, args) -> host.shadowApp.denyPermissions(args.trim()));
    COMMANDS.put("wait", (host, args) -> host.advance(Long.parseLong(args.trim())));
    COMMANDS.put("listen", (host, args) -> host.call(args.trim(), "listen", null));
    COMMANDS.put("cancel", (host, args) -> host.call(args.trim(), "cancel", null));
    // "@answer method json": Dart answers Android's calls to that method; without json it leaves them unanswered.
    COMMANDS.put("answer", (host, args) -> {
      String[] parts = args.trim().split("\\s+", 2);
      // Without json the method is removed, and Android's calls to it print without an answer.
      if (parts.length < 2) host.dartAnswers.remove(parts[0]);
      else host.dartAnswers.put(parts[0], fromJson(parts[1]));
    });
    COMMANDS.put("restart", (host, args) -> host.restart());
    PushCommands.register();
    CallAlertCommands.register();
    WebRtcCommands.register();
    AppCommands.register();
    LibraryExample.register();
    RecordingCommands.register();
  }

  public final List<String> lines = new ArrayList<>();
  /** Dart's answers to Android's invokeMethod calls, by method; an absent method is never answered. */
  public final Map<String, Object> dartAnswers = new HashMap<>();
  public final Application app = RuntimeEnvironment.getApplication();
  public final ShadowApplication shadowApp = shadowOf(app);
  /**
   * Keyed by class name, so a service started again gets onStartCommand on the same instance;
   * insertion order keeps start order.
   */
  public final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
  public final List<Activity> activities = new ArrayList<>();
  public ActivityController<MainActivity> main;
  /**
   * Shared by all services and starting at 1, like the platform's start ids.
   */
  private int startId;

  public DartHost() {
    // The platform's media provider (a stand-in), which the recording export publishes into.
    Robolectric.setupContentProvider(com.android.providers.media.MediaProvider.class, "media");
    // setup runs the activity up to resumed.
    main = Robolectric.buildActivity(MainActivity.class).setup();
    // Attached before settle, so Android's calls to Dart during startup are recorded.
    attachDart();
    settle();
  }

  public MainActivity activity() { return main.get(); }

  public DartExecutor dart() { return main.get().getFlutterEngine().getDartExecutor(); }

  private void attachDart() {
    dart().setDartSide((channel, message, reply) -> {
      // Stream events and their end are only recorded; they have no reply to give.
      if ("event".equals(message.method)) {
        print("event " + channel + " " + toJson(message.arguments));
      } else if ("error".equals(message.method) || "endOfStream".equals(message.method)) {
        print("event " + channel + " " + message.method + " " + toJson(message.arguments));
      } else if (reply != null && dartAnswers.containsKey(message.method)) {
        Object answer = dartAnswers.get(message.method);
        print("dart " + channel + " " + message.method + " " + toJson(message.arguments) + " -> " + toJson(answer));
        reply.success(answer);
      } else {
        print("dart " + channel + " " + message.method + " " + toJson(message.arguments));
      }
    });
  }

  /** Replaces the engine, as a new Flutter engine does: configureFlutterEngine runs again. */
  public void restart() {
    // configureFlutterEngine runs on the new engine, which registers the channels again.
    main.get().configureFlutterEngine(new io.flutter.embedding.engine.FlutterEngine(main.get()));
    settle();
  }

  public void print(String line) {
    lines.add(line);
    System.out.println(line);
  }

  /** Runs one script line: a comment, a host line ("@name args") or a Dart call. */
  public void run(String line) throws Exception {
    line = line.trim();
    // Blank lines and "#" lines do nothing.
    if (line.isEmpty() || line.startsWith("#")) return;
    if (line.startsWith("@")) {
      String[] parts = line.substring(1).split("\\s+", 2);
      Command command = COMMANDS.get(parts[0]);
      if (command == null) throw new IllegalArgumentException("unknown host line: " + line);
      command.run(this, parts.length < 2 ? "" : parts[1]);
      // Services and activities the host line started run before the next line.
      settle();
      return;
    }
    // "channel method json"; the limit of 3 lets the JSON contain spaces, and a line without a
    // method throws.
    String[] parts = line.split("\\s+", 3);
    call(parts[0], parts[1], parts.length < 3 ? null : fromJson(parts[2]));
  }

  /** Sends one Dart call and waits (bounded) for its reply. */
  public Reply call(String channel, String method, Object arguments) {
    Reply reply = new Reply(channel + " " + method + " " + toJson(arguments));
    dart().dispatch(channel, new MethodCall(method, arguments), reply);
    // The looper turns before Dart's next call even when the reply came at once.
    settle();
    // Up to 10 s of main-looper time: timeouts in the app (3 s, 8 s) answer within it.
    for (int i = 0; i < 200 && !reply.done; i++) {
      settle();
      if (reply.done) break;
      // Real time lets work on other threads post its reply to the looper.
      sleep(5);
      settle();
      if (!reply.done) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }
    // A reply arriving later still prints its own line when it comes.
    if (!reply.done) print(reply.prefix + " -> (no reply)");
    return reply;
  }

  /** Lets time pass on the main looper, running what falls due. */
  public void advance(long millis) {
    // Steps of at most 100 ms, e.g. 250 runs 100, 100, 50, settling between them so timed starts
    // run in order.
    for (long left = millis; left > 0; left -= 100) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, left)));
      settle();
    }
  }

  /** Runs the main looper and what the app started until nothing is left to do. */
  public void settle() {
    // At most 50 rounds, so services that keep starting each other cannot hang the host; ends
    // early once a round changes nothing.
    for (int round = 0; round < 50; round++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (!pumpServices() && !pumpActivities()) return;
    }
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean pumpServices() {
    boolean any = false;
    Intent intent;
    while ((intent = shadowApp.getNextStartedService()) != null) {
      any = true;
      String name = intent.getComponent().getClassName();
      ServiceController controller = services.get(name);
      try {
        if (controller == null) {
          // Created once; a second start only delivers another onStartCommand.
          controller = Robolectric.buildService((Class) Class.forName(name), intent).create();
          services.put(name, controller);
        }
        // withIntent hands the service the intent of this start, not that of its creation.
        controller.withIntent(intent).startCommand(0, ++startId);
      } catch (ClassNotFoundException e) {
        print("service not found " + name);
      }
    }
    while ((intent = shadowApp.getNextStoppedService()) != null) {
      any = true;
      ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
      if (controller != null) controller.destroy();
    }
    for (Iterator<ServiceController<? extends Service>> it = services.values().iterator(); it.hasNext(); ) {
      ServiceController<? extends Service> controller = it.next();
      // A service that called stopSelf is destroyed and dropped, so a later start creates it anew.
      if (shadowOf(controller.get()).isStoppedBySelf()) {
        it.remove();
        controller.destroy();
        any = true;
      }
    }
    return any;
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private boolean pumpActivities() {
    boolean any = false;
    Intent intent;
    while ((intent = shadowApp.getNextStartedActivity()) != null) {
      any = true;
      print("activity " + describe(intent));
      String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
      // Activities of this app (but the running MainActivity) are launched; others are only recorded.
      if (name == null || name.equals(MainActivity.class.getName()) || !name.startsWith("io.openim")) continue;
      try {
        activities.add((Activity) Robolectric.buildActivity((Class) Class.forName(name), intent).setup().get());
      } catch (ClassNotFoundException e) {
        print("activity not found " + name);
      }
    }
    return any;
  }

  public static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
    if (intent.getComponent() != null) text.append(' ').append(intent.getComponent().getClassName());
    if (intent.getData() != null) text.append(' ').append(intent.getData());
    if (intent.getType() != null) text.append(' ').append(intent.getType());
    // Flags print in hex, e.g. 0x10000000 as "flags=0x10000000".
    if (intent.getFlags() != 0) text.append(" flags=0x").append(Integer.toHexString(intent.getFlags()));
    return text.toString();
  }

  public void destroy() {
    main.pause().stop().destroy();
    settle();
  }

  private static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** What Android answered to one Dart call. */
  public final class Reply implements MethodChannel.Result {
    final String prefix;
    public boolean done;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    Reply(String prefix) { this.prefix = prefix; }

    private void finish(String text) {
      // A second answer to one call throws rather than printing twice.
      if (done) throw new IllegalStateException("Reply already submitted: " + prefix);
      done = true;
      print(prefix + " -> " + text);
    }

    @Override public void success(Object result) {
      value = result;
      finish(toJson(result));
    }

    @Override public void error(String code, String message, Object details) {
      errorCode = code;
      errorMessage = message;
      finish("error " + code + " " + message);
    }

    @Override public void notImplemented() {
      notImplemented = true;
      finish("notImplemented");
    }
  }

  /** JSON text to the values Flutter's codec hands Android: Map, List, Integer/Long, Double, String, Boolean. */
  public static Object fromJson(String text) throws Exception {
    // Brackets let any JSON value parse, bare strings and numbers too, e.g. "5" gives Integer 5.
    return plain(new JSONArray("[" + text + "]").get(0));
  }

  private static Object plain(Object value) throws Exception {
    // JSON null becomes Java null, as the codec hands it.
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) {
      JSONObject object = (JSONObject) value;
      Map<String, Object> map = new HashMap<>();
      for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
        String key = keys.next();
        map.put(key, plain(object.get(key)));
      }
      return map;
    }
    if (value instanceof JSONArray) {
      JSONArray array = (JSONArray) value;
      List<Object> list = new ArrayList<>();
      for (int i = 0; i < array.length(); i++) list.add(plain(array.get(i)));
      return list;
    }
    return value;
  }

  public static String toJson(Object value) {
    if (value == null) return "null";
    // Strings print quoted and escaped, so "a b" stays one visible value.
    if (value instanceof String) return JSONObject.quote((String) value);
    Object wrapped = JSONObject.wrap(value);
    // A value JSONObject cannot wrap prints through String.valueOf.
    return wrapped == null ? String.valueOf(value) : wrapped.toString();
  }

  public static boolean granted(String permission) {
    return RuntimeEnvironment.getApplication().checkSelfPermission(permission)
        == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Uptime is the clock the main looper's idleFor moves, not wall time.
   */
  public static long now() { return SystemClock.uptimeMillis(); }
}
