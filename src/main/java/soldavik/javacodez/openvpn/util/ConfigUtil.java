/*
 * Keeps the connection settings in the private "ConfigUtil" shared preferences. getInstance makes
 * a new wrapper on each call, but all of them use the same preferences, so a value written through
 * one is seen through any other. Setters use apply, which changes the value in memory at once and
 * writes to disk in the background. Ports are kept as strings and parsed by the classes that use
 * them.
 */
package soldavik.javacodez.openvpn.util;

import android.content.Context;
import android.content.SharedPreferences;

// The connection settings that Main stores for InjectorService and SSHTunnelCore.
public class ConfigUtil {
    private final SharedPreferences prefs;

    private ConfigUtil(Context context) {
        prefs = context.getSharedPreferences("ConfigUtil", Context.MODE_PRIVATE);
    }

    public static ConfigUtil getInstance(Context context) {
        return new ConfigUtil(context);
    }

    // 0 OpenVPN, 1 SSH, 2 SSH over SSL
    public int getConnectionType() { return prefs.getInt("connection_type", 0); }

    public void setConnectionType(int type) { prefs.edit().putInt("connection_type", type).apply(); }

    public void setServerName(String name) { prefs.edit().putString("server_name", name).apply(); }

    /**
     * 22 and 443 are used until a port is stored.
     */
    public String getSshPort() { return prefs.getString("ssh_port", "22"); }

    public void setSshPort(String port) { prefs.edit().putString("ssh_port", port).apply(); }

    public String getSslPort() { return prefs.getString("ssl_port", "443"); }

    public void setSslPort(String port) { prefs.edit().putString("ssl_port", port).apply(); }

    public void setIsCustomPayload(boolean custom) { prefs.edit().putBoolean("custom_payload", custom).apply(); }

    public String getSni() { return prefs.getString("sni", ""); }

    public void setSni(String sni) { prefs.edit().putString("sni", sni).apply(); }

    /**
     * An empty payload makes InjectorService send a plain CONNECT.
     */
    public String getPayload() { return prefs.getString("payload", ""); }

    public void setPayload(String payload) { prefs.edit().putString("payload", payload).apply(); }

    /**
     * An empty proxy makes InjectorService connect to the target directly.
     */
    public String getProxy() { return prefs.getString("proxy", ""); }

    public void setProxy(String proxy) { prefs.edit().putString("proxy", proxy).apply(); }

    /**
     * The proxy port is parsed only when a proxy is set, so its empty default is not read alone.
     */
    public String getProxyPort() { return prefs.getString("proxy_port", ""); }

    public void setProxyPort(String port) { prefs.edit().putString("proxy_port", port).apply(); }
}
