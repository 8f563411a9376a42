package net.selnodor.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VoucherRendererTest {
  private static final String CUT = "\u001d\u0056\u0001";
  private final Application app = RuntimeEnvironment.getApplication();

  private String render(String payload) {
    return new String(VoucherRenderer.renderVoucherJson(app, payload), StandardCharsets.ISO_8859_1);
  }

  @Test
  public void voucherImagesBecomeRasterImagesAtPaperWidth() {
    Bitmap voucher = Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888);
    voucher.eraseColor(Color.BLACK);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    voucher.compress(Bitmap.CompressFormat.PNG, 100, png);
    String url = "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    PrinterSettings.savePaperSize(app, 576);

    String out = render("{\"voucherImages\":[\"" + url + "\",\"" + url + "\"]}");
    String header = "\u001dv0\u0000\u0048\u0000\u0020\u0001"; // 72 bytes a row, 288 rows
    assertEquals(2, out.split(header, -1).length - 1);
    assertTrue(out.startsWith("\u001b@") && out.endsWith(CUT));
  }

  @Test
  public void voucherListAndSingleVoucherForms() {
    String list = render("{\"vouchers\":[{\"code\":\"a1b2\",\"password\":\"x9\"},{\"code\":\"c3d4\",\"password\":\"y8\"}]}");
    assertTrue(list.contains("User: a1b2\n") && list.contains("Pass: x9\n"));
    assertTrue(list.contains("User: c3d4\n") && list.contains("Pass: y8\n"));

    String single = render("{\"code\":\"a1b2\",\"price\":\"5000\",\"timeLimit\":\"24h\"}");
    assertTrue(single.contains("Price: 5000        Duration: 24h\n"));
    assertTrue(single.contains("\u001d(k\u0007\u00001P0a1b2\u001d(k\u0003\u00001Q0")); // QR of the code
    PrinterSettings.savePaperSize(app, 576);
    String wide = render("{\"code\":\"a1b2\",\"price\":\"5000\",\"timeLimit\":\"24h\"}");
    assertTrue(wide.contains("Price: 5000" + " ".repeat(24) + "Duration: 24h\n"));
    assertTrue(wide.contains("-".repeat(48) + "\n"));
  }

  @Test
  public void rawTextPrintsLineByLineWithoutTagsOrCode() {
    String html = render("<div>User: a1b2</div><div>Pass: x9</div><script>var x = 1;</script>");
    assertTrue(html.contains("\u0000User: a1b2\n") && html.contains("\u0000Pass: x9\n"));
    assertFalse(html.contains("var x"));
    String text = render("Welcome\nLOGOUT");
    assertTrue(text.contains("Welcome\n"));
    assertFalse(text.contains("LOGOUT"));
  }
}
