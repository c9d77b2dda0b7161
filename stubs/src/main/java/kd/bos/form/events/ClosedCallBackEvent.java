// Stand-in for the host platform: a child form closed, with the data it returned.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.form.IFormView;

public class ClosedCallBackEvent extends EventObject {
    private final String actionId;
    private final Object returnData;
    private final IFormView view;

    public ClosedCallBackEvent(Object source, String actionId, Object returnData, IFormView view) {
        super(source);
        this.actionId = actionId;
        this.returnData = returnData;
        this.view = view;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }

    public IFormView getView() {
        return view;
    }
}
