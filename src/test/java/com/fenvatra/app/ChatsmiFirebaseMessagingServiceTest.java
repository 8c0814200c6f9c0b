/*
 * Feeds push messages to the messaging service as @push host lines, then checks what each one
 * posted. For each push, outcomes gathers just the lines that push printed and cuts each down to a
 * short verdict. The tests cover background deduplication, where to find delivery keys, foreground
 * pushes, and claims shared with the notification_delivery channel. Each test method gets its own
 * DartHost, so claims start fresh.
 */
package com.fenvatra.app;

import static org.junit.Assert.assertEquals;

import com.fenvatra.app.start.DartHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatsmiFirebaseMessagingServiceTest {
  private final DartHost host = new DartHost();

  /**
   * Every push carries the same title and body; only the mode and the data object change.
   */
  private static String push(String mode, String data) {
    return "@push " + mode + " {\"notification\":{\"title\":\"Ann\",\"body\":\"hi\"},\"data\":" + data + "}";
  }

  /** What each push posted ("posted ..." / "posted nothing" / "throws ..."), in order. */
  private List<String> outcomes(String... lines) throws Exception {
    List<String> outcomes = new ArrayList<>();
    for (String line : lines) {
      // Remembers where this line's output begins, so that only the lines this push printed are
      // read.
      int from = host.lines.size();
      host.run(line);
      for (String printed : host.lines.subList(from, host.lines.size())) {
        // Takes the text after " -> " and cuts it at " {" or ":"; "posted {...}" gives "posted",
        // "throws IllegalStateException: msg" gives "throws IllegalStateException", and "posted
        // nothing" stays whole.
        if (printed.startsWith("push ")) outcomes.add(printed.split(" -> ")[1].split(" \\{|:")[0]);
      }
    }
    return outcomes;
  }

  @Test
  public void duplicateBackgroundPushIsSuppressedButReachesFlutter() throws Exception {
    String push = push("background", "{\"recvID\":\"u2\",\"clientMsgID\":\"m1\"}");
    host.run(push);
    host.run(push);
    assertEquals(Arrays.asList(
        "push background -> posted {\"body\":\"hi\",\"title\":\"Ann\"}",
        "flutter onMessageReceived {\"data\":{\"clientMsgID\":\"m1\",\"recvID\":\"u2\"}}",
        "push background -> posted nothing"), host.lines.subList(host.lines.size() - 3, host.lines.size()));
  }

  @Test
  public void deliveryKeyRules() throws Exception {
    // payload is a malformed JSON string, and serverMsgID sits only inside extra.
    String nested = push("background",
        "{\"recvID\":\"u2\",\"payload\":\"{bad\",\"extra\":{\"serverMsgID\":\"s3\"}}");
    String noId = push("background", "{\"recvID\":\"u2\"}");
    assertEquals(Arrays.asList(
            // claimed through the channel first; nested in "ex", whose recvID doesn't replace the top-level one
            "posted nothing",
            // malformed "payload" skipped, serverMsgID in "extra" found
            "posted", "posted nothing",
            // no message id: shown every time
            "posted", "posted"),
        outcomes(
            "com.chatsmi.app/notification_delivery claim {\"key\":\"u2:m2\"}",
            push("background", "{\"recvID\":\"u2\",\"ex\":{\"clientMsgID\":\"m2\",\"recvID\":\"u9\"}}"),
            nested, nested, noId, noId));
  }

  @Test
  public void foregroundIsNotDeduplicatedAndFailedDeliveryGivesItsClaimBack() throws Exception {
    // A foreground push with recvID u2 and clientMsgID m4; the background push with the same ids
    // comes third.
    String foreground = push("foreground", "{\"recvID\":\"u2\",\"clientMsgID\":\"m4\"}");
    assertEquals(Arrays.asList("posted nothing", "posted nothing", "posted",
            // analytics-flagged: the library throws without a FirebaseApp; the retry is still shown
            "throws IllegalStateException", "posted"),
        outcomes(foreground, foreground, push("background", "{\"recvID\":\"u2\",\"clientMsgID\":\"m4\"}"),
            push("background", "{\"recvID\":\"u2\",\"clientMsgID\":\"m5\",\"google.c.a.e\":\"1\"}"),
            push("background", "{\"recvID\":\"u2\",\"clientMsgID\":\"m5\"}")));
    // Across all five pushes, exactly two Flutter lines are printed.
    assertEquals(2, host.lines.stream().filter(line -> line.startsWith("flutter ")).count());
  }
}
