/*
 * Paired callbacks for remote control being switched on or off.
 */
package sw.programme.endecloud.listener;

/**
 * @hide
 */
public interface RemoteControlEventListener {

    void onRemoteControlEnabled();

    void onRemoteControlDisabled();

}
