/*
 * Robolectric tests that check, through their callers, the enrollment-code checksum, the
 * encryption of stored tokens, the decoding of Wi-Fi provisioning data and the checksum on a
 * server reboot command. Each test starts on a fresh CipherLab device host and destroys the
 * created services afterwards, so no service or state carries over between tests.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import sw.programme.endecloud.host.AgentRules;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.model.DeviceCheck;
import sw.programme.endecloud.model.Enrollment;
import sw.programme.endecloud.model.WiFiProvisioning;
import sw.programme.endecloud.type.ADCCommand;
import sw.programme.endecloud.type.EnrollException;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.util.EnrollmentUtil;

/** The native library edcag-dtm, through its callers. */
@RunWith(RobolectricTestRunner.class)
public class AgentDataManagerTest {
    @Before
    public void setUp() {
        DeviceHost.cipherLabDevice();
    }

    @After
    public void tearDown() {
        DeviceHost.destroyServices();
    }

    /** A code holding these values and the checksum of host 10.1.1.5, port 8080 and code c0de. */
    private static String enrollmentCode(String host, int port, String code) throws Exception {
        // The checksum is always computed over the fixed host, port and code, so only a call with
        // exactly those arguments yields a code that parses.
        JSONObject enrollment = new JSONObject().put("host", host).put("port", port).put("code", code)
                .put("checksum", AgentRules.checksum("enroll-barcode", "10.1.1.5", 8080, "c0de"));
        return new JSONObject().put("EnDeCloudEnrollment", enrollment).toString();
    }

    @Test
    public void enrollmentCodeIsAcceptedOnlyWithItsChecksum() throws Exception {
        Enrollment enrollment = EnrollmentUtil.parseEnrollmentData(enrollmentCode("10.1.1.5", 8080, "c0de"));
        assertEquals("10.1.1.5", enrollment.getHost());
        assertEquals(8080, enrollment.getPort());

        // Each entry changes one field (host, port or code) and leaves the checksum as it was.
        String[] changed = {
                enrollmentCode("10.1.1.6", 8080, "c0de"),
                enrollmentCode("10.1.1.5", 8081, "c0de"),
                enrollmentCode("10.1.1.5", 8080, "c0df")};
        for (String code : changed) {
            try {
                EnrollmentUtil.parseEnrollmentData(code);
                fail("accepted " + code);
            } catch (EnrollException e) {
                // Every rejection must come as an EnrollException carrying INVALID_ENROLL_DATA,
                // not as any other error.
                assertEquals(ErrorCode.INVALID_ENROLL_DATA.getCode(), e.getErrorCode());
            }
        }
    }

    @Test
    public void tokenSurvivesEncryptionAndForeignTextDoesNotDecrypt() {
        String encrypted = EnDeCloudAgentDataManager.encryptData("token-1234");

        // The stored form must not reveal the plain token, and it must decrypt back to it.
        assertFalse(encrypted.contains("token-1234"));
        assertEquals("token-1234", EnDeCloudAgentDataManager.decryptData(encrypted));
        // Text that encryptData did not produce, whether Base64 or not, decrypts to null instead
        // of throwing.
        assertNull(EnDeCloudAgentDataManager.decryptData("dG9rZW4tMTIzNA=="));
        assertNull(EnDeCloudAgentDataManager.decryptData("not base64 at all"));
    }

    @Test
    public void wifiProvisioningDecodesToItsNetwork() throws Exception {
        String data = AgentRules.encrypt(new JSONObject().put("ssid", "Warehouse").put("security", "WPA")
                .put("password", "s3cret").put("hidden", true).toString());

        WiFiProvisioning wiFiProvisioning = EnDeCloudAgentDataManager.getWiFiProvisioning(data);

        assertEquals("Warehouse", wiFiProvisioning.getWifiSSID());
        assertEquals("WPA", wiFiProvisioning.getWifiSecurityType());
        assertEquals("s3cret", wiFiProvisioning.getWifiPassword());
        assertTrue(wiFiProvisioning.isHiddenSSID());
        // Data that is not in the encrypted provisioning form yields null.
        assertNull(EnDeCloudAgentDataManager.getWiFiProvisioning("garbage"));
    }

    @Test
    public void serverCommandWithWrongChecksumIsIgnored() {
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        long time = System.currentTimeMillis();
        // The checksum covers the serial number, model and time, so the command sent with the time
        // plus one no longer matches it and must start no reboot.
        String checksum = AgentRules.checksum("device-check", DeviceHost.SERIAL_NUMBER, DeviceHost.MODEL, time);

        service.onRebootingStarted(new DeviceCheck(DeviceHost.SERIAL_NUMBER, DeviceHost.MODEL, time + 1, checksum));
        assertEquals(0, rebootRequests());

        // With the exact time the checksum matches, and one SET_REBOOT broadcast goes out.
        service.onRebootingStarted(new DeviceCheck(DeviceHost.SERIAL_NUMBER, DeviceHost.MODEL, time, checksum));
        assertEquals(1, rebootRequests());
    }

    private static int rebootRequests() {
        return AgentFixture.broadcasts(ADCCommand.SET_REBOOT.getIntentAction()).size();
    }
}
