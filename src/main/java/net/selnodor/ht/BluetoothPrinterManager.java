/*
 * Keeps one process-wide Bluetooth RFCOMM connection to a printer and pushes raw byte buffers over
 * it. connect opens the socket to a MAC address, keeps its output stream and stores the device
 * through PrinterSettings. sendData writes to that stream; when no link is up but an application
 * context was seen earlier, it first retries the saved address through autoConnectSaved.
 * disconnect tears down the stream and socket and runs before every new connect and after any
 * failed one. Callers share the object from getInstance, and connect, including a reconnect
 * started by sendData, blocks while the socket connects, so those calls belong off the main
 * thread.
 */
package net.selnodor.ht;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothPrinterManager {
    private static final String TAG = "BluetoothPrinterManager";
    
    /**
     * Service UUID passed to createRfcommSocketToServiceRecord when the printer socket is opened.
     */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    
    /**
     * Created lazily by getInstance; every caller shares this one socket and the flags below.
     */
    private static BluetoothPrinterManager instance;
    /**
     * Null when the device has no Bluetooth adapter; Bluetooth calls check this first through
     * isBluetoothEnabled.
     */
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothSocket bluetoothSocket;
    private OutputStream outputStream;
    private BluetoothDevice connectedDevice;
    /**
     * Set only after a full connect and cleared by disconnect or a failed write; isConnected()
     * also checks the socket itself.
     */
    private boolean isConnected = false;
    /**
     * Application context kept from connect or autoConnectSaved so sendData can reconnect without
     * a caller context; it stays null until one of those gets a non-null context.
     */
    private Context appContext;

    
    private BluetoothPrinterManager() {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * Synchronized so two threads racing on the first call cannot create two managers.
     */
    public static synchronized BluetoothPrinterManager getInstance() {
        if (instance == null) {
            instance = new BluetoothPrinterManager();
        }
        return instance;
    }
    
    public boolean isBluetoothAvailable() {
        return bluetoothAdapter != null;
    }
    
    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }
    
    /**
     * Wraps every bonded device, printer or not, in a PrinterDevice. Returns an empty list when
     * Bluetooth is off or when BLUETOOTH_CONNECT has not been granted on Android 12 and later.
     */
    public List<PrinterDevice> getPairedPrinters(Context context) {
        List<PrinterDevice> printerDevices = new ArrayList<>();
        if (!isBluetoothEnabled()) return printerDevices;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                return printerDevices;
            }
        }
        
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        if (pairedDevices != null) {
            for (BluetoothDevice device : pairedDevices) {
                printerDevices.add(new PrinterDevice(device));
            }
        }
        return printerDevices;
    }
    
    /**
     * Returns true only after the socket connects and its stream is open. A null or empty address,
     * Bluetooth being off or a missing permission return false before any existing link is
     * touched.
     */
    public boolean connect(Context context, String macAddress) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }
        
        if (macAddress == null || macAddress.isEmpty()) return false;
        if (!isBluetoothEnabled()) return false;
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                Log.e(TAG, "Missing BLUETOOTH_CONNECT permission");
                return false;
            }
        }
        
        // Drops any current link first, so a failed connect leaves the manager disconnected rather
        // than still on the old printer.
        disconnect();
        
        try {
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(macAddress);
            if (device == null) return false;

            bluetoothSocket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            
            // Stops discovery before connecting, because an ongoing scan slows RFCOMM connection
            // attempts.
            bluetoothAdapter.cancelDiscovery();
            
            // Blocks until connected or throws IOException, which is handled in the catch below.
            bluetoothSocket.connect();
            outputStream = bluetoothSocket.getOutputStream();
            connectedDevice = device;
            isConnected = true;
            
            // Save connection after successful connect
            PrinterSettings.savePrinter(context, device.getName(), device.getAddress());
            
            Log.i(TAG, "Connected to printer: " + device.getName());
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Connection failed: " + e.getMessage(), e);
            // Closes the half-opened socket so the fields do not keep a dead connection.
            disconnect();
            return false;
        }
    }
    
    /**
     * Closes the stream and the socket separately: a stream close error is logged and the socket
     * still closes. The finally block resets the flags even when the socket close throws.
     */
    public void disconnect() {
        try {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Error closing output stream: " + e.getMessage(), e);
                }
                outputStream = null;
            }
            if (bluetoothSocket != null) {
                bluetoothSocket.close();
                bluetoothSocket = null;
            }
        } catch (IOException e) {
            Log.e(TAG, "Error closing bluetooth socket: " + e.getMessage(), e);
        } finally {
            isConnected = false;
            connectedDevice = null;
        }
    }
    
    public boolean isConnected() {
        return isConnected && bluetoothSocket != null && bluetoothSocket.isConnected() && outputStream != null;
    }
    
    public BluetoothDevice getConnectedDevice() {
        return connectedDevice;
    }
    
    /**
     * Synchronized so concurrent writes, and any reconnect they start, do not interleave on the
     * stream. A failed write clears isConnected, so the next call goes through auto-connect again.
     */
    public synchronized boolean sendData(byte[] data) {
        if (!isConnected() && appContext != null) {
            // Try auto-connect if we have a saved printer but not connected
            autoConnectSaved(appContext);
        }

        if (!isConnected()) {
            Log.e(TAG, "Printer not connected");
            return false;
        }
        try {
            outputStream.write(data);
            outputStream.flush();
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Failed to send data to printer: " + e.getMessage(), e);
            isConnected = false;
            return false;
        }
    }
    
    /**
     * Returns true at once if already connected; otherwise it connects to the address stored by
     * PrinterSettings and returns false when none is stored.
     */
    public boolean autoConnectSaved(Context context) {
        if (context != null) {
            this.appContext = context.getApplicationContext();
        }

        if (isConnected()) return true;
        
        String savedAddress = PrinterSettings.getPrinterAddress(context);
        if (savedAddress != null && !savedAddress.isEmpty()) {
            return connect(context, savedAddress);
        }
        return false;
    }
    
    /**
     * Paper width is stored in PrinterSettings, not in this manager, so it survives disconnects.
     */
    public int getPaperWidth(Context context) {
        return PrinterSettings.getPaperWidth(context);
    }
    
    public void savePaperWidth(Context context, int widthDots) {
        PrinterSettings.savePaperSize(context, widthDots);
    }
}
