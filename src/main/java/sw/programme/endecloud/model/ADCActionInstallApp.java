/*
 * Builds a Gson-mapped action whose JSON has an "InstallApp" object holding a file name, a file
 * path and a local path. The Builder collects the three strings, in any order, and build wraps
 * them in the private data holder. Any value that was not set stays null.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public final class ADCActionInstallApp extends ADCAction {
    @SerializedName("InstallApp")
    private final ActionInstallAppData data;

    public ADCActionInstallApp(ActionInstallAppData data) {
        this.data = data;
    }

    public ActionInstallAppData getData() {
        return data;
    }

    private static class ActionInstallAppData {
        /**
         * The JSON key is spelled "Filename", with a lower-case n, unlike the Java field name, so
         * the key must not be changed to match the field.
         */
        @SerializedName("Filename")
        private final String fileName;

        @SerializedName("FilePath")
        private final String filePath;

        @SerializedName("LocalPath")
        private final String localPath;

        /**
         * Private, so only the enclosing Builder can create this holder.
         */
        private ActionInstallAppData(String fileName, String filePath, String localPath) {
            this.fileName = fileName;
            this.filePath = filePath;
            this.localPath = localPath;
        }

        public String getFileName() {
            return fileName;
        }

        public String getFilePath() {
            return filePath;
        }

        public String getLocalPath() {
            return localPath;
        }
    }

    public static class Builder {
        private String fileName;
        private String filePath;
        private String localPath;

        public Builder() {
        }

        public Builder fileName(String fileName) {
            this.fileName = fileName;
            return this;
        }

        public Builder filePath(String filePath) {
            this.filePath = filePath;
            return this;
        }

        public Builder localPath(String localPath) {
            this.localPath = localPath;
            return this;
        }

        public ADCActionInstallApp build() {
            // The arguments are passed positionally as name, path and local path; swapping them
            // would compile, because all three are Strings.
            return new ADCActionInstallApp(new ActionInstallAppData(fileName, filePath, localPath));
        }
    }
}
