// Stand-in for the host platform: one imported row.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {
    private final Integer startIndex;
    private final JSONObject data;

    public ImportBillData(Integer startIndex, JSONObject data) {
        this.startIndex = startIndex;
        this.data = data;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public JSONObject getData() {
        return data;
    }
}
