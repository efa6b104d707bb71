// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire;

import com.dalsemi.onewire.adapter.DSPortAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Finds the 1-Wire adapters of this machine: one stand-in DS9490 USB adapter with one DS1977
 * iButton attached, whose memory is the folder named by {@code onewire.ibutton.dir}.
 */
public class OneWireAccessProvider {

    private OneWireAccessProvider() {
    }

    public static Enumeration enumerateAllAdapters() throws OneWireException {
        // Each call gives one new adapter, unlike the 1-Wire API, which lists every adapter type
        // it supports.
        return Collections.enumeration(Collections.singletonList(new DSPortAdapter()));
    }

    /** A system property of that name, else the entry of onewire.properties on the classpath. */
    public static String getProperty(String name) {
        String value = System.getProperty(name);
        if (value == null) {
            Properties properties = new Properties();
            try (InputStream in = OneWireAccessProvider.class.getClassLoader().getResourceAsStream("onewire.properties")) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                return null;
            }
            value = properties.getProperty(name);
        }
        return value;
    }
}
