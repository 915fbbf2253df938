/*
 * Robolectric tests of profile deployment. A pushed profile becomes an ADC file download or one
 * combined action handed to the installed AdcClient. The result shows in the UI and in
 * preferences, and deployment statuses are reported to and synced with the server's record. Each
 * test builds its profile on the fixture's server, enrolls, then pushes the profile and waits on
 * what the app shows or stores.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static sw.programme.endecloud.AgentFixture.SN;
import static sw.programme.endecloud.AgentFixture.await;
import static sw.programme.endecloud.AgentFixture.dialogText;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import sw.programme.endecloud.host.AdcClient;
import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.host.ManagementServer;
import sw.programme.endecloud.util.AppUtil;
import sw.programme.endecloud.util.PrefsUtil;

/** Profile and deployment through the ADC client and the deployment status sync. */
@RunWith(RobolectricTestRunner.class)
public class DeploymentTest {
    @Rule
    public final AgentFixture fixture = new AgentFixture();
    private AdcClient adcClient;

    @Before
    public void setUp() throws Exception {
        // Installed before each test so the deployments it receives can be inspected.
        adcClient = AdcClient.install(DeviceHost.application());
    }

    /** Profile 1 at revision 2 with an ADC file. */
    private JSONObject profileWithAdcFile() throws Exception {
        // File id 7 at revision 1 is served from the fixture's own port as the file server.
        return AgentFixture.profile(1, 2).put("adcFileId", 7).put("adcFileRevisionId", 1)
                .put("adcFileName", "setup.zip").put("fileServerPort", fixture.server.port());
    }

    private Set<Integer> deploymentStatusesSent() throws Exception {
        // A set, so repeated reports of one status count once and their order is ignored.
        Set<Integer> statuses = new HashSet<>();
        for (ManagementServer.Sent sent : fixture.server.sent("/app/update/deployment")) {
            statuses.add(sent.body.getInt("stat"));
        }
        return statuses;
    }

    @Test
    public void pushedProfileDeploysItsAdcFileAndShowsProgressAndResult() throws Exception {
        // With one action turned off, the ADC file is handed to the client by its download URI.
        adcClient.oneActionSupported = false;
        fixture.server.addProfile(profileWithAdcFile());
        fixture.server.addFile(7, 1, "adc project".getBytes());
        fixture.enrolledService();
        MainActivity mainActivity = Robolectric.buildActivity(MainActivity.class).setup().get();

        fixture.server.pushProfile(SN);

        await(() -> "Preparing to deploy…".equals(dialogText(R.id.progressDialogHintText)));
        await(() -> "Deployment succeeded".equals(ShadowToast.getTextOfLatestToast()));
        // The path carries the ADC type id 1, file id 7 and revision 1, with the file name as the
        // n parameter.
        assertTrue(adcClient.deployments.get(0).endsWith("/v2/file/1/7/1?n=setup.zip"));
        assertEquals(7, PrefsUtil.getADCFileId(DeviceHost.application()));
        // The stored revision is the profile's 2, not the ADC file's revision 1.
        assertEquals(2, PrefsUtil.getProfileRevisionId(DeviceHost.application()));
        assertNotEquals("Last deployment: Not deployed",
                ((TextView) mainActivity.findViewById(R.id.lastUpdateHintText)).getText().toString());
        await(() -> fixture.server.deployRecord(SN).optInt("status") == 4);
        // The server record ends at status 4, and statuses 2, 3 and 4 must each have been sent
        // along the way.
        assertTrue(deploymentStatusesSent().containsAll(Set.of(2, 3, 4)));
    }

    @Test
    public void appsAndBlockListGoInOneActionAndAppsAreInstalledOnceAndRemovedWhenDropped() throws Exception {
        JSONObject app = new JSONObject().put("packageName", "com.example.scanner").put("version", "1.0")
                .put("versionCode", 1).put("permissionsGranted", true).put("fileId", 11).put("fileRevisionId", 1)
                .put("fileName", "scanner.apk");
        fixture.server.addProfile(AgentFixture.profile(1, 2).put("fileServerPort", fixture.server.port())
                .put("apps", new JSONArray().put(app)).put("blacklistPkgs", new JSONArray().put("com.example.game")));
        // below data version 3 a deployment starts without the file service's random wait
        fixture.server.dataVersion = 2;
        try (InputStream apk = getClass().getResourceAsStream("/apk/scanner.apk")) {
            fixture.server.addFile(11, 1, apk.readAllBytes());
        }
        fixture.enrolledService();

        fixture.server.pushProfile(SN);

        await(() -> !PrefsUtil.getBlacklistedPkgsData(DeviceHost.application()).isEmpty());
        // All three parts go in one deployment whose Actions hold, in order, the app install, its
        // permission grant and the block list.
        JSONArray actions = new JSONObject(adcClient.deployments.get(0)).getJSONArray("Actions");
        assertEquals("scanner.apk", actions.getJSONObject(0).getJSONObject("InstallApp").getString("Filename"));
        assertEquals("com.example.scanner", actions.getJSONObject(1).getJSONObject("PermissionApp").getString("PackageName"));
        assertEquals("com.example.game", actions.getJSONObject(2).getJSONArray("AppManagerBlockList").getString(0));
        // The preferences keep the deployed package names and the block list as JSON arrays.
        assertEquals("[\"com.example.scanner\"]", PrefsUtil.getAppsData(DeviceHost.application()));
        assertEquals("[\"com.example.game\"]", PrefsUtil.getBlacklistedPkgsData(DeviceHost.application()));
        PackageInfo installed = AppUtil.getAppPackageInfo(DeviceHost.application(), "com.example.scanner");
        assertEquals("1.0", installed.versionName);
        assertEquals(1, installed.getLongVersionCode());

        // the same profile again: the installed app is up to date
        fixture.server.pushProfile(SN);
        DeviceHost.run(5000);
        // The repeated push must not hand a second deployment to the ADC client.
        assertEquals(1, adcClient.deployments.size());

        // Revision 3 drops the app and keeps the block list, so the app must be uninstalled and
        // the stored app list emptied.
        fixture.server.addProfile(AgentFixture.profile(1, 3).put("blacklistPkgs", new JSONArray().put("com.example.game")));
        fixture.server.pushProfile(SN);

        await(() -> "[]".equals(PrefsUtil.getAppsData(DeviceHost.application())));
        assertNull(AppUtil.getAppPackageInfo(DeviceHost.application(), "com.example.scanner"));
        // The removal takes one more deployment, making 2 in all.
        assertEquals(2, adcClient.deployments.size());
    }

    @Test
    public void changedProfileIsSubscribed() throws Exception {
        fixture.server.addProfile(AgentFixture.profile(2, 1));
        fixture.enrolledService();

        // Moving the device to profile 2 on the server must switch the subscription from topic 1
        // to topic 2.
        fixture.server.setDeviceProfile(SN, 2);

        await(() -> fixture.server.isSubscribed(SN, "/topic/profile/2"));
        assertTrue(!fixture.server.isSubscribed(SN, "/topic/profile/1"));
    }

    @Test
    public void finishedStatusIsSyncedWithTheServersRecord() throws Exception {
        fixture.server.addProfile(AgentFixture.profile(1, 2));
        EnDeCloudService service = fixture.enrolledService();
        fixture.server.pushProfile(SN);
        await(() -> fixture.server.deployRecord(SN) != null && fixture.server.deployRecord(SN).optInt("status") == 4);
        // the server's UPDATE_DEPLOYMENT answer marks the update synced
        await(() -> PrefsUtil.getLastDeploymentUpdate(DeviceHost.application()).isEmpty());

        // The server's record is set back to an unfinished status 3 at 50 percent progress.
        fixture.server.setDeployRecord(SN, new JSONObject().put("profileRevisionId", 2).put("status", 3).put("progress", 50));
        // Asking for the record must make the service send its finished status again, which brings
        // the record back to 4.
        service.getLatestDeployRecord();

        await(() -> fixture.server.deployRecord(SN).optInt("status") == 4);
    }

    @Test
    public void failedDownloadEndsOnTheAdcClientsDeployReport() throws Exception {
        adcClient.oneActionSupported = false;
        // No file is added to the server, so the download fails and the result comes from the ADC
        // client's deploy report.
        fixture.server.addProfile(profileWithAdcFile());
        fixture.enrolledService();
        Robolectric.buildActivity(MainActivity.class).setup();

        fixture.server.pushProfile(SN);

        await(() -> "Deployment could not be done".equals(ShadowToast.getTextOfLatestToast()));
        // A failed deployment stores no ADC file id, which leaves 0.
        assertEquals(0, PrefsUtil.getADCFileId(DeviceHost.application()));
    }
}
