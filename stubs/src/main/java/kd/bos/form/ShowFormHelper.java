// Stand-in for the host platform: builds the show parameter of an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style) {
        ListShowParameter lsp = new ListShowParameter();
        lsp.setFormId("bos_list");
        lsp.setBillFormId(entityId);
        lsp.setMultiSelect(multiSelect);
        return lsp;
    }

    /** The last flag is a list option the callers leave off; it changes nothing here. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style,
                                                       boolean option) {
        return createShowListForm(entityId, multiSelect, f7Style);
    }
}
