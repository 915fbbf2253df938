/*
 * Drives enrollment through three entry points: a QR code broadcast as if from the barcode reader
 * into EnrollmentActivity, the enroll-device broadcast handled by the service, and a direct
 * service.enroll call that carries Wi-Fi settings. A scanned code is a JSON object under the
 * EnDeCloudEnrollment key holding host, port, code and checksum. The fixture's server issues valid
 * codes, and the code helper builds other ones by hand. Each test calls
 * DeviceHost.createEnDeCloudService first. Results show up asynchronously in dialog text,
 * broadcast lists, notifications, stored preferences and the server's own enrollment record.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static sw.programme.endecloud.AgentFixture.await;
import static sw.programme.endecloud.AgentFixture.broadcasts;
import static sw.programme.endecloud.AgentFixture.dialogText;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cipherlab.barcode.ReaderManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemProperties;

import java.net.ServerSocket;

import sw.programme.endecloud.host.AdcClient;
import sw.programme.endecloud.host.AgentRules;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.type.EnrollmentMethod;
import sw.programme.endecloud.util.PrefsUtil;

/** Enrollment with the reader, by broadcast and with Wi-Fi provisioning. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();

    /**
     * The progress hint must read Initializing right after setup, before anything else runs. The
     * helper then waits until the enrollment layout is visible and the hint is gone, so a caller
     * can scan at once without racing the screen's startup.
     */
    private EnrollmentActivity launchEnrollmentScreen() {
        EnrollmentActivity activity = Robolectric.buildActivity(EnrollmentActivity.class).setup().get();
        assertEquals("Initializing…", dialogText(R.id.progressDialogHintText));
        await(() -> activity.findViewById(R.id.enrollmentLayout).getVisibility() == View.VISIBLE
                && dialogText(R.id.progressDialogHintText) == null);
        return activity;
    }

    /**
     * Imitates the reader's decoded-data broadcast: the action plus the Decoder_CodeType and
     * Decoder_Data extras, with the QR code type so the data counts as a 2D code.
     */
    private static void scan(String data) {
        DeviceHost.application().sendBroadcast(new Intent("com.cipherlab.barcodebaseapi.PASS_DATA_2_APP")
                .putExtra("Decoder_CodeType", GeneralDefine.READER_QRCODE_CODE_TYPE).putExtra("Decoder_Data", data));
    }

    /**
     * Reads the enrollment hint the screen chose, which depends on the reader type the device
     * reports.
     */
    private static String hint(EnrollmentActivity activity) {
        return ((TextView) activity.findViewById(R.id.enrollmentHintText)).getText().toString();
    }

    @Test
    public void screenWaitsForReaderAndServiceThenShowsHintForTheReader() {
        DeviceHost.createEnDeCloudService();

        assertEquals(DeviceHost.application().getString(R.string.enroll_device_hint_for_with_2d_reader),
                hint(launchEnrollmentScreen()));

        // The first screen ran with the host's default reader type. Overriding the property to a
        // 1D laser makes the next screen show the hint for devices without a 2D reader.
        ShadowSystemProperties.override(ReaderManager.READER_TYPE_PROPERTY, "1D laser");
        assertEquals(DeviceHost.application().getString(R.string.enroll_device_hint_for_without_2d_reader),
                hint(launchEnrollmentScreen()));
    }

    @Test
    public void scannedCodeEnrollsAndClosesTheScreen() throws Exception {
        DeviceHost.createEnDeCloudService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EnrollmentActivity activity = launchEnrollmentScreen();

        // A server-issued code for profile 1 with no network settings, which is why the main
        // screen later shows Profile 1.
        scan(fixture.server.enrollmentCode(1, null));

        // The hint switches to Enrolling before the screen finishes. The main screen, built
        // earlier, must then turn Online and show the profile.
        await(() -> "Enrolling device…".equals(dialogText(R.id.progressDialogHintText)));
        await(activity::isFinishing);
        await(() -> "Online".equals(((TextView) mainActivity.findViewById(R.id.connectionStatusText)).getText().toString()));
        assertEquals("Profile: Profile 1", ((TextView) mainActivity.findViewById(R.id.profileHintText)).getText().toString());
        assertTrue(fixture.server.isEnrolled(AgentFixture.SN));
    }

    @Test
    public void eachFailureShowsItsDialog() throws Exception {
        DeviceHost.createEnDeCloudService();
        EnrollmentActivity activity = launchEnrollmentScreen();

        fixture.server.deviceLimit = 0;
        expectFailure(activity, fixture.server.enrollmentCode(1, null), R.string.unable_enroll_reach_max_allowed_device_number);
        fixture.server.deviceLimit = 100;

        // The server already lists this serial number, so the second case meets a duplicate; the
        // device is removed again afterwards.
        fixture.server.addDevice(AgentFixture.SN, DeviceHost.MODEL, 1);
        expectFailure(activity, fixture.server.enrollmentCode(1, null), R.string.unable_enroll_device_already_enrolled);
        fixture.server.removeDevice(AgentFixture.SN);

        fixture.server.licenceExpired = true;
        expectFailure(activity, fixture.server.enrollmentCode(1, null), R.string.unable_enroll_device_license_expired);
        fixture.server.licenceExpired = false;

        // Binding port 0 gets a free port from the OS, and closing the socket at the end of the
        // try leaves nothing listening there. The correctly signed code then fails on the
        // connection and shows the connect-error dialog.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        expectFailure(activity, code(fixture.server.host(), closedPort, "abc"), R.string.unable_enroll_device_connect_error);

        // a code the server did not issue
        expectFailure(activity, code(fixture.server.host(), fixture.server.port(), "abc"), R.string.error_occurred_try_again);
        // After every failure the device must still be stored as not enrolled.
        assertFalse(PrefsUtil.isDeviceEnrolled(DeviceHost.application()));
    }

    /**
     * Waits for an alert whose message equals the given string resource, then dismisses it so that
     * the next case's dialog is the latest one.
     */
    private void expectFailure(EnrollmentActivity activity, String code, int message) {
        scan(code);
        String expected = activity.getString(message);
        await(() -> expected.equals(dialogText(android.R.id.message)));
        ShadowDialog.getLatestDialog().dismiss();
    }

    /**
     * The checksum comes from AgentRules over the same host, port and code. In the two hand-built
     * cases above, the code passes the agent's own check and fails only at the network or on the
     * server.
     */
    private static String code(String host, int port, String code) throws Exception {
        return new JSONObject().put("EnDeCloudEnrollment", new JSONObject().put("host", host).put("port", port)
                .put("code", code).put("checksum", AgentRules.checksum("enroll-barcode", host, port, code))).toString();
    }

    @Test
    public void validCodeAfterCodeWithWrongChecksumStillEnrolls() throws Exception {
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        EnrollmentActivity activity = launchEnrollmentScreen();
        String valid = fixture.server.enrollmentCode(1, null);

        // Inserting a 0 right after the checksum's opening quote changes the checksum but keeps
        // the JSON valid. After 500 ms nothing must have reached the server, and the screen must
        // still accept the genuine code next.
        scan(valid.replace("\"checksum\":\"", "\"checksum\":\"0"));
        DeviceHost.run(500);
        assertFalse(fixture.server.isEnrolled(AgentFixture.SN));

        scan(valid);
        await(activity::isFinishing);
        assertTrue(service.isEnrolled());
    }

    @Test
    public void enrollmentByBroadcastIsAnsweredAndSucceeds() throws Exception {
        DeviceHost.createEnDeCloudService();
        Intent enroll = new Intent(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE)
                .putExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA, fixture.server.enrollmentCode(1, null));

        DeviceHost.application().sendBroadcast(enroll);

        // The result broadcast is awaited, and by then the response broadcast is expected to exist
        // too. Defaulting accepted to false makes a missing extra fail the check.
        await(() -> !broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_RESULT).isEmpty());
        assertTrue(broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE).get(0)
                .getBooleanExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ACCEPTED, false));
        assertEquals("SUCCESS", broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_RESULT).get(0)
                .getStringExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESULT));

        // while enrolled it is not accepted
        DeviceHost.application().sendBroadcast(enroll);
        // The repeated request gets a second response. Its accepted flag defaults to true when
        // read, so only an explicit false passes.
        await(() -> broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE).size() == 2);
        assertFalse(broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE_RESPONSE).get(1)
                .getBooleanExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ACCEPTED, true));
    }

    @Test
    public void failedEnrollmentByBroadcastAnswersFailAndNotifies() throws Exception {
        DeviceHost.createEnDeCloudService();
        // A device limit of 0 makes the server refuse the enrollment.
        fixture.server.deviceLimit = 0;

        DeviceHost.application().sendBroadcast(new Intent(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_DEVICE)
                .putExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ENROLL_DATA, fixture.server.enrollmentCode(1, null)));

        // The notification is awaited last. By then the result broadcast must already carry FAIL
        // and the server's error name, and the notification text must match the screen's dialog
        // text for the same error.
        await(() -> AgentFixture.notificationText(GeneralDefine.NOTIFICATION_ID_ENROLLMENT) != null);
        Intent result = broadcasts(GeneralDefine.INTENT_ACTION_ENDECLOUD_ENROLL_RESULT).get(0);
        assertEquals("FAIL", result.getStringExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_RESULT));
        assertEquals("MAX_DEVICE_ALLOWED_LIMIT", result.getStringExtra(GeneralDefine.INTENT_EXTRA_KEY_ENDECLOUD_ERROR));
        assertEquals(DeviceHost.application().getString(R.string.unable_enroll_reach_max_allowed_device_number),
                AgentFixture.notificationText(GeneralDefine.NOTIFICATION_ID_ENROLLMENT));
    }

    @Test
    public void wifiProvisioningConfiguresTheNetworkThenEnrolls() throws Exception {
        // Installed before the service so that the Wi-Fi settings the agent applies are recorded
        // in adcClient.wifiSettings.
        AdcClient adcClient = AdcClient.install(DeviceHost.application());
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        JSONObject network = new JSONObject().put("ssid", "Warehouse").put("security", "WPA")
                .put("password", "s3cret").put("hidden", false);

        // Enrolls directly, with no screen or broadcast, using a code that carries the network
        // object built above.
        service.enroll(fixture.server.enrollmentCode(1, network), EnrollmentMethod.AGENT);

        await(service::isConnected);
        // The first recorded setting is a JSON string with a NetworkList. Its first entry holds
        // the code's network under the SSID, SecurityType and Password keys, and the WPA security
        // string arrives as SecurityType 2.
        JSONObject configured = new JSONObject(adcClient.wifiSettings.get(0)).getJSONArray("NetworkList").getJSONObject(0);
        assertEquals("Warehouse", configured.getString("SSID"));
        assertEquals(2, configured.getInt("SecurityType"));
        assertEquals("s3cret", configured.getString("Password"));
        assertTrue(fixture.server.isEnrolled(AgentFixture.SN));
    }
}
