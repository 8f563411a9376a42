/*
 * Copies a Bluetooth device's name and address once, at construction, so later reads never query
 * the device again.
 */
package net.selnodor.ht;

import android.bluetooth.BluetoothDevice;

/**
 * A paired Bluetooth device offered as a printer. Its text is what the printer list shows.
 */
public class PrinterDevice {
    private final String name;
    private final String address;

    public PrinterDevice(BluetoothDevice device) {
        this.name = device.getName();
        this.address = device.getAddress();
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    @Override
    public String toString() {
        // A device may report no name. Its address then takes the name's place, so that row shows
        // the address on both lines.
        return (name != null ? name : address) + "\n" + address;
    }
}
