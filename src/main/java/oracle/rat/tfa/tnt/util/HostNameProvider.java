/*
 * Supplies the host name, which may fail with UnknownHostException.
 */
package oracle.rat.tfa.tnt.util;

import java.net.UnknownHostException;

public interface HostNameProvider {

	public String getHostName() throws UnknownHostException;
}
