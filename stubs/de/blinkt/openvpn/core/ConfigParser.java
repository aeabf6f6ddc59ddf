// Stand-in for the OpenVPN core library (ics-openvpn): parses an OpenVPN client config
// (an option and its words a line, '#' and ';' comments) into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.*;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            String[] words = line.split("\\s+");
            // A repeated option overwrites the earlier one, so only the last remote survives,
            // unlike ics-openvpn, which keeps every remote.
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) options.put(words[0], words);
        }
    }

    public VpnProfile convertProfile() throws IOException {
        if (!options.containsKey("client")) throw new IOException("Not a client config");
        VpnProfile profile = new VpnProfile();
        String[] remote = options.get("remote");
        if (remote != null) {
            profile.mConnections[0].mServerName = remote[1];
            if (remote.length > 2) profile.mConnections[0].mServerPort = remote[2];
        }
        profile.mUseLzo = options.containsKey("comp-lzo");
        return profile;
    }
}
