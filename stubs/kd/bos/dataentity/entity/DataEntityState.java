/* Stand-in for the host platform's data entity state: keeps the primary-key snapshot handed over between rows. */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private Object pkSnapshotSet;

    public Object getPkSnapshotSet() {
        return pkSnapshotSet;
    }

    public void setPkSnapshotSet(Object pkSnapshotSet) {
        this.pkSnapshotSet = pkSnapshotSet;
    }
}
