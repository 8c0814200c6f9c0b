package unnamed;

import com.bumptech.glide.util.ByteBufferUtil;

import java.nio.ByteBuffer;

public final class ByteBufferUtils {
    private ByteBufferUtils() {}

    /** Puts the buffer back at its start after a parser has read from it. */
    public static void rewind(ByteBuffer buffer) {
        ByteBufferUtil.rewind(buffer);
    }
}
