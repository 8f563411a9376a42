/*
 * Stores the chosen Bluetooth printer's name and address, and the paper width in dots, in one
 * private SharedPreferences file. Static helpers each open the file from the given Context. Writes
 * use apply, so they return before the change reaches disk.
 */
package net.selnodor.ht;

import android.content.Context;
import android.content.SharedPreferences;

public class PrinterSettings {
  private static final String PREF_NAME = "selnodor_printer_prefs";
  private static final String KEY_PRINTER_NAME = "key_printer_name";
  private static final String KEY_PRINTER_ADDRESS = "key_printer_address";
  private static final String KEY_PAPER_SIZE = "key_paper_size";

  public static void savePrinter(Context context, String name, String address) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    prefs.edit()
        .putString(KEY_PRINTER_NAME, name)
        .putString(KEY_PRINTER_ADDRESS, address)
        .apply();
  }

  public static String getPrinterName(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Returns null when no printer has been saved, or after clearPrinter.
    return prefs.getString(KEY_PRINTER_NAME, null);
  }

  public static String getPrinterAddress(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    return prefs.getString(KEY_PRINTER_ADDRESS, null);
  }

  public static void savePaperSize(Context context, int widthDots) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    prefs.edit().putInt(KEY_PAPER_SIZE, widthDots).apply();
  }

  public static int getPaperWidth(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // Default to 384 dots if not explicitly chosen
    return prefs.getInt(KEY_PAPER_SIZE, 384);
  }

  public static void clearPrinter(Context context) {
    SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    // clear removes every key in the file, the paper width included, not just the printer's name
    // and address.
    prefs.edit().clear().apply();
  }
}
