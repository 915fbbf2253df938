package sw.programme.endecloud.type;

/**
 * The enum type to store the deployment status information sent from the server.
 */
public enum DeploymentStatus {

    /**
     * Status type
     */
    UNKNOWN(-1),
    /**
     * Real statuses run from 1 to 5, and UNKNOWN uses -1 so it cannot collide with them.
     */
    PREPARING(1),
    DOWNLOADING(2),
    DEPLOYING(3),
    SUCCESS(4),
    FAIL(5);

    /**
     * The ID of the deployment status.
     */
    private final int id;


    /**
     * Constructor
     * @param id The ID of the deployment status.
     */
    DeploymentStatus(int id) {
        this.id = id;
    }


    /**
     * Getter method for the status id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }


    /**
     * Method to get the deployment status by the id.
     * @param id The id of the deployment status.
     * @return The matched deployment status
     */
    public static DeploymentStatus valueOf(int id) {
        for(DeploymentStatus status : DeploymentStatus.values()) {
            if (status.id == id) {
                return status;
            }
        }

        // Any unmatched ID, such as 0, returns UNKNOWN.
        return UNKNOWN;
    }
}
