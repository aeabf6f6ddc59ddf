// Stand-in for the OpenVPN core library (ics-openvpn): parses an OpenVPN client config
// (options one a line, '#' and ';' comments, inline <tag> blocks skipped) into a VpnProfile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

public class ConfigParser {
    private final Map<String, String[]> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        String inlineTag = null;
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (inlineTag != null) {
                if (line.equals("</" + inlineTag + ">")) inlineTag = null;
            } else if (line.matches("<[a-z-]+>")) {
                inlineTag = line.substring(1, line.length() - 1);
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                String[] words = line.split("\\s+");
                options.put(words[0], words);
            }
        }
        if (inlineTag != null) throw new IOException("No closing tag for <" + inlineTag + ">");
    }

    public VpnProfile convertProfile() throws IOException {
        if (!options.containsKey("client")) throw new IOException("Not a client config");
        VpnProfile profile = new VpnProfile();
        String[] remote = options.get("remote");
        if (remote != null) {
            profile.mConnections[0].mServerName = remote[1];
            if (remote.length > 2) profile.mConnections[0].mServerPort = remote[2];
        }
        String[] proto = options.get("proto");
        if (proto != null) profile.mConnections[0].mUseUdp = !proto[1].startsWith("tcp");
        profile.mUseLzo = options.containsKey("comp-lzo");
        return profile;
    }
}
