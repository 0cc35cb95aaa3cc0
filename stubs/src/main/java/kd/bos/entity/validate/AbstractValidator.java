// Stand-in for the host platform: the base of an operation's validators; each message is kept against its entity.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private final Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();

    public void setDataEntities(ExtendedDataEntity[] dataEntities, String operateKey) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public Map<ExtendedDataEntity, String> getErrors() {
        return errors;
    }

    public abstract void validate();

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.merge(entity, message, (a, b) -> a + System.lineSeparator() + b);
    }

    /**
     * Stored as an ordinary error here, unlike the platform, which marks it with a fatal error
     * level.
     */
    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addErrorMessage(entity, message);
    }
}
