package sw.programme.endecloud.type;

/**
 * The enum class list to display the remote control status.
 */
public enum RemoteControlStatus {
    /**
     * IDs are set explicitly, so reordering the constants does not change the values 0 and 1.
     */
    DISABLED(0),
    ENABLED(1);


    /**
     * The ID of the status.
     */
    private final int id;


    /**
     * Constructor
     * @param id The ID value.
     */
    RemoteControlStatus(int id) {
        this.id = id;
    }


    /**
     * Getter method for the status id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }
}
