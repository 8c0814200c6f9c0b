package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

/** Decodes a luminance source with the reader it was given; subclasses change the binarisation. */
public class LuminanceBitmapReader {
    private final Reader reader;

    public LuminanceBitmapReader(Reader reader) {
        this.reader = reader;
    }

    public Result decode(LuminanceSource src) throws ReaderException {
        return reader.decode(createBinaryBitmap(src));
    }

    public BinaryBitmap createBinaryBitmap(LuminanceSource src) {
        return new BinaryBitmap(new HybridBinarizer(src));
    }
}
