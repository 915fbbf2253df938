/*
 * Gson-mapped list of Wi-Fi networks, each with an SSID, an integer security type and a password,
 * serialised under "NetworkList". Networks can only be added; the class has no getter or remove.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class ADCWiFiConfiguration {
    @SerializedName("NetworkList")
    private final List<ADCWiFiNetwork> wifiNetworkList;

    public ADCWiFiConfiguration() {
        wifiNetworkList = new ArrayList<>();
    }

    /**
     * Appends without any check, so the same network added twice appears twice, in the order it
     * was added.
     */
    public void addADCWiFiNetwork(ADCWiFiNetwork adcWiFiNetwork) {
        wifiNetworkList.add(adcWiFiNetwork);
    }

    public static class ADCWiFiNetwork {
        @SerializedName("SSID")
        private final String ssid;

        @SerializedName("SecurityType")
        private final int securityType;

        @SerializedName("Password")
        private final String password;

        public ADCWiFiNetwork(String ssid, int securityType, String password) {
            this.ssid = ssid;
            this.securityType = securityType;
            this.password = password;
        }

        public String getSsid() {
            return ssid;
        }

        public int getSecurityType() {
            return securityType;
        }

        public String getPassword() {
            return password;
        }
    }
}
