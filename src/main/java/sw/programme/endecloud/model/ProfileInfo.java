/*
 * Immutable holder for a profile read from JSON by Gson. Each field's @SerializedName gives its
 * JSON key, so a Java field can be renamed safely but changing a key string breaks parsing. The
 * profile carries its id, name and latest version and revision, the ADC file's id, revision and
 * name, a file server port, agility settings, app entries and blacklisted package names. All of
 * these are exposed only through getters.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ProfileInfo {
    @SerializedName("id")
    private final int id;

    @SerializedName("name")
    private final String name;

    @SerializedName("latestVersion")
    private final String latestVersion;

    @SerializedName("latestRevisionId")
    private final int latestRevisionId;

    @SerializedName("adcFileId")
    private final int adcFileId;

    @SerializedName("adcFileRevisionId")
    private final int adcFileRevisionId;

    @SerializedName("adcFileName")
    private final String adcFileName;

    @SerializedName("fileServerPort")
    private final int fileServerPort;

    @SerializedName("agilitySettings")
    private final ProfileSettingsAgility agilitySettings;

    @SerializedName("apps")
    private final List<ProfileAppInfo> apps;

    @SerializedName("blacklistPkgs")
    private final List<String> blacklistPkgs;

    /**
     * Shorter form for a profile without the optional parts. It delegates with null for
     * agilitySettings, apps and blacklistPkgs, so callers of getAgilitySettings, getApps and
     * getBlacklistPkgs must handle null.
     */
    public ProfileInfo(int id, String name, String latestVersion, int latestRevisionId, int adcFileId, int adcFileRevisionId, String adcFileName, int fileServerPort) {
        this(id, name, latestVersion, latestRevisionId, adcFileId, adcFileRevisionId, adcFileName, fileServerPort, null, null, null);
    }

    /**
     * Stores every argument as given. The lists are kept by reference and not copied, so later
     * changes the caller makes to them show through the getters.
     */
    public ProfileInfo(int id, String name, String latestVersion, int latestRevisionId, int adcFileId, int adcFileRevisionId, String adcFileName, int fileServerPort, ProfileSettingsAgility agilitySettings, List<ProfileAppInfo> apps, List<String> blacklistPkgs) {
        this.id = id;
        this.name = name;
        this.latestVersion = latestVersion;
        this.latestRevisionId = latestRevisionId;
        this.adcFileId = adcFileId;
        this.adcFileRevisionId = adcFileRevisionId;
        this.adcFileName = adcFileName;
        this.fileServerPort = fileServerPort;
        this.agilitySettings = agilitySettings;
        this.apps = apps;
        this.blacklistPkgs = blacklistPkgs;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public int getLatestRevisionId() {
        return latestRevisionId;
    }

    public int getAdcFileId() {
        return adcFileId;
    }

    public int getAdcFileRevisionId() {
        return adcFileRevisionId;
    }

    public String getAdcFileName() {
        return adcFileName;
    }

    public int getFileServerPort() {
        return fileServerPort;
    }

    public ProfileSettingsAgility getAgilitySettings() {
        return agilitySettings;
    }

    public List<ProfileAppInfo> getApps() {
        return apps;
    }

    public List<String> getBlacklistPkgs() {
        return blacklistPkgs;
    }
}
