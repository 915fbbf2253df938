/*
 * Immutable set of Wi-Fi settings: the SSID, the security type as a string, the password and a
 * hidden-SSID flag, set once in the constructor and returned by getters. No value is checked, so
 * an empty or null SSID or password is kept as given.
 */
package sw.programme.endecloud.model;

public class WiFiProvisioning {
    private final String wifiSSID;
    private final String wifiSecurityType;
    private final String wifiPassword;
    private final boolean hiddenSSID;

    public WiFiProvisioning(String wifiSSID, String wifiSecurityType, String wifiPassword, boolean hiddenSSID) {
        this.wifiSSID = wifiSSID;
        this.wifiSecurityType = wifiSecurityType;
        this.wifiPassword = wifiPassword;
        this.hiddenSSID = hiddenSSID;
    }

    public String getWifiSSID() {
        return wifiSSID;
    }

    public String getWifiSecurityType() {
        return wifiSecurityType;
    }

    public String getWifiPassword() {
        return wifiPassword;
    }

    public boolean isHiddenSSID() {
        return hiddenSSID;
    }
}
