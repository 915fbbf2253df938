package sw.programme.endecloud.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import androidx.annotation.NonNull;

public final class AppUtil {

    private AppUtil() {}

    public static PackageInfo getAppPackageInfo(@NonNull final Context context,
                                                @NonNull final String packageName) {
        return getAppPackageInfo(context, packageName, 0);
    }

    public static PackageInfo getAppPackageInfo(@NonNull final Context context, @NonNull final String packageName, int flags) {
        PackageInfo packageInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(packageName, flags);
        } catch (Exception e) {}

        return packageInfo;
    }

    public static void startAgilityService(@NonNull Context context) {
        Intent intent = new Intent();
        intent.setPackage("sw.programme.agilityintelligence");
        intent.setClassName("sw.programme.agilityintelligence", "sw.programme.agilityintelligence.DataAnalysisService");
        context.startService(intent);
    }
}
