/*
 * Decodes barcodes from an inverted luminance source, so light codes on dark backgrounds binarize
 * as if dark on light.
 */
package unnamed;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;
import com.journeyapps.barcodescanner.Decoder;

public class InvertedBitmapReader extends Decoder {
    public InvertedBitmapReader(Reader qrReader) {
        super(qrReader);
    }

    @Override
    public BinaryBitmap toBitmap(LuminanceSource src) {
        return new BinaryBitmap(new HybridBinarizer(src.invert()));
    }
}
