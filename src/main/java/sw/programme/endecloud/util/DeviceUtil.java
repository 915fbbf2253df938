/*
 * Reads device facts from build fields, system settings and the hidden SystemProperties class. It
 * uses them to recognise a manufacturer and model and to fetch build and serial strings. The
 * reflective reads catch every exception and fall back to an empty string instead of throwing.
 */
package sw.programme.endecloud.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import java.lang.reflect.Method;

public class DeviceUtil {

    private static final String CIPHERLAB_UPPERCASE = "CIPHERLAB";

    private DeviceUtil() {}

    public static boolean isCipherLabDevice() {
        String manufacturerStr = Build.MANUFACTURER != null ? Build.MANUFACTURER : "";
        // The manufacturer is trimmed and upper-cased before the exact comparison, so surrounding
        // spaces and letter case do not matter. A null field becomes "" and yields false.
        return manufacturerStr.trim().toUpperCase().equals(CIPHERLAB_UPPERCASE);
    }

    public static boolean isRS51() {
        String device = Build.DEVICE.toLowerCase();
        // Matching is by substring on the lower-cased device name, so device names with extra
        // prefixes or suffixes also match.
        return device.contains("rs51_hs") || device.contains("rs51");
    }

    public static boolean isAirplaneModeOn(@NonNull Context context) {
        return Settings.System.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
    }

    @NonNull
    public static String getCustomBuildVersion() {
        String customBuildVersion = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // The one-argument get is static, hence the null receiver. A failed lookup prints the
            // trace and leaves the result as "".
            customBuildVersion = (String) get.invoke(null, "ro.build.display.id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return customBuildVersion;

    }

    @NonNull
    public static String getSerialNumber(@NonNull Context context) {
        // Android 10 and later read a system property. Versions 8 and 9 need READ_PHONE_STATE for
        // Build.getSerial and return "" without it. Older versions read the Build.SERIAL field
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getSystemProperty("persist.sys.deviceinfo.serialnumber");
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED)
                    ? Build.getSerial() : "";
        } else {
            return Build.SERIAL;
        }
    }

    private static String getSystemProperty(String propName) {
        String ret = "";
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The two-argument get returns "unknown" when the property is unset, while a
            // reflection failure yields "", so callers can tell the two cases apart.
            ret = (String) (get.invoke(c, propName, "unknown"));
        } catch (Exception ex) {}

        return ret;
    }
}
