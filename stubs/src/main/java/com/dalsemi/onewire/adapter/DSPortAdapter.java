// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
// It plays a DS9490 USB adapter with one DS1977 iButton attached; no device is touched.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireAccessProvider;
import com.dalsemi.onewire.OneWireException;
import com.dalsemi.onewire.container.OneWireContainer;
import com.dalsemi.onewire.container.OneWireContainer37;

import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/** The DS9490 USB adapter, on port USB1, with its attached devices. */
public class DSPortAdapter {

    private static final List<String> PORTS = Collections.singletonList("USB1");

    /** The thread that owns the adapter; one adapter, so one owner for every instance. */
    private static Thread owner;

    private final List<OneWireContainer> devices;
    private String port;
    private int speed;
    private int searchIndex = -1;

    public DSPortAdapter() {
        // Every instance holds one fixed DS1977. In the 1-Wire API, DSPortAdapter is abstract and
        // its adapters find the devices on the bus.
        devices = Collections.singletonList(new OneWireContainer37(
                new byte[] { 0x37, 0x01, 0x00, 0x00, 0x00, 0x00, 0x00, 0x19 },
                OneWireAccessProvider.getProperty("onewire.ibutton.dir")));
    }

    public String getAdapterName() {
        return "{DS9490}";
    }

    public Enumeration getPortNames() {
        return Collections.enumeration(PORTS);
    }

    public boolean selectPort(String portName) throws OneWireIOException {
        if (!PORTS.contains(portName)) {
            throw new OneWireIOException("No such port on " + getAdapterName() + ": " + portName);
        }
        port = portName;
        return true;
    }

    public Enumeration getAllDeviceContainers() throws OneWireException {
        return Collections.enumeration(devices);
    }

    /** The attached device of that address, or null if none is attached. */
    public OneWireContainer getDeviceContainer(String address) throws OneWireException {
        for (OneWireContainer device : devices) {
            if (device.getAddressAsString().equalsIgnoreCase(address)) {
                return device;
            }
        }
        return null;
    }

    /** Takes the adapter for this thread; a blocking call waits, else false when another holds it. */
    public boolean beginExclusive(boolean blocking) throws OneWireException {
        synchronized (DSPortAdapter.class) {
            while (owner != null && owner != Thread.currentThread()) {
                if (!blocking) {
                    return false;
                }
                try {
                    DSPortAdapter.class.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new OneWireException("Interrupted while waiting for the adapter");
                }
            }
            owner = Thread.currentThread();
            return true;
        }
    }

    /** Releases the adapter if this thread holds it. */
    public void endExclusive() {
        synchronized (DSPortAdapter.class) {
            if (owner == Thread.currentThread()) {
                owner = null;
                DSPortAdapter.class.notifyAll();
            }
        }
    }

    public boolean findFirstDevice() throws OneWireException {
        searchIndex = 0;
        return searchIndex < devices.size();
    }

    public boolean findNextDevice() throws OneWireException {
        searchIndex++;
        return searchIndex < devices.size();
    }

    /** Copies the address of the device the search stands on. */
    public void getAddress(byte[] address) {
        if (searchIndex >= 0 && searchIndex < devices.size()) {
            System.arraycopy(devices.get(searchIndex).getAddress(), 0, address, 0, 8);
        }
    }

    public void setSpeed(int speed) throws OneWireException {
        this.speed = speed;
    }

    public int getSpeed() {
        return speed;
    }

    /** Searches here find every attached device without a bus reset, so there is nothing to set. */
    public void setNoResetSearch() {
    }

    /** Searches here find every attached device, so there is nothing to set. */
    public void setSearchAllDevices() {
    }

    /** A 1-Wire reset: 1 when a device answers with its presence pulse, 0 when none is attached. */
    public int reset() throws OneWireException {
        // This never returns 2 (alarm) or 3 (short), which the 1-Wire API's reset can also give.
        return devices.isEmpty() ? 0 : 1;
    }
}
