package sw.programme.endecloud.type;

/**
 * The enum type to store the value of the ENVIRONMENT information stored in the Agility data.
 */
public enum AgilityEnvironment {

    /**
     * Data type
     */
    RELEASE(1),
    /**
     * IDs must stay unique because valueOf(int) returns the first match.
     */
    STAGING(2),
    CCTEST(3);


    /**
     * The ID of the environment.
     */
    private final int id;


    /**
     * Constructor
     * @param id The ID of the environment.
     */
    AgilityEnvironment(int id) {
        this.id = id;
    }


    /**
     * Getter method for the environment id.
     * @return The ID value
     */
    public int getId() {
        return id;
    }


    /**
     * Method to get the environment by the id.
     * @param id The id of the environment.
     * @return The matched environment
     */
    public static AgilityEnvironment valueOf(int id) {
        for(AgilityEnvironment env : AgilityEnvironment.values()) {
            if (env.id == id) {
                return env;
            }
        }

        // Unrecognised IDs fall back to RELEASE rather than an unknown value, so a bad ID selects
        // the release environment.
        return RELEASE;
    }
}
