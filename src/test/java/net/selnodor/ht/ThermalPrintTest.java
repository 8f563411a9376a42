package net.selnodor.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.webkit.WebView;

import com.google.android.material.appbar.MaterialToolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThermalPrintTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Launched with nothing saved; waits until the launch's printer check has posted back. */
  private static ActivityController<MainActivity> launch() throws Exception {
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MaterialToolbar toolbar = controller.get().findViewById(R.id.toolbar);
    assertTrue(Printer.waitFor(() -> toolbar.getNavigationIcon() != null));
    return controller;
  }

  private static void printThermal(MainActivity activity, String voucher) throws Exception {
    WebView webView = activity.findViewById(R.id.webView);
    ((JavaScriptBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge")).printVoucher(voucher);
    shadowOf(Looper.getMainLooper()).idle();
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
  }

  @Test
  public void voucherFromBridgeReachesPrinterAfterOneReconnect() throws Exception {
    Printer printer = Printer.paired();
    MainActivity activity = launch().get();
    printThermal(activity, "{\"code\":\"a1b2\",\"password\":\"x9\"}");
    assertTrue(Printer.waitFor(() ->
        "Printer not connected. Please connect in settings.".equals(ShadowToast.getTextOfLatestToast())));

    PrinterSettings.savePrinter(app, Printer.NAME, Printer.ADDRESS);
    printThermal(activity, "{\"code\":\"a1b2\",\"password\":\"x9\",\"profile\":\"1 Day\"}");
    String sent = new String(printer.receive("\u001dV\u0001"), "UTF-8");
    assertTrue(sent.startsWith("\u001b@\u001ba\u0001") && sent.endsWith("\u001dV\u0001"));
    assertTrue(sent.contains("\u001b!\u00081 Day\n"));
    assertTrue(sent.contains("User: a1b2\n"));
    assertTrue(sent.contains("Pass: x9\n"));
    assertTrue(Printer.waitFor(() ->
        "Voucher printed successfully via Thermal Printer!".equals(ShadowToast.getTextOfLatestToast())));
  }

  @Test
  public void resumeReconnectsSavedPrinterAndTintsToolbar() throws Exception {
    Printer.paired();
    ActivityController<MainActivity> controller = launch();
    MaterialToolbar toolbar = controller.get().findViewById(R.id.toolbar);
    assertEquals("Disconnected", toolbar.getNavigationContentDescription());

    PrinterSettings.savePrinter(app, Printer.NAME, Printer.ADDRESS);
    controller.pause().resume();
    assertTrue(Printer.waitFor(() -> "Connected".equals(toolbar.getNavigationContentDescription())));
    assertTrue(BluetoothPrinterManager.getInstance().isConnected());
  }
}
