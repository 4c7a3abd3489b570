/*
 * Guesses connectivity using only java.net: the device counts as online when any interface that is
 * up is not loopback.
 */
package com.obmeno.EmergencySirenssounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/** Network state checks. */
final class NetworkUtils {
    private NetworkUtils() {}

    /** True when a network interface other than loopback is up. */
    static boolean isOnline() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces returns null when no interfaces are found, and that counts as
            // offline.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
            // An error while listing or querying interfaces is treated as offline.
            return false;
        }
        return false;
    }
}
