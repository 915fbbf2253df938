/*
 * Robolectric tests of the exchange with AgilityIntelligence installed on the application. They
 * cover data requests answered with a status and request id, profile agility settings delivered to
 * it, and the unenrolled event after an UNENROLL_DEVICE command. The fixture rule supplies the
 * device and server, and each test awaits answers that the service produces on its own threads.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import java.util.ArrayList;
import java.util.List;

import sw.programme.endecloud.host.AgilityIntelligence;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.util.PrefsUtil;

/** Data requests, settings and the unenrolled event of Agility Intelligence. */
@RunWith(RobolectricTestRunner.class)
public class AgilityIntelligenceTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();
    private AgilityIntelligence agility;

    @Before
    public void setUp() throws Exception {
        agility = AgilityIntelligence.install(DeviceHost.application());
    }

    /** Each answer so far as "status id". */
    private List<String> answers() throws Exception {
        List<String> answers = new ArrayList<>();
        for (JSONObject response : agility.responses) {
            answers.add(response.getInt("status") + " " + response.getString("dataRequestId"));
        }
        return answers;
    }

    @Test
    public void acceptedDataIsSentToTheServerAndClearedOnceAccepted() throws Exception {
        fixture.enrolledService();

        agility.requestData(5, 1000, SN, DeviceHost.MODEL);

        await(() -> agility.responses.size() == 1);
        assertEquals("[200 5]", answers().toString());
        // The accepted data is first kept in preferences and cleared only after the server takes
        // it, which may take up to 45 s.
        assertFalse(PrefsUtil.getAgilityData(DeviceHost.application()).isEmpty());
        assertTrue(DeviceHost.runUntil(() -> PrefsUtil.getAgilityData(DeviceHost.application()).isEmpty(), 45000));
        assertEquals("5", fixture.server.sent("/app/add/agility/data").get(0).body.getString("dtrqid"));
    }

    @Test
    public void requestsAreRejectedByTheirRules() throws Exception {
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        // Before enrollment the request gets no answer at all, not an error status.
        agility.requestData(4, 900, SN, DeviceHost.MODEL);
        DeviceHost.run(500);
        assertTrue("not enrolled: no answer", agility.responses.isEmpty());
        fixture.enroll(service);

        agility.requestData(5, 1000, SN, DeviceHost.MODEL);
        agility.requestData(5, 1000, SN, DeviceHost.MODEL);
        agility.requestData(6, 1100, SN, DeviceHost.MODEL);
        agility.sendRequest("{not json");
        agility.requestData(7, 1200, "RS35-0002", DeviceHost.MODEL);

        await(() -> agility.responses.size() == 5);
        // Traced in order: the first request 5 is accepted with 200, the same id again gets 400,
        // and id 6 sent right after gets 503. Both the broken JSON and the request for another
        // serial number get 400 with id 0.
        assertEquals("[200 5, 400 5, 503 6, 400 0, 400 0]", answers().toString());
    }

    @Test
    public void profileSettingsAreDeliveredUntilConfirmed() throws Exception {
        fixture.server.addProfile(AgentFixture.profile(1, 2)
                .put("agilitySettings", new JSONObject().put("activated", true).put("proxyEnabled", false)));
        fixture.enrolledService();

        fixture.server.pushProfile(SN);

        await(() -> PrefsUtil.isAgilitySettingsConfirmed(DeviceHost.application(), 2));
        DeviceHost.run(6000);
        // Six more seconds after confirmation still leave one delivery, with keys in lower case
        // and booleans as 1 and 0.
        assertEquals("[{\"activated\":1,\"proxyenabled\":0}]", agility.settings.toString());
    }

    @Test
    public void unenrolledEventIsSentUntilConfirmed() throws Exception {
        EnDeCloudService service = fixture.enrolledService();

        fixture.server.sendCommand(SN, "UNENROLL_DEVICE", fixture.server.deviceCheck(SN));

        // The service's private confirmation flag is read by reflection; after it is set, six more
        // seconds must bring no second event.
        await(() -> ReflectionHelpers.<Boolean>getField(service, "agilityEnDeCloudUnenrolledEventConfirmed"));
        DeviceHost.run(6000);
        assertEquals(1, agility.unenrolledEvents.size());
    }
}
