/*
 * The Android host's part, with Robolectric as the host: a CipherLab device's properties, and
 * creating and binding the app's services as Android would. Used by the start and the tests.
 */
package sw.programme.endecloud.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.cipherlab.barcode.ReaderManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowSystemProperties;

import sw.programme.endecloud.EnDeCloudService;

public final class DeviceHost {
    public static final String SERIAL_NUMBER = "RS35-0001";
    public static final String MODEL = "rs35";

    private DeviceHost() {
    }

    /** A CipherLab device with a 2D reader. */
    public static void cipherLabDevice() {
        ShadowBuild.setManufacturer("CipherLab");
        ShadowBuild.setDevice(MODEL);
        ShadowSystemProperties.override("persist.sys.deviceinfo.serialnumber", SERIAL_NUMBER);
        ShadowSystemProperties.override(ReaderManager.READER_TYPE_PROPERTY, "2D imager");
    }

    /** Creates the service and lets bindService reach it, as Android does. */
    public static <T extends Service> T createService(Class<T> serviceClass) {
        T service = Robolectric.buildService(serviceClass).create().get();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, serviceClass), service.onBind(new Intent(application, serviceClass)));
        return service;
    }

    public static EnDeCloudService createEnDeCloudService() {
        return createService(EnDeCloudService.class);
    }
}
