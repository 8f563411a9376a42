/*
 * Lets the user pick a paired printer and a paper width, which are saved through PrinterSettings,
 * and connect, disconnect or send a test print through the shared BluetoothPrinterManager
 * instance. updateUIStatus is the one place that copies the saved name, address, paper width and
 * live connection state into the views and sets which buttons are enabled. onResume calls it so
 * that changes made elsewhere show on return, and printer selection, paper selection, connect and
 * disconnect each end by calling it. Connect and test print run on new background threads and post
 * their results back with runOnUiThread, because Android views may only be touched on the UI
 * thread.
 */
package net.selnodor.ht;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Activity for app and printer settings.
 * Provides UI for selecting paired Bluetooth printers, saving paper size, 
 * connecting, disconnecting, and test printing with the selected printer.
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView tvPrinterName;
    private TextView tvPrinterAddress;
    private TextView tvConnectionStatus;
    private TextView tvPaperSize;
    private Button btnSelectPrinter;
    private Button btnSelectPaperSize;
    private Button btnConnect;
    private Button btnDisconnect;
    private Button btnTestPrint;

    private BluetoothPrinterManager printerManager;
    /**
     * Reloaded each time the printer dialog opens; the item click indexes into this same list, so
     * positions match the adapter rows.
     */
    private List<PrinterDevice> pairedPrinters;
    /**
     * Holds the last tapped printer; it is used only inside the click handler, since the choice
     * that persists is the one written to PrinterSettings.
     */
    private PrinterDevice selectedPrinterDevice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // The action bar is null when the theme provides none, so the Up arrow and title are set
        // only when it exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(R.string.settings_title);
        }

        // Initialize printer manager singleton instance
        printerManager = BluetoothPrinterManager.getInstance();

        // Bind UI views
        tvPrinterName = findViewById(R.id.tvPrinterName);
        tvPrinterAddress = findViewById(R.id.tvPrinterAddress);
        tvConnectionStatus = findViewById(R.id.tvConnectionStatus);
        tvPaperSize = findViewById(R.id.tvPaperSize);
        btnSelectPrinter = findViewById(R.id.btnSelectPrinter);
        btnSelectPaperSize = findViewById(R.id.btnSelectPaperSize);
        btnConnect = findViewById(R.id.btnConnect);
        btnDisconnect = findViewById(R.id.btnDisconnect);
        btnTestPrint = findViewById(R.id.btnTestPrint);

        // Set button click listeners
        btnSelectPrinter.setOnClickListener(v -> showSelectPrinterDialog());
        
        btnSelectPaperSize.setOnClickListener(v -> showSelectPaperSizeDialog());

        btnConnect.setOnClickListener(v -> {
            // Connect uses the saved address, not selectedPrinterDevice, so a printer chosen in an
            // earlier session can be connected without reopening the dialog.
            final String address = PrinterSettings.getPrinterAddress(this);
            if (address == null || address.isEmpty()) {
                Toast.makeText(this, "Please select a printer first", Toast.LENGTH_SHORT).show();
                return;
            }
            
            // Connect in background thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    final boolean success = printerManager.connect(SettingsActivity.this, address);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (success) {
                                Toast.makeText(SettingsActivity.this, "Connected successfully", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Connection failed", Toast.LENGTH_SHORT).show();
                            }
                            // Refreshes after success or failure alike, so the status text and
                            // enabled buttons match the manager's real state.
                            updateUIStatus();
                        }
                    });
                }
            }).start();
        });

        btnDisconnect.setOnClickListener(v -> {
            // Disconnect runs synchronously on the UI thread, so the refresh below already sees
            // the new state.
            printerManager.disconnect();
            Toast.makeText(SettingsActivity.this, "Disconnected", Toast.LENGTH_SHORT).show();
            updateUIStatus();
        });

        btnTestPrint.setOnClickListener(v -> {
            // The live state is checked again because the button's enabled state only reflects the
            // last refresh.
            if (!printerManager.isConnected()) {
                Toast.makeText(SettingsActivity.this, "Printer not connected", Toast.LENGTH_SHORT).show();
                return;
            }
            
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The bytes are built and sent on the worker thread; sendData's boolean result
                    // is the only feedback.
                    byte[] testData = EscPosPrinter.text("HotTools Test Print\nPrinter connected successfully!\n", true, false, false);
                    final boolean success = printerManager.sendData(testData);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // A test print does not change the connection, so no status refresh
                            // follows it.
                            if (success) {
                                Toast.makeText(SettingsActivity.this, "Test print sent", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(SettingsActivity.this, "Test print failed", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }).start();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateUIStatus();
    }

    /**
     * Updates the UI with the printer's current connection status and configurations.
     */
    private void updateUIStatus() {
        String name = PrinterSettings.getPrinterName(this);
        String address = PrinterSettings.getPrinterAddress(this);
        
        // The name decides what is shown: with no saved name the placeholder string appears and
        // the address is cleared, even if an address is stored.
        if (name != null && !name.isEmpty()) {
            tvPrinterName.setText(name);
            tvPrinterAddress.setText(address);
        } else {
            tvPrinterName.setText(R.string.no_printer_selected);
            tvPrinterAddress.setText("");
        }

        int paperWidth = PrinterSettings.getPaperWidth(this);
        // Only 576 shows the 80mm label; any other value, including 384, shows the 58mm label.
        tvPaperSize.setText(paperWidth == 576 ? R.string.paper_size_80mm : R.string.paper_size_58mm);

        // Update connection status
        boolean isConnected = printerManager.isConnected();
        // Connect is enabled only while disconnected, and disconnect and test print only while
        // connected, so at most one of the two paths is offered.
        if (isConnected) {
            tvConnectionStatus.setText(R.string.status_connected);
            tvConnectionStatus.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
            btnConnect.setEnabled(false);
            btnDisconnect.setEnabled(true);
            btnTestPrint.setEnabled(true);
        } else {
            tvConnectionStatus.setText(R.string.status_disconnected);
            tvConnectionStatus.setTextColor(getResources().getColor(android.R.color.holo_red_dark));
            btnConnect.setEnabled(true);
            btnDisconnect.setEnabled(false);
            btnTestPrint.setEnabled(false);
        }
    }

    /**
     * Shows a dialog to choose from the list of paired Bluetooth thermal printers.
     */
    private void showSelectPrinterDialog() {
        // Paired devices are listed only when Bluetooth is on; otherwise a toast is shown and no
        // dialog opens.
        if (!printerManager.isBluetoothEnabled()) {
            Toast.makeText(this, "Please enable Bluetooth first", Toast.LENGTH_SHORT).show();
            return;
        }

        pairedPrinters = printerManager.getPairedPrinters(this);
        // An empty list ends here with a long toast, so the dialog is never shown empty.
        if (pairedPrinters.isEmpty()) {
            Toast.makeText(this, "No paired Bluetooth printers found. Please pair in system settings.", Toast.LENGTH_LONG).show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_select_printer, null);
        builder.setView(dialogView);

        ListView listView = dialogView.findViewById(R.id.listViewPrinters);
        ArrayAdapter<PrinterDevice> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, pairedPrinters);
        listView.setAdapter(adapter);

        // The dialog is created before the click listener is attached so that the listener can
        // dismiss it.
        AlertDialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectedPrinterDevice = pairedPrinters.get(position);
                // Selecting a printer only saves it; connecting is a separate action through the
                // connect button.
                PrinterSettings.savePrinter(SettingsActivity.this, selectedPrinterDevice.getName(), selectedPrinterDevice.getAddress());
                Toast.makeText(SettingsActivity.this, "Selected: " + selectedPrinterDevice.getName(), Toast.LENGTH_SHORT).show();
                dialog.dismiss();
                updateUIStatus();
            }
        });

        dialog.show();
    }

    /**
     * Shows a single-choice dialog to select thermal paper width.
     */
    private void showSelectPaperSizeDialog() {
        final String[] options = new String[]{getString(R.string.paper_size_58mm), getString(R.string.paper_size_80mm)};
        int currentWidth = PrinterSettings.getPaperWidth(this);
        // The preselected row must follow the order of options: index 1 for a saved width of 576,
        // index 0 for anything else.
        int checkedItem = currentWidth == 576 ? 1 : 0;
        
        new AlertDialog.Builder(this)
                .setTitle(R.string.paper_size_title)
                .setSingleChoiceItems(options, checkedItem, (dialog, which) -> {
                    // Maps the chosen row back to a width, e.g. tapping the second row saves 576
                    // and the label then reads 80mm; the first row saves 384.
                    int width = (which == 1) ? 576 : 384;
                    PrinterSettings.savePaperSize(this, width);
                    Toast.makeText(this, "Paper size updated", Toast.LENGTH_SHORT).show();
                    dialog.dismiss();
                    updateUIStatus();
                })
                .show();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation simply finishes this activity; returning true marks the event as handled.
        finish();
        return true;
    }
}
