// Stand-in for the host platform: the failures of an import, by row.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> failures = new LinkedHashMap<>();
    private Integer index;
    private String message;

    public ImportLogger log(Integer index, String message) {
        this.index = index;
        this.message = message;
        return this;
    }

    public ImportLogger fail() {
        failures.put(index, message);
        return this;
    }

    /** Each failed row's start index and its message. */
    public Map<Integer, String> getFailures() {
        return failures;
    }
}
