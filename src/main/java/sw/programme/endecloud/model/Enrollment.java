/*
 * Gson-mapped enrollment payload with host, port, code, checksum and wifi_provisioning keys. Host,
 * port and code are the inputs of getEnrollmentBarcodeChecksum, but the port is an int here, while
 * that method takes a String. The provisioning string is kept unparsed, so it can later be given
 * to getWiFiProvisioning.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public class Enrollment {
    @SerializedName("host")
    private final String host;

    @SerializedName("port")
    private final int port;

    @SerializedName("code")
    private final String code;

    @SerializedName("checksum")
    private final String checksum;

    @SerializedName("wifi_provisioning")
    private final String wifiProvisioningData;


    public Enrollment(String host,
                      int port,
                      String code,
                      String checksum,
                      String wifiProvisioningData) {
        this.host = host;
        this.port = port;
        this.code = code;
        this.checksum = checksum;
        this.wifiProvisioningData = wifiProvisioningData;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getCode() {
        return code;
    }

    public String getChecksum() {
        return checksum;
    }

    public String getWifiProvisioningData() {
        return wifiProvisioningData;
    }
}
