/* Stand-in for the SDK's archive-control response: success flag and the failed item results. */
package kd.sdk.wtc.wtp.business.archctrl.model;

import java.util.ArrayList;
import java.util.List;

public class ArchiveControlValidateResponse {
    private boolean success = true;
    private List<ArchiveControlValidateResult> failArchiveControlValidateResults = new ArrayList<>();

    public boolean isSuccess() { return success; }
    public void setSuccess(boolean success) { this.success = success; }
    public List<ArchiveControlValidateResult> getFailArchiveControlValidateResults() { return failArchiveControlValidateResults; }
    public void setFailArchiveControlValidateResults(List<ArchiveControlValidateResult> results) { this.failArchiveControlValidateResults = results; }
}
