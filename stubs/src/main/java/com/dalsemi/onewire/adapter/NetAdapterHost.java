// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.adapter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.Random;

/** The server side that serves a 1-Wire adapter to the network; the subclass opens the socket. */
public abstract class NetAdapterHost implements Runnable {

    protected DSPortAdapter adapter;
    protected byte[] netAdapterSecret = null;
    protected boolean singleThreaded = true;
    protected Hashtable hashHandlers = null;
    protected int timeoutInSeconds = 10;
    protected MulticastListener multicastListener = null;
    protected volatile boolean hostStopped = false;
    protected volatile boolean hostRunning = false;
    protected Random rand = new SecureRandom();

    /**
     * listenPort is ignored; the real constructor listens on it.
     */
    public NetAdapterHost(DSPortAdapter adapter, int listenPort, boolean multiThread) throws IOException {
        this.adapter = adapter;
        singleThreaded = !multiThread;
    }
}
