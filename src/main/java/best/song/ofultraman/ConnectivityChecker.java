/*
 * Walks the device's network interfaces and answers true at the first one that is up and not
 * loopback. An interface being up says nothing about whether any server can be reached.
 */
package best.song.ofultraman;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device is online without a Context.
 */
final class ConnectivityChecker {

    private ConnectivityChecker() {}

    /**
     * True when a network interface other than loopback is up.
     */
    static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // A null enumeration counts as no interfaces.
            while(interfaces!=null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if(networkInterface.isUp() && !networkInterface.isLoopback()) return true;
            }
        } catch (SocketException e) {
            // No interface can be read, so none is up
        }
        return false;
    }
}
