// Stand-in for the host's tax base library: what a return page is asked to load.
package kd.taxc.bdtaxr.common.declare.model.request;

import java.util.HashMap;
import java.util.Map;

public class DeclareRequestModel {
    private Long orgId;
    private String templateType;
    private Long id;
    private String skssqq;
    private String skssqz;
    private String operation;
    private Boolean refresh = Boolean.FALSE;
    private Map<String, String> businessValues = new HashMap<>();
    private Map<String, Object> extendParams;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Boolean getRefresh() {
        return refresh;
    }

    public void setRefresh(Boolean refresh) {
        this.refresh = refresh;
    }

    public Map<String, String> getBusinessValues() {
        return businessValues;
    }

    public void setBusinessValues(Map<String, String> businessValues) {
        this.businessValues = businessValues;
    }

    public void addBusinessValue(String key, String value) {
        businessValues.put(key, value);
    }

    public String getBusinessValue(String key) {
        return businessValues.get(key);
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
