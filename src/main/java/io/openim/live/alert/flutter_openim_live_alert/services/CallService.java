/*
 * Shows an incoming-call alert and reports once to Flutter how it was shown. The static
 * startIncomingCall reserves the call in the shared tracker, stores the Flutter result under a
 * random request token and starts the service with that token. onStartCommand first posts a
 * high-priority notification, and builds a window overlay only when that fails. It then answers
 * the stored result and arms a timer for the call's expiry. Notification actions and overlay
 * buttons open CallActionActivity, and dismissCall, reached from there or from the expiry timers,
 * cancels the notification, removes the overlay and stops the service. The static fields are state
 * shared by the service, the static entry points and the activity, and every timer runs on the
 * main looper.
 */
package io.openim.live.alert.flutter_openim_live_alert.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

import io.flutter.plugin.common.MethodChannel;
import io.openim.live.alert.flutter_openim_live_alert.CallActionActivity;
import io.openim.live.alert.flutter_openim_live_alert.R;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import unnamed.CallStateTracker;

public class CallService extends Service {
    /**
     * Shared with CallActionActivity, which checks actions against it and releases calls through
     * it.
     */
    public static final CallStateTracker stateTracker = new CallStateTracker();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Each token is answered at most once: completePendingResult removes it before replying, so
     * whichever of the service outcome, the 2 s timer or a start failure comes first wins, and
     * later ones find nothing.
     */
    public static final Map<String, MethodChannel.Result> pendingResults = new HashMap<>();
    /**
     * Used by the static dismissCall to reach the running service; onDestroy clears it only if it
     * still points at itself.
     */
    public static CallService instance;
    /**
     * Only the newest request token is held, so an older start intent that arrives late is turned
     * away as stale.
     */
    public static String currentRequestId;
    public View overlayView;
    public Runnable timeoutTask;
    public String roomId;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // There is no request to answer, so the service just stops this start.
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        roomId = intent.getStringExtra("roomID");
        long expiresAt = intent.getLongExtra("expiresAtMs", 0);
        // A token that is no longer current, or a tracker refusal, answers "stale_or_busy". An
        // overlay already on screen is kept, so the service keeps running.
        if (!intent.getStringExtra("request").equals(currentRequestId) || !stateTracker.canPresent(roomId, intent.getStringExtra("accountID"), System.currentTimeMillis())) {
            completePendingResult(intent.getStringExtra("request"), false, false, "stale_or_busy");
            if (overlayView == null) stopSelf(startId);
            return START_NOT_STICKY;
        }
        // Also cancels the previous presentation's timeout so it cannot dismiss the new call.
        removeOverlay();
        boolean posted = postIncomingNotification(this, intent);
        boolean preferOverlay = intent.getBooleanExtra("preferOverlay", false);
        boolean overlay = false;
        String error = null;
        // The overlay is only a fallback: posted = false, preferOverlay = true and overlay
        // permission granted shows it, while a posted notification never does.
        if (shouldShowOverlay(posted, preferOverlay, Settings.canDrawOverlays(this))) {
            try {
                View view = LayoutInflater.from(this).inflate(R.layout.call, null);
                ((TextView) view.findViewById(R.id.tv_title)).setText(intent.getStringExtra("title"));
                ((TextView) view.findViewById(R.id.btn_reject)).setText(intent.getStringExtra("rejectText"));
                ((TextView) view.findViewById(R.id.btn_accept)).setText(intent.getStringExtra("acceptText"));
                view.findViewById(R.id.btn_reject).setOnClickListener(clicked -> onRejectClicked(intent, clicked));
                view.findViewById(R.id.btn_accept).setOnClickListener(clicked -> onAcceptClicked(intent, clicked));
                // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use TYPE_PHONE.
                int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
                // Full width, with height fitted to the content; FLAG_NOT_FOCUSABLE leaves key
                // input with the app underneath.
                LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, type, LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
                params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                params.y = 20;
                ((WindowManager) getSystemService(WINDOW_SERVICE)).addView(view, params);
                overlayView = view;
                overlay = true;
            } catch (RuntimeException failure) {
                // The exception's simple class name is reported to Flutter as the error, with
                // overlayShown false.
                error = failure.getClass().getSimpleName();
                removeOverlay();
            }
        }
        // Does nothing if the 2 s presentation timer has already answered this token.
        completePendingResult(intent.getStringExtra("request"), overlay, posted, error);
        // Captured now because the roomId field is overwritten by the next start command.
        final String room = roomId;
        timeoutTask = () -> onCallTimeout(room);
        // Clamped to at least 1 ms; expiresAt = 5000 and now = 6000 give 1, so an expired call is
        // dismissed at once.
        mainHandler.postDelayed(timeoutTask, Math.max(1, expiresAt - System.currentTimeMillis()));
        // Nothing is visible, so the service stops; the expiry timer from startIncomingCall is
        // still pending.
        if (!overlay && !posted) stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeOverlay();
        if (instance == this) instance = null;
        super.onDestroy();
    }

    public static void startIncomingCall(Context context, Map<String, Object> arguments, MethodChannel.Result result) {
        String room = (String) arguments.get("roomID");
        String account = (String) arguments.get("accountID");
        Number expiresAt = (Number) arguments.get("expiresAtMs");
        // A missing expiry or a tracker refusal answers straight away, with no service start and
        // no token.
        if (expiresAt == null || !stateTracker.tryStartCall(room, account, expiresAt.longValue(), System.currentTimeMillis())) {
            result.success(buildResultMap(false, false, "stale_or_busy"));
            return;
        }
        Intent intent = new Intent(context, CallService.class);
        // Only these keys are copied; a non-String value for any of them throws ClassCastException
        // here.
        for (String key : new String[]{"roomID", "accountID", "title", "rejectText", "acceptText"}) {
            intent.putExtra(key, (String) arguments.get(key));
        }
        intent.putExtra("expiresAtMs", expiresAt.longValue());
        intent.putExtra("preferOverlay", Boolean.TRUE.equals(arguments.get("preferOverlay")));
        String token = UUID.randomUUID().toString();
        currentRequestId = token;
        intent.putExtra("request", token);
        pendingResults.put(token, result);
        // Ensures Flutter gets an answer even if the service never handles the intent.
        mainHandler.postDelayed(() -> expirePresentation(token), 2000L);
        // Runs separately from the service's own timer; dismissCall goes on only when
        // markDismissed returns true.
        mainHandler.postDelayed(() -> expireCall(context, room), Math.max(1, expiresAt.longValue() - System.currentTimeMillis()));
        try {
            context.startService(intent);
        } catch (RuntimeException failure) {
            // If the service cannot be started, the notification is posted directly from this
            // context and the failure's class name is returned.
            completePendingResult(token, false, postIncomingNotification(context, intent), failure.getClass().getSimpleName());
        }
    }

    private void onAcceptClicked(Intent sourceIntent, View clicked) {
        launchActionActivity(this, sourceIntent, "accept");
    }

    private void onRejectClicked(Intent sourceIntent, View clicked) {
        launchActionActivity(this, sourceIntent, "reject");
    }

    private void onCallTimeout(String room) {
        dismissCall(this, room, true);
    }

    public static void expirePresentation(String token) {
        completePendingResult(token, false, false, "presentation_timeout");
    }

    public static void expireCall(Context context, String room) {
        dismissCall(context, room, true);
    }

    /**
     * Clearing currentRequestId makes any start intent still in the queue be rejected as stale.
     */
    public static void dismissCall(Context context, String room, boolean includePresentation) {
        if (!stateTracker.markDismissed(room, includePresentation, System.currentTimeMillis())) return;
        currentRequestId = null;
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(2811);
        if (instance != null) {
            instance.removeOverlay();
            // stopSelf leads to onDestroy, which calls removeOverlay again; by then both fields
            // are null, so it has no effect.
            instance.stopSelf();
        }
    }

    public static boolean postIncomingNotification(Context context, Intent source) {
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            int sdk = Build.VERSION.SDK_INT;
            // Returning false here is what lets onStartCommand fall back to the overlay.
            if (!manager.areNotificationsEnabled()) return false;
            if (sdk >= Build.VERSION_CODES.O) {
                // Re-creating an existing channel does not restore importance the user lowered, so
                // the value is read back below.
                NotificationChannel channel = new NotificationChannel("incoming_calls_v1", "Incoming calls", NotificationManager.IMPORTANCE_HIGH);
                // The channel is silent.
                channel.setSound(null, null);
                manager.createNotificationChannel(channel);
                // A channel lowered below high importance counts as not posted.
                if (manager.getNotificationChannel("incoming_calls_v1").getImportance() < NotificationManager.IMPORTANCE_HIGH) return false;
            }
            PendingIntent accept = buildActionPendingIntent(context, source, "accept");
            PendingIntent reject = buildActionPendingIntent(context, source, "reject");
            Notification.Builder builder = sdk >= Build.VERSION_CODES.O
                    ? new Notification.Builder(context, "incoming_calls_v1")
                    : new Notification.Builder(context);
            String title = source.getStringExtra("title");
            builder.setSmallIcon(context.getApplicationInfo().icon)
                    .setContentTitle(title == null ? "Incoming call" : title)
                    .setContentIntent(accept).setOngoing(true).setOnlyAlertOnce(true)
                    .setPriority(Notification.PRIORITY_MAX);
            builder.setCategory(Notification.CATEGORY_CALL).setVisibility(Notification.VISIBILITY_PUBLIC);
            if (sdk >= Build.VERSION_CODES.O) {
                // Available from API 26, it removes the notification at the call's expiry, with at
                // least 1 ms as the timeout.
                builder.setTimeoutAfter(Math.max(1, source.getLongExtra("expiresAtMs", 0) - System.currentTimeMillis()));
            }
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, source.getStringExtra("rejectText"), reject);
            builder.addAction(android.R.drawable.ic_menu_call, source.getStringExtra("acceptText"), accept);
            manager.notify(2811, builder.build());
            return true;
        } catch (RuntimeException failure) {
            Log.w("IncomingCallAlert", "Unable to post incoming call notification id=2811", failure);
            return false;
        }
    }

    public static boolean shouldShowOverlay(boolean notificationPosted, boolean preferOverlay, boolean canDrawOverlays) {
        return !notificationPosted && preferOverlay && canDrawOverlays;
    }

    public static PendingIntent buildActionPendingIntent(Context context, Intent source, String action) {
        // Both PendingIntents use request code 0; they stay distinct because their intent actions
        // differ. FLAG_UPDATE_CURRENT replaces the extras of an earlier intent with the same
        // action.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getActivity(context, 0, buildActionIntent(context, source, action), flags);
    }

    public static void launchActionActivity(Context context, Intent source, String action) {
        try {
            // A failed launch is ignored, so the tap simply has no effect.
            context.startActivity(buildActionIntent(context, source, action));
        } catch (RuntimeException ignored) {
        }
    }

    public static Intent buildActionIntent(Context context, Intent source, String action) {
        Intent intent = new Intent(context, CallActionActivity.class);
        // Carries every extra of the start intent, including roomID, accountID and request, on to
        // CallActionActivity.
        intent.putExtras(source);
        intent.putExtra("callAction", action);
        // The action makes intents for different rooms or actions unequal for PendingIntent
        // matching, which ignores extras.
        intent.setAction("incoming:" + source.getStringExtra("roomID") + ":" + action);
        // NEW_TASK is required when starting an activity from a service or notification context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        return intent;
    }

    public static void completePendingResult(String token, boolean overlayShown, boolean notificationPosted, String error) {
        MethodChannel.Result result = pendingResults.remove(token);
        if (result != null) result.success(buildResultMap(overlayShown, notificationPosted, error));
    }

    public static Map<String, Object> buildResultMap(boolean overlayShown, boolean notificationPosted, String error) {
        Map<String, Object> result = new HashMap<String, Object>();
        result.put("overlayShown", overlayShown);
        result.put("notificationPosted", notificationPosted);
        // The "error" key is left out when there is no error.
        if (error != null) result.put("error", error);
        return result;
    }

    /**
     * Also cancels the pending timeout, so removing the overlay stops it from dismissing the call
     * later; failures from removeView, such as an already detached view, are ignored.
     */
    public final void removeOverlay() {
        if (timeoutTask != null) {
            mainHandler.removeCallbacks(timeoutTask);
            timeoutTask = null;
        }
        if (overlayView != null) {
            try {
                ((WindowManager) getSystemService(WINDOW_SERVICE)).removeView(overlayView);
            } catch (RuntimeException ignored) {
            }
            overlayView = null;
        }
    }
}
