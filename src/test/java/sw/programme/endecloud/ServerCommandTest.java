/*
 * Sends commands from the fixture's server to an enrolled agent service and checks what the agent
 * does: message notification and dialog, ringtone, alias, reboot through AdcClient, unenrollment,
 * and a remote-control session that turns ADB over Wi-Fi on and off. Each command carries a
 * deviceCheck the server builds for this serial number, and remote-control starts also carry a
 * feature check and token info. The negative tests change those values so the agent must ignore
 * the command. setUp installs AdcClient before enrolledService so the service uses it. Everything
 * is awaited because the agent handles commands asynchronously.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sw.programme.endecloud.AgentFixture.SN;
import static sw.programme.endecloud.AgentFixture.await;
import static sw.programme.endecloud.AgentFixture.broadcasts;

import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import sw.programme.endecloud.host.AdcClient;
import sw.programme.endecloud.host.AgentRules;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.util.PrefsUtil;

/** Server commands and remote control. */
@RunWith(RobolectricTestRunner.class)
public class ServerCommandTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();
    private AdcClient adcClient;
    private EnDeCloudService service;

    @Before
    public void setUp() throws Exception {
        adcClient = AdcClient.install(DeviceHost.application());
        service = fixture.enrolledService();
    }

    /**
     * Every command is addressed to this device's serial number on the server.
     */
    private void command(String command, Object data) throws Exception {
        fixture.server.sendCommand(SN, command, data);
    }

    @Test
    public void messageFindDeviceRebootAndAliasCommandsAreCarriedOut() throws Exception {
        // All three are sent before any wait, so each effect is checked on its own, without
        // assuming the order they are handled in.
        command("SHOW_MESSAGE", new JSONObject().put("message", "Return to dock").put("deviceCheck", fixture.server.deviceCheck(SN)));
        command("FIND_DEVICE", fixture.server.deviceCheck(SN));
        command("SET_DEVICE_ALIAS", new JSONObject().put("deviceAlias", "Dock-9").put("deviceCheck", fixture.server.deviceCheck(SN)));

        await(() -> "Return to dock".equals(AgentFixture.notificationText(GeneralDefine.NOTIFICATION_ID_MESSAGE)));
        await(() -> !broadcasts(GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_SHOWDIALOG).isEmpty());
        Intent dialog = broadcasts(GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_SHOWDIALOG).get(0);
        // The dialog broadcast's content extra is JSON whose text field holds the message.
        assertEquals("Return to dock", new JSONObject(dialog.getStringExtra("content")).getString("text"));
        await(() -> !broadcasts(GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_RINGTONE).isEmpty());
        await(() -> "Dock-9".equals(PrefsUtil.getDeviceAlias(DeviceHost.application())));

        // Sent only after the other effects are seen, so the reboot counter can be compared with
        // exactly 1.
        command("REBOOT_DEVICE", fixture.server.deviceCheck(SN));
        await(() -> adcClient.reboots == 1);
    }

    @Test
    public void commandWithWrongChecksumOrForAnotherDeviceDoesNothing() throws Exception {
        // The checksum is recomputed with timeMillis 1 instead of the check's own time, so it no
        // longer matches the other fields.
        JSONObject wrongChecksum = fixture.server.deviceCheck(SN).put("checksum", AgentRules.checksum("device-check", SN, DeviceHost.MODEL, 1));
        long time = System.currentTimeMillis();
        // A correctly signed check, but for another serial number, so the agent should treat it as
        // not meant for this device.
        JSONObject otherDevice = new JSONObject().put("serialNumber", "RS35-0002").put("model", DeviceHost.MODEL)
                .put("timeMillis", time).put("checksum", AgentRules.checksum("device-check", "RS35-0002", DeviceHost.MODEL, time));

        for (JSONObject deviceCheck : new JSONObject[]{wrongChecksum, otherDevice}) {
            command("REBOOT_DEVICE", deviceCheck);
            command("FIND_DEVICE", deviceCheck);
            command("UNENROLL_DEVICE", deviceCheck);
        }
        // After 1000 ms of host time, none of the six commands may have rebooted, rung, unenrolled
        // or disconnected the device.
        DeviceHost.run(1000);

        assertEquals(0, adcClient.reboots);
        assertTrue(broadcasts(GeneralDefine.INTENT_ACTION_ASSISTANT_SERVICE_RINGTONE).isEmpty());
        assertTrue(service.isEnrolled() && service.isConnected());
    }

    @Test
    public void unenrollCommandDisconnectsAndClearsTheState() throws Exception {
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        command("UNENROLL_DEVICE", fixture.server.deviceCheck(SN));

        // DISCONNECT, answered with its receipt
        await(() -> !fixture.server.isConnected(SN));
        // The agent must drop its own connection, and the main screen must switch to Not enrolled.
        await(() -> !service.isConnected() && "Not enrolled".equals(
                ((TextView) mainActivity.findViewById(R.id.connectionStatusText)).getText().toString()));
        assertFalse(PrefsUtil.isDeviceEnrolled(DeviceHost.application()));
        // The agent token is cleared to an empty string along with the enrolled flag.
        assertEquals("", PrefsUtil.getAgentToken(DeviceHost.application()));
        MenuBuilder menu = new MenuBuilder(mainActivity);
        mainActivity.onCreateOptionsMenu(menu);
        // Once the enrolled flag is cleared, the main screen offers the enroll item again.
        assertTrue(menu.findItem(R.id.mainMenuEnroll).isVisible());
    }

    @Test
    public void deviceRemovedOnTheServerIsUnenrolledByTheStatusAnswer() {
        // No command is sent; the agent learns of the removal only from the server's answer to its
        // status report.
        fixture.server.removeDevice(SN);

        await(() -> !service.isEnrolled());
        assertFalse(PrefsUtil.isDeviceEnrolled(DeviceHost.application()));
    }

    @Test
    public void remoteControlTurnsAdbOverWifiOnAndOff() throws Exception {
        // Enables ADB over Wi-Fi support on the host, which the remote-control start depends on.
        DeviceHost.adbOverWifi();

        command("START_REMOTE_CONTROL", new JSONObject().put("fc", fixture.server.featureCheck(SN, 1))
                .put("rci", fixture.server.rcInfo(SN)));
        // The agent only asks for the service; it is started by the test, as Robolectric does not
        // run requested services.
        await(() -> shadowOf(DeviceHost.application()).peekNextStartedService() != null);
        DeviceHost.startRequestedService(CLRCService.class);

        await(() -> !fixture.server.sent("/app/update/remote/control/status").isEmpty());
        // The first remote-control status report carries rcst 1, and the first ADB request asks to
        // enable it.
        assertEquals(1, fixture.server.sent("/app/update/remote/control/status").get(0).body.getInt("rcst"));
        assertTrue(adbOverWifiRequests().get(0).getBooleanExtra("Enable", false));

        command("REMOTE_CONTROL_REPORT", new JSONObject().put("time", 1234).put("deviceCheck", fixture.server.deviceCheck(SN)));
        await(() -> ReflectionHelpers.<Long>getField(service, "lastRemoteControlReportTimeMillis") == 1234L);

        command("STOP_REMOTE_CONTROL", fixture.server.deviceCheck(SN));
        // The stop request is likewise carried out by the test. The second ADB request must then
        // disable it, which the default true in that read makes explicit.
        await(() -> shadowOf(DeviceHost.application()).getNextStoppedService() != null);
        DeviceHost.stopService(CLRCService.class);
        await(() -> ReflectionHelpers.<Long>getField(service, "lastRemoteControlReportTimeMillis") == 0L);
        assertFalse(adbOverWifiRequests().get(1).getBooleanExtra("Enable", true));
    }

    @Test
    public void remoteControlWithInvalidTokenOrFeatureCheckStartsNothing() throws Exception {
        // One start has a token replaced by a different AgentRules checksum. The other has a
        // feature check whose feature is changed from 1 to 2 without re-signing.
        JSONObject badToken = fixture.server.rcInfo(SN).put("token", AgentRules.checksum("rc-token", SN, 1));
        JSONObject badFeatureCheck = fixture.server.featureCheck(SN, 1).put("feature", 2);

        command("START_REMOTE_CONTROL", new JSONObject().put("fc", fixture.server.featureCheck(SN, 1)).put("rci", badToken));
        command("START_REMOTE_CONTROL", new JSONObject().put("fc", badFeatureCheck).put("rci", fixture.server.rcInfo(SN)));
        DeviceHost.run(1000);

        // Neither start may request any service.
        assertNull(shadowOf(DeviceHost.application()).peekNextStartedService());
    }

    private static List<Intent> adbOverWifiRequests() {
        return broadcasts(GeneralDefine.INTENT_ACTION_ADB_OVER_WIFI_ENABLE);
    }
}
