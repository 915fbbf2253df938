package sw.programme.endecloud.type;

/**
 * The enum type to store the type of the files downloaded from the server.
 */
public enum FileType {
    /**
     * File type
     */
    ADC(1),
    APK(2);

    /**
     * The ID of the file type, as the download URI carries it.
     */
    private final int id;

    /**
     * Constructor
     * @param id The ID of the file type.
     */
    FileType(int id) {
        this.id = id;
    }

    /**
     * Getter method for the file type id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }
}
