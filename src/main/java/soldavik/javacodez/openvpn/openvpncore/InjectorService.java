/*
 * A START intent carrying a profile UUID makes start call stop first, reset the traffic counter,
 * open a loopback server socket on PORT and then launch the OpenVPN engine or an SSHTunnelCore,
 * depending on the stored connection type. Each accepted client gets its own thread running
 * inject, which reads a CONNECT head, sends the configured payload to the proxy or to the target,
 * and on a 200 answer relays bytes in both directions on two threads. Client and remote sockets
 * are kept in sockets, so stop can close them, which ends the accept loop and the relays.
 */
package soldavik.javacodez.openvpn.openvpncore;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNEngine;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import soldavik.javacodez.openvpn.StatisticGraphData;
import soldavik.javacodez.openvpn.sshcore.SSHTunnelCore;
import soldavik.javacodez.openvpn.util.ConfigUtil;

// Runs the payload injector, a local HTTP proxy on 127.0.0.1:8989, and the connection of the chosen type through it.
public class InjectorService extends Service {
    public static final int PORT = 8989;
    /**
     * Static and volatile so other classes can read it from any thread; it is true from start
     * until stop.
     */
    public static volatile boolean isRunning;
    private final IBinder binder = new LocalBinder();
    /**
     * A copy-on-write list because the accept and inject threads add to it while stop iterates
     * over it.
     */
    private final List<Socket> sockets = new CopyOnWriteArrayList<>();
    private ServerSocket server;
    private OpenVPNEngine engine;
    private SSHTunnelCore ssh;

    public class LocalBinder extends Binder {
        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or any action other than START does nothing.
        if (intent != null && "START".equals(intent.getAction())) start(ProfileManager.get(this, intent.getStringExtra("UUID")));
        // START_NOT_STICKY means the system does not recreate the service after killing its
        // process; it runs again only when started again.
        return START_NOT_STICKY;
    }

    private synchronized void start(VpnProfile profile) {
        // Stopping first closes a previous server socket and connection, so a second start can
        // bind the port again.
        stop();
        isRunning = true;
        StatisticGraphData.getStatisticData().getDataTransferStats().start();
        ProfileManager.getInstance(this).setConnectedVpnProfile(profile);
        try {
            server = new ServerSocket();
            // Reuse lets the port be bound again right after an earlier socket on it was closed.
            server.setReuseAddress(true);
            server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT));
            new Thread(this::accept, "Injector").start();
        } catch (IOException e) {
            // A failed bind is only reported; the connection below is still started.
            VpnStatus.updateStateString("NOPROCESS", "Injector: " + e.getMessage(), de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED);
        }
        // Type 0 starts OpenVPN, and both 1 and 2 go to SSHTunnelCore, which tells them apart
        // itself.
        if (ConfigUtil.getInstance(this).getConnectionType() == 0) {
            engine = new OpenVPNEngine(profile);
            engine.start();
        } else {
            ssh = new SSHTunnelCore(this, profile);
            ssh.start();
        }
    }

    // stops the connection and the injector
    public synchronized void stop() {
        isRunning = false;
        if (engine != null) engine.stop();
        if (ssh != null) ssh.stop();
        // Clearing the references makes a second stop a no-op for the connection.
        engine = null;
        ssh = null;
        // Closing the server socket makes the blocked accept throw, which ends the accept thread.
        close(server);
        for (Socket socket : sockets) close(socket);
        sockets.clear();
    }

    @Override
    public void onDestroy() {
        stop();
        super.onDestroy();
    }

    private void accept() {
        // The loop keeps the socket it started with, so after a restart replaces this.server,
        // closing the old socket ends this loop instead of leaving it on the new one.
        ServerSocket server = this.server;
        try {
            while (true) {
                Socket client = server.accept();
                sockets.add(client);
                new Thread(() -> inject(client)).start();
            }
        } catch (IOException closedByStop) {
        }
    }

    // sends the payload for the client's CONNECT to the proxy (or the target) and relays once it answers 200
    private void inject(Socket client) {
        Socket remote = null;
        try {
            // The head is split on spaces: "CONNECT example.com:443 HTTP/1.1\r\n..." gives
            // "CONNECT", then "example.com:443" as the target.
            String[] request = readHead(client.getInputStream()).split(" ");
            if (request.length < 2 || !request[0].equals("CONNECT")) throw new IOException("Not a CONNECT request");
            String hostPort = request[1];
            // Without a colon lastIndexOf is -1 and substring throws
            // StringIndexOutOfBoundsException, a RuntimeException caught below, which closes the
            // client.
            int colon = hostPort.lastIndexOf(':');
            String host = hostPort.substring(0, colon), port = hostPort.substring(colon + 1);
            ConfigUtil cu = ConfigUtil.getInstance(this);
            // With no stored payload the target is reached with a plain CONNECT.
            String payload = cu.getPayload().isEmpty() ? "CONNECT [host_port] HTTP/1.1[crlf][crlf]" : cu.getPayload();
            // For example hostPort "example.com:443" turns "GET [host_port] HTTP/1.1[crlf]" into
            // "GET example.com:443 HTTP/1.1\r\n".
            payload = payload.replace("[host_port]", hostPort).replace("[host]", host).replace("[port]", port)
                    .replace("[crlf]", "\r\n");
            // With a proxy set the payload goes to it, and an empty or non-numeric proxy port
            // throws NumberFormatException, which is caught below.
            remote = cu.getProxy().isEmpty() ? new Socket(host, Integer.parseInt(port))
                    : new Socket(cu.getProxy(), Integer.parseInt(cu.getProxyPort()));
            sockets.add(remote);
            // ISO-8859-1 maps each char from 0 to 255 to one byte, so the payload is sent byte for
            // byte.
            remote.getOutputStream().write(payload.getBytes(StandardCharsets.ISO_8859_1));
            // Only the reply's head is read, so any bytes after it stay on the stream and reach
            // the client through the relay.
            String reply = readHead(remote.getInputStream());
            OutputStream out = client.getOutputStream();
            // The status line must start with HTTP/1.0 200 or HTTP/1.1 200; [\s\S]* matches the
            // rest including line ends, which . would not. Any other reply is passed to the client
            // and both sockets are closed.
            if (reply.matches("HTTP/1\\.[01] 200[\\s\\S]*")) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                final Socket target = remote;
                // Download runs on a new thread and upload on this one; each relay closes both
                // sockets when it ends, so the other one's read fails and it ends too.
                new Thread(() -> relay(target, client, true)).start();
                relay(client, remote, false);
                return;
            }
            out.write(reply.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException | RuntimeException e) {
        }
        close(client);
        close(remote);
    }

    private static void relay(Socket from, Socket to, boolean download) {
        byte[] buffer = new byte[8192];
        try {
            InputStream in = from.getInputStream();
            OutputStream out = to.getOutputStream();
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                // The first count is bytes received and the second bytes sent, so data from the
                // remote counts as received.
                if (download) VpnStatus.addByteCount(n, 0);
                else VpnStatus.addByteCount(0, n);
            }
        } catch (IOException ignored) {
        }
        close(from);
        close(to);
    }

    // reads up to and with the blank line that ends an HTTP head
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        // matched is how many chars of "\r\n\r\n" have been seen in a row; a '\r' that breaks a
        // partial match restarts at 1. Reading one byte at a time consumes nothing past the head,
        // so the bytes after it are left for the relay.
        for (int b; matched < 4 && (b = in.read()) != -1; ) {
            head.write(b);
            matched = b == "\r\n\r\n".charAt(matched) ? matched + 1 : (b == '\r' ? 1 : 0);
        }
        // At end of stream the head read so far is returned, which may be empty.
        return head.toString("ISO-8859-1");
    }

    private static void close(Closeable closeable) {
        try {
            // null is allowed because remote stays null when the failure comes before it is
            // opened.
            if (closeable != null) closeable.close();
        } catch (IOException ignored) {
        }
    }
}
