/*
 * Immutable pair of agility flags that Gson fills from the JSON keys activated and proxyEnabled.
 * The class only carries them and applies no rule of its own.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

public class ProfileSettingsAgility {
    @SerializedName("activated")
    private final boolean activated;

    @SerializedName("proxyEnabled")
    private final boolean proxyEnabled;

    public ProfileSettingsAgility(boolean activated, boolean proxyEnabled) {
        this.activated = activated;
        this.proxyEnabled = proxyEnabled;
    }

    public boolean isActivated() {
        return activated;
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }
}
