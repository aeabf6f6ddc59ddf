/*
 * Before each test, the servers start on free ports and a config is saved whose only server and
 * networks point at them. A real InjectorService is then bound into the app, and Main starts. A
 * test picks a connection type, fills in the account, clicks Connect and passes the START intent
 * to the service itself, then waits on Main's status. Server threads report back to the test
 * through the volatile fields.
 */
package soldavik.javacodez.openvpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.*;
import java.net.*;
import java.security.KeyStore;
import java.util.Arrays;
import javax.net.ssl.*;

import soldavik.javacodez.openvpn.json.JsonManager;
import soldavik.javacodez.openvpn.openvpncore.InjectorService;
import squadron.vpn.top.R;

// Connect and Disconnect of each type against servers on this machine: an SSH server, a CONNECT proxy and a TLS front.
public class ConnectTest extends AppTest {
    /**
     * With no port set, start binds a free one, which getPort then reports.
     */
    SshServer sshd = SshServer.setUpDefaultServer();
    ServerSocket proxy, tls, back;
    InjectorService service;
    /**
     * payload is the request head the proxy read; hello is the first bytes the TLS front read.
     */
    volatile String payload, hello;
    volatile boolean refuse;

    @Before
    public void servers() throws Exception {
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        // Any user passes with the password secret and with no other, which
        // wrongSshPasswordFailsAuth relies on.
        sshd.setPasswordAuthenticator((user, password, session) -> password.equals("secret"));
        sshd.start();
        proxy = serve(new ServerSocket(0), client -> {
            payload = head(client.getInputStream());
            client.getOutputStream().write((refuse ? "HTTP/1.1 403 Forbidden\r\n\r\n" : "HTTP/1.1 200 OK\r\n\r\n").getBytes());
            // head consumed exactly the request, so the bytes that follow, the SSH session, go
            // straight to the SSH server.
            if (!refuse) tunnel(client, sshd.getPort(), new byte[0]);
        });
        File keys = new File("target/tls.p12");
        if (!keys.exists()) new ProcessBuilder("keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "tls", "-dname", "CN=localhost",
                "-storepass", "secret", "-keystore", keys.getPath()).start().waitFor();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(KeyStore.getInstance(keys, "secret".toCharArray()), "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        // back ends the TLS and relays the plain stream to SSH, so SSH over SSL runs inside that
        // TLS.
        back = serve(context.getServerSocketFactory().createServerSocket(0), client -> tunnel(client, sshd.getPort(), new byte[0]));
        // in front of TLS: the ClientHello names the SNI host in the clear
        tls = serve(new ServerSocket(0), client -> {
            byte[] bytes = new byte[1024];
            int n = client.getInputStream().read(bytes);
            // ISO-8859-1 maps each byte to one char, so contains can find the SNI name among the
            // binary bytes.
            hello = new String(bytes, 0, n, "ISO-8859-1");
            // The bytes already read are sent to back first, so its handshake sees the whole
            // ClientHello.
            tunnel(client, back.getLocalPort(), Arrays.copyOf(bytes, n));
        });
        // The replace turns the single quotes into JSON's double quotes. Port and SSHPort both
        // name the SSH server, and SSLPort names the TLS front. The app fills in the payload's
        // [host_port], [host] and [crlf], as openVpnConnectsThroughInjectorAndProxy checks.
        JsonManager.saveConfig(app(), ("{'Version':'1.0','Servers':[{'Name':'Local','Category':'PREMIUM','IP':'127.0.0.1','Port':'"
                + sshd.getPort() + "','SSHPort':'" + sshd.getPort() + "','SSLPort':'" + tls.getLocalPort() + "','ProxySettings':"
                + "{'Squid':'127.0.0.1','Port':'" + proxy.getLocalPort() + "'}}],'Networks':[{'Name':'Net','Payload':"
                + "'CONNECT [host_port] HTTP/1.1[crlf]Host: [host][crlf][crlf]'}],'SSLNetworks':[{'Name':'Tls','SNIHost':'sni.example.com'}]}")
                .replace('\'', '"'));
        service = Robolectric.buildService(InjectorService.class).create().get();
        // Main's bindService then reaches this instance, so Main and the test share one service.
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), InjectorService.class), service.onBind(null));
        start();
    }

    @After
    public void stop() throws Exception {
        service.stop();
        sshd.stop();
        // Closing each socket makes its accept throw, which ends that accept thread.
        for (ServerSocket s : new ServerSocket[]{proxy, tls, back}) s.close();
    }

    interface Handler { void handle(Socket client) throws Exception; }

    static ServerSocket serve(ServerSocket server, Handler handler) {
        new Thread(() -> {
            try {
                while (true) {
                    Socket client = server.accept();
                    // try closes the client whether the handler returns or throws; errors are
                    // dropped, so a failure shows only in Main's status.
                    new Thread(() -> { try (client) { handler.handle(client); } catch (Exception ignored) { } }).start();
                }
            } catch (IOException closed) { }
        }).start();
        return server;
    }

    static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        return head.toString();
    }

    // relays the client to a port on this machine, sending it the bytes already read first
    static void tunnel(Socket client, int port, byte[] first) throws Exception {
        Socket target = new Socket("127.0.0.1", port);
        target.getOutputStream().write(first);
        // Replies flow on their own thread and client bytes on this one, so tunnel returns once
        // the client stops sending.
        new Thread(() -> { try { target.getInputStream().transferTo(client.getOutputStream()); } catch (IOException ignored) { } }).start();
        client.getInputStream().transferTo(target.getOutputStream());
    }

    // the user agrees when Android asks for the VPN; Android hands the service Main's START
    Intent clickConnect() {
        view(R.id.connect_vpn).performClick();
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, null);
        Intent intent;
        // Skips the other services Main started; gives null when no START came, as with an empty
        // username.
        do intent = shadowOf(app()).getNextStartedService(); while (intent != null && !"START".equals(intent.getAction()));
        return intent;
    }

    void connect(int type, String password) {
        ((RadioButton) view(type)).setChecked(true);
        ((EditText) view(R.id.vpn_username)).setText("user");
        ((EditText) view(R.id.vpn_password)).setText(password);
        // Robolectric only records the started service, so the intent is delivered here by hand.
        service.onStartCommand(clickConnect(), 0, 1);
    }

    void connectedThenDisconnect(String status) throws Exception {
        // A download other than 0 B shows that data came back through the tunnel.
        idleUntil(() -> text(R.id.status).equals(status) && !text(R.id.download).equals("0 B"));
        assertEquals(View.VISIBLE, view(R.id.disconnect_vpn).getVisibility());
        view(R.id.disconnect_vpn).performClick();
        assertFalse(InjectorService.isRunning);
        assertEquals(View.VISIBLE, view(R.id.connect_vpn).getVisibility());
    }

    @Test
    public void openVpnConnectsThroughInjectorAndProxy() throws Exception {
        connect(R.id.type_openvpn, "secret");
        connectedThenDisconnect("Connected to 127.0.0.1");
        assertEquals("CONNECT 127.0.0.1:" + sshd.getPort() + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n", payload);
    }

    @Test
    public void sshConnectsThroughInjector() throws Exception {
        connect(R.id.type_ssh, "secret");
        connectedThenDisconnect("Connected");
        // The status reaches Disconnected only later, through the looper.
        idleUntil(() -> text(R.id.status).equals("Disconnected"));
    }

    @Test
    public void sshOverSslSendsSni() throws Exception {
        connect(R.id.type_ssh_ssl, "secret");
        connectedThenDisconnect("Connected");
        assertTrue(hello.contains("sni.example.com"));
    }

    @Test
    public void emptyUsernameRefused() {
        ((RadioButton) view(R.id.type_ssh)).setChecked(true);
        // The START intent is null because Connect stops before starting a service.
        assertNull(clickConnect());
        assertEquals("Username is empty!", toast());
    }

    @Test
    public void refusingProxyLeavesNotConnected() throws Exception {
        refuse = true;
        connect(R.id.type_openvpn, "secret");
        idleUntil(() -> text(R.id.status).startsWith("Not connected: Proxy refused: HTTP/1.1 403"));
        assertEquals(View.VISIBLE, view(R.id.connect_vpn).getVisibility());
    }

    @Test
    public void wrongSshPasswordFailsAuth() throws Exception {
        connect(R.id.type_ssh, "wrong");
        idleUntil(() -> text(R.id.status).equals("Authentication failed"));
        assertEquals(View.VISIBLE, view(R.id.connect_vpn).getVisibility());
    }
}
