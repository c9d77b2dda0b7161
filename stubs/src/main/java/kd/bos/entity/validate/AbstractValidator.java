// Stand-in for the host platform: a check run before an operation; its errors stop the rows they name.
package kd.bos.entity.validate;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    private String operateKey;
    private String entityKey;
    private ExtendedDataEntity[] dataEntities;
    private final Map<ExtendedDataEntity, String> errors = new LinkedHashMap<>();

    public abstract void validate();

    public String getOperateKey() {
        return operateKey;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** Called by the host before validate. */
    public void initialize(String operateKey, String entityKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.entityKey = entityKey;
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.merge(dataEntity, message, (a, b) -> a + "\n" + b);
    }

    public Map<ExtendedDataEntity, String> getErrors() {
        return errors;
    }
}
