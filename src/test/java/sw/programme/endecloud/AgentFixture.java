/*
 * JUnit rule that gives each test a CipherLab device host and a started ManagementServer holding
 * profile 1 at revision 1. After the test it destroys the services and shuts the server down,
 * rethrowing any IOException unchecked. Tests enroll through enroll or enrolledService, which
 * block until the service is connected and subscribed to the profile topic. They then inspect the
 * app through the broadcast, notification and dialog readers.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.host.ManagementServer;
import sw.programme.endecloud.type.EnrollmentMethod;

/** A CipherLab device and the management server stand-in with profile 1, for the tests. */
final class AgentFixture extends ExternalResource {
    static final String SN = DeviceHost.SERIAL_NUMBER;

    final ManagementServer server = new ManagementServer();

    @Override
    protected void before() throws Exception {
        DeviceHost.cipherLabDevice();
        server.start();
        server.addProfile(profile(1, 1));
    }

    @Override
    protected void after() {
        DeviceHost.destroyServices();
        try {
            server.shutdown();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static JSONObject profile(int id, int revisionId) throws Exception {
        // A minimal profile: latestVersion holds the revision as text, and apps and blacklistPkgs
        // are empty arrays for tests to replace.
        return new JSONObject().put("id", id).put("name", "Profile " + id).put("latestVersion", String.valueOf(revisionId))
                .put("latestRevisionId", revisionId).put("apps", new JSONArray()).put("blacklistPkgs", new JSONArray());
    }

    /** The service, enrolled with profile 1 and connected. */
    EnDeCloudService enrolledService() throws Exception {
        EnDeCloudService service = DeviceHost.createEnDeCloudService();
        enroll(service);
        return service;
    }

    void enroll(EnDeCloudService service) throws Exception {
        // The enrollment code names profile 1, so the wait below checks that profile's topic.
        service.enroll(server.enrollmentCode(1, null), EnrollmentMethod.AGENT);
        await(() -> service.isConnected() && server.isSubscribed(SN, "/topic/profile/1"));
    }

    static void await(BooleanSupplier condition) {
        // Fails the test if runUntil returns false within its limit of 30000.
        assertTrue(DeviceHost.runUntil(condition, 30000));
    }

    static List<Intent> broadcasts(String action) {
        // the service sends broadcasts from its own threads, so a read may meet one being added
        while (true) {
            try {
                // Only broadcasts with exactly the given action are kept, in the order they were
                // sent.
                return shadowOf(DeviceHost.application()).getBroadcastIntents().stream()
                        .filter(intent -> action.equals(intent.getAction())).collect(Collectors.toList());
            } catch (ConcurrentModificationException e) {
                // read again
            }
        }
    }

    static String notificationText(int id) {
        NotificationManager manager = DeviceHost.application().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(id);
        // Returns null when no notification has that id; a notification without text gives the
        // string "null" through String.valueOf.
        return notification == null ? null : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT));
    }

    /** The text of the latest dialog's view, or null. */
    static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that exists but is no longer showing counts as none, so a dismissed dialog's
        // text is not returned.
        TextView view = dialog == null || !dialog.isShowing() ? null : dialog.findViewById(id);
        return view == null ? null : view.getText().toString();
    }
}
