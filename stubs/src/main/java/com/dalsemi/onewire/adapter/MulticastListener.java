// Stand-in for the 1-Wire API for Java (not served by any registry): only what this project calls.
package com.dalsemi.onewire.adapter;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * Answers each datagram equal to the expected bytes with the reply, sent back to its sender. It
 * joins the group on the loopback interface only, so no packet leaves this machine.
 */
public class MulticastListener implements Runnable {

    private final MulticastSocket socket;
    private final byte[] expected;
    private final byte[] reply;
    private volatile boolean listening = true;

    public MulticastListener(int port, String group, byte[] expected, byte[] reply) throws IOException {
        this.expected = expected.clone();
        this.reply = reply.clone();
        socket = new MulticastSocket(port);
        NetworkInterface loopback = NetworkInterface.getByInetAddress(InetAddress.getLoopbackAddress());
        socket.setNetworkInterface(loopback);
        socket.joinGroup(new InetSocketAddress(InetAddress.getByName(group), port), loopback);
        socket.setSoTimeout(500);
    }

    public void run() {
        byte[] buffer = new byte[expected.length + 1];
        while (listening) {
            DatagramPacket in = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(in);
                if (Arrays.equals(expected, Arrays.copyOf(in.getData(), in.getLength()))) {
                    socket.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
                }
            } catch (SocketTimeoutException e) {
                // look again whether to go on listening
            } catch (IOException e) {
                listening = false;
            }
        }
        socket.close();
    }

    public void stopListener() {
        listening = false;
    }
}
