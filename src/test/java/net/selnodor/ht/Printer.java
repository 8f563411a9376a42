/*
 * Sets up Robolectric's Bluetooth shadows so that the app finds one paired printer, and reads back
 * what the app writes to it. paired() must run before the code under test looks up devices, and it
 * also resets the printer manager singleton. receive() drains the socket's output pipe into a
 * buffer, which text() decodes as UTF-8. waitFor() pumps the main looper, so that work posted from
 * background threads can land before a test asserts.
 */
package net.selnodor.ht;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper: Robolectric's Bluetooth shadows as a paired thermal printer, whose socket gives back
 * the bytes that the app sends.
 */
final class Printer {
  /**
   * The name and address given to the paired device. Tests save these as the chosen printer and
   * compare screen text against them.
   */
  static final String NAME = "PT-210";
  static final String ADDRESS = "66:22:11:33:44:55";

  private final BluetoothDevice device;
  private final ByteArrayOutputStream received = new ByteArrayOutputStream();
  /**
   * The read end of the socket pipe. It is fetched on the first receive call and reused by later
   * ones.
   */
  private InputStream sink;

  private Printer(BluetoothDevice device) {
    this.device = device;
  }

  /** A new printer manager, so no adapter or socket of an earlier test is kept. */
  static void resetManager() {
    // Relies on the singleton field being named instance. Renaming that field breaks every test
    // that resets the manager.
    ReflectionHelpers.setStaticField(BluetoothPrinterManager.class, "instance", null);
  }

  /** The Bluetooth permissions, granted as a user would. */
  static void grantPermissions() {
    shadowOf(RuntimeEnvironment.getApplication())
        .grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
  }

  /** Bluetooth on, the permissions granted as a user would, and this printer paired. */
  static Printer paired() {
    grantPermissions();
    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    shadowOf(adapter).setEnabled(true);
    BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
    shadowOf(device).setName(NAME);
    shadowOf(adapter).setBondedDevices(Collections.singleton(device));
    // The reset comes after the adapter is configured, so no manager made earlier in the test
    // keeps state from before pairing.
    resetManager();
    return new Printer(device);
  }

  /**
   * Reads what the app sends until it holds the given text (or 5 s pass). The socket is a pipe with
   * a small buffer, so it is read while the app writes; only what is there is read, as a blocking
   * read fails once the writing thread has ended.
   */
  byte[] receive(String expected) throws Exception {
    if (sink == null) {
      sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
    }
    long end = System.currentTimeMillis() + 5000;
    // Stops as soon as the decoded text contains the expected string, or after 5000 ms. A timeout
    // returns whatever arrived instead of failing.
    while (!text().contains(expected) && System.currentTimeMillis() < end) {
      int n = sink.available();
      // Only the bytes already available are read. When none are waiting, the loop sleeps 10 ms
      // rather than blocking.
      if (n > 0) {
        byte[] buffer = new byte[n];
        received.write(buffer, 0, sink.read(buffer));
      } else {
        Thread.sleep(10);
      }
    }
    return received.toByteArray();
  }

  String text() {
    return new String(received.toByteArray(), StandardCharsets.UTF_8);
  }

  /** Runs the main looper until the condition holds, while background threads post to it. */
  static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
    // Runs up to 500 rounds of a 10 ms sleep plus a main looper idle, about 5 s, checking the
    // condition before each round. The final check is returned so that callers can assert on it.
    for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    return condition.getAsBoolean();
  }
}
