/* Stand-in for the SDK's extension point that adds roster checks and forbids roster days. */
package kd.sdk.wtc.wts.business.roster;

public interface RosterValidatorExtPlugin {
    /** Puts messages for rejected days into {@code args.getResult()} (file boid -> yyyy-MM-dd -> message). */
    default void onValidate(OnRosterValidatorEventArgs args) {
    }

    /** Puts forbidden days into {@code args.getForbidRetMap()}. */
    default void onForbidRoster(OnRosterForbidEventArgs args) {
    }
}
