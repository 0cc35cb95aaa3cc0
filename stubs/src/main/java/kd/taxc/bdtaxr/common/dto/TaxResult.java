// Stand-in for the host's tax base library: a service's answer: success and its data.
package kd.taxc.bdtaxr.common.dto;

public class TaxResult<T> {
    private final boolean success;
    private final T data;

    public TaxResult(boolean success, T data) {
        this.success = success;
        this.data = data;
    }

    public boolean isSuccess() {
        return success;
    }

    public T getData() {
        return data;
    }
}
