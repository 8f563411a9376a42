/*
 * Checks EscPosPrinter's static encoders directly, with no printer involved. It covers which page
 * lines are filtered out, how a kept text line is framed and encoded, and how a bitmap becomes a
 * raster block. The native graphics mode gives the bitmap case real pixel storage.
 */
package net.selnodor.ht;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EscPosPrinterTest {

  @Test
  public void shouldSkipTextKeepsVoucherLinesAndDropsMenusAndCode() {
    for (String kept : new String[] {"User: a1b2", "Pass: x9", "Price: 5000", "1 Day"}) {
      assertFalse(kept, EscPosPrinter.shouldSkipText(kept));
    }
    // Null, blank, script-like and navigation lines must all count as skippable, not only empty
    // ones.
    for (String dropped : new String[] {null, "  ", "Batch 12", "Router: hAP", "Logout", "home",
        "var x = 1;", "function f() {", "// note", "/* note */", "document.title"}) {
      assertTrue(String.valueOf(dropped), EscPosPrinter.shouldSkipText(dropped));
    }
  }

  @Test
  public void textCentersEachKeptLineInItsModeAsUtf8() {
    // Only the first line survives, because LOGOUT is dropped. The ë is written as its two UTF-8
    // bytes C3 AB, and the line ends with a line feed.
    byte[] expected = {0x1B, 0x61, 0x01, 0x1B, 0x21, 0x28, 'Z', 'o', (byte) 0xC3, (byte) 0xAB, 0x0A};
    assertArrayEquals(expected, EscPosPrinter.text("Zoë\nLOGOUT", true, true, false));
  }

  @Test
  public void bitmapHasRasterHeaderAndDarkPixelsSetBits() {
    Bitmap bitmap = Bitmap.createBitmap(384, 2, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.WHITE);
    bitmap.setPixel(0, 0, Color.BLACK);
    bitmap.setPixel(1, 0, Color.rgb(100, 100, 100));
    bitmap.setPixel(2, 0, Color.rgb(200, 200, 200));
    // Black and the 100 gray count as dark and the 200 gray does not, so the first row byte is
    // 1100 0000, which is 0xC0.
    byte[] bytes = EscPosPrinter.bitmap(bitmap);
    // A width of 384 dots gives 384 / 8 = 48 bytes a row, written low byte first, followed by a
    // row count of 2.
    assertArrayEquals(new byte[] {0x1B, 0x61, 0x01, 0x1D, 0x76, 0x30, 0x00, 48, 0, 2, 0},
        Arrays.copyOf(bytes, 11));
    assertEquals((byte) 0xC0, bytes[11]);
    // That is 11 header bytes, 2 rows of 48 bytes, then 4 more bytes after the raster.
    assertEquals(11 + 2 * 48 + 4, bytes.length);
  }
}
