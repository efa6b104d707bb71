// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.adapter;

import com.dalsemi.onewire.OneWireAccessProvider;

/** The client side of a 1-Wire adapter served over the network: the settings its subclass uses. */
public class NetAdapter {

    protected static final String DEFAULT_SECRET = "Adapter Secret Default";

    protected Boolean multicastEnabled = null;
    protected int datagramPort = -1;
    protected String multicastGroup = null;
    protected String portNameForReconnect = null;
    protected byte[] netAdapterSecret = null;
    protected boolean useCustomSecret = false;

    public void setSecret(String secret) {
        netAdapterSecret = secret.getBytes();
    }

    /** Takes the secret from NetAdapter.secret, else the default one. */
    public void resetSecret() {
        String secret = OneWireAccessProvider.getProperty("NetAdapter.secret");
        setSecret(secret != null ? secret : DEFAULT_SECRET);
    }
}
