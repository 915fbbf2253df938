/*
 * Builds a Gson-mapped action whose JSON has a "PermissionApp" object holding an app's name and
 * package name, an all-permissions flag, and three further flags. Only the name, the package name
 * and the all-permissions flag can be set through the Builder. The other three flags are fixed
 * inside the private data holder. The action has no getter for its data.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public final class ADCActionPermissionApp extends ADCAction {
    @SerializedName("PermissionApp")
    private final ActionPermissionAppData data;

    public ADCActionPermissionApp(ActionPermissionAppData data) {
        this.data = data;
    }

    private static class ActionPermissionAppData {
        @SerializedName("Name")
        private final String name;

        @SerializedName("PackageName")
        private final String packageName;

        /**
         * Gson writes the primitive booleans as true or false, never null, so a flag that was
         * never set still appears in the JSON.
         */
        @SerializedName("AllPermissions")
        private final boolean allPermissions;

        @SerializedName("DeviceAdmin")
        private final boolean deviceAdmin;

        @SerializedName("InstallUnknown")
        private final boolean installUnknown;

        @SerializedName("DeviceOwner")
        private final boolean deviceOwner;

        /**
         * Every action built here therefore sends DeviceAdmin false, InstallUnknown true and
         * DeviceOwner false, whatever the caller set.
         */
        private ActionPermissionAppData(String name, String packageName, boolean allPermissions) {
            this.name = name;
            this.packageName = packageName;
            this.allPermissions = allPermissions;
            deviceAdmin = false;
            installUnknown = true;
            deviceOwner = false;
        }

        public String getName() {
            return name;
        }

        public String getPackageName() {
            return packageName;
        }

        public boolean isAllPermissions() {
            return allPermissions;
        }

        public boolean isDeviceAdmin() {
            return deviceAdmin;
        }

        public boolean isInstallUnknown() {
            return installUnknown;
        }

        public boolean isDeviceOwner() {
            return deviceOwner;
        }
    }

    public static class Builder {
        private String name;
        private String packageName;
        /**
         * Left as false when allPermissions is never called.
         */
        private boolean allPermissions;

        public Builder() {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder packageName(String packageName) {
            this.packageName = packageName;
            return this;
        }

        public Builder allPermissions(boolean allPermissions) {
            this.allPermissions = allPermissions;
            return this;
        }

        public ADCActionPermissionApp build() {
            // A name or package name that was never set becomes null.
            return new ADCActionPermissionApp(new ActionPermissionAppData(name, packageName, allPermissions));
        }
    }
}
