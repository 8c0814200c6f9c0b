/*
 * Provides the UI text for English, Chinese and Japanese, picked from a language tag with English
 * as the fallback, and formats durations using each language's hour, minute and second units.
 */
package com.valsaza.webrtc.recording;

import java.util.Locale;

enum RecordingStrings {
  EN("en-US", "Call recording", "Call recording in progress",
      "Your and the other person's audio is being saved to this device",
      "Stop recording", "Share recording file", "Export recording file", "Recording file",
      "Single call", "Group call", "Unknown call", "Me", "Unknown contact", "Unnamed group",
      "Unknown time", " and ", "h", "m", "s", "copy", "Recording info"),
  ZH("zh-CN", "通话录音", "通话录音进行中", "本机与对方声音正在保存到此设备",
      "停止录音", "分享录音文件", "导出录音文件", "录音文件", "单聊", "群聊", "未知会话", "我",
      "未知联系人", "未命名群聊", "时间未知", "与", "小时", "分", "秒", "副本", "录音信息"),
  JA("ja-JP", "通話録音", "通話を録音中", "自分と相手の音声をこの端末に保存しています",
      "録音を停止", "録音ファイルを共有", "録音ファイルを書き出す", "録音ファイル", "1対1通話", "グループ通話",
      "不明な通話", "自分", "不明な連絡先", "名前のないグループ", "日時不明", "と", "時間", "分", "秒",
      "コピー", "録音情報");
  /**
   * Every constant passes its strings in the order the constructor declares them, so adding a
   * field means extending all three constants.
   */
  final String locale, notificationChannel, notificationTitle, notificationBody, stopRecording;
  final String shareRecording, exportRecording, recordingFile, singleCall, groupCall;
  final String unknownCall, me, unknownContact, unnamedGroup, unknownTime;
  final String participantJoiner, hour, minute, second, copy, metadataFolder;

  RecordingStrings(String locale, String channel, String title, String body, String stop,
      String share, String export, String file, String single, String group, String unknown,
      String self, String unknownContact, String unnamed, String unknownTime, String joiner,
      String hour, String minute, String second, String copy, String metadata) {
    this.locale = locale;
    notificationChannel = channel;
    notificationTitle = title;
    notificationBody = body;
    stopRecording = stop;
    shareRecording = share;
    exportRecording = export;
    recordingFile = file;
    singleCall = single;
    groupCall = group;
    unknownCall = unknown;
    me = self;
    this.unknownContact = unknownContact;
    unnamedGroup = unnamed;
    this.unknownTime = unknownTime;
    participantJoiner = joiner;
    this.hour = hour;
    this.minute = minute;
    this.second = second;
    this.copy = copy;
    metadataFolder = metadata;
  }

  /**
   * Anything that is not a String gives EN. Otherwise only the language part is compared after
   * trimming, lowercasing and turning "_" into "-": for example " JA_jp " becomes "ja" and selects
   * JA, while unknown languages give EN.
   */
  public static RecordingStrings from(Object value) {
    if (!(value instanceof String)) return EN;
    String language = ((String) value).trim().replace('_', '-').toLowerCase(Locale.ROOT).split("-", 2)[0];
    if ("zh".equals(language)) return ZH;
    if ("ja".equals(language)) return JA;
    return EN;
  }

  /**
   * Negative input becomes 0 ("0s" in EN), and any fraction of a second rounds up. For example,
   * 3,661,001 ms is 3662 s, which formats as "1h1m2s". Units with a value of 0 are not skipped,
   * and no numbers are zero-padded.
   */
  public String duration(long milliseconds) {
    long clamped = Math.max(0, milliseconds);
    long seconds = clamped / 1_000 + (clamped % 1_000 == 0 ? 0 : 1);
    if (seconds >= 3_600) {
      return seconds / 3_600 + hour + seconds / 60 % 60 + minute + seconds % 60
          + second;
    }
    if (seconds >= 60) return seconds / 60 + minute + seconds % 60 + second;
    return seconds + second;
  }

  /**
   * This text is fixed per constant rather than stored in a field, and any constant other than ZH
   * or JA gets the English text.
   */
  public String preparingBody() {
    if (this == ZH) return "等待通话接通";
    if (this == JA) return "通話の接続を待っています";
    return "Waiting for the call to connect";
  }
}
