/*
 * Builds a Gson-mapped action whose JSON has a "DeployFromZip" object with one "FilePath" value.
 * The Builder stores the path and wraps it in the private data holder when build is called.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public final class ADCActionDeployFromZip extends ADCAction {
    @SerializedName("DeployFromZip")
    private final ActionDeployFromZipData data;

    public ADCActionDeployFromZip(ActionDeployFromZipData data) {
        this.data = data;
    }

    public ActionDeployFromZipData getData() {
        return data;
    }

    /**
     * Private, so outside code can get this object from getData but cannot name its type or create
     * one; only the Builder creates it.
     */
    private static class ActionDeployFromZipData {
        @SerializedName("FilePath")
        private final String filePath;

        private ActionDeployFromZipData(String filePath) {
            this.filePath = filePath;
        }

        public String getFilePath() {
            return filePath;
        }
    }

    public static class Builder {
        private String filePath;

        public Builder() {
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public ADCActionDeployFromZip build() {
            // A path that was never set is passed on as null.
            return new ADCActionDeployFromZip(new ActionDeployFromZipData(filePath));
        }
    }
}
