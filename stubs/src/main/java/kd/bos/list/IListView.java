// Stand-in for the host platform: an open list.
package kd.bos.list;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

/**
 * Declares far fewer methods than the platform's IListView.
 */
public interface IListView extends IFormView {
    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    IDataModel getListModel();

    String getBillFormId();

    void clearSelection();
}
