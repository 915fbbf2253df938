/*
 * Builds a Gson-mapped action whose JSON has a single "UninstallApp" key holding a list of package
 * names. The Builder rejects duplicates and passes its own list, not a copy, to the action.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public final class ADCActionUninstallApp extends ADCAction {
    @SerializedName("UninstallApp")
    private final List<String> data;

    public ADCActionUninstallApp(List<String> data) {
        this.data = data;
    }

    public List<String> getData() {
        return data;
    }

    public static class Builder {
        private final List<String> packageNames;

        public Builder() {
            packageNames = new ArrayList<>();
        }

        public Builder addPackageName(String packageName) {
            // Keeps the first occurrence only: adding "x" twice leaves the list as ["x"].
            if (!packageNames.contains(packageName)) {
                packageNames.add(packageName);
            }
            return this;
        }

        public ADCActionUninstallApp build() {
            // The built action shares this list, so later addPackageName calls on the same builder
            // change it too.
            return new ADCActionUninstallApp(packageNames);
        }
    }
}
