// Stand-in for the OpenVPN core library (ics-openvpn): a VPN profile.
package de.blinkt.openvpn;

import de.blinkt.openvpn.core.Connection;

import java.io.Serializable;
import java.util.UUID;

/**
 * Unlike ics-openvpn's VpnProfile, whose constructor takes a name, this has only a no-argument
 * constructor.
 */
public class VpnProfile implements Serializable {
    public String mName;
    public Connection[] mConnections = {new Connection()};
    public boolean mUseLzo;
    public String mUsername;
    public String mPassword;
    public boolean mUseDefaultRoute;
    private final UUID mUuid = UUID.randomUUID();

    public String getUUIDString() {
        return mUuid.toString();
    }
}
