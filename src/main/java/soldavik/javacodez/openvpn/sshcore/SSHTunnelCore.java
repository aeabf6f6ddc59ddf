package soldavik.javacodez.openvpn.sshcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SocketFactory;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.VpnStatus;

import java.io.*;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.*;

import soldavik.javacodez.openvpn.openvpncore.InjectorService;
import soldavik.javacodez.openvpn.util.ConfigUtil;
import squadron.vpn.top.R;

// An SSH session to the server: through the injector (SSH) or over TLS with the SNI host (SSH over SSL).
public class SSHTunnelCore {
    public interface VPNListener {
        void updateState(int state);
    }

    /**
     * Static, so it receives the states of any instance; it may be null, and it is checked when
     * each post runs.
     */
    private static VPNListener listener;
    private final String host, username, password, sni;
    private final int port;
    private final boolean ssl;
    private volatile Session session;
    private volatile boolean stopped;

    public static void setVPNListener(VPNListener vpnListener) {
        listener = vpnListener;
    }

    private static void notify(final int state) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener != null) listener.updateState(state);
        });
    }

    public SSHTunnelCore(Context context, VpnProfile profile) {
        ConfigUtil cu = ConfigUtil.getInstance(context);
        // Only type 2 uses TLS and the SSL port; any other type uses the SSH port through the
        // injector.
        ssl = cu.getConnectionType() == 2;
        // Only the first connection's server name is used.
        host = profile.mConnections[0].mServerName;
        // The ports are stored as strings, so a non-number throws NumberFormatException from the
        // constructor.
        port = Integer.parseInt(ssl ? cu.getSslPort() : cu.getSshPort());
        sni = cu.getSni();
        username = profile.mUsername;
        password = profile.mPassword;
    }

    public void start() {
        new Thread(this::run, "SSHTunnelCore").start();
    }

    public void stop() {
        // stopped is set before disconnecting, so the run thread, woken by the closed session,
        // does not report a second state.
        stopped = true;
        if (session != null) session.disconnect();
        notify(R.string.state_disconnected);
    }

    private void run() {
        notify(R.string.state_connecting);
        try {
            session = new JSch().getSession(username, host, port);
            session.setPassword(password);
            // With this set to no, JSch accepts a host key it has no known_hosts entry for.
            session.setConfig("StrictHostKeyChecking", "no");
            if (ssl) session.setSocketFactory(new TlsSocketFactory());
            else session.setProxy(new ProxyHTTP("127.0.0.1", InjectorService.PORT));
            notify(R.string.state_auth);
            // 15000 ms bounds the connect and the login.
            session.connect(15000);
            notify(R.string.state_connected);
            while (!stopped && session.isConnected()) Thread.sleep(500);
        } catch (JSchException e) {
            // A failure whose message contains "Auth" is shown as failed authentication and any
            // other as disconnected.
            if (!stopped) notify(e.getMessage().contains("Auth") ? R.string.state_auth_failed : R.string.state_disconnected);
            // Returning here keeps the final line from reporting disconnected a second time.
            return;
        } catch (InterruptedException ignored) {
        }
        if (!stopped) notify(R.string.state_disconnected);
    }

    // TLS to the server's SSL port with the SNI host; the certificate is not checked, TLS only wraps the session
    private class TlsSocketFactory implements SocketFactory {
        @Override
        public Socket createSocket(String host, int port) throws IOException {
            try {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[]{new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                }}, null);
                // the host name given to a layered TLS socket is the SNI it sends
                SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(new Socket(host, port), sni.isEmpty() ? host : sni, port, true);
                // The handshake runs now, so a TLS failure shows up as an IOException during
                // JSch's connect rather than on the first read.
                socket.startHandshake();
                return socket;
            } catch (java.security.GeneralSecurityException e) {
                // Wrapped because createSocket may only throw IOException to JSch.
                throw new IOException(e);
            }
        }

        @Override
        public InputStream getInputStream(Socket socket) throws IOException {
            // Bytes are counted only on this TLS path; plain SSH traffic is counted by the
            // injector's relay.
            return new FilterInputStream(socket.getInputStream()) {
                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    int n = super.read(b, off, len);
                    // End of stream returns -1 and is not counted.
                    if (n > 0) VpnStatus.addByteCount(n, 0);
                    return n;
                }
            };
        }

        @Override
        public OutputStream getOutputStream(Socket socket) throws IOException {
            return new FilterOutputStream(socket.getOutputStream()) {
                @Override
                public void write(byte[] b, int off, int len) throws IOException {
                    // Writing straight to the wrapped stream avoids FilterOutputStream's default
                    // array write, which writes one byte at a time.
                    out.write(b, off, len);
                    VpnStatus.addByteCount(0, len);
                }
            };
        }
    }
}
