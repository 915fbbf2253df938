/*
 * Single callback delivering a received RCCommandInfo to its handler.
 */
package sw.programme.endecloud.listener;

import sw.programme.endecloud.model.RCCommandInfo;

/**
 * @hide
 */
public interface RCCommandListener {

    void onCommandReceived(RCCommandInfo commandInfo);
}
