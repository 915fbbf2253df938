/*
 * Checks what MainActivity shows and does for each enrollment state, for its menu items, for a
 * device it does not accept and when it is closed. setUp calls DeviceHost.cipherLabDevice so the
 * activity accepts the host, and tearDown destroys the services so no binding carries into the
 * next test. launch creates the agent service before building the activity. Tests that need an
 * enrolled device write that state through PrefsUtil before launch, so the screen finds it when it
 * is built.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import sw.programme.endecloud.host.DeviceHost;
import sw.programme.endecloud.util.PrefsUtil;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        DeviceHost.cipherLabDevice();
    }

    @After
    public void tearDown() {
        DeviceHost.destroyServices();
    }

    /**
     * The service must exist before setup so the activity can bind to it while it starts.
     */
    private MainActivity launch() {
        DeviceHost.createEnDeCloudService();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Fills a standalone MenuBuilder through onCreateOptionsMenu, so a test reads item visibility
     * exactly as the activity sets it.
     */
    private static Menu menu(MainActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    @Test
    public void notEnrolledDeviceShowsItsInfoWithoutProfile() {
        MainActivity activity = launch();

        // With nothing stored, the status is Not enrolled, the profile and last-update rows are
        // hidden, and the enroll item is offered.
        assertEquals("Not enrolled", text(activity, R.id.connectionStatusText));
        assertEquals("Model: " + DeviceHost.MODEL, text(activity, R.id.modelHintText));
        assertEquals("Serial number: " + DeviceHost.SERIAL_NUMBER, text(activity, R.id.snHintText));
        assertEquals("IP: " + DeviceHost.IP_ADDRESS, text(activity, R.id.ipHintText));
        assertEquals(View.GONE, activity.findViewById(R.id.profileRowContainer).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lastUpdateRowContainer).getVisibility());
        assertTrue(menu(activity).findItem(R.id.mainMenuEnroll).isVisible());
    }

    @Test
    public void enrolledDeviceShowsProfileAndLastDeployment() {
        long lastDeployTime = 1_700_000_000_000L;
        PrefsUtil.setDeviceEnrolled(DeviceHost.application(), true);
        PrefsUtil.setProfileName(DeviceHost.application(), "Warehouse");
        PrefsUtil.setLastDeployTime(DeviceHost.application(), lastDeployTime);

        MainActivity activity = launch();

        // The stored flag marks the device as enrolled, but no server is reachable in this test,
        // so the status reads Offline rather than Online.
        assertEquals("Offline", text(activity, R.id.connectionStatusText));
        assertEquals("Profile: Warehouse", text(activity, R.id.profileHintText));
        // The expected text uses the same GENERAL_DATE_FORMAT as the screen, so the check holds
        // whatever the host's locale and time zone.
        assertEquals("Last deployment: " + GeneralDefine.GENERAL_DATE_FORMAT.format(new Date(lastDeployTime)),
                text(activity, R.id.lastUpdateHintText));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.profileRowContainer).getVisibility());
        // Once enrolled, the enroll item is hidden.
        assertFalse(menu(activity).findItem(R.id.mainMenuEnroll).isVisible());
    }

    @Test
    public void closedScreenUnbindsTheService() {
        DeviceHost.createEnDeCloudService();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();

        // Destroying the activity must release its binding; no bound connection may remain on the
        // application.
        controller.destroy();

        assertTrue(shadowOf(DeviceHost.application()).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void otherDeviceClosesTheScreen() {
        // Overriding the manufacturer after setUp's cipherLabDevice makes the host a device the
        // activity does not accept.
        ShadowBuild.setManufacturer("Other");

        // Android goes on from a finish in onCreate to onDestroy, without onResume.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();

        // The activity finishes inside onCreate and never asks to start a service.
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(DeviceHost.application()).getNextStartedService());
    }

    @Test
    public void enrollMenuOpensEnrollmentScreen() {
        MainActivity activity = launch();

        // The click goes through the activity's own menu handling; the started intent must name
        // EnrollmentActivity.
        shadowOf(activity).clickMenuItem(R.id.mainMenuEnroll);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EnrollmentActivity.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void aboutMenuShowsNameAndVersion() {
        MainActivity activity = launch();

        shadowOf(activity).clickMenuItem(R.id.mainMenuAbout);

        Dialog dialog = ShadowDialog.getLatestDialog();
        // The about dialog shows the app name and its version from its own layout fields.
        assertEquals("EnDeCloud Agent", ((TextView) dialog.findViewById(R.id.appNameText)).getText().toString());
        assertEquals("1.0.0", ((TextView) dialog.findViewById(R.id.appVersionText)).getText().toString());
    }
}
