/*
 * Mutable record of one deployment progress report: the profile and revision it belongs to, a
 * time, an update id, a DeploymentStatus, a progress value and a synced flag. Every field has a
 * plain getter and setter, so the values can be filled in step by step and synced can be changed
 * after the record exists.
 */
package sw.programme.endecloud.model;

import sw.programme.endecloud.type.DeploymentStatus;

public class DeploymentUpdate {
    private int profileId;
    private int profileRevisionId;
    private long timeMillis;
    private String updateId;
    private DeploymentStatus status;
    private int progress;
    private boolean synced;

    /**
     * updateId starts empty rather than null and status starts as UNKNOWN, so a new object never
     * holds null for either. progress starts at -1 rather than 0, so an update with no progress
     * yet can be told apart from one at zero. The ids and the time start at 0 and synced starts
     * false.
     */
    public DeploymentUpdate() {
        updateId = "";
        status = DeploymentStatus.UNKNOWN;
        progress = -1;
    }

    public String getUpdateId() {
        return updateId;
    }

    public void setUpdateId(String updateId) {
        this.updateId = updateId;
    }

    public DeploymentStatus getStatus() {
        return status;
    }

    public void setStatus(DeploymentStatus status) {
        this.status = status;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isSynced() {
        return synced;
    }

    public void setSynced(boolean synced) {
        this.synced = synced;
    }

    public int getProfileId() {
        return profileId;
    }

    public void setProfileId(int profileId) {
        this.profileId = profileId;
    }

    public int getProfileRevisionId() {
        return profileRevisionId;
    }

    public void setProfileRevisionId(int profileRevisionId) {
        this.profileRevisionId = profileRevisionId;
    }

    public long getTimeMillis() {
        return timeMillis;
    }

    public void setTimeMillis(long timeMillis) {
        this.timeMillis = timeMillis;
    }
}
