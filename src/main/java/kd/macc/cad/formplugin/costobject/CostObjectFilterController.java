/*
 * Restricts base-data pickers and bill lists to cost objects whose "ispct" flag is true when the
 * view's app id is "pct" and false for any other app.
 */
package kd.macc.cad.formplugin.costobject;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;

/**
 * 按应用过滤成本对象（ispct）
 *
 */
public class CostObjectFilterController extends AbstractBasedataController {
	
	/**
	 * Sources other than a base-data edit or a bill list get no extra condition.
	 */
	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		if(event.getSource() instanceof BasedataEdit) {
			BasedataEdit basedataEdit =  (BasedataEdit) event.getSource();
			String appId = basedataEdit.getView().getFormShowParameter().getAppId();
			QFilter filter = null;
			if("pct".equals(appId)) {
				filter = new QFilter("ispct", "=",Boolean.TRUE);
			}else {
				filter = new QFilter("ispct", "=",Boolean.FALSE);
			}
			event.getQfilters().add(filter);
		}else if(event.getSource() instanceof BillList) {
			BillList billList =  (BillList) event.getSource();
			String appId = billList.getView().getFormShowParameter().getAppId();
			QFilter filter = null;
			if("pct".equals(appId)) {
				filter = new QFilter("ispct", "=",Boolean.TRUE);
			}else {
				filter = new QFilter("ispct", "=",Boolean.FALSE);
			}
			event.getQfilters().add(filter);
		}
	}
}
