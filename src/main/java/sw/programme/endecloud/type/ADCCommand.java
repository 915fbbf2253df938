package sw.programme.endecloud.type;

import android.os.Build;

import sw.programme.endecloud.util.RandomUtil;

/**
 * The enum type to store the information of the commands sent from the server.
 */
public enum ADCCommand {

    /**
     * Command type
     */
    UNKNOWN(0, "", false),
    /**
     * IDs are looked up by valueOf(int), so each must stay unique; with a duplicate, only the
     * first declared constant would ever be returned.
     */
    DEPLOY_FROM_ZIP(1, "sw.programme.adcclient.DeployFromZip", false),
    QUERY_DEPLOY_STATUS(2, "sw.programme.adcclient.QueryDeployStatus", false),
    SET_REBOOT(3, "sw.programme.adcclient.SetReboot", false),
    /**
     * The third argument is true only for the Wi-Fi and device name commands, which need the
     * finish ID map set up before the ADC API call.
     */
    SET_SETTING_WIFI(4, "sw.programme.adcclient.SetSettingWiFi", true),
    SET_DEVICE_NAME(5, "sw.programme.adcclient.SetDeviceName", true),
    GET_DEVICE_NAME(6, "sw.programme.adcclient.GetDeviceName", true),
    QUERY_FEATURE(7, "sw.programme.adcclient.QueryFeature", false),
    DEPLOY_FROM_ONE_ACTION(8, "sw.programme.adcclient.DeployFromOneAction", false);


    /**
     * The key names of the map which is to generate the finish ID.
     */
    // Map key name for the finish ID generation
    public final static String MAP_KEY_FINISH_ID = "finishId";

    // Map key name for the device alias
    public final static String MAP_KEY_DEVICE_ALIAS = "deviceAlias";


    /**
     * The ID of the command type.
     */
    private final int id;


    /**
     * The intent action of the command type.
     */
    private final String intentAction;


    /**
     * Whether the finish ID map has to be initialized before calling ADC API.
     */
    private final boolean finishIdMapInit;


    /**
     * Constructor
     * @param id The ID of the command type.
     * @param intentAction The intent action of the command type
     * @param finishIdMapInit Whether the finish ID map has to be initialized.
     */
    ADCCommand(int id, String intentAction, boolean finishIdMapInit) {
        this.id = id;
        this.intentAction = intentAction;
        this.finishIdMapInit = finishIdMapInit;
    }


    /**
     * Getter method for the command type id.
     * @return The ID of the command type.
     */
    public int getId() {
        return id;
    }


    /**
     * Getter method for the Intent action.
     * @return The intent action of the command type
     */
    public String getIntentAction() {
        return intentAction;
    }


    /**
     * Getter method for the flag of the finish ID map initialization.
     * @return The flag value.
     */
    public boolean isFinishIdMapInit() {
        return finishIdMapInit;
    }


    /**
     * Method to get the command type by the command id.
     * @param id The command id.
     * @return The command type matched with the ID.
     */
    public static ADCCommand valueOf(int id) {
        // Scans in declaration order and returns the first match.
        for(ADCCommand command : ADCCommand.values()) {
            if (command.id == id) {
                return command;
            }
        }
        
        // Unmatched IDs, including 0, map to UNKNOWN, whose intent action is empty.
        return UNKNOWN;
    }


    /**
     * Method to generate the random finish ID which is used for the callback of the ADC API.
     * @return The generated finish ID.
     */
    public static String generateFinishId(){
        // The length is fixed at 6, and uniqueness between outstanding commands is not checked
        // here.
        return RandomUtil.getRandomNumericString(6);
    }


    /**
     * Method to check it is able to set the device name.
     * @return The flag value.
     */
    public static boolean isDeviceNameSupported() {
        // Setting the device name requires API level 28 (Android 9) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P;
    }
}
