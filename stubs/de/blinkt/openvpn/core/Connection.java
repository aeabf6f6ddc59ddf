// Stand-in for the OpenVPN core library (ics-openvpn): one remote of a profile.
package de.blinkt.openvpn.core;

import java.io.Serializable;

public class Connection implements Serializable {
    public String mServerName = "openvpn.example.com";
    public String mServerPort = "1194";
    public boolean mUseCustomConfig;
    public String mCustomConfiguration = "";
}
