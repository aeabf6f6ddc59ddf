package soldavik.javacodez.openvpn;

// The app's own label and package: Main refuses to run quietly when either was changed.
public class AppSecurity {
    public String getName = "Squadron VPN";
    public String packagen = "squadron.vpn.top";
}
