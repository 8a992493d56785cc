/*
 * The stand-in phone's Wi-Fi network: Robolectric's network shadow, whose bindSocket only notes
 * the socket, with connections and name lookups made by the desktop JVM. Android's own
 * Network.openConnection and getAllByName resolve through InetAddress.getAllByNameOnNet, which a
 * desktop JVM lacks, so a plugin's worker thread would die on its first request to the device.
 */
package console;

import android.net.Network;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

@Implements(Network.class)
public class PhoneNetwork extends ShadowNetwork {
    @Implementation
    protected URLConnection openConnection(URL url) throws IOException {
        return url.openConnection();
    }

    @Implementation
    protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
        return url.openConnection(proxy);
    }

    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }

    @Implementation
    protected InetAddress getByName(String host) throws UnknownHostException {
        return InetAddress.getByName(host);
    }
}
