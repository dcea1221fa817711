/*
 * Returns true at the first interface that is up and not loopback; a SocketException is printed
 * and gives false.
 */
package com.belnotix.app;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

/**
 * Tells whether a network interface other than loopback is up.
 */
public class NetworkChecker {

    public static boolean isAvailable() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // No address or internet reachability is checked.
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
        return false;
    }
}
