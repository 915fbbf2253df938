package sw.programme.endecloud.type;

/**
 * The enum type to store the deploy status sent from the ADC API.
 */
public enum ADCDeployStatus {

    /**
     * Status type
     */
    Unknown,
    /**
     * Names are matched exactly against status strings from the ADC API, so renaming a constant
     * breaks that mapping.
     */
    No_Record,
    Downloading_ADC_Project,
    Download_Finish_ADC_Project,
    Download_Fail_ADC_Project,
    Deploying_ADC_Project,
    Deploy_Finish_ADC_Project,
    Deploy_Fail_ADC_Project;


    /**
     * Method to get the deploy status value by the name.
     * @param name The deploy status name.
     * @return The enum value matched with the name.
     */
    public static ADCDeployStatus getByName(String name) {
        for(ADCDeployStatus deployStatus : ADCDeployStatus.values()) {
            if (deployStatus.name().equals(name)) {
                return deployStatus;
            }
        }

        // A null or unmatched name maps to Unknown.
        return Unknown;
    }
}
