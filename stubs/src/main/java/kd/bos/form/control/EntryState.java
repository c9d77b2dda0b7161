// Stand-in for the host platform: the focus of an entry grid: the field of the row the user last clicked.
package kd.bos.form.control;

public class EntryState {
    private String focusField;

    public String getFocusField() {
        return focusField;
    }

    public void setFocusField(String focusField) {
        this.focusField = focusField;
    }
}
