/*
 * Returns the local machine's host name from InetAddress, throwing when it cannot resolve.
 */
package oracle.rat.tfa.tnt.util;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class DefaultHostNameProvider implements HostNameProvider {

    public String getHostName() throws UnknownHostException {
        return InetAddress.getLocalHost().getHostName();
	}

}
