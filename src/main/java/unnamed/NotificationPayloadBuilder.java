package unnamed;

import java.util.Map;

/** Builds the delivery key of one chat message for one receiver, as the Dart side claims it. */
public final class NotificationPayloadBuilder {
  private NotificationPayloadBuilder() {}

  /**
   * "recvID:messageID", the message id being clientMsgID, else serverMsgID. Null when the payload has
   * no message id, so such messages are never deduplicated.
   */
  public static String buildKey(Map<String, Object> payload) {
    String messageId = text(payload.get("clientMsgID"));
    // serverMsgID is used only when clientMsgID is absent or empty.
    if (messageId == null) messageId = text(payload.get("serverMsgID"));
    if (messageId == null) return null;
    String receiver = text(payload.get("recvID"));
    // E.g. recvID "u1", clientMsgID "m9" gives "u1:m9"; without a receiver the key is ":m9".
    return (receiver == null ? "" : receiver) + ":" + messageId;
  }

  // Nested JSON may give numbers; an empty value counts as absent.
  private static String text(Object value) {
    if (value == null) return null;
    String text = value.toString();
    return text.isEmpty() ? null : text;
  }
}
