package sw.programme.endecloud.type;

/**
 * The enum type to store the information of the commands sent from the server.
 */
public enum ServerCommand {

    /**
     * Command type
     */
    DEVICE_STATUS,      // Get device status
    /**
     * These constants carry no explicit ID, so their names and ordinals are their only identity,
     * and renaming or reordering changes both.
     */
    PROFILE_INFO,       // Get profile information
    SHOW_MESSAGE,       // Show message on the device screen
    REBOOT_DEVICE,      // Reboot device
    FIND_DEVICE,        // Find device
    UPDATE_DEPLOYMENT,  // Update deployment
    UNENROLL_DEVICE,    // Un-enroll device
    START_REMOTE_CONTROL,    // Start Remote Control
    STOP_REMOTE_CONTROL,     // Stop Remote Control
    REMOTE_CONTROL_REPORT,   // Report the remote control status infomation including RC server address
    REMOTE_CONTROL_STATUS,   // Report Remote Control session status
    LATEST_DEPLOY_RECORD,   // Report latest deployment record
    AGILITY_DATA,           // Agility info data fetching request
    SET_DEVICE_ALIAS    // Set device alias
}
