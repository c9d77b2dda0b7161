// Stand-in for the host platform: one link of an operation column cell.
package kd.bos.form.operatecol;

import kd.bos.dataentity.entity.LocaleString;

public class OperationColItem {
    private String operationKey;
    private LocaleString operationName;
    private boolean visible = true;

    public OperationColItem(String operationKey, LocaleString operationName) {
        this.operationKey = operationKey;
        this.operationName = operationName;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationName(LocaleString operationName) {
        this.operationName = operationName;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public LocaleString getOperationName() {
        return operationName;
    }

    public boolean isVisible() {
        return visible;
    }
}
