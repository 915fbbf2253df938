package sw.programme.endecloud.type;

/**
 * The enum type to store the information of the Wi-Fi security type value treated in the Network setting API.
 */
public enum WiFiSecurityType {

    /**
     * Data type
     */
    UNKNOWN(-1),
    /**
     * No type uses ID 0, and UNKNOWN is -1.
     */
    WEP(1),
    WPA(2);


    /**
     * The ID of the security type.
     */
    private final int id;


    /**
     * Constructor
     * @param id The ID of the security type.
     */
    WiFiSecurityType(int id) {
        this.id = id;
    }


    /**
     * Getter method for the security type id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }


    /**
     * Method to get the security type by the name.
     * @param name The name of the security type.
     * @return The matched security type
     */
    public static WiFiSecurityType getByName(String name) {
        for(WiFiSecurityType type : WiFiSecurityType.values()) {
            if (type.name().equals(name)) {
                return type;
            }
        }

        // Matching is exact and case-sensitive on the constant name, so "wpa" or null gives
        // UNKNOWN.
        return UNKNOWN;
    }
}
