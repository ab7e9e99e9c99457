/*
 * Stand-in for the scan SDK's wifi checks (outside code that cannot be had). Each check reads the
 * device's current state through ConnectivityManager; none goes on the network.
 */
package pelmelix.bg.module.wifidetect;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.RouteInfo;
import android.net.wifi.ScanResult;

import java.net.InetAddress;

import pelmelix.common.PELMELIXContext;

public class WifiDetectManager {
    // detectNetworkState
    public static final int NETWORK_AVAILABLE = 1;
    public static final int NETWORK_NEED_SIGN_IN = 2;
    public static final int NETWORK_NO_INTERNET = 3;
    public static final int NETWORK_NO_WIFI = 4;
    // detectDnsAndPhishing, detectARP, detectSecurity
    public static final int SAFE = 1;
    public static final int RISKY = 2;
    public static final int ERROR_NO_WIFI = -1;

    private ConnectivityManager mConnectivity;

    public void init() {
        mConnectivity = (ConnectivityManager) PELMELIXContext.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public void free() {
        mConnectivity = null;
    }

    public int detectNetworkState() {
        Network wifi = getWifiNetwork();
        if (wifi == null) {
            return NETWORK_NO_WIFI;
        }
        NetworkCapabilities caps = mConnectivity.getNetworkCapabilities(wifi);
        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) {
            return NETWORK_NEED_SIGN_IN;
        }
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                ? NETWORK_AVAILABLE : NETWORK_NO_INTERNET;
    }

    /**
     * DNS servers handed out on a wifi are expected to be local (the router); any other server is
     * taken as a changed DNS. The result goes to the listener; a failure only to the return value.
     */
    public int detectDnsAndPhishing(IWifiDetectListener listener) {
        LinkProperties link = getWifiLinkProperties();
        if (link == null || link.getDnsServers().isEmpty()) {
            return ERROR_NO_WIFI;
        }
        int result = SAFE;
        for (InetAddress dns : link.getDnsServers()) {
            if (!dns.isSiteLocalAddress() && !dns.isLinkLocalAddress()) {
                result = RISKY;
            }
        }
        listener.onResult(result);
        return 0;
    }

    /** The given gateway address is safe when it is a gateway of the wifi's own routes. */
    public int detectARP(String gateway) {
        LinkProperties link = getWifiLinkProperties();
        if (link == null) {
            return ERROR_NO_WIFI;
        }
        for (RouteInfo route : link.getRoutes()) {
            if (route.hasGateway() && route.getGateway().getHostAddress().equals(gateway)) {
                return SAFE;
            }
        }
        return RISKY;
    }

    /** An open or WEP access point (no WPA, RSN, EAP or OWE in its capabilities) is risky. */
    public int detectSecurity(ScanResult accessPoint) {
        String caps = accessPoint.capabilities == null ? "" : accessPoint.capabilities;
        boolean encrypted = caps.contains("WPA") || caps.contains("RSN") || caps.contains("EAP")
                || caps.contains("OWE");
        return encrypted ? SAFE : RISKY;
    }

    private Network getWifiNetwork() {
        Network network = mConnectivity.getActiveNetwork();
        NetworkCapabilities caps = network == null ? null : mConnectivity.getNetworkCapabilities(network);
        return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? network : null;
    }

    private LinkProperties getWifiLinkProperties() {
        Network wifi = getWifiNetwork();
        return wifi == null ? null : mConnectivity.getLinkProperties(wifi);
    }
}
