/*
 * Drives the auxiliary production allocation bill form. Before data binding it expands the
 * parallel grid and, for a saved bill still unallocated, runs allocation once per bill id, using a
 * page-cache key so the same id is not allocated again in this page. After binding it shows
 * manuorg only for multi-factory cost accounts and switches rate, quantity and amount columns by
 * allocation method and the publicaux flag. A click on any parallel row but the first, for mutual
 * or algebraic methods, fills the empty sub-entry once from the stored bill's first parallel row.
 */
package kd.macc.cad.formplugin.feealloc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.cad.business.feealloc.MfgFeeAuxProdAllocService;
import kd.macc.cad.common.enums.AssistantEnum;
import kd.macc.cad.common.enums.ScaAllocEnum;
import kd.macc.cad.common.helper.CostAccountHelper;
import kd.macc.cad.common.output.MfgAllocResult;

import org.apache.commons.lang.StringUtils;

public class MfgAuxProdAllocEditPlugin extends AbstractBillPlugIn implements RowClickEventListener {

  private static final String KEY_REFRESH = "refresh";
  /**
   * Page-cache key holding the id of the bill last auto-allocated in this page.
   */
  private static final String KEY_IS_AUTOALLOC = "isAutoAlloc";

  @Override
  public void afterBindData(EventObject e) {
    setManuOrg();
    hiddenField();
  }

    private void doAllocOperation() {
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // A new bill has no saved id to allocate, so nothing runs.
        if (status.equals(OperationStatus.ADDNEW)) { //新增，不处理
            return;
        }
        String allocstatus = this.getModel().getDataEntity().getString("allocstatus");
        Long id = this.getModel().getDataEntity().getLong("id");
        String cacheId = this.getPageCache().get(KEY_IS_AUTOALLOC);
        // Runs only for an unallocated bill whose id is not already cached; e.g. opening bill 1001
        // unallocated caches "1001" and allocates, a second bind of 1001 skips, and bill 1002 in
        // the same page allocates again.
        if (ScaAllocEnum.ALLOCSTATUS_UNALLOC.getValue().equals(allocstatus) && ( cacheId == null || !StringUtils.equals(id.toString(),cacheId) )) {
            // The id is cached before doAlloc, so if allocation fails the same id is not retried
            // on the next bind.
            this.getPageCache().put(KEY_IS_AUTOALLOC, id.toString());
            List<Long> ids = new ArrayList<>();
            ids.add(id);
            doAlloc(ids);
        }
    }


    private void setManuOrg(){
      String costAccount = this.getModel().getDataEntity().getString("costaccount.id");
      // A missing cost account hides manuorg; otherwise visibility follows the account's
      // multi-factory setting.
      boolean enableMulFactory = costAccount != null && CostAccountHelper.isEnableMulFactory(Long.valueOf(costAccount));
      this.getView().setVisible(enableMulFactory, "manuorg");
    }


    private void doAlloc(List<Long> ids) {
        MfgFeeAuxProdAllocService service = new MfgFeeAuxProdAllocService();
        // Allocation covers only the given ids, under the form's app id; the result is shown
        // through MfgAllocBaseListPlugin.viewAllocResult.
        MfgAllocResult allocResult = service.doSelectAlloc(ids, this.getView().getFormShowParameter().getAppId(), null, false);
        MfgAllocBaseListPlugin.viewAllocResult(allocResult, this.getView());
    }
  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Without this registration entryRowClick is never called for the parallel grid.
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("parallelentity");
    entryGrid.addRowClickListener(this);
  }

  @Override
  public void beforeBindData(EventObject e) {
    super.beforeBindData(e);
    EntryGrid entryGrid = (EntryGrid) this.getView().getControl("parallelentity");
    entryGrid.setCollapse(false);
    // Auto-allocation runs here, before data binding, rather than in afterBindData.
    doAllocOperation();
  }

  @Override
  public void entryRowClick(RowClickEvent evt) {
    RowClickEventListener.super.entryRowClick(evt);
    String allocmethod=(String)this.getModel().getDataEntity().getString("allocmethod");
    boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
    boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);
    // Only mutual or algebraic methods load sub rows, and a click on row 0 is ignored.
    if ((isDivideAllocMethod|| isAlgebraAllocMethod) && evt.getRow() != 0) {
      DynamicObjectCollection dynCols = this.getModel().getEntryEntity("parallelentity");
      if (dynCols.size() > 0) {
        // Sub rows are always read for the first parallel row, whichever row was clicked.
        Long id = (dynCols.get(0)).getLong("id");
        DynamicObjectCollection subcols = this.getModel().getEntryEntity("parallelsubentity");
        // Loading only into an empty sub-entry keeps repeated clicks from adding duplicate rows.
        if (subcols.size() == 0) {
          DynamicObjectCollection cols = getAuxProdBill(id);
          for (DynamicObject dyn : cols) {
            DynamicObject dynObj = subcols.addNew();
            // The query aliases map onto the sub-entry's _id fields; loadRefence then loads the
            // referenced base data for these ids before the grid refreshes.
            dynObj.set("parsubexpenseitem_id", dyn.getLong("parsubexpenseitem"));
            dynObj.set("parsubcostdriver_id", dyn.getLong("parsubcostdriver"));
            dynObj.set("parsubbaseunit_id", dyn.getLong("parsubbaseunit"));
            dynObj.set("parsubcostcenter_id", dyn.getLong("parsubcostcenter"));
            dynObj.set("parsubqty", dyn.getBigDecimal("parsubqty"));
            dynObj.set("parsubinqty", dyn.getBigDecimal("parsubinqty"));
            dynObj.set("parsuboutqty", dyn.getBigDecimal("parsuboutqty"));
            dynObj.set("parsubamt", dyn.getBigDecimal("parsubamt"));
            dynObj.set("parsubinamt", dyn.getBigDecimal("parsubinamt"));
            dynObj.set("parsuboutamt", dyn.getBigDecimal("parsuboutamt"));
          }
          BusinessDataServiceHelper.loadRefence(subcols.toArray(new DynamicObject[0]), subcols.getDynamicObjectType());
          this.getView().updateView("parallelsubentity");
        }
        // Clears the dirty flag so rows added here do not count as user edits.
        this.getModel().setDataChanged(false);
      }

    }
  }

  /**
   * Returns flat query rows of every sub-entry under the given parallel row, ordered by sub-entry
   * seq; an unknown id yields an empty collection.
   */
  public DynamicObjectCollection getAuxProdBill(Long id) {
    QFilter filter = new QFilter("parallelentity.id", "=", id);
    String absorbSelectFields = "parallelentity.parallelsubentity.parsubcostcenter parsubcostcenter,parallelentity.parallelsubentity.parsubexpenseitem parsubexpenseitem,parallelentity.parallelsubentity.parsubcostdriver parsubcostdriver,parallelentity.parallelsubentity.parsubbaseunit parsubbaseunit,parallelentity.parallelsubentity.parsubqty parsubqty,parallelentity.parallelsubentity.parsubinqty parsubinqty,parallelentity.parallelsubentity.parsuboutqty parsuboutqty,parallelentity.parallelsubentity.parsubamt parsubamt,parallelentity.parallelsubentity.parsubinamt parsubinamt,parallelentity.parallelsubentity.parsuboutamt parsuboutamt";
    DynamicObjectCollection bills = QueryServiceHelper.query("cad_auxprodalloc", absorbSelectFields, filter.toArray(), "parallelentity.parallelsubentity.seq");
    return bills;
  }

  private void hiddenField() {
    String allocmethod=(String)this.getModel().getDataEntity().getString("allocmethod");
    Boolean publicaux=(Boolean)this.getModel().getDataEntity().getBoolean("publicaux");

    boolean isDivideAllocMethod = AssistantEnum.DIVIDE_MUTUAL.getValue().equals(allocmethod);
    boolean isAlgebraAllocMethod = AssistantEnum.DIVIDE_ALGEBRA.getValue().equals(allocmethod);
    // showFlag picks split in/out quantity and amount columns for mutual or algebraic methods, and
    // single qty/amt columns otherwise.
    boolean showFlag = (isDivideAllocMethod|| isAlgebraAllocMethod);
    // Rates: in/out rates show only for the mutual method, the single rate for other methods, and
    // all rates plus allocmethod hide when publicaux is true; e.g. algebraic with publicaux false
    // shows actualrate, hides in/out rates, and shows subinamt.
    this.getView().setVisible(!publicaux && isDivideAllocMethod, "actualoutrate");
    this.getView().setVisible(!publicaux && isDivideAllocMethod, "actualinrate");
    this.getView().setVisible(!publicaux && !isDivideAllocMethod, "actualrate");
    this.getView().setVisible(!publicaux, "allocmethod");
    this.getView().setVisible(showFlag, "subinamt");
    this.getView().setVisible(showFlag, "suboutamt");
    this.getView().setVisible(showFlag, "subinqty");
    this.getView().setVisible(showFlag, "suboutqty");
    this.getView().setVisible(!showFlag, "subqty");
    this.getView().setVisible(!showFlag, "subamt");
    // The parallel grid follows the same rules, with parallocsum shown only when the split columns
    // are hidden.
    this.getView().setVisible(!publicaux && isDivideAllocMethod, "paractualoutrate");
    this.getView().setVisible(!publicaux && isDivideAllocMethod, "paractualinrate");
    this.getView().setVisible(!publicaux && !isDivideAllocMethod, "paractualrate");
    this.getView().setVisible(!showFlag, "parallocsum");
    this.getView().setVisible(showFlag, "parsubinqty");
    this.getView().setVisible(showFlag, "parsuboutqty");
    this.getView().setVisible(showFlag, "parsubinamt");
    this.getView().setVisible(showFlag, "parsuboutamt");
    this.getView().setVisible(!showFlag, "parsubqty");
    this.getView().setVisible(!showFlag, "parsubamt");
  }
}
