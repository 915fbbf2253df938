/*
 * Wraps two package-level platform calls: looking up the metadata of an installed package, and
 * starting a fixed service in another package by its explicit component name.
 */
package sw.programme.endecloud.util;

import static sw.programme.endecloud.GeneralDefine.AGILITY_INTELLIGENCE_PACKAGE_NAME;
import static sw.programme.endecloud.GeneralDefine.AGILITY_INTELLIGENCE_SERVICE_CLASS_NAME;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public final class AppUtil {

    private AppUtil() {}

    public static PackageInfo getAppPackageInfo(@NonNull final Context context,
                                                @NonNull final String packageName) {
        // Flags of 0 request only the basic PackageInfo fields.
        return getAppPackageInfo(context, packageName, 0);
    }

    public static PackageInfo getAppPackageInfo(@NonNull final Context context, @NonNull final String packageName, int flags) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            // Any failure, such as the package not being installed, is swallowed and leaves the
            // result null, so callers must null-check it.
            packageInfo = packageManager.getPackageInfo(packageName, flags);
        } catch (Exception e) {}

        return packageInfo;
    }

    public static void startAgilityService(@NonNull Context context) {
        Intent intent = new Intent();
        intent.setPackage(AGILITY_INTELLIGENCE_PACKAGE_NAME);
        // Both the package and the class come from shared constants, so the target service is
        // fixed rather than picked by intent resolution.
        intent.setClassName(AGILITY_INTELLIGENCE_PACKAGE_NAME, AGILITY_INTELLIGENCE_SERVICE_CLASS_NAME);
        context.startService(intent);
    }
}
