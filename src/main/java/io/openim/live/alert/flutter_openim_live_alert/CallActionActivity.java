/*
 * Handles an accept or reject tap on an incoming call and forwards it to the Flutter side over a
 * method channel. onCreate reads the room, account and action from the launching intent, quietly
 * closes for anything but "accept" or "reject" or when the tracker refuses the action, and
 * otherwise calls the channel method named after the action. Whichever comes first, the channel
 * reply or a 1.5 s main-thread timer, goes into finishAction. The handled flag makes sure only
 * that first outcome dismisses or releases the call.
 */
package io.openim.live.alert.flutter_openim_live_alert;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.MethodChannel;
import io.openim.live.alert.flutter_openim_live_alert.services.CallService;

import java.util.HashMap;
import java.util.Map;

import unnamed.CallActivityBridge;

public class CallActionActivity extends Activity {
    /**
     * Set by the first finishAction call, so a late channel reply after the timeout (or the
     * reverse) does nothing.
     */
    public boolean handled;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String roomId = intent.getStringExtra("roomID");
        String accountId = intent.getStringExtra("accountID");
        String action = intent.getStringExtra("callAction");
        // A null or unknown action, or a refusal from the tracker, closes the activity without
        // touching the channel or the call state.
        if ((!"accept".equals(action) && !"reject".equals(action)) || !CallService.stateTracker.isActionAllowed(roomId, accountId, System.currentTimeMillis())) {
            finish();
            return;
        }
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("roomID", roomId);
        arguments.put("accountID", accountId);
        // The deadline sent to Dart matches the local timer below; for example, now = 10000 gives
        // 11500.
        arguments.put("actionDeadlineMs", System.currentTimeMillis() + 1500L);
        MethodChannel channel = CallActivityBridge.channel;
        // With no channel, the action counts as failed: the call is released, but "accept" still
        // brings the app forward.
        if (channel == null) {
            finishAction(false, action, roomId);
            return;
        }
        // Posted before the call, so a Dart side that never answers still ends as not accepted
        // after 1.5 s.
        new Handler(Looper.getMainLooper()).postDelayed(() -> onTimeout(action, roomId), 1500L);
        channel.invokeMethod(action, arguments, new MethodChannel.Result() {
            // Only a literal Boolean true counts as success; null, false or any other value
            // releases the call instead.
            @Override public void success(Object result) { resolveAction(CallActionActivity.this, Boolean.TRUE.equals(result), action, roomId); }
            @Override public void error(String code, String message, Object details) { resolveAction(CallActionActivity.this, false, action, roomId); }
            @Override public void notImplemented() { resolveAction(CallActionActivity.this, false, action, roomId); }
        });
    }

    private void onTimeout(String action, String roomId) {
        finishAction(false, action, roomId);
    }

    public static void resolveAction(CallActionActivity activity, boolean accepted, String action, String roomId) {
        activity.finishAction(accepted, action, roomId);
    }

    /**
     * On success the call is dismissed with its presentation; on failure the tracker slot is
     * released using the accountID from the launching intent. "accept" brings the app forward in
     * both cases.
     */
    public final void finishAction(boolean accepted, String action, String roomId) {
        if (handled) return;
        handled = true;
        if (accepted) {
            CallService.dismissCall(this, roomId, true);
        } else {
            CallService.stateTracker.releaseCall(roomId, getIntent().getStringExtra("accountID"));
        }
        if ("accept".equals(action)) CallActivityBridge.bringAppToFront(this);
        finish();
    }
}
