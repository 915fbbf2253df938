/*
 * Gson-mapped description of one app in a profile, with JSON keys that match the Java field names
 * exactly. It identifies the app by package id and name, the APK by revision id, version string
 * and version code, and the file to fetch by file id, file revision id and file name. It also
 * carries a permissions-granted flag. Every value is final and only set through the nine-argument
 * constructor, whose positional order must be kept, because several neighbouring arguments share a
 * type. For example, swapping fileId and fileRevisionId would compile silently.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public class ProfileAppInfo {
    @SerializedName("packageId")
    private final int packageId;

    @SerializedName("packageName")
    private final String packageName;

    @SerializedName("apkRevisionId")
    private final int apkRevisionId;

    @SerializedName("version")
    private final String version;

    @SerializedName("versionCode")
    private final int versionCode;

    @SerializedName("permissionsGranted")
    private final boolean permissionsGranted;

    @SerializedName("fileId")
    private final int fileId;

    @SerializedName("fileRevisionId")
    private final int fileRevisionId;

    @SerializedName("fileName")
    private final String fileName;

    public ProfileAppInfo(int packageId, String packageName, int apkRevisionId, String version,
                          int versionCode, boolean permissionsGranted, int fileId, int fileRevisionId, String fileName) {
        this.packageId = packageId;
        this.packageName = packageName;
        this.apkRevisionId = apkRevisionId;
        this.version = version;
        this.versionCode = versionCode;
        this.permissionsGranted = permissionsGranted;
        this.fileId = fileId;
        this.fileRevisionId = fileRevisionId;
        this.fileName = fileName;
    }

    public int getPackageId() {
        return packageId;
    }

    public String getPackageName() {
        return packageName;
    }

    public int getApkRevisionId() {
        return apkRevisionId;
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }

    public boolean isPermissionsGranted() {
        return permissionsGranted;
    }

    public int getFileId() {
        return fileId;
    }

    public int getFileRevisionId() {
        return fileRevisionId;
    }

    public String getFileName() {
        return fileName;
    }
}
