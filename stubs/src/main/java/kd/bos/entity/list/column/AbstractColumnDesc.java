// Stand-in for the host platform: a list column whose cells are being packed.
package kd.bos.entity.list.column;

import kd.bos.list.IListColumn;

public class AbstractColumnDesc implements IListColumn {
    private final String key;

    public AbstractColumnDesc(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    @Override
    public String getListFieldKey() {
        return key;
    }
}
