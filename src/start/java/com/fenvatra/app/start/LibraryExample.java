/*
 * Checks three library parts on inputs built in place (Glide's image-header helpers, a ZXing QR
 * code with inverted colours, and an AvailabilityHandler given a message) and prints one line per
 * check to a supplied consumer. register makes the same checks DartHost host lines that print
 * through host.print, while the JUnit run method prints them to standard output. availability
 * changes the shared Robolectric package manager and reports notifications and logs only as
 * differences from what existed before the call, so it can follow other checks in the same
 * application.
 */
package com.fenvatra.app.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.ImageHeaderHelpers;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.Decoder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import unnamed.AvailabilityHandler;
import unnamed.InvertedBitmapReader;

/**
 * Example of the three library parts, on inputs made here: `mvn -B -ntp -q test -Dtest=LibraryExample`.
 * The same parts are host lines of the start script: "@image-header", "@qr-inverted", "@availability WHAT".
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {
  static void register() {
    DartHost.COMMANDS.put("image-header", (host, args) -> imageHeader(host::print));
    DartHost.COMMANDS.put("qr-inverted", (host, args) -> qrInverted(host::print));
    DartHost.COMMANDS.put("availability", (host, args) -> availability(Integer.parseInt(args.trim()), host::print));
  }

  @Test
  public void run() throws Exception {
    imageHeader(System.out::println);
    qrInverted(System.out::println);
    // Each call installs the Play Store package again and reports only what its own message added,
    // so the two lines stay apart.
    availability(1, System.out::println);
    availability(2, System.out::println);
  }

  /** Glide's header helpers: orientation and type from a stream, a ByteBuffer and a file descriptor. */
  static void imageHeader(Consumer<String> out) throws Exception {
    // A JPEG header whose EXIF orientation is 6 (rotate 90 degrees) and a PNG header of an RGBA image.
    byte[] jpeg = hex("ffd8 ffe1 0022 457869660000 4d4d002a00000008 0001 011200030000000100060000 00000000 ffd9");
    byte[] png = hex("89504e470d0a1a0a 0000000d 49484452 00000004 00000004 08 06 000000");
    List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    // One pool for every helper call below, which may take and return its byte arrays.
    ArrayPool pool = new LruArrayPool();
    // Both descriptors stay open across the descriptor reads below and are closed only after them.
    ParcelFileDescriptor jpegFile = open(jpeg), pngFile = open(png);
    // Each source is made anew for its call, so one helper's reads never move another's position.
    out.accept("image-header JPEG orientation: stream " + ImageHeaderHelpers.getOrientation(parsers, new ByteArrayInputStream(jpeg), pool)
        + ", buffer " + ImageHeaderHelpers.getOrientation(parsers, ByteBuffer.wrap(jpeg), pool) + ", descriptor " + ImageHeaderHelpers.getOrientation(parsers, new ParcelFileDescriptorRewinder(jpegFile), pool));
    // The ByteBuffer form of getType takes no pool, unlike the stream and descriptor forms.
    out.accept("image-header PNG type: stream " + ImageHeaderHelpers.getType(parsers, new ByteArrayInputStream(png), pool)
        + ", buffer " + ImageHeaderHelpers.getType(parsers, ByteBuffer.wrap(png)) + ", descriptor " + ImageHeaderHelpers.getType(parsers, new ParcelFileDescriptorRewinder(pngFile), pool));
    jpegFile.close();
    pngFile.close();
    // Edge cases: an empty parser list and a null stream; the line shows what the helpers return
    // for them.
    out.accept("image-header no parsers: " + ImageHeaderHelpers.getOrientation(Collections.emptyList(), new ByteArrayInputStream(jpeg), pool)
        + ", null stream: " + ImageHeaderHelpers.getType(parsers, (InputStream) null, pool));
  }

  /** A light-on-dark QR code: the plain reader finds nothing, InvertedBitmapReader reads it. */
  static void qrInverted(Consumer<String> out) throws Exception {
    int size = 120;
    // The matrix is size by size, 120 by 120 here, with the quiet zone included.
    BitMatrix code = new QRCodeWriter().encode("fenvatra light on dark", BarcodeFormat.QR_CODE, size, size);
    int[] pixels = new int[size * size];
    for (int y = 0; y < size; y++) {
      // Row-major: x=3, y=2 lands at 2*120+3 = 243. Set modules become white and unset ones black,
      // the reverse of a usual code.
      for (int x = 0; x < size; x++) pixels[y * size + x] = code.get(x, y) ? 0xffffffff : 0xff000000;
    }
    LuminanceSource source = new RGBLuminanceSource(size, size, pixels);
    // Both readers decode the same source, so the only difference between the two lines is the
    // reader.
    out.accept("qr-inverted Decoder: " + decode(new Decoder(new QRCodeReader()), source));
    out.accept("qr-inverted InvertedBitmapReader: " + decode(new InvertedBitmapReader(new QRCodeReader()), source));
  }

  /** Sends message WHAT to an AvailabilityHandler on a device with the Play Store but no Play services. */
  static void availability(int what, Consumer<String> out) {
    Context context = RuntimeEnvironment.getApplication();
    // Registers a package named com.android.vending so the package manager reports the Play Store
    // as installed.
    PackageInfo playStore = new PackageInfo();
    playStore.packageName = "com.android.vending";
    shadowOf(context.getPackageManager()).installPackage(playStore);
    NotificationManager notifications = context.getSystemService(NotificationManager.class);
    // Later notifications are matched against this list with contains, which uses equals.
    List<Notification> before = shadowOf(notifications).getAllNotifications();
    // Only log entries from this index on are reported: with 3 before and 5 after, subList(3, 5)
    // gives the two new ones.
    int logsBefore = ShadowLog.getLogsForTag("GoogleApiAvailability").size();

    new AvailabilityHandler(new GoogleApiAvailability(), context).sendEmptyMessage(what);
    // Runs what is due on the main looper before notifications and logs are read.
    shadowOf(Looper.getMainLooper()).idle();

    StringBuilder line = new StringBuilder("availability message " + what + ":");
    for (Notification n : shadowOf(notifications).getAllNotifications()) {
      // Notifications that were already present are left out, so each line shows only what this
      // message posted.
      if (!before.contains(n)) {
        line.append(" notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
            .append("\" on ").append(n.getChannelId()).append(';');
      }
    }
    List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("GoogleApiAvailability");
    for (ShadowLog.LogItem item : logs.subList(logsBefore, logs.size())) line.append(" log \"").append(item.msg).append('"');
    out.accept(line.toString());
  }

  /** Decoder answers null when it finds no code. */
  static String decode(Decoder reader, LuminanceSource source) {
    Result result = reader.decode(source);
    return result == null ? "nothing found" : "\"" + result.getText() + "\"";
  }

  static ParcelFileDescriptor open(byte[] data) throws Exception {
    File file = File.createTempFile("header", null);
    Files.write(file.toPath(), data);
    return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  static byte[] hex(String text) {
    text = text.replace(" ", "");
    byte[] bytes = new byte[text.length() / 2];
    // Two hex digits per byte: "0a1b" gives 10 and 27. With an odd number of digits, the last one
    // is dropped.
    for (int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
    return bytes;
  }
}
