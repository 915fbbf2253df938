package sw.programme.endecloud.type;

/**
 * The enum type to store the type of the responses broadcast to other apps.
 */
public enum ResponseType {
    /**
     * Response type
     */
    CAI_ON_PREMISES_REQUEST_DATA(1);

    /**
     * The ID of the response type.
     */
    private final int id;

    /**
     * Constructor
     * @param id The ID of the response type.
     */
    ResponseType(int id) {
        this.id = id;
    }

    /**
     * Getter method for the response type id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }
}
