/*
 * Robolectric tests of the service's server connection. They cover storing the token encrypted,
 * going offline and back with the network, and reconnecting when the server goes quiet or closes
 * early. They also cover connecting by itself from a stored enrollment, sending STOMP CONNECT from
 * an early onOpen, and unenrolling when the server no longer knows the device. Connections are
 * counted on the server, so a new connection shows as the count rising to 2 or 3.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static sw.programme.endecloud.AgentFixture.SN;
import static sw.programme.endecloud.AgentFixture.await;
import static sw.programme.endecloud.AgentFixture.notificationText;

import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.manager.EnDeCloudAgentDataManager;
import sw.programme.endecloud.util.PrefsUtil;

/** The connection to the server. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();

    private static String mainStatus(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.connectionStatusText)).getText().toString();
    }

    @Test
    public void enrolledDeviceStoresTokenEncryptedConnectsAndShowsOnline() throws Exception {
        fixture.enrolledService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        String stored = PrefsUtil.getAgentToken(DeviceHost.application());
        String token = EnDeCloudAgentDataManager.decryptData(stored);
        assertNotNull(token);
        // The stored preference must be the encrypted form, not the token itself.
        assertNotEquals(token, stored);
        assertTrue(fixture.server.isSubscribed(SN, GeneralDefine.USER_SERVER_RESPONSE_SUBSCRIPTION_PATH));
        assertEquals("Device is online", notificationText(GeneralDefine.NOTIFICATION_ID));
        await(() -> mainStatus(mainActivity).equals("Online"));
    }

    @Test
    public void networkLostGoesOfflineAndNetworkBackConnectsAgain() throws Exception {
        EnDeCloudService service = fixture.enrolledService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        DeviceHost.networkLost();
        // The activity's text, the connected flag and the notification must all turn to offline.
        await(() -> mainStatus(mainActivity).equals("Offline"));
        assertFalse(service.isConnected());
        assertEquals("Device is offline", notificationText(GeneralDefine.NOTIFICATION_ID));
        // the network stays down a moment, as on a device, and the old connection's close ends
        DeviceHost.run(1000);

        DeviceHost.networkAvailable();
        // A count of 2 proves a new connection was made rather than the old one kept.
        await(() -> service.isConnected() && fixture.server.connections() == 2);
        await(() -> mainStatus(mainActivity).equals("Online"));
    }

    @Test
    public void networkBackAtOnceStaysOnlineWhenTheOldConnectionClosesLate() throws Exception {
        EnDeCloudService service = fixture.enrolledService();
        // The server answers the close of a connection 2 s late, so the old close ends after the
        // new connection is up.
        fixture.server.closeAnswerDelayMillis = 2000;

        DeviceHost.networkLost();
        DeviceHost.networkAvailable();
        await(() -> service.isConnected() && fixture.server.connections() == 2);
        // the old connection's close ends
        DeviceHost.run(3000);

        assertTrue(service.isConnected());
        assertEquals("Device is online", notificationText(GeneralDefine.NOTIFICATION_ID));

        // only the new connection's jobs run: a status report every 10 s
        int reports = statusReports();
        DeviceHost.run(25000);
        // At one report every 10 s, 25 s allow at most 3 new reports; jobs left over from the old
        // connection would push the count higher.
        assertTrue(statusReports() - reports <= 3);
    }

    private int statusReports() {
        return fixture.server.sent("/app/update/device").size() + fixture.server.sent("/app/v2/update/device").size();
    }

    @Test
    public void noServerAnswerForAMinuteReconnects() throws Exception {
        EnDeCloudService service = fixture.enrolledService();
        // The server stops answering, so only the silence rule can make the service reconnect.
        fixture.server.answering = false;
        // an answer already on its way, such as the first status report's, lands first
        DeviceHost.run(1000);

        // Setting the last answer 61 s back passes the one-minute limit at once, so the reconnect
        // check should open connection 2 within 25 s.
        ReflectionHelpers.setField(service, "lastServerResponseTimeMillis", System.currentTimeMillis() - 61000);

        assertTrue(DeviceHost.runUntil(() -> fixture.server.connections() == 2, 25000));
    }

    @Test
    public void serviceWithStoredEnrollmentConnectsByItself() throws Exception {
        fixture.enrolledService();
        DeviceHost.destroyServices();

        // The new service has only the stored enrollment to go on; connection 2 within 15 s means
        // it connected on start.
        EnDeCloudService service = DeviceHost.createEnDeCloudService();

        // before the 20 s reconnect check could connect it
        assertTrue(DeviceHost.runUntil(() -> service.isConnected() && fixture.server.connections() == 2, 15000));
    }

    @Test
    public void connectionClosedBeforeStompConnectedIsMadeAgainByTheReconnectCheck() throws Exception {
        fixture.enrolledService();
        DeviceHost.destroyServices();
        // The server closes each socket at connect, so connection 2 fails before STOMP is
        // connected.
        fixture.server.closingAtConnect = true;

        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        await(() -> fixture.server.connections() == 2);
        DeviceHost.run(1000);
        // With closing turned off, only the reconnect check can make connection 3, within 25 s.
        fixture.server.closingAtConnect = false;

        assertTrue(DeviceHost.runUntil(() -> service.isConnected() && fixture.server.connections() == 3, 25000));
    }

    @Test
    public void socketThatOpensBeforeConnectHasStoredItSendsStompConnect() {
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        List<String> sent = new ArrayList<>();
        // A WebSocket whose send only records the text, so the frames the listener writes can be
        // read back.
        WebSocket opened = new WebSocket() {
            @Override public Request request() { return null; }
            @Override public long queueSize() { return 0; }
            @Override public boolean send(String text) { return sent.add(text); }
            @Override public boolean send(ByteString bytes) { return false; }
            @Override public boolean close(int code, String reason) { return false; }
            @Override public void cancel() { }
        };

        // OkHttp opens the socket while connect() has still to store it in the service
        ReflectionHelpers.<WebSocketListener>getField(service, "wsEventListener").onOpen(opened, null);

        // Exactly one frame, the STOMP CONNECT, must go out through the socket passed to onOpen.
        assertEquals(1, sent.size());
        assertTrue(sent.get(0).startsWith("CONNECT\n"));
    }

    @Test
    public void deviceNotFoundAtConnectUnenrolls() throws Exception {
        fixture.enrolledService();
        DeviceHost.destroyServices();
        // With the device gone from the server, the new service must end unenrolled both in memory
        // and in preferences.
        fixture.server.removeDevice(SN);

        EnDeCloudService service = DeviceHost.createEnDeCloudService();

        await(() -> "Device is not enrolled".equals(notificationText(GeneralDefine.NOTIFICATION_ID)));
        assertFalse(service.isEnrolled());
        assertFalse(PrefsUtil.isDeviceEnrolled(DeviceHost.application()));
    }
}
