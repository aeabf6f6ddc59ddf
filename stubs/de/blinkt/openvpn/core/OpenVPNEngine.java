// Stand-in for the native OpenVPN engine, which needs a tun device: it opens the profile's connection
// through the profile's http-proxy line (CONNECT server:port) and reports through VpnStatus what happened.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.*;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class OpenVPNEngine implements Runnable {
    private final VpnProfile profile;
    private volatile Socket socket;
    private volatile boolean stopped;

    public OpenVPNEngine(VpnProfile profile) {
        this.profile = profile;
    }

    public void start() {
        new Thread(this, "OpenVPNEngine").start();
    }

    public void stop() {
        stopped = true;
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {
        }
    }

    @Override
    public void run() {
        Connection c = profile.mConnections[0];
        VpnStatus.updateStateString("CONNECTING", "Connecting to " + c.mServerName, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        String proxyHost = null;
        int proxyPort = 0;
        if (c.mUseCustomConfig)
            for (String line : c.mCustomConfiguration.split("\n")) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("http-proxy") && words.length > 2) {
                    proxyHost = words[1];
                    proxyPort = Integer.parseInt(words[2]);
                }
            }
        String end = "Not connected";
        try {
            if (proxyHost == null) {
                socket = new Socket(c.mServerName, Integer.parseInt(c.mServerPort));
            } else {
                socket = new Socket(proxyHost, proxyPort);
                OutputStream out = socket.getOutputStream();
                out.write(("CONNECT " + c.mServerName + ":" + c.mServerPort + " HTTP/1.1\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                String reply = readLine(socket.getInputStream());
                if (!reply.matches("HTTP/1\\.[01] 200.*")) throw new IOException("Proxy refused: " + reply);
            }
            VpnStatus.updateStateString("CONNECTED", "Connected to " + c.mServerName, ConnectionStatus.LEVEL_CONNECTED);
            InputStream in = socket.getInputStream();
            while (in.read() != -1) {
            }
        } catch (IOException | RuntimeException e) {
            if (!stopped) end = "Not connected: " + e.getMessage();
        } finally {
            stop();
        }
        VpnStatus.updateStateString("NOPROCESS", end, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b; (b = in.read()) != -1 && b != '\n'; ) line.append((char) b);
        return line.toString().trim();
    }
}
