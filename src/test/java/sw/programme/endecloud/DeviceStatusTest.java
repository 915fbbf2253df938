/*
 * Checks, through an enrolled agent service talking to the fixture's server, which device-status
 * endpoint the agent posts to as the server's data version changes, and how the device name moves
 * between the server, the stored preferences and the installed AdcClient. Each test sets up the
 * server or the AdcClient first, then starts the service with enrolledService. It then waits with
 * await or DeviceHost.runUntil, because the agent reports and reacts asynchronously.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static sw.programme.endecloud.AgentFixture.SN;
import static sw.programme.endecloud.AgentFixture.await;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sw.programme.endecloud.host.AdcClient;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.util.PrefsUtil;

/** The device status report, the device name and the ADC feature query. */
@RunWith(RobolectricTestRunner.class)
public class DeviceStatusTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();
    /**
     * Installed fresh before every test; the tests read and write its deviceName field directly to
     * act as the device side of the name.
     */
    private AdcClient adcClient;

    @Before
    public void setUp() throws Exception {
        adcClient = AdcClient.install(DeviceHost.application());
    }

    @Test
    public void statusFormFollowsTheDataVersionTheServerAnswers() throws Exception {
        fixture.server.dataVersion = 1;
        fixture.enrolledService();
        // The first report under data version 1 goes to the unversioned path, and the agent stores
        // the version the server answered with.
        await(() -> !fixture.server.sent("/app/update/device").isEmpty());
        assertEquals(1, PrefsUtil.getDataVersion(DeviceHost.application()));

        // Only the server's version changes here, with no new enrollment; the agent has to pick up
        // version 2 from a later answer.
        fixture.server.dataVersion = 2;

        // runUntil gives up after the 40000 limit and returns false, so the assertion fails if no
        // report ever reaches the v2 path.
        assertTrue(DeviceHost.runUntil(() -> !fixture.server.sent("/app/v2/update/device").isEmpty(), 40000));
        assertEquals(2, PrefsUtil.getDataVersion(DeviceHost.application()));
        // The first v2 report must carry this device's serial number in the sn field.
        JSONObject status = fixture.server.sent("/app/v2/update/device").get(0).body;
        assertEquals(SN, status.getString("sn"));
        assertEquals("3", status.getString("ftsp"));
    }

    @Test
    public void aliasFromTheServerIsSetAsDeviceName() throws Exception {
        fixture.enrolledService();

        fixture.server.setDeviceAlias(SN, "Dock-7");

        await(() -> "Dock-7".equals(PrefsUtil.getDeviceAlias(DeviceHost.application())));
        assertEquals("Dock-7", adcClient.deviceName);
    }

    @Test
    public void deviceNameAndFeaturesAreTakenFromTheAdcClient() throws Exception {
        // Set before the service is created, so the service finds this name already in place when
        // it starts.
        adcClient.deviceName = "Forklift-2";

        EnDeCloudService service = fixture.enrolledService();

        await(() -> "Forklift-2".equals(PrefsUtil.getDeviceAlias(DeviceHost.application())));
        // The flag is a private field of the service with no accessor, so it is read by
        // reflection.
        assertTrue(ReflectionHelpers.<Boolean>getField(service, "deployFromOneActionSupported"));
    }
}
