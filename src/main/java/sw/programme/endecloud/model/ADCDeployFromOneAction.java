/*
 * Gson-mapped wrapper that pairs an "ActionCount" string with an "Actions" list of action
 * payloads. The count is stored exactly as given and is not derived from or checked against the
 * list size.
 */
package sw.programme.endecloud.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public final class ADCDeployFromOneAction {
    @SerializedName("ActionCount")
    private final String actionCount;

    @SerializedName("Actions")
    private final List<ADCAction> actions;

    public ADCDeployFromOneAction(String actionCount, List<ADCAction> actions) {
        this.actionCount = actionCount;
        this.actions = actions;
    }

    public String getActionCount() {
        return actionCount;
    }

    public List<ADCAction> getActions() {
        return actions;
    }
}
