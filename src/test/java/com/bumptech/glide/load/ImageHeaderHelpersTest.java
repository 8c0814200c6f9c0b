/*
 * Checks that ImageHeaderHelpers reads JPEG orientation and image type from each input it accepts:
 * an InputStream, a ByteBuffer and a ParcelFileDescriptorRewinder over a temp file. Both tests
 * share one DefaultImageHeaderParser list and one LruArrayPool. The stream and buffer cases also
 * check that the input is left at its starting point. Descriptors made by rewinder are gathered in
 * opened and closed after each test. An empty parser list or a null input must give -1 or UNKNOWN.
 */
package com.bumptech.glide.load;

import static org.junit.Assert.assertEquals;

import android.os.ParcelFileDescriptor;

import com.bumptech.glide.load.ImageHeaderParser.ImageType;
import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.engine.bitmap_recycle.LruArrayPool;
import com.bumptech.glide.load.resource.bitmap.DefaultImageHeaderParser;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageHeaderHelpersTest {
    // A JPEG header whose EXIF says orientation 6, and a PNG header of an RGB image (colour type 2).
    static final byte[] JPEG = bytes("ffd8ffe10022457869660000" + "4d4d002a00000008" + "0001" + "011200030000000100060000" + "00000000ffd9");
    static final byte[] PNG = bytes("89504e470d0a1a0a0000000d49484452" + "000000040000000408020000");

    /**
     * The helpers get the parsers as a list; here it holds just one parser, so each result comes
     * from DefaultImageHeaderParser.
     */
    final List<ImageHeaderParser> parsers = Collections.singletonList(new DefaultImageHeaderParser());
    /**
     * Passed to the stream and descriptor overloads; the ByteBuffer getType overload takes no
     * pool.
     */
    final ArrayPool pool = new LruArrayPool();
    /**
     * Every descriptor that rewinder opens is kept here so closeDescriptors can close it, whether
     * or not the test passed.
     */
    final List<ParcelFileDescriptor> opened = new ArrayList<>();

    @Test
    public void orientationAndTypeFromStreamBufferAndDescriptor() throws Exception {
        InputStream jpeg = new ByteArrayInputStream(JPEG);
        assertEquals(6, ImageHeaderHelpers.getOrientation(parsers, jpeg, pool));
        // The JPEG's first byte is ff, so reading it right after getOrientation shows the helper
        // reset the stream to its start.
        assertEquals(0xff, jpeg.read()); // back at the mark
        ByteBuffer png = ByteBuffer.wrap(PNG);
        assertEquals(ImageType.PNG, ImageHeaderHelpers.getType(parsers, png));
        // A buffer read for its type must come back at position 0 so later readers see the whole
        // header.
        assertEquals(0, png.position());
        assertEquals(6, ImageHeaderHelpers.getOrientation(parsers, ByteBuffer.wrap(JPEG), pool));

        // Robolectric's Os.lseek doesn't move the descriptor, so each call gets a new one.
        assertEquals(6, ImageHeaderHelpers.getOrientation(parsers, rewinder(JPEG), pool));
        assertEquals(ImageType.JPEG, ImageHeaderHelpers.getType(parsers, rewinder(JPEG), pool));
        assertEquals(ImageType.PNG, ImageHeaderHelpers.getType(parsers, rewinder(PNG), pool));
        // A FileInputStream has no mark support: it is wrapped in Glide's stream.
        assertEquals(ImageType.PNG, ImageHeaderHelpers.getType(parsers, new FileInputStream(rewinder(PNG).rewindAndGet().getFileDescriptor()), pool));
    }

    @Test
    public void emptyListOrNullInputIsUnknown() throws Exception {
        List<ImageHeaderParser> none = Collections.emptyList();
        // With no parser to ask, orientation falls back to -1 and type to UNKNOWN, even for valid
        // headers.
        assertEquals(-1, ImageHeaderHelpers.getOrientation(none, new ByteArrayInputStream(JPEG), pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderHelpers.getType(none, ByteBuffer.wrap(PNG)));
        // The casts pick the InputStream or ByteBuffer overload for a null argument, which would
        // otherwise be ambiguous.
        assertEquals(-1, ImageHeaderHelpers.getOrientation(parsers, (InputStream) null, pool));
        assertEquals(-1, ImageHeaderHelpers.getOrientation(parsers, (ByteBuffer) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderHelpers.getType(parsers, (InputStream) null, pool));
        assertEquals(ImageType.UNKNOWN, ImageHeaderHelpers.getType(parsers, (ByteBuffer) null));
    }

    @After
    public void closeDescriptors() throws Exception {
        for (ParcelFileDescriptor fd : opened) fd.close();
    }

    /**
     * Writes the bytes to a new temp file, opens it read-only, records the descriptor in opened,
     * then wraps the descriptor just added.
     */
    ParcelFileDescriptorRewinder rewinder(byte[] data) throws Exception {
        File f = File.createTempFile("header", null);
        Files.write(f.toPath(), data);
        opened.add(ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY));
        return new ParcelFileDescriptorRewinder(opened.get(opened.size() - 1));
    }

    /**
     * Turns each pair of hex digits into one byte, so an odd trailing digit is dropped; "ffd8"
     * gives parseInt values 255 and 216, cast to the bytes -1 and -40.
     */
    static byte[] bytes(String hex) {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return b;
    }
}
