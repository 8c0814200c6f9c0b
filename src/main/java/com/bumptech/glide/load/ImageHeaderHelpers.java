/*
 * Finds an image's orientation or type by offering one source to each ImageHeaderParser in list
 * order, for three kinds of source: a ParcelFileDescriptorRewinder, an InputStream or a
 * ByteBuffer. Each public method wraps its source in an OrientationReader or TypeReader. That
 * reader's finally block puts the source back with rewindAndGet, a reset to the mark or
 * ByteBufferUtil.rewind, so the next parser reads the same bytes whether the one before succeeded
 * or gave up. getOrientationInternal and getTypeInternal run the loop and stop at the first answer
 * that is not -1 or UNKNOWN. An IOException from any parser ends the loop and propagates.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.bumptech.glide.util.ByteBufferUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;


public final class ImageHeaderHelpers {

    /**
     * For each parser, opens a new FileInputStream on the descriptor from rewindAndGet and buffers
     * it through byteArrayPool. It calls rewindAndGet again in the finally, so the next parser
     * starts from the same place. Returns -1 when the list is empty or no parser gives an answer.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
                        final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
            throws IOException {
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream bufferedInputStream = null;
                        try {
                            bufferedInputStream =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);
                            return parser.getOrientation(bufferedInputStream, byteArrayPool);
                        } finally {
                            // The stream is null only when building it threw, and then release() is
                            // skipped.
                            if (bufferedInputStream != null) {
                                // release hands the buffered stream's pooled array back to
                                // byteArrayPool, and it runs even when the parser throws.
                                bufferedInputStream.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * One stream is shared by all parsers, so this version relies on mark and reset instead of
     * reopening the source. A null stream returns -1 without consulting any parser.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
                        InputStream is,
                        final ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return -1;
        }

        // reset needs mark support, so a stream without it is wrapped in a
        // RecyclableBufferedInputStream backed by the pool, and every parser reads through that
        // wrapper.
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Mark the current position so that each parser can reset to it.
        is.mark(5242880);

        // The anonymous reader can capture only an effectively final local, and is may have been
        // reassigned above.
        final InputStream finalIs = is;
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(finalIs, byteArrayPool);
                        } finally {
                            // Resetting in finally returns the stream to the mark even when the
                            // parser throws, though the exception still propagates and no later
                            // parser runs.
                            finalIs.reset();
                        }
                    }
                });
    }

    /**
     * A null buffer returns -1. ByteBufferUtil.rewind runs after every parser, even one that
     * throws.
     */
    public static int getOrientation(List<ImageHeaderParser> parsers,
                        final ByteBuffer byteBuffer,
                        final ArrayPool byteArrayPool)
            throws IOException {
        if (byteBuffer == null) {
            return -1;
        }
        return getOrientationInternal(
                parsers,
                new OrientationReader() {
                    @Override
                    public int getOrientation(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getOrientation(byteBuffer, byteArrayPool);
                        } finally {
                            ByteBufferUtil.rewind(byteBuffer);
                        }
                    }
                });
    }

    /**
     * Returns the first result other than -1. Only -1 means no answer, so any other number,
     * negative or not, ends the search. Example: if parser A returns -1 and parser B returns 6,
     * the result is 6 after two callbacks. An empty list returns -1 without calling the callback.
     */
    public static int getOrientationInternal(List<ImageHeaderParser> parsers,
                        OrientationReader callback)
            throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            int result = callback.getOrientation(parser);
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    /**
     * This is the type counterpart of the rewinder getOrientation, with the same stream and rewind
     * sequence for each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                                final ParcelFileDescriptorRewinder rewinder, final ArrayPool byteArrayPool)
            throws IOException {
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        RecyclableBufferedInputStream bufferedInputStream = null;
                        try {
                            bufferedInputStream =
                                    new RecyclableBufferedInputStream(
                                            new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), byteArrayPool);

                            // The type parsers take only the stream; here the pool serves only the
                            // buffer.
                            return parser.getType(bufferedInputStream);
                        } finally {
                            if (bufferedInputStream != null) {
                                bufferedInputStream.release();
                            }
                            rewinder.rewindAndGet();
                        }
                    }
                });
    }

    /**
     * A null stream returns UNKNOWN. Mark and reset work as in the stream getOrientation.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                                InputStream is,
                                                ArrayPool byteArrayPool)
            throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }

        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        // Mark the current position so that each parser can reset to it.
        is.mark(5242880);

        final InputStream finalIs = is;
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(finalIs);
                        } finally {
                            finalIs.reset();
                        }
                    }
                });
    }

    /**
     * A null buffer returns UNKNOWN. Unlike the buffer getOrientation, no pool is passed to the
     * parsers.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> parsers,
                                                final ByteBuffer byteBuffer)
            throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return getTypeInternal(
                parsers,
                new TypeReader() {
                    @Override
                    public ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException {
                        try {
                            return parser.getType(byteBuffer);
                        } finally {
                            ByteBufferUtil.rewind(byteBuffer);
                        }
                    }
                });
    }

    /**
     * Same first-match loop as getOrientationInternal, with UNKNOWN as the no-answer value. An
     * empty list returns UNKNOWN.
     */
    public static ImageHeaderParser.ImageType getTypeInternal(List<ImageHeaderParser> parsers,
                                                TypeReader callback)
            throws IOException {
        for (int i = 0, size = parsers.size(); i < size; i++) {
            ImageHeaderParser parser = parsers.get(i);
            ImageHeaderParser.ImageType type = callback.getType(parser);
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Callback for getOrientationInternal. Returning -1 lets the next parser try.
     */
    public interface OrientationReader {
        /**
         * Each implementation in this class restores its source in a finally block before
         * returning, which is what lets the loop reuse one source for the next parser.
         */
        int getOrientation(ImageHeaderParser parser) throws IOException;
    }

    /**
     * Callback for getTypeInternal. Returning UNKNOWN lets the next parser try.
     */
    public interface TypeReader {
        /**
         * Implementations here follow the same restore-in-finally sequence as those of
         * OrientationReader.
         */
        ImageHeaderParser.ImageType getType(ImageHeaderParser parser) throws IOException;
    }
}
