/*
 * Checks that InvertedBitmapReader reads a QR code drawn as light modules on a dark ground, while
 * the plain Decoder around the same QRCodeReader reads nothing from that very source.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;
import com.journeyapps.barcodescanner.Decoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InvertedBitmapReaderTest {
    @Test
    public void decodesLightOnDarkCodeThePlainReaderCannot() throws Exception {
        BitMatrix code = new QRCodeWriter().encode("light on dark", BarcodeFormat.QR_CODE, 120, 120);
        // One ARGB int per pixel in row-major order, so pixel (x, y) sits at y * 120 + x.
        int[] pixels = new int[120 * 120];
        // Modules white, background black.
        for (int y = 0; y < 120; y++) for (int x = 0; x < 120; x++) pixels[y * 120 + x] = code.get(x, y) ? 0xffffffff : 0xff000000;
        LuminanceSource source = new RGBLuminanceSource(120, 120, pixels);

        assertEquals("light on dark", new InvertedBitmapReader(new QRCodeReader()).decode(source).getText());
        // Decoder returns null when nothing decodes, so this same source shows that the inversion
        // is what made the first decode work.
        assertNull(new Decoder(new QRCodeReader()).decode(source));
    }
}
