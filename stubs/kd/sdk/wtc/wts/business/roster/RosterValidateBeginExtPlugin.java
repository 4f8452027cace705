/* Stand-in for the SDK's extension point called before a roster validation starts. */
package kd.sdk.wtc.wts.business.roster;

public interface RosterValidateBeginExtPlugin {
    /** Called once per roster operation, before any check runs. */
    default void beforeValidate(OnRosterBeforeValidateEventArgs args) {
    }
}
