// Stand-in for the host platform: which fields of an entity were changed by the user.
package kd.bos.dataentity.entity;

import java.util.BitSet;

public class DataEntityState {
    private final BitSet bizChanged = new BitSet();

    public void setBizChanged(int ordinal, boolean changed) {
        bizChanged.set(ordinal, changed);
    }

    /** Whether any field is changed and not saved. */
    public boolean isBizChanged() {
        return !bizChanged.isEmpty();
    }

    public void clearBizChanged() {
        bizChanged.clear();
    }
}
