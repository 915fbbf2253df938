/*
 * Checks that the service takes a wake lock when the screen turns off and releases it when the
 * user is present, with both triggered by system broadcasts. getLatestWakeLock returns the lock
 * created most recently through Robolectric's PowerManager.
 */
package sw.programme.endecloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.PowerManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;

import sw.programme.endecloud.host.DeviceHost;

/** The wake lock while the screen is off. */
@RunWith(RobolectricTestRunner.class)
public class WakeLockTest {
    @After
    public void tearDown() {
        // Destroys the service after each test so it does not carry over into the next one.
        DeviceHost.destroyServices();
    }

    @Test
    public void screenOffTakesWakeLockAndUserPresentReleasesIt() {
        DeviceHost.cipherLabDevice();
        DeviceHost.createEnDeCloudService();

        DeviceHost.application().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        DeviceHost.run(100);
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        DeviceHost.application().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        DeviceHost.run(100);
        assertFalse(wakeLock.isHeld());
    }
}
