package sw.programme.endecloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sw.programme.endecloud.host.DeviceHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void setUp() {
        DeviceHost.cipherLabDevice();
    }

    @Test
    public void notEnrolledDeviceShowsNotEnrolled() {
        DeviceHost.createEnDeCloudService();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertEquals("Not enrolled", ((TextView) activity.findViewById(R.id.connectionStatusText)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.profileRowContainer).getVisibility());
        assertTrue(((TextView) activity.findViewById(R.id.snHintText)).getText().toString().contains(DeviceHost.SERIAL_NUMBER));
    }
}
