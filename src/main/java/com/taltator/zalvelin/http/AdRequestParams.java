/*
 * Looks up a local IPv4 address for ad requests, taking the first one found in the platform's
 * interface order.
 */
package com.taltator.zalvelin.http;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class AdRequestParams {
    /**
     * The device's first non-loopback IPv4 address, or null.
     */
    public static String getIP() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Loopback and IPv6 addresses are skipped; the first remaining address ends
                    // both loops.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException e) {
            // No interfaces to read, so no address.
        }
        // Also reached when every interface has only loopback or IPv6 addresses.
        return null;
    }
}
