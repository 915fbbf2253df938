/*
 * Runs ProfileCheckingTask synchronously against a stored state of profile 1 at revision 2 with
 * ADC file 5 at revision 1. It then inspects which ADC deployment broadcast the task sent and
 * which listener events it fired. The check helper clears earlier broadcasts and events before
 * each run, so one test can call it several times. It returns the first DEPLOY_FROM_ZIP or
 * DEPLOY_FROM_ONE_ACTION broadcast, or null when nothing was deployed. Zip deployments are checked
 * by their ZipPath and Finish_ID extras, and one-action deployments by the Actions list that the
 * actions helper flattens into strings.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;

import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.listener.DeployEventListener;
import sw.programme.endecloud.model.ProfileAppInfo;
import sw.programme.endecloud.model.ProfileInfo;
import sw.programme.endecloud.task.ProfileCheckingTask;
import sw.programme.endecloud.type.ADCCommand;
import sw.programme.endecloud.type.ADCDeployStatus;
import sw.programme.endecloud.type.DeploymentStatus;
import sw.programme.endecloud.type.ErrorCode;
import sw.programme.endecloud.util.PrefsUtil;

/** What ProfileCheckingTask decides to deploy for a profile against the stored state. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCheckingTaskTest {
    private final Application app = DeviceHost.application();
    /**
     * Only five callbacks record anything; progress, status and finish callbacks are ignored, so
     * assertions on this list see only those five kinds.
     */
    private final List<String> events = new ArrayList<>();

    private final DeployEventListener listener = new DeployEventListener() {
        public void onDeploymentPreparingStarted() { events.add("preparing"); }
        public void onDeploymentProgress(DeploymentStatus status, int progress) { }
        public void onDeploymentStarted(ProfileInfo profileInfo) { events.add("started"); }
        public void onDeploymentStatusReceived(ADCDeployStatus status) { }
        public void onDeploymentCompleted(boolean success) { events.add("completed " + success); }
        public void onProfileChanged(int profileId) { events.add("profile changed " + profileId); }
        public void onDeploymentError(ErrorCode errorCode) { events.add("error " + errorCode); }
        public void onDeploymentFinished(String finishId, String state, Intent intent) { }
    };

    /**
     * The stored state each test compares against; a profile built as (1, 2, 5, 1) matches it
     * exactly.
     */
    @Before
    public void setUp() {
        PrefsUtil.setProfileId(app, 1);
        PrefsUtil.setProfileRevisionId(app, 2);
        PrefsUtil.setADCFileId(app, 5);
        PrefsUtil.setADCFileRevisionId(app, 1);
    }

    /**
     * The name becomes "Profile " plus the id and the version label "v" plus the revision id.
     * Every profile uses setup.zip as its file name.
     */
    private static ProfileInfo profile(int id, int revisionId, int adcFileId, int adcFileRevisionId,
                                       List<ProfileAppInfo> apps, List<String> blockList) {
        return new ProfileInfo(id, "Profile " + id, "v" + revisionId, revisionId, adcFileId, adcFileRevisionId,
                "setup.zip", 0, null, apps, blockList);
    }

    private static ProfileAppInfo app(String packageName, String version, int versionCode, boolean permissions) {
        // The file name is the package name plus .apk, which is what an InstallApp action reports.
        return new ProfileAppInfo(1, packageName, 1, version, versionCode, permissions, 20, 1, packageName + ".apk");
    }

    /**
     * Registers the package with the shadow package manager, so the task sees it as installed at
     * that version.
     */
    private void installed(String packageName, String version, int versionCode) {
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.versionName = version;
        packageInfo.setLongVersionCode(versionCode);
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
    }

    /** Runs the task; the ADC broadcast it sent, or null. */
    private Intent check(ProfileInfo profileInfo, boolean oneAction) {
        shadowOf(app).clearBroadcastIntents();
        events.clear();
        new ProfileCheckingTask(app, profileInfo, listener, new OkHttpClient(), oneAction).run();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            String action = intent.getAction();
            if (action.equals(ADCCommand.DEPLOY_FROM_ZIP.getIntentAction())
                    || action.equals(ADCCommand.DEPLOY_FROM_ONE_ACTION.getIntentAction())) return intent;
        }
        return null;
    }

    /** The actions of a DeployFromOneAction, each as "Kind value", package lists sorted. */
    private static List<String> actions(Intent intent) throws Exception {
        List<String> actions = new ArrayList<>();
        JSONArray array = new JSONObject(intent.getStringExtra("Configure")).getJSONArray("Actions");
        for (int i = 0; i < array.length(); i++) {
            JSONObject action = array.getJSONObject(i);
            // Each action object has a single key naming its kind, so only the first key is read.
            String kind = action.keys().next();
            Object value = action.get(kind);
            // Package arrays are sorted, so the assertion does not depend on the order in which
            // the task lists packages.
            if (value instanceof JSONArray) {
                List<String> names = new ArrayList<>();
                for (int j = 0; j < ((JSONArray) value).length(); j++) names.add(((JSONArray) value).getString(j));
                Collections.sort(names);
                value = names;
            }
            // InstallApp is reduced to its file name and PermissionApp to "package=flag", keeping
            // only the fields the tests compare.
            if (kind.equals("InstallApp")) value = ((JSONObject) value).getString("Filename");
            if (kind.equals("PermissionApp")) value = ((JSONObject) value).getString("PackageName")
                    + "=" + ((JSONObject) value).getBoolean("AllPermissions");
            actions.add(kind + " " + value);
        }
        return actions;
    }

    @Test
    public void adcFileIsDeployedForNewProfileOrChangedFile() {
        // Profile 2 differs from stored profile 1, so the task reports the profile change and
        // deploys file 6 revision 1 by zip. The Finish_ID it sends equals the one it stored as
        // deploying.
        Intent newProfile = check(profile(2, 1, 6, 1, null, null), false);
        assertTrue(events.contains("profile changed 2"));
        assertTrue(newProfile.getStringExtra("ZipPath").endsWith("/file/6/1/setup.zip"));
        assertEquals(PrefsUtil.getProfileDeployingFinishId(app), newProfile.getStringExtra("Finish_ID"));

        // Same profile, file and file revision, with only the profile revision moving from 2 to 3.
        // No broadcast is sent, and the task goes straight from started to completed true.
        assertNull(check(profile(1, 3, 5, 1, null, null), false));
        assertEquals(Arrays.asList("started", "completed true"), events);

        // Only the file revision changes, 1 to 2, so /file/5/2 is deployed without a
        // profile-change event.
        Intent changedFile = check(profile(1, 3, 5, 2, null, null), false);
        assertTrue(changedFile.getStringExtra("ZipPath").endsWith("/file/5/2/setup.zip"));
        assertFalse(events.contains("profile changed 1"));
    }

    @Test
    public void fileNameIsOneSegmentOfTheDownloadPath() {
        PrefsUtil.setServerHost(app, "localhost");
        PrefsUtil.setServerPort(app, 8080);

        // A file name with a space and a # tests how the download path is built.
        Intent intent = check(new ProfileInfo(2, "Profile 2", "v1", 1, 6, 1, "site setup#2.zip", 0), false);

        // Reading back the path segments shows the name is still one segment. Had the space or #
        // not been encoded, the name would split or the rest would become a fragment.
        assertEquals(Arrays.asList("file", "6", "1", "site setup#2.zip"),
                HttpUrl.get(intent.getStringExtra("ZipPath")).pathSegments());
    }

    @Test
    public void fileServiceNotAnsweringEndsInErrorAfterTheLimit() throws Exception {
        // A free port that is closed again, so the file service never answers.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        PrefsUtil.setServerHost(app, "localhost");
        PrefsUtil.setServerPort(app, closedPort);
        PrefsUtil.setDataVersion(app, 3);
        ProfileCheckingTask task = new ProfileCheckingTask(app, profile(2, 1, 6, 1, null, null), listener, new OkHttpClient(), false);

        // run returns while the polling goes on, which is why the start time can still be changed
        // afterwards.
        task.run();
        // its polling began five minutes ago
        ReflectionHelpers.setField(task, "fileServiceCheckingStartTime", System.currentTimeMillis() - 301000);

        // The start time was moved back 301000 ms, just past five minutes, so the next poll finds
        // the limit exceeded and reports SYSTEM_ERROR within the 20000 wait.
        assertTrue(DeviceHost.runUntil(() -> events.contains("error SYSTEM_ERROR"), 20000));
    }

    @Test
    public void appsAreInstalledRemovedAndGrantedByVersionAndPermission() throws Exception {
        // Installed newer is 3.0/30 against the profile's 2.0/20, so it is uninstalled and
        // installed again. Older, 1.0/10, is installed. Same matches at 2.0/20 and is not
        // reinstalled, but its stored permission false turns into a PermissionApp true. Dropped is
        // stored but absent from the profile, so it is uninstalled. Both installed apps also get
        // PermissionApp false.
        installed("com.example.newer", "3.0", 30);
        installed("com.example.older", "1.0", 10);
        installed("com.example.same", "2.0", 20);
        PrefsUtil.setAppsData(app, new Gson().toJson(Arrays.asList("com.example.same", "com.example.dropped")));
        PrefsUtil.setAppsPermissionData(app, "{\"com.example.same\":false}");
        List<ProfileAppInfo> apps = Arrays.asList(
                app("com.example.newer", "2.0", 20, false),
                app("com.example.older", "2.0", 20, false),
                app("com.example.same", "2.0", 20, true));

        List<String> actions = actions(check(profile(1, 2, 5, 1, apps, null), true));

        assertEquals(Arrays.asList(
                "UninstallApp [com.example.dropped, com.example.newer]",
                "InstallApp com.example.newer.apk",
                "InstallApp com.example.older.apk",
                "PermissionApp com.example.newer=false",
                "PermissionApp com.example.older=false",
                "PermissionApp com.example.same=true"), actions);
        // In one-action mode the preparing event comes before anything else.
        assertEquals("preparing", events.get(0));
    }

    @Test
    public void blockListIsSentOnlyWhenChanged() throws Exception {
        PrefsUtil.setBlacklistedPkgsData(app, new Gson().toJson(Arrays.asList("com.example.game")));

        // The profile's block list equals the stored one, so nothing is deployed.
        assertNull(check(profile(1, 2, 5, 1, null, Arrays.asList("com.example.game")), true));

        // Adding a package sends the whole new list, not just the addition.
        assertEquals(Arrays.asList("AppManagerBlockList [com.example.chat, com.example.game]"),
                actions(check(profile(1, 2, 5, 1, null, Arrays.asList("com.example.game", "com.example.chat")), true)));

        // An empty list differs from what is stored, so an empty AppManagerBlockList is still sent
        // rather than skipped.
        assertEquals(Arrays.asList("AppManagerBlockList []"),
                actions(check(profile(1, 2, 5, 1, null, new ArrayList<>()), true)));
    }
}
