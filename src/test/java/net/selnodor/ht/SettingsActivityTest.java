/*
 * Exercises SettingsActivity's printer screen. It covers opening the screen from the main menu,
 * showing saved printer and paper settings, choosing a paired printer and a paper size, and
 * connecting, test-printing and disconnecting. Saved values go through PrinterSettings. The shared
 * printer manager is reset before each test, so connection state always starts disconnected. Each
 * open() builds a new activity, and that is how a test sees values saved or devices paired after
 * the previous activity was created.
 */
package net.selnodor.ht;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Before
  public void setUp() {
    Printer.resetManager();
  }

  private static SettingsActivity open() {
    return Robolectric.buildActivity(SettingsActivity.class).setup().get();
  }

  private static String text(SettingsActivity activity, int id) {
    return ((TextView) activity.findViewById(id)).getText().toString();
  }

  private static void click(SettingsActivity activity, int id) {
    activity.findViewById(id).performClick();
  }

  @Test
  public void menuOpensSettingsShowingSavedStateAndUpCloses() {
    // MainActivity is launched here without granted permissions, and only its options menu
    // handling is used.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    MenuItem settings = new RoboMenuItem(R.id.action_settings);
    assertTrue(main.onOptionsItemSelected(settings));
    assertEquals(SettingsActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());

    // With nothing saved, the screen shows defaults: no printer, 58 mm paper and disconnected.
    // Only Connect is enabled.
    SettingsActivity activity = open();
    assertEquals("Printer settings", activity.getSupportActionBar().getTitle().toString());
    assertEquals("No printer selected", text(activity, R.id.tvPrinterName));
    assertEquals("58 mm (384 dots)", text(activity, R.id.tvPaperSize));
    assertEquals("Disconnected", text(activity, R.id.tvConnectionStatus));
    assertTrue(activity.findViewById(R.id.btnConnect).isEnabled());
    assertFalse(activity.findViewById(R.id.btnDisconnect).isEnabled());
    assertFalse(activity.findViewById(R.id.btnTestPrint).isEnabled());

    // The printer is saved from outside the screen, so a new activity is opened to read it back.
    PrinterSettings.savePrinter(activity, Printer.NAME, Printer.ADDRESS);
    activity = open();
    assertEquals(Printer.NAME, text(activity, R.id.tvPrinterName));
    assertEquals(Printer.ADDRESS, text(activity, R.id.tvPrinterAddress));
    // Navigating up is reported as handled and finishes the activity.
    assertTrue(activity.onSupportNavigateUp());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void selectPrinterToastsWhenBluetoothOffOrNothingPairedElseSavesPick() {
    SettingsActivity activity = open();
    // Bluetooth being off is checked before the paired list is read, so the first click only
    // toasts.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
    click(activity, R.id.btnSelectPrinter);
    assertEquals("Please enable Bluetooth first", ShadowToast.getTextOfLatestToast());
    // With Bluetooth enabled but nothing bonded, a different toast asks the user to pair in system
    // settings.
    shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    click(activity, R.id.btnSelectPrinter);
    assertEquals("No paired Bluetooth printers found. Please pair in system settings.",
        ShadowToast.getTextOfLatestToast());

    Printer.paired();
    // The activity is reopened after pairing, so the list is built from the bonded device.
    activity = open();
    click(activity, R.id.btnSelectPrinter);
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    ListView list = dialog.findViewById(R.id.listViewPrinters);
    assertEquals(1, list.getAdapter().getCount());
    assertTrue(list.getAdapter().getItem(0).toString().contains(Printer.NAME));
    // Picking the only row saves its address, updates the name view and dismisses the dialog.
    list.performItemClick(null, 0, 0);
    assertEquals(Printer.ADDRESS, PrinterSettings.getPrinterAddress(activity));
    assertEquals(Printer.NAME, text(activity, R.id.tvPrinterName));
    assertFalse(dialog.isShowing());
  }

  @Test
  public void paperSizeIsSavedAndShown() {
    SettingsActivity activity = open();
    click(activity, R.id.btnSelectPaperSize);
    // Item 1 is the 80 mm entry, which is stored as a width of 576 dots.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
    assertEquals(576, PrinterSettings.getPaperWidth(activity));
    assertEquals("80 mm (576 dots)", text(activity, R.id.tvPaperSize));
  }

  @Test
  public void connectTestPrintAndDisconnect() throws Exception {
    SettingsActivity activity = open();
    // Connect with no saved printer only shows a toast asking for a printer to be selected.
    click(activity, R.id.btnConnect);
    assertEquals("Please select a printer first", ShadowToast.getTextOfLatestToast());

    Printer printer = Printer.paired();
    PrinterSettings.savePrinter(RuntimeEnvironment.getApplication(), Printer.NAME, Printer.ADDRESS);
    activity = open();
    // A test print before connecting is refused with a toast.
    click(activity, R.id.btnTestPrint);
    assertEquals("Printer not connected", ShadowToast.getTextOfLatestToast());
    click(activity, R.id.btnConnect);
    // Connecting finishes asynchronously and reports back through the main looper, so the test
    // polls for the toast before checking the buttons.
    assertTrue(Printer.waitFor(() -> "Connected successfully".equals(ShadowToast.getTextOfLatestToast())));
    assertEquals("Connected", text(activity, R.id.tvConnectionStatus));
    assertFalse(activity.findViewById(R.id.btnConnect).isEnabled());
    assertTrue(activity.findViewById(R.id.btnTestPrint).isEnabled());

    click(activity, R.id.btnTestPrint);
    // receive waits until the closing line of the test page has arrived. The title line is then
    // checked against everything read so far.
    printer.receive("Printer connected successfully!");
    assertTrue(printer.text().contains("HotTools Test Print\n"));
    assertTrue(Printer.waitFor(() -> "Test print sent".equals(ShadowToast.getTextOfLatestToast())));

    click(activity, R.id.btnDisconnect);
    // Disconnect updates the status text immediately and leaves the shared manager disconnected.
    assertEquals("Disconnected", text(activity, R.id.tvConnectionStatus));
    assertFalse(BluetoothPrinterManager.getInstance().isConnected());
  }
}
